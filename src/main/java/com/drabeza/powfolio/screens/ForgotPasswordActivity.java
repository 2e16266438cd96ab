/*
 * Asks for a password reset email for an address the user types. The button first validates the
 * field, then disables itself and passes the address to PowFolioHelper.requestPasswordReset with a
 * callback object built on this activity. onForgotPasswordResult handles the result: it shows a
 * confirmation dialog whose OK closes the screen, or it re-enables the button and shows the error
 * message in a toast.
 */
package com.drabeza.powfolio.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.widget.RoundedParseImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseException;

public class ForgotPasswordActivity extends BaseActivity {
  private RoundedParseImageView mRoundedParseImageView;
  private TextInputLayout mEmailInputLayout;
  private Button mSendResetEmailButton;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgot_password);
    setToolbar();
    findViews();
    loadViews();
    setTitle(getString(R.string.forgot_password_title));
  }

  private void findViews() {
    mRoundedParseImageView = findViewById(R.id.roundedParseImageView);
    mEmailInputLayout = findViewById(R.id.emailInputLayout);
    mSendResetEmailButton = findViewById(R.id.sendResetEmailButton);
  }

  private void loadViews() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // Turning error display on up front lets validateForm's setError messages show under the
    // field.
    mEmailInputLayout.setErrorEnabled(true);

    // Set up the submit button click handler
    mSendResetEmailButton.setOnClickListener(v -> {
      // Validate the email
      boolean valid = validateForm();
      if (!valid) {
        return;
      }
      // Disabling the button blocks repeat requests while one is pending. Only an error result
      // turns it back on, because success ends the screen.
      mSendResetEmailButton.setEnabled(false);

      PowFolioHelper.requestPasswordReset(mEmailInputLayout.getEditText().getText().toString(),
          new ForgotPasswordActivityFunctionCallback(this));
    });
  }

  /**
   * Shows the reset-link dialog on success, or turns the button back on and shows the error.
   */
  public void onForgotPasswordResult(Boolean success, ParseException e) {
    // A null exception counts as success; the success Boolean itself is not checked.
    if (e == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        dialog.dismiss();
        finish();
      });

      builder.setTitle(R.string.password_reset_link_sent);
      builder.setMessage(R.string.a_link_to_reset_your_password);

      builder.show();
    } else {
      mSendResetEmailButton.setEnabled(true);
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Validate the email field.
   */
  private boolean validateForm() {
    boolean valid = true;
    // Clearing the old error first means a corrected address removes the earlier message.
    mEmailInputLayout.setError(null);
    // Make sure the email field was filled properly
    if (TextUtils.isEmpty(mEmailInputLayout.getEditText().getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(
        mEmailInputLayout.getEditText().getText().toString()).matches()) {
      mEmailInputLayout.setError(getString(R.string.invalid_email));
      valid = false;
    }
    return valid;
  }
}
