package com.drabeza.powfolio.screens;

import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ResetPasswordActivityPasswordResetCallback implements FunctionCallback<Boolean> {
    public final ResetPasswordActivity activity;

    public ResetPasswordActivityPasswordResetCallback(ResetPasswordActivity resetPasswordActivity) {
        this.activity = resetPasswordActivity;
    }

    @Override
    public final void done(Boolean data, ParseException error) {
        // The reset result must be a Boolean or null. Any other type throws ClassCastException in
        // the compiler-made bridge method's cast, before the activity ever sees it.
        this.activity.onPasswordResetResult(data, error);
    }
}
