/*
 * Receives the result of the remote current-password check for ChangePasswordActivity. On an error
 * it shows a try-again dialog and restores the form's progress bar and button, which is why those
 * fields are package-private. Otherwise it forwards the response unchanged to handleResponse. Both
 * done overloads follow this same split.
 */
package com.drabeza.powfolio.screens;

import android.view.View;
import android.view.WindowManager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.DialogUtils;
import com.parse.FunctionCallback;
import com.parse.ParseException;

class CheckPasswordCallback implements FunctionCallback {

    /**
     * Held for the callback's lifetime so results can update this screen.
     */
    final ChangePasswordActivity activity;

    CheckPasswordCallback(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void done(Object response, ParseException e) {

        // On failure handleResponse is never called, so no password change is attempted.
        if (e != null) {
            try {
                DialogUtils.createAlertDialog(activity,
                        activity.getString(R.string.error_password_title),
                        activity.getString(R.string.please_try_again_later),
                        activity.getString(android.R.string.ok), null).show();
            } catch (WindowManager.BadTokenException ex) { /* NO OP */ }

            activity.mProgressBarIndicator.setVisibility(View.GONE);
            activity.mChangePasswordButton.setEnabled(true);
            return;
        }

        activity.handleResponse(response);
    }

    @Override
    public void done(Object response, Throwable error) {

        // Same split as the other overload, except the form is reset before the dialog is shown.
        if (error != null) {

            activity.mProgressBarIndicator.setVisibility(View.GONE);
            activity.mChangePasswordButton.setEnabled(true);

            try {
                DialogUtils.createAlertDialog(activity,
                        activity.getString(R.string.error_password_title),
                        activity.getString(R.string.please_try_again_later),
                        activity.getString(android.R.string.ok), null).show();
            } catch (WindowManager.BadTokenException ex) { /* NO OP */ }
        } else {
            activity.handleResponse(response);
        }
    }
}
