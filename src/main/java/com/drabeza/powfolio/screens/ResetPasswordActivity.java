/*
 * Screen where a user sets a new password for a reset request identified by an email and token
 * read from the launching intent. On creation it binds the views, has PowFolioHelper validate the
 * request, then wires the change button. A tap checks the two fields locally and only then sends
 * email, token and new password to PowFolioHelper.resetPassword, whose outcome arrives in
 * onPasswordResetResult. mEmail and mToken are set once in init and reused for that later call.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseException;

public class ResetPasswordActivity extends BaseActivity {

    private String mEmail;

    private String mToken;

    private TextInputLayout mNewPasswordEditText;
    private TextInputLayout mConfirmPasswordEditText;
    private MaterialButton mChangePasswordButton;
    private ProgressBar mProgressBarIndicator;

    /**
     * Intent extra key for the account email; init reads it, and it is sent with both helper
     * calls.
     */
    static final String EMAIL = "email";

    static final String TOKEN = "token";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // Views must be bound first, since loadViews attaches a listener to mChangePasswordButton
        // and would otherwise hit a null field.
        findViews();
        init();
        loadViews();
    }

    private void init() {

        if (getIntent() != null) {
            mEmail = getIntent().getExtras().getString(EMAIL);
            mToken = getIntent().getExtras().getString(TOKEN);

            // The validation outcome comes back through a callback object built around this
            // activity.
            PowFolioHelper.validatePasswordResetRequest(mEmail, mToken, new ResetPasswordActivityRequestValidationCallback(this));
        } else {
            startActivity(new Intent(this, GraphiteMainActivity.class));
            finish();
        }

    }

    /**
     * Shows an error dialog that closes the screen when the reset request is not valid.
     */
    public void onInitResult(Boolean aBoolean, ParseException e) {
        // Only an exception opens the dialog; with a null exception the form stays usable whatever
        // the Boolean is.
        if (e != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            builder.setTitle(R.string.error);
            builder.setMessage(e.getMessage());
            builder.show();
        }
    }

    private void findViews() {
        mNewPasswordEditText = findViewById(R.id.newPasswordTextInput);
        mConfirmPasswordEditText = findViewById(R.id.confirmPasswordTextInput);
        mChangePasswordButton = findViewById(R.id.changePasswordButton);
        mProgressBarIndicator = findViewById(com.graphite.graphitecomics.R.id.progressBarIndicator);
    }

    private void loadViews() {
        mChangePasswordButton.setOnClickListener(view -> {
            // The button is disabled before validation so repeated taps cannot start a second
            // request. It is re-enabled below on a local failure, or in onPasswordResetResult on a
            // failed reset.
            mProgressBarIndicator.setVisibility(View.VISIBLE);
            mChangePasswordButton.setEnabled(false);

            if (!validateForm()) {
                mProgressBarIndicator.setVisibility(View.GONE);
                mChangePasswordButton.setEnabled(true);
                return;
            }

            PowFolioHelper.resetPassword(mEmail, mToken, mNewPasswordEditText.getEditText().getText().toString(),
                    new ResetPasswordActivityPasswordResetCallback(this));
        });

        setTitle(R.string.change_password);
    }

    /**
     * Moves on to the login screen once the password was reset.
     */
    public void onPasswordResetResult(Boolean aBoolean, ParseException e) {
        // Success needs both a null exception and true; a null exception with false falls through
        // to the generic error string.
        if (e == null) {
            if (aBoolean) {
                mProgressBarIndicator.setVisibility(View.GONE);
                Toast.makeText(this, "Password Reseted", Toast.LENGTH_LONG).show();
                startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
                finish();
                return;
            }
        }
        mProgressBarIndicator.setVisibility(View.GONE);
        mChangePasswordButton.setEnabled(true);
        Toast.makeText(this, e != null ? e.getMessage() : getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    private boolean validateForm() {
        boolean valid = true;

        // Errors from a previous attempt are cleared so only current problems are shown.
        mNewPasswordEditText.setError(null);
        mConfirmPasswordEditText.setError(null);

        if (TextUtils.isEmpty(mNewPasswordEditText.getEditText().getText())) {
            mNewPasswordEditText.setError(getString(com.drabeza.powfolio.R.string.field_empty_error));
            valid = false;
        }

        // Both emptiness checks run independently, so both fields can be flagged at once. The
        // later checks run only when the confirmation is non-empty. For example, an empty new
        // password with confirmation "x" marks the first field empty and the second as mismatched,
        // because "" differs from "x".
        if (TextUtils.isEmpty(mConfirmPasswordEditText.getEditText().getText())) {
            mConfirmPasswordEditText.setError(getString(com.drabeza.powfolio.R.string.field_empty_error));
            valid = false;
        } else if (!mNewPasswordEditText.getEditText().getText().toString().equals(mConfirmPasswordEditText.
                getEditText().getText().toString())) {
            mConfirmPasswordEditText.setError(getString(com.drabeza.powfolio.R.string.repeat_password_not_match));
            valid = false;
        } else if (mNewPasswordEditText.getEditText().getText().toString().length()<8) {
            mNewPasswordEditText.setError(getString(R.string.password_must_be_8_chars));
            mConfirmPasswordEditText.setError(getString(R.string.password_must_be_8_chars));
            valid = false;
        }

        return valid;
    }
}
