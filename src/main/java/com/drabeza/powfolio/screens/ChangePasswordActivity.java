/*
 * Screen that changes the logged-in user's password in three steps: local validation, a remote
 * check of the current password, then saving the new one. A click shows the progress bar and
 * disables the button. When the form passes, PowFolioHelper.checkUserPassword sends the current
 * password, and CheckPasswordCallback passes the result back to handleResponse. Every path that
 * ends without closing the screen hides the progress bar and re-enables the button, so the form
 * can be submitted again.
 */
package com.drabeza.powfolio.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.DialogUtils;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ChangePasswordActivity extends BaseActivity {

    private TextInputLayout mCurrentPasswordEditText;
    private TextInputLayout mNewPasswordEditText;
    private TextInputLayout mConfirmPasswordEditText;
    /**
     * Package-private so CheckPasswordCallback can reset them on its error paths.
     */
    MaterialButton mChangePasswordButton;
    ProgressBar mProgressBarIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        findViews();
        setToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        loadViews();
    }

    private void findViews() {
        mCurrentPasswordEditText = findViewById(R.id.currentPasswordTextInput);
        mNewPasswordEditText = findViewById(R.id.newPasswordTextInput);
        mConfirmPasswordEditText = findViewById(R.id.confirmPasswordTextInput);
        mChangePasswordButton = findViewById(R.id.changePasswordButton);
        mProgressBarIndicator = findViewById(com.graphite.graphitecomics.R.id.progressBarIndicator);
    }

    /**
     * Previous errors are cleared first, and the checks do not stop at the first failure, so every
     * empty field gets its own error in one pass.
     */
    private boolean validateForm() {
        mCurrentPasswordEditText.setError(null);
        mNewPasswordEditText.setError(null);
        mConfirmPasswordEditText.setError(null);

        boolean isValid = true;

        if (TextUtils.isEmpty(mCurrentPasswordEditText.getEditText().getText())) {
            mCurrentPasswordEditText.setError(getString(R.string.field_empty_error));
            isValid = false;
        }

        if (TextUtils.isEmpty(mNewPasswordEditText.getEditText().getText())) {
            mNewPasswordEditText.setError(getString(R.string.field_empty_error));
            isValid = false;
        }

        // The confirm checks are chained, so the length is tested only when confirm is non-empty
        // and matches. With new and confirm both "abc123", the length of 6 is under 8 and both
        // fields get the length error. With "abcdefgh" and "abcdefgx", only confirm gets the
        // mismatch error.
        if (TextUtils.isEmpty(mConfirmPasswordEditText.getEditText().getText())) {
            mConfirmPasswordEditText.setError(getString(R.string.field_empty_error));
            isValid = false;
        } else if (!mNewPasswordEditText.getEditText().getText().toString().equals(mConfirmPasswordEditText.getEditText().getText().toString())) {
            mConfirmPasswordEditText.setError(getString(R.string.repeat_password_not_match));
            isValid = false;
        } else if (mNewPasswordEditText.getEditText().getText().toString().length() < 8) {
            mConfirmPasswordEditText.setError(getString(R.string.password_must_be_8_chars));
            mNewPasswordEditText.setError(getString(R.string.password_must_be_8_chars));
            isValid = false;
        }

        return isValid;
    }

    private void loadViews() {
        mChangePasswordButton.setOnClickListener(view -> {
            // The busy state is set before validation and undone on failure, so the button cannot
            // be pressed twice during the remote check.
            mProgressBarIndicator.setVisibility(View.VISIBLE);
            mChangePasswordButton.setEnabled(false);

            if (!validateForm()) {
                mProgressBarIndicator.setVisibility(View.GONE);
                mChangePasswordButton.setEnabled(true);
                return;
            }


            //
            // First, we check if the password is correct
            //

            PowFolioHelper.checkUserPassword(mCurrentPasswordEditText.getEditText().getText().toString(),
                    new CheckPasswordCallback(this));
        });

        setTitle(R.string.change_password);
    }

    final void handleResponse(Object response) {
        // A non-Boolean response throws ClassCastException, and a null response throws
        // NullPointerException on unboxing.
        boolean isPasswordOk = (Boolean) response;

        if (isPasswordOk) {
            // The confirm text equals the new text here, since validation required them to match.
            ParseUser.getCurrentUser().setPassword(mConfirmPasswordEditText.getEditText().getText().toString());
            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The busy state is reset on completion, whether the save succeeded or failed.
                    mProgressBarIndicator.setVisibility(View.GONE);
                    mChangePasswordButton.setEnabled(true);
                    if (e == null) {

                        // password changed
                        Snackbar.make(mChangePasswordButton.getRootView(), R.string.password_successfully_updated, Snackbar.LENGTH_LONG).show();
                        finish();

                    } else {

                        // Showing a dialog after the activity's window is gone raises
                        // BadTokenException; it is ignored so the callback does not crash.
                        try {
                            DialogUtils.createAlertDialog(ChangePasswordActivity.this,
                                    getString(R.string.error_password_title),
                                    getString(R.string.please_try_again_later),
                                    getString(android.R.string.ok), null).show();
                        } catch (WindowManager.BadTokenException ex) { /* NO OP */ }
                    }
                }
            });
        } else {
            // Wrong current password: the form is re-enabled and no save is attempted.
            mProgressBarIndicator.setVisibility(View.GONE);
            mChangePasswordButton.setEnabled(true);
            // current pass incorrect, show message
            try {
                DialogUtils.createAlertDialog(this, getString(R.string.error),
                        getString(R.string.error_fail_confirm_password), getString(android.R.string.ok), null).show();
            } catch (WindowManager.BadTokenException e) { /* NO OP */ }

        }
    }
}
