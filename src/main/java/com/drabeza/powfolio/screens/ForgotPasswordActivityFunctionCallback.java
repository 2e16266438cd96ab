package com.drabeza.powfolio.screens;

import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ForgotPasswordActivityFunctionCallback implements FunctionCallback<Boolean> {
    public final ForgotPasswordActivity activity;

    public ForgotPasswordActivityFunctionCallback(ForgotPasswordActivity forgotPasswordActivity) {
        this.activity = forgotPasswordActivity;
    }

    @Override
    public final void done(Boolean data, ParseException error) {
        // A null result passes the cast as a null Boolean. Any non-Boolean value returned by the
        // cloud function throws ClassCastException in the compiler-made bridge method's cast.
        this.activity.onForgotPasswordResult(data, error);
    }
}
