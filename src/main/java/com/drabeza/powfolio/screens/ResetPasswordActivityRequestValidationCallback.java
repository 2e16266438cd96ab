package com.drabeza.powfolio.screens;

import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ResetPasswordActivityRequestValidationCallback implements FunctionCallback<Boolean> {
    public final ResetPasswordActivity activity;

    public ResetPasswordActivityRequestValidationCallback(ResetPasswordActivity resetPasswordActivity) {
        this.activity = resetPasswordActivity;
    }

    @Override
    public final void done(Boolean data, ParseException error) {
        // A non-Boolean function result throws ClassCastException in the compiler-made bridge
        // method's cast. A null result is passed on, so the handler must allow for null.
        this.activity.onInitResult(data, error);
    }
}
