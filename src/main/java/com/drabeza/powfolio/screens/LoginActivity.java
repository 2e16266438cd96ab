/*
 * Handles the login screen: it checks that both fields are filled, starts a background Parse
 * login, and then either finishes with RESULT_OK or shows an error dialog. The background login
 * gets a callback object that holds this activity, and onLoggedIn takes the resulting user or
 * exception. On success, a user with saved languages has them fetched before finishing, and
 * onLoginLookupDone completes that second step. A user with no languages finishes at once. While a
 * request runs, the button is disabled and the progress bar is shown.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.utils.DialogUtils;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class LoginActivity extends BaseActivity {

  private TextInputLayout mUserNameEditText;
  private TextInputLayout mPasswordEditText;
  private Button mLoginButton;
  private TextView mForgotPasswordTextView;
  private ProgressBar mProgressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    setToolbar();

    setTitle(getString(R.string.login));

    // getSupportActionBar returns null when no action bar is attached, so up navigation is enabled
    // only when one exists.
    if(getSupportActionBar() != null){
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    findViews();
    loadViews();
  }

  private void findViews() {
    mUserNameEditText = findViewById(R.id.userNameEditText);
    mPasswordEditText = findViewById(R.id.passwordEditText);
    mLoginButton = findViewById(R.id.signUpButton);
    mProgressBar = findViewById(com.graphite.graphitecomics.R.id.progressBarIndicator);
    mForgotPasswordTextView = findViewById(R.id.forgotPasswordTextView);
  }

  private void loadViews() {
    // Enabling the error area on both layouts lets the click handler show setError messages under
    // each field.
    mUserNameEditText.setErrorEnabled(true);
    mPasswordEditText.setErrorEnabled(true);

    mLoginButton.setOnClickListener(v -> {
      // Both fields are checked before returning, so both errors can show at once. For example, an
      // empty username with password "x" marks only the username field and sends no request.
      boolean valid = true;
      // Old errors are cleared on each click, so a field the user has since filled loses its
      // message.
      mUserNameEditText.setError(null);
      mPasswordEditText.setError(null);
      if (mUserNameEditText.getEditText().getText().toString().isEmpty()) {
        mUserNameEditText.setError(getString(R.string.field_empty_error));
        valid = false;
      }
      if (mPasswordEditText.getEditText().getText().toString().isEmpty()) {
        mPasswordEditText.setError(getString(R.string.field_empty_error));
        valid = false;
      }
      if (!valid) {
        return;
      }

      // Disabling the button stops a second login from starting while one is in flight. onLoggedIn
      // restores both views whatever the outcome.
      mProgressBar.setVisibility(View.VISIBLE);
      mLoginButton.setEnabled(false);

      // The text is sent without trimming, so a field holding only spaces passes the isEmpty check
      // above.
      ParseUser.logInInBackground(mUserNameEditText.getEditText().getText().toString(), mPasswordEditText.getEditText().getText().toString(), new LoginActivityLogInCallback(this));
    });
    mForgotPasswordTextView.setOnClickListener(v -> {
      startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
    });
  }

  /**
   * Handles the login result: on success fetches the user's languages before finishing, otherwise
   * shows the error.
   */
  public void onLoggedIn(ParseUser parseUser, ParseException e) {
    mProgressBar.setVisibility(View.GONE);
    mLoginButton.setEnabled(true);
    // Success needs both a user and no exception. In any other case showError runs, and it falls
    // back to a generic message when the exception is null.
    if (parseUser != null && e == null) {
      SubscriptionHelper.getSubscriptionStatus(this, null);
      User.setRegionToDeviceDefault(true);

      // The cast relies on the logged-in ParseUser being a User instance.
      User currentUser = (User) parseUser;
      // With saved languages, finishing waits for the background fetch to reach onLoginLookupDone.
      // Without any, a default language is set and the screen finishes immediately.
      if (currentUser.getUserLanguages().size() != 0) {
        ParseObject.fetchAllIfNeededInBackground(currentUser.getUserLanguages(), new LoginActivityFindCallback(this));
      } else {
        User.setDefaultLanguageForCurrentUserIfEmptyOrNull(true);
        setResultAndFinishActivity();
      }

    } else {
      showError(e);
    }
  }

  /**
   * Finishes the login once the user's languages are fetched, or shows the fetch error.
   */
  public void onLoginLookupDone(List<Language> objects, ParseException e1) {
    // The fetched list is not used; only the error decides between finishing and showing the
    // dialog.
    if (e1 == null) {
      setResultAndFinishActivity();
    } else {
      showError(e1);
    }
  }


  /**
   * Method to show the ParseException Error in a user friendly manner
   *
   * @param e exception from the Parse Call
   */
  private void showError(ParseException e) {
    // Showing a dialog throws BadTokenException when the activity's window is no longer valid, for
    // example after it has finished, so that case is swallowed.
    try {
      DialogUtils.createAlertDialog(this, getString(R.string.error), (e != null) ? e.getLocalizedMessage() : getString(R.string.error_occurred), getString(android.R.string.ok), null).show();
    } catch (WindowManager.BadTokenException e1) {
      // Just make sure not to crash
    }
  }

  /**
   * Method to finish the activity and notify the containing activity
   */
  private void setResultAndFinishActivity() {
    // The event is logged and the snackbar shown before RESULT_OK is set, and then the activity
    // that started this screen for a result receives it.
    Amplitude.getInstance().logEvent("login");

    Snackbar.make(mLoginButton.getRootView(),"Login succeeded!",Snackbar.LENGTH_SHORT).show();

    setResult(RESULT_OK);
    finish();
  }
}
