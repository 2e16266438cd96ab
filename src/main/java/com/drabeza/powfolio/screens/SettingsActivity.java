/*
 * Settings screen that shows the account state, the maximum age rating and its password
 * protection, subscription status, push preference, languages and app info. onCreate finds the
 * views and starts a background fetch of the current Parse user. loadViews binds every view to
 * that user and runs again after the fetch and on every onResume, so listeners are reattached each
 * time. When the password switch is on, rating changes from the seek bar and the rating images go
 * through confirmPassword, which logs in again as the current user and passes the result to a
 * LogInCallback built from this activity. The public handlers below take that same user and
 * exception pair. Saved ratings are written with saveInBackground, reported through the activity
 * result and announced by a local broadcast.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.FontUtils;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    private TextView mChangePassword;
    private ConstraintLayout mPrimaryLanguageLayout;
    private ConstraintLayout mOtherLanguagesLayout;
    private TextView mPrimaryLanguageTextView;
    private TextView mOtherLanguagesTextView;
    private TextView mUserNameTextView;
    private ImageView mProfileImageView;
    private Group mLoggedInGroup;
    private Group mLoggedOutGroup;
    private Button mLoginButton;
    private Button mSignupButton;
    private Button mAboutAgeRatingButton;
    /**
     * The profile image, user name and sign-up button all share this intent, since all three open
     * the same screen.
     */
    private Intent mSignupIntent;
    private ImageView mImageViewAll,mImageViewT,mImageViewTPlus,mImageViewPG,mImageViewMa;
    AppCompatSeekBar mAgeSettingsSeekBar;
    /**
     * Seek bar position to go back to when a password check fails or is cancelled; it is set when
     * a drag starts and by blockMArating.
     */
    int mOldSeekBarProgress = 0;
    private SwitchCompat mPasswordRequiredSwitch;
    /**
     * Rating read in loadViews, with "PA" when the user has none; each save compares against it to
     * pick the activity result.
     */
    private String mInitialAgeRating;
    private Button mManageSubscriptionButton;
    private TextView mSubscriptionStatusTextView;
    private Group mSubscriptionGroup;
    private Group mRequireAgePasswordGroup;
    private SwitchCompat mPushNotificationsSwitch;
    private TextView mTermsOfServiceTextView;
    private TextView mPrivacyPolicyTextView;
    private TextView mAppVersionTextView;
    private TextView mAppVersionValueTextView;
    private View.OnClickListener mImageViewClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        mSignupIntent = new Intent(this, SignUpActivity.class);
        findViews();
        // onResume follows onCreate, so the views are first bound to the cached user;
        // onCreateLookupDone binds them again after this fetch.
        ParseUser.getCurrentUser().fetchInBackground(new SettingsActivityCurrentUserCallback(this));
    }

    /**
     * Loads the views once the current user is fetched.
     */
    public void onCreateLookupDone(ParseObject object, ParseException e) {
        // The fetched object and error are not inspected; the views are rebound from
        // ParseUser.getCurrentUser() either way.
        loadViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding here shows state that changed while another screen was in front.
        loadViews();
    }

    private void findViews(){
        mImageViewAll = findViewById(R.id.imageViewAll);
        mImageViewT = findViewById(R.id.imageViewT);
        mImageViewTPlus = findViewById(R.id.imageViewTPlus);
        mImageViewPG = findViewById(R.id.imageViewPG);
        mImageViewMa = findViewById(R.id.imageViewMa);
        mAgeSettingsSeekBar = findViewById(R.id.ageSettingsSeekBar);
        mLoggedInGroup = findViewById(R.id.loggedInGroup);
        mLoggedOutGroup = findViewById(R.id.loggedOutGroup);
        mSignupButton = findViewById(com.graphite.graphitecomics.R.id.signupButton);
        mLoginButton = findViewById(com.graphite.graphitecomics.R.id.loginButton);
        mProfileImageView = findViewById(com.graphite.graphitecomics.R.id.userProfileImageView);
        mUserNameTextView = findViewById(com.graphite.graphitecomics.R.id.userNameTextView);
        mChangePassword = findViewById(R.id.changePasswordTextView);
        mAboutAgeRatingButton = findViewById(R.id.aboutRateContentButton);
        mRequireAgePasswordGroup = findViewById(R.id.requireAgePasswordGroup);
        mPushNotificationsSwitch = findViewById(R.id.pushNotificationsSwitch);
        mSubscriptionStatusTextView = findViewById(R.id.subscriptionStatusTextView);
        mSubscriptionGroup = findViewById(R.id.subscriptionGroup);
        mManageSubscriptionButton = findViewById(R.id.subscriptionEditButton);
        mPasswordRequiredSwitch = findViewById(R.id.passwordRequiredSwitch);
        mTermsOfServiceTextView = findViewById(R.id.termsTextView);
        mPrivacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        mAppVersionTextView = findViewById(R.id.versionTextView);
        mAppVersionValueTextView = findViewById(R.id.versionValueTextView);
        mPrimaryLanguageTextView = findViewById(R.id.primaryLanguageTextView);
        mOtherLanguagesTextView = findViewById(R.id.otherLanguagesTextView);
        mPrimaryLanguageLayout = findViewById(R.id.primaryLanguageLayout);
        mOtherLanguagesLayout = findViewById(R.id.otherLanguagesLayout);
    }

    private void loadViews(){
        // An anonymous Parse user counts as logged out; any other user gets the account,
        // password-protection and subscription rows.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            mLoggedInGroup.setVisibility(View.VISIBLE);
            mLoggedOutGroup.setVisibility(View.INVISIBLE);
            mRequireAgePasswordGroup.setVisibility(View.VISIBLE);
            mSubscriptionGroup.setVisibility(View.VISIBLE);

            mUserNameTextView.setText(ParseUser.getCurrentUser().getUsername());
            // With no profile image nothing is loaded and the view keeps what it showed before.
            if (((User)ParseUser.getCurrentUser()).getProfileImage() != null) {
                Picasso.with(this).
                        load(((User)ParseUser.getCurrentUser()).getProfileImage().getUrl()).
                        placeholder(R.drawable.user_image_default).
                        resize(150, 150).
                        centerCrop().
                        into(mProfileImageView);
            }

            mChangePassword.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class)));

            mProfileImageView.setOnClickListener(v -> startActivity(mSignupIntent));
            mUserNameTextView.setOnClickListener(v -> startActivity(mSignupIntent));
            // setChecked does not fire the switch's click listener, so restoring the saved flag
            // here starts no password prompt.
            mPasswordRequiredSwitch.setChecked(((User)ParseUser.getCurrentUser()).isChangeMaxAgeRating());

            // Cached subscription values are keyed by the user name plus a suffix, so each account
            // on the device has its own entries.
            SubscriptionHelper.getSubscriptionStatus(SettingsActivity.this,() -> {
                SharedPreferences cachedSubscriptionPreferences = getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE);
                if (SubscriptionHelper.checkCachedSubscriptionStatus(SettingsActivity.this)) {
                    // A missing date falls back to 0 ms, which formats as the start of the epoch.
                    long subscriptionUntilDate = cachedSubscriptionPreferences.getLong(ParseUser.getCurrentUser().getUsername() + "subscription_validUntilDate", 0);
                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy",Locale.getDefault());

                    // The text is the active label, a space, the date as MM/dd/yyyy and a trailing
                    // period.
                    mSubscriptionStatusTextView.setText(String.format("%s %s.", getString(R.string.subscription_active), df.format(new Date(subscriptionUntilDate))));
                    mManageSubscriptionButton.setText(R.string.manage_subscription);
                    mManageSubscriptionButton.setOnClickListener(view -> {
                        String text = cachedSubscriptionPreferences.getString(ParseUser.getCurrentUser().getUsername() + "subscription_source", "");
                        // Only a source of "google_play" opens the purchases screen; any other or
                        // missing source (empty by default) gets a snackbar.
                        if (!text.equals("google_play")) {
                            Snackbar.make(mManageSubscriptionButton, R.string.subscription_cannot_manage, Snackbar.LENGTH_LONG).show();
                        } else {
                            goToSubscription();
                        }
                    });
                } else {
                    // The button still gets the listener set after this if block, which makes the
                    // same source check.
                    mSubscriptionStatusTextView.setText(R.string.subscribe_today_label);
                    mManageSubscriptionButton.setText(R.string.subscribe);
                }
            });
        } else {
            mLoggedOutGroup.setVisibility(View.VISIBLE);
            mLoggedInGroup.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE, so these rows take no space for anonymous users.
            mRequireAgePasswordGroup.setVisibility(View.GONE);
            mSubscriptionGroup.setVisibility(View.GONE);

            mLoginButton.setOnClickListener(v -> startActivity(new Intent(SettingsActivity.this, LoginActivity.class)));

            mSignupButton.setOnClickListener(v -> startActivity(mSignupIntent));

        }
        // The first loadViews sets this before any listener exists, so nothing is saved. On later
        // calls the listener from the previous call still hears a changed value and saves it
        // through its non-user branch.
        mAgeSettingsSeekBar.setProgress(PowFolioHelper.getProgressForRating(((User) ParseUser.getCurrentUser()).getMaxAgeRating()));
        mInitialAgeRating = ((User) ParseUser.getCurrentUser()).getMaxAgeRating();
        // A null or empty rating is compared as "PA", the same value the image listener's default
        // case selects.
        if (StringUtil.isNullOrEmpty(mInitialAgeRating))
            mInitialAgeRating = "PA";
        // A fresh listener on each rebind, so mTrackingTouch starts false again.
        mAgeSettingsSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        mManageSubscriptionButton.setOnClickListener(view -> {
            SharedPreferences cachedSubscriptionPreferences = getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE);

            String text = cachedSubscriptionPreferences.getString(ParseUser.getCurrentUser().getUsername() + "subscription_source", "");
            if (!text.equals("google_play")) {
                Snackbar.make(mManageSubscriptionButton, R.string.subscription_cannot_manage, Snackbar.LENGTH_LONG).show();
            } else {
                goToSubscription();
            }
        });

        // Each rating image must carry its seek bar position as a numeric tag. A non-numeric tag
        // throws NumberFormatException, and a number outside 0 to 4 jumps to the "PA" position.
        mImageViewClickListener = view -> {
            int currentProgress = Integer.parseInt(view.getTag().toString());
            switch (currentProgress) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                        // With protection on, the bar moves only after the password check.
                        // Otherwise setProgress moves it at once, and because that change does not
                        // come from the user, the seek bar listener saves it without asking again.
                        if (mPasswordRequiredSwitch.isChecked()) {
                            confirmPassword(new SettingsActivityRatingImageConfirmCallback(this, view), null);
                        } else {
                            mAgeSettingsSeekBar.setProgress(Integer.parseInt(view.getTag().toString()));
                        }

                    break;

                default:
                    mAgeSettingsSeekBar.setProgress(PowFolioHelper.getProgressForRating("PA"));
                    break;
            }
        };

        mImageViewAll.setOnClickListener(mImageViewClickListener);
        mImageViewT.setOnClickListener(mImageViewClickListener);
        mImageViewTPlus.setOnClickListener(mImageViewClickListener);
        mImageViewPG.setOnClickListener(mImageViewClickListener);
        mImageViewMa.setOnClickListener(mImageViewClickListener);
            mAboutAgeRatingButton.setOnClickListener(view -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.how_rate_url)));
                startActivity(browserIntent);
            });

            // The switch has already toggled when this listener runs, so confirming saves the new
            // state and Cancel flips it back; setChecked does not re-enter this listener.
            mPasswordRequiredSwitch.setOnClickListener(view -> {
                confirmPassword(new SettingsActivityPasswordSwitchConfirmCallback(this),() -> {
                    mPasswordRequiredSwitch.setChecked(!mPasswordRequiredSwitch.isChecked());
                });
        });

        // Defaults to on when the preference was never written.
        mPushNotificationsSwitch.setChecked(allowPushNotifications());
        // Stores the state the click toggled to; no password is asked for here.
        mPushNotificationsSwitch.setOnClickListener(view -> {
            SharedPreferences sharedPreferences = getSharedPreferences(Constants.getSharedPreferences("GraphiteGeneralStuff"), 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("allowPush", mPushNotificationsSwitch.isChecked());
            editor.apply();
        });

        try {
            // Shows the installed package's versionName, or "-" if looking up this app's own
            // package fails.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            mAppVersionValueTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            mAppVersionValueTextView.setText("-");
        }

        mAppVersionTextView.setOnClickListener(v -> {
        });

        mTermsOfServiceTextView.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)));
            startActivity(browserIntent);
        });

        mPrivacyPolicyTextView.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
            startActivity(browserIntent);
        });

        // Languages are bound last and on every loadViews, so each rebind starts another
        // background fetch.
        setUpLanguages();

    }

    /**
     * Saves the age rating whenever the seek bar moves; a drag by the user is first confirmed by
     * the password when the switch asks for it.
     */
    final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Drags, taps and key presses on the bar arrive with fromUser true. setProgress calls
            // from code, including resets after a failed check, take the else branch and save
            // directly.
            if (fromUser) {
                // A key press moves the bar with no touch in progress and is confirmed at once,
                // while a drag is confirmed once, in onStopTrackingTouch.
                if (mPasswordRequiredSwitch.isChecked()) {
                    // During a drag the check waits for the touch to end.
                    if (!mTrackingTouch)
                        confirmProgress(seekBar, progress);
                } else {
                    ((User) ParseUser.getCurrentUser()).setMaxAgeRating(PowFolioHelper.getStringRatingForProgress(progress));
                    ParseUser.getCurrentUser().saveInBackground();
                    // updateParent gets true only when the new rating string differs from
                    // mInitialAgeRating. For example, going from "PA" to another rating gives
                    // RESULT_OK, and moving back gives RESULT_CANCELED, since each save overwrites
                    // the result.
                    updateParent(!(mInitialAgeRating.contentEquals(PowFolioHelper.getStringRatingForProgress(progress))));
                }

            } else {
                ((User) ParseUser.getCurrentUser()).setMaxAgeRating(PowFolioHelper.getStringRatingForProgress(progress));
                ParseUser.getCurrentUser().saveInBackground();
                updateParent(!(mInitialAgeRating.contentEquals(PowFolioHelper.getStringRatingForProgress(progress))));
            }
            // The broadcast goes out on every progress change, whichever branch ran, including a
            // drag still waiting for its password check.
            Intent intent = new Intent("broadcastChangeAgeRating");
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Remembers where the drag began, so a failed or cancelled check can return there.
            mOldSeekBarProgress = seekBar.getProgress();
            mTrackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mTrackingTouch = false;
            // A drag that ends where it started asks for nothing.
            if (mPasswordRequiredSwitch.isChecked() && seekBar.getProgress() != mOldSeekBarProgress)
                confirmProgress(seekBar, seekBar.getProgress());
        }

        private boolean mTrackingTouch = false;

        private void confirmProgress(SeekBar seekBar, int progress) {
            // Cancel sets the bar back to mOldSeekBarProgress. That change is not from the user,
            // so onProgressChanged's else branch saves the old rating again and refreshes the
            // result.
            confirmPassword(new SettingsActivitySeekBarConfirmCallback(this, progress, seekBar), new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(mOldSeekBarProgress);
                }
            });
        }

        /**
         * Saves the dragged rating once the password is confirmed, or moves the bar back.
         */
        public void onProgressChangedResult(int progress, SeekBar seekBar, ParseUser user, ParseException e) {
            // A login with no error and a user means the typed password matched the current user
            // name.
            if (e == null && user != null) {
                Snackbar.make(mPasswordRequiredSwitch,getResources().getString(R.string.settings_saved), Snackbar.LENGTH_SHORT).show();
                ((User) ParseUser.getCurrentUser()).setMaxAgeRating(PowFolioHelper.getStringRatingForProgress(progress));
                ParseUser.getCurrentUser().saveInBackground();
                updateParent(!(mInitialAgeRating.contentEquals(PowFolioHelper.getStringRatingForProgress(progress))));
            } else {
                Snackbar.make(mPasswordRequiredSwitch,getResources().getString(R.string.error_validating_password), Snackbar.LENGTH_SHORT).show();
                // The reset runs through onProgressChanged's non-user branch, which writes the old
                // rating back.
                seekBar.setProgress(mOldSeekBarProgress);
            }
        }
    }

    /**
     * Moves the seek bar to the tapped rating once the password is confirmed.
     */
    public void onViewLogInDone(View view, ParseUser user, ParseException e) {
        if (e == null && user != null) {
            Snackbar.make(mPasswordRequiredSwitch,getResources().getString(R.string.settings_saved), Snackbar.LENGTH_SHORT).show();
            // This change is not from the user, so the seek bar listener saves the rating without
            // a second prompt.
            mAgeSettingsSeekBar.setProgress(Integer.parseInt(view.getTag().toString()));
        } else {
            // On failure the bar stays where it was, since it was never moved.
            Snackbar.make(mPasswordRequiredSwitch,getResources().getString(R.string.error_validating_password), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the password switch once the password is confirmed, or toggles it back.
     */
    public void onLogInDone(ParseUser user, ParseException e) {
        if (e == null && user != null) {
            Snackbar.make(mPasswordRequiredSwitch,getResources().getString(R.string.settings_saved), Snackbar.LENGTH_SHORT).show();
            ((User)ParseUser.getCurrentUser()).setChangeMaxAgeRating(mPasswordRequiredSwitch.isChecked());
            ParseUser.getCurrentUser().saveInBackground();
        } else {
            Snackbar.make(mPasswordRequiredSwitch,getResources().getString(R.string.error_validating_password), Snackbar.LENGTH_SHORT).show();
            // Reverting with setChecked fires no click, so no new prompt opens.
            mPasswordRequiredSwitch.setChecked(!mPasswordRequiredSwitch.isChecked());
        }

    }

    private void setUpLanguages() {
        // onLanguagesLoaded treats the first entry of this list as the primary language.
        List<Language> languages = ((User)ParseUser.getCurrentUser()).getUserLanguages();
        Language.fetchAllIfNeededInBackground(languages, new SettingsActivityLanguagesCallback(this, languages));
        mOtherLanguagesLayout.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, LanguageSelectionActivity.class);
            // The "type" extra tells the selection screen which list to edit: "others" here,
            // "primary" below.
            intent.putExtra("type", "others");
            startActivity(intent);
        });
        mPrimaryLanguageLayout.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, LanguageSelectionActivity.class);
            intent.putExtra("type", "primary");
            startActivity(intent);
        });
    }

    /**
     * Shows the names of the fetched languages; the first one is the primary language.
     */
    public void onLanguagesLoaded(List<Language> languages, List<Language> objects, ParseException e) {
        // On error both text views keep what they showed.
        if (e != null)
            return;
        // An empty list also leaves both views unchanged.
        if (languages.size() > 0) {
            mPrimaryLanguageTextView.setText(languages.get(0).getName());
            if (languages.size() > 1)
                mOtherLanguagesTextView.setText(((User)ParseUser.getCurrentUser()).getUserLanguages().toString());

            String languagesString = "";

            // Joins every name, the primary included. For example, English and Spanish give
            // "English, Spanish, ", which is trimmed to "English, Spanish".
            for (int i = 0; i < languages.size(); i++) {
                languagesString += languages.get(i).getName() + ", ";
            }

            // A single empty name leaves just ", ", which is not shown.
            if (languagesString.length() > 2) {
                mOtherLanguagesTextView.setText(languagesString.substring(0, languagesString.length() - 2));
            }
        }
    }

    private void goToSubscription() {
        Intent intent = new Intent(this, PurchasesActivity.class);
        startActivity(intent);
    }

    /**
     * negativeCallback may be null and runs only on Cancel; confirmCallback gets the login result
     * after Ok.
     */
    private void confirmPassword(LogInCallback confirmCallback, Runnable negativeCallback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.confirm_your_password));
        TextInputLayout textInputLayout = new TextInputLayout(this, null, R.style.Widget_MaterialComponents_TextInputLayout_FilledBox);
        textInputLayout.setPasswordVisibilityToggleEnabled(true);
        textInputLayout.setBackgroundColor(ContextCompat.getColor(this,android.R.color.transparent));
        final TextInputEditText input = new TextInputEditText(this);

        input.setHint(R.string.password);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setTypeface(FontUtils.getHelveticaNeueStdLtCondensed(this));
        // The cast applies to scaledDensity before the multiply. A scaledDensity of 2.625 becomes
        // 2, so the padding is 32 px rather than 42.
        int padding = (int) getResources().getDisplayMetrics().scaledDensity * 16;
        textInputLayout.setPadding(padding, padding, padding, padding);

        textInputLayout.addView(input);

        alert.setView(textInputLayout);

        // Logs in again with the current user name; a null field is sent as an empty string.
        alert.setPositiveButton("Ok", (dialog, whichButton) ->
                ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), input.getText() != null ? input.getText().toString() : "", confirmCallback));

        alert.setNegativeButton("Cancel", (dialog, whichButton) -> {
            dialog.dismiss();
            if (negativeCallback != null)
                negativeCallback.run();
        });

        // Closing the dialog with Back presses neither button, so neither callback runs.
        alert.create().show();
    }

    private void blockMArating() {
        // Captures the position at call time; 200 ms after Ok the bar is set back to it.
        mOldSeekBarProgress = mAgeSettingsSeekBar.getProgress();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.ma_setting_only_subscribed));
        alert.setMessage(getString(R.string.you_can_manage_your_subscription));

        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            // The Handler posts to the looper of the thread running the click, which is the main
            // thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mAgeSettingsSeekBar.setProgress(mOldSeekBarProgress);
                }
            }, 200);
        });

        alert.create().show();
    }

    private void updateParent(boolean changed) {
        // An activity embedded in a parent reports through the parent instead of itself.
        if(getParent() == null) {
            setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        } else {
            getParent().setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }
    }

    private Boolean allowPushNotifications() {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.getSharedPreferences("GraphiteGeneralStuff"), 0);
        // Reads the same file and key the push switch writes; true when the key was never written.
        return sharedPreferences.getBoolean("allowPush", true);
    }
}
