/*
 * Runs the account screen, which switches between a sign-up form for an anonymous Parse user and a
 * profile editor for a user with a real account; loadViews picks the mode and is run again after a
 * profile save or a logout. Sign-up validates the form, calls signUpInBackground, and then saves
 * the user a second time before the main screen opens. Profile edits go out in one
 * saveInBackground, and logout clears cached preferences before re-saving the new current user.
 * The public on… methods take the ParseException from each background step and drive the flow from
 * there. The avatar comes from the camera or the gallery, is scaled and turned upright, shown, and
 * saved to the current user at once.
 */
package com.drabeza.powfolio.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.amplitude.api.Amplitude;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.messages.RefreshFeedMessage;
import com.drabeza.powfolio.screens.ChangePasswordActivity;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.CustomTypefaceSpan;
import com.drabeza.powfolio.utils.DialogUtils;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import static android.app.Activity.RESULT_OK;

/**
 * The hosting activity sees the result through setResult: RESULT_OK with a "redirectLogin" extra
 * when Log in is tapped, and plain RESULT_OK after a profile save succeeds.
 */
public class SignupFragment extends Fragment {

    /**
     * Intent extra key, set to true on the intent that opens GraphiteMainActivity after a sign-up
     * completes.
     */
    public static final String USER_LOGGED_IN_KEY = "userLoggedIn";
    private TextInputLayout mUserNameEditText;
    private TextInputLayout mEmailEditText;
    private TextInputLayout mPasswordEditText;
    private TextInputLayout mRepeatPasswordEditText;
    private Button mSignupButton;
    private Button mLoginButton;
    private Button mLogoutButton;
    private TextView mPrivacyAndTermsTextView;
    private TextView mChangePasswordTextView;
    private ProgressBar mProgressBar;
    private ImageView mUserProfileImageView;
    /**
     * Request code for the camera capture; onActivityResult matches it to decode the photo written
     * to mSelectedImage.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Request code that onRequestPermissionsResult reacts to by running checkPermission again.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * Request code for the gallery pick; onActivityResult matches it and reads the chosen image
     * URI.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CROP_IMAGE_REQUEST_CODE_CAMERA = 200;
    private static final int CROP_IMAGE_REQUEST_CODE_GALLERY = 300;
    /**
     * Absolute path of the temp file the camera writes to. createImageFile sets it, and setPic and
     * rotateImage(Bitmap) read it later, so a capture must start through
     * dispatchTakePictureIntent.
     */
    private String mSelectedImage;
    /**
     * Set by the picture dialog: true for Camera, false for Gallery. checkPermission branches on
     * it.
     */
    private boolean mCamera;
    /**
     * Becomes true once a new avatar has been shown. A later loadViews then does not let Picasso
     * replace it with the stored profile image.
     */
    private boolean mIsImageChanged = false;

    /**
     * This private method binds the view fields from the inflated layout
     */
    private void findViews(View rootView) {
        mUserNameEditText = rootView.findViewById(R.id.userNameEditText);
        mEmailEditText = rootView.findViewById(R.id.emailEditText);
        mPasswordEditText = rootView.findViewById(R.id.passwordEditText);
        mRepeatPasswordEditText = rootView.findViewById(R.id.repeatPasswordEditText);
        mSignupButton = rootView.findViewById(R.id.signUpButton);
        mLoginButton = rootView.findViewById(com.graphite.graphitecomics.R.id.loginButton);
        mLogoutButton = rootView.findViewById(R.id.logoutButton);
        mChangePasswordTextView = rootView.findViewById(R.id.changePasswordTextView);
        mPrivacyAndTermsTextView = rootView.findViewById(R.id.privacyTermsTextView);
        mUserProfileImageView = rootView.findViewById(com.graphite.graphitecomics.R.id.userProfileImageView);
        mProgressBar = rootView.findViewById(com.graphite.graphitecomics.R.id.progressBarIndicator);

    }

    /**
     * This private method sets up the views and actions for the current user state
     */
    private void loadViews() {

        // Error display stays enabled, so the setError calls in validateForm show their messages
        // under each field.
        mUserNameEditText.setErrorEnabled(true);
        mEmailEditText.setErrorEnabled(true);
        mPasswordEditText.setErrorEnabled(true);
        mRepeatPasswordEditText.setErrorEnabled(true);

        // Does not start a login screen itself. It returns RESULT_OK with "redirectLogin" and
        // closes the activity, so the caller decides where to go.
        mLoginButton.setOnClickListener(e -> {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra("redirectLogin", true);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            }
        });

        // Choose a picture
        mUserProfileImageView.setOnClickListener(v -> choosePicture());

        // A user linked to anonymous auth gets the sign-up form. Any other current user gets the
        // profile editor, filled from their stored email and username.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            Objects.requireNonNull(getActivity()).setTitle(getString(R.string.menu_profile));

            // pre fill fields
            Objects.requireNonNull(mEmailEditText.getEditText()).setText(
                    !StringUtil.isNullOrEmpty(ParseUser.getCurrentUser().getEmail())
                            ? ParseUser.getCurrentUser().getEmail() : "");
            Objects.requireNonNull(mUserNameEditText.getEditText()).setText(
                    !StringUtil.isNullOrEmpty(ParseUser.getCurrentUser().getUsername())
                            ? ParseUser.getCurrentUser().getUsername() : "");

            // set actions
            mChangePasswordTextView.setOnClickListener(cp ->
                    startActivity(new Intent(getActivity(), ChangePasswordActivity.class)));

            mSignupButton.setText(R.string.save);

            // Set visibility of other fields
            mPasswordEditText.setVisibility(View.GONE);
            mRepeatPasswordEditText.setVisibility(View.GONE);
            mChangePasswordTextView.setVisibility(View.VISIBLE);

            User currentUser = (User) ParseUser.getCurrentUser();
            // The stored image is loaded only when no new picture has been picked yet; otherwise a
            // rerun of loadViews after a save would overwrite the image just chosen.
            if (currentUser.getProfileImage() != null && !mIsImageChanged) {
                Picasso.with(getActivity())
                        .load(currentUser.getProfileImage().getUrl())
                        .placeholder(R.drawable.user_image_default)
                        .resize(150, 150)
                        .centerCrop()
                        .into(mUserProfileImageView);
            }

            // Profile save skips validateForm, so the email and username are sent as typed. The
            // button stays disabled and the spinner shows until onStepOneSaved resets them.
            mSignupButton.setOnClickListener(e -> {
                mSignupButton.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);

                User user = (User) ParseUser.getCurrentUser();
                user.setEmail(mEmailEditText.getEditText().getText().toString());
                user.setUsername(mUserNameEditText.getEditText().getText().toString());

                // Both calls pass false. They run before the save so the region and language
                // fields on the user are set in the same request.
                User.setRegionToDeviceDefault(false);
                User.setDefaultLanguageForCurrentUserIfEmptyOrNull(false);

                user.saveInBackground(new SignupStepOneCallback(this));
            });

            // When it is logged-in show the logout button
            mLogoutButton.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);

        } else {
            // Sign-up mode clears all four fields and resets the avatar each time it loads, so
            // nothing typed by a user who just logged out stays on screen.
            Objects.requireNonNull(getActivity()).setTitle(getString(R.string.sign_up));

            // Clear fields
            Objects.requireNonNull(mUserNameEditText.getEditText()).setText("");
            Objects.requireNonNull(mEmailEditText.getEditText()).setText("");
            Objects.requireNonNull(mPasswordEditText.getEditText()).setText("");
            Objects.requireNonNull(mRepeatPasswordEditText.getEditText()).setText("");

            // set other fields visibilities
            mPasswordEditText.setVisibility(View.VISIBLE);
            mRepeatPasswordEditText.setVisibility(View.VISIBLE);
            mChangePasswordTextView.setVisibility(View.GONE);

            // Set default value
            mUserProfileImageView.setImageResource(R.drawable.user_image_default);

            // When it is NOT logged-in show the login button
            mLogoutButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            mSignupButton.setText(R.string.sign_up);

            // Set actions
            mSignupButton.setOnClickListener(e -> {

                // validateForm marks every bad field before this returns, so the user sees all
                // errors at once and no network call is made.
                if (!validateForm()) {
                    return;
                }

                mSignupButton.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);

                // The current (anonymous) user is reused when present, so signing up turns that
                // user into a full account. A new user object is built only when there is no
                // current user.
                User user = (User) ParseUser.getCurrentUser();

                // No current user, create a new one
                if (user == null) {
                    user = (User) new ParseUser();
                }

                user.setEmail(mEmailEditText.getEditText().getText().toString());
                user.setUsername(mUserNameEditText.getEditText().getText().toString());
                user.setPassword(mPasswordEditText.getEditText().getText().toString());
                // The email, username and password set above stay on the object only locally until
                // the sign-up succeeds. On failure, onUserSignedUp reverts them.
                user.setHasSetUsername();

                // Then, add the user to our database
                user.signUpInBackground(new SignupUserCallback(this, user));

            });

            // Set links
            if (getActivity() != null) {
                // Builds the legal notice as terms_1, space, terms_2, space, terms_3, space,
                // terms_4, space, terms_5. Only pieces 2 and 4 get the medium font, the primary
                // text color, and a tap that opens their URL in a browser.
                Typeface typeface =
                        Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.stag_sans_medium), Typeface.NORMAL);
                CustomTypefaceSpan termsOfServiceCustomTypefaceSpan = new CustomTypefaceSpan(typeface);
                CustomTypefaceSpan privacyPolicyCustomTypefaceSpan = new CustomTypefaceSpan(typeface);
                SpannableStringBuilder spannable = new SpannableStringBuilder(getText(R.string.signup_terms_1));

                SpannableString termsOfService = new SpannableString(getString(R.string.signup_terms_2));
                // Each span covers 0 to length of its own piece. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                // the styling from spreading onto text appended next to it.
                termsOfService.setSpan(termsOfServiceCustomTypefaceSpan, 0, termsOfService.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                termsOfService.setSpan(new ClickableSpan() {
                                           @Override
                                           public void onClick(View widget) {
                                               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)));
                                               startActivity(intent);
                                           }
                                       },
                        0,
                        termsOfService.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                termsOfService.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primaryTextColor)),
                        0, termsOfService.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                spannable.append(" ").append(termsOfService).append(" ").append(getString(R.string.signup_terms_3));
                SpannableString privacyPolicy = new SpannableString(getString(R.string.signup_terms_4));
                privacyPolicy.setSpan(privacyPolicyCustomTypefaceSpan, 0, privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyPolicy.setSpan(new ClickableSpan() {
                                          @Override
                                          public void onClick(View widget) {
                                              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
                                              startActivity(intent);
                                          }
                                      },
                        0,
                        privacyPolicy.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                privacyPolicy.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.primaryTextColor)),
                        0, privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                spannable.append(" ").append(privacyPolicy).append(" ").append(getString(R.string.signup_terms_5));

                // LinkMovementMethod is needed for the ClickableSpans to get taps. Without it the
                // links render but do nothing.
                mPrivacyAndTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                mPrivacyAndTermsTextView.setText(spannable);
            }
        }

        // Set outside both branches, so the listener exists in either mode, though the button is
        // only visible in profile mode.
        mLogoutButton.setOnClickListener(e ->

                ParseUser.logOutInBackground(new SignupLogOutCallback(this))

        );


    }

    /**
     * Shows the save error, or reloads the views and returns RESULT_OK to the caller.
     */
    public void onStepOneSaved(ParseException se) {

        // The event is logged on every call, before the error check, so a failed save is logged
        // too.
        Amplitude.getInstance().logEvent("signup");

        // Undoes the disabled button and visible spinner from the save click, on both success and
        // failure.
        mSignupButton.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);

        if (se != null) {
            // Show the error message
            try {
                // show() can throw BadTokenException when the activity window is already gone.
                // Catching it stops a late callback from crashing the app.
                DialogUtils.createAlertDialog(getActivity(),
                        getString(R.string.error),
                        se.getLocalizedMessage(),
                        getString(android.R.string.ok),
                        null).show();
            } catch (WindowManager.BadTokenException e1) {
                // Do nothing
            }

        } else {
            // On success the views are rebuilt before the activity closes, so they reflect the
            // saved user if the fragment is still shown.
            loadViews();
            // Return to the calling activity
            if (getActivity() != null) {
                getActivity().setResult(RESULT_OK);
                getActivity().finish();
            }
        }
    }

    /**
     * On a failed signup shows the error and reverts the user; otherwise saves the user and opens
     * the main screen.
     */
    public void onUserSignedUp(ParseUser signingUpUser, ParseException domainException) {

        // The button and spinner are reset only on failure. On success they stay busy through the
        // second save until onStepTwoSaved.
        if (domainException != null) {
            // Show the error message
            try {
                // Exception code 141 gets a fixed username-taken message; any other code shows the
                // exception's own localized message.
                if (domainException.getCode() == 141) {
                    DialogUtils.createAlertDialog(getActivity(),
                            getString(R.string.error),
                            "This username seems to be taken. Please try a different one.",
                            getString(android.R.string.ok),
                            null).show();
                } else {
                    DialogUtils.createAlertDialog(getActivity(),
                            getString(R.string.error),
                            domainException.getLocalizedMessage(),
                            getString(android.R.string.ok),
                            null).show();
                }
            } catch (WindowManager.BadTokenException e1) {
                // Do nothing
            }
            // The button is re-enabled after the dialog, so the user can fix the form and try
            // again.
            mSignupButton.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);

            // Revert the local changes and reload the user
            signingUpUser.revert();
            // revert alone only drops local edits; the fetch also reloads the user's fields from
            // the server.
            signingUpUser.fetchInBackground();
        } else {
            // Save the current user info in a Parse.com Object
            signingUpUser.saveInBackground(new SignupStepTwoCallback(this));
        }
    }

    /**
     * Opens the main screen, marked as reached by a fresh signup, once the new user is saved.
     */
    public void onStepTwoSaved(ParseException se) {
        // The save's exception is not checked, so the main screen opens even if this second save
        // failed.
        mSignupButton.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
        Intent intent = new Intent(getActivity(), GraphiteMainActivity.class);
        // CLEAR_TASK, which takes effect only together with NEW_TASK,
        // clears the existing back stack before GraphiteMainActivity
        // starts, so Back cannot return to the signup screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Marks the launch of GraphiteMainActivity as coming from a completed sign-up.
        intent.putExtra(USER_LOGGED_IN_KEY, true);
        startActivity(intent);
    }

    /**
     * After a successful logout clears the cached preferences, sets up the new anonymous user and
     * rebuilds the screen; otherwise shows an error toast.
     */
    public void onLogOutDone(ParseException pe) {

        // A failed logout changes nothing local; it only shows a toast, and only when the fragment
        // is still attached.
        if (pe == null) {
            // Clear the cached shared preferences
            if (getActivity() != null) {
                // Six preference groups are each cleared under three names: the name passed
                // through Constants.getSharedPreferences, the bare name, and the name prefixed
                // with "null". That makes eighteen files in all. apply writes them asynchronously.
                getActivity()
                        .getSharedPreferences(
                                Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                getActivity()
                        .getSharedPreferences(
                                Constants.getSharedPreferences("GraphiteGeneralStuff"), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                getActivity()
                        .getSharedPreferences(
                                Constants.getSharedPreferences("GraphiteLibraryIssues"), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                getActivity()
                        .getSharedPreferences(
                                Constants.getSharedPreferences("GraphiteOfflineIssues"), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                getActivity()
                        .getSharedPreferences(
                                Constants.getSharedPreferences("GraphiteOpenIssuesCleared"), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                getActivity()
                        .getSharedPreferences(
                                Constants.getSharedPreferences("GraphiteRatings"), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();

                // Bare-name variants of the same six groups cleared just above.
                getActivity().getSharedPreferences("GraphiteSubscriptions", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("GraphiteGeneralStuff", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("GraphiteLibraryIssues", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("GraphiteOfflineIssues", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("GraphiteOpenIssuesCleared", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("GraphiteRatings", Context.MODE_PRIVATE).edit().clear().apply();

                // The same six groups under a literal "null" prefix.
                getActivity().getSharedPreferences("nullGraphiteSubscriptions", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("nullGraphiteGeneralStuff", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("nullGraphiteLibraryIssues", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("nullGraphiteOfflineIssues", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("nullGraphiteOpenIssuesCleared", Context.MODE_PRIVATE).edit().clear().apply();
                getActivity().getSharedPreferences("nullGraphiteRatings", Context.MODE_PRIVATE).edit().clear().apply();

                // Runs after the logout, so it sets region and language on the new current user,
                // not the one that logged out.
                User.setRegionToDeviceDefault(false);
                User.setDefaultLanguageForCurrentUserIfEmptyOrNull(false);
                // Any EventBus subscriber to RefreshFeedMessage is told to reload, since the
                // cached data behind it was just cleared.
                EventBus.getDefault().post(new RefreshFeedMessage());

                // Saves the user that is current after logout. The result goes to the shared
                // static SignupStaticCallback instead of a callback tied to this fragment.
                ParseUser.getCurrentUser().saveInBackground(SignupStaticCallback.INSTANCE);
            }

            // This rebuilds the screen into signup mode for the anonymous user. It
            // runs only while the fragment is still attached to its activity.
            if (getActivity() != null) {
                // This rerun lands in the sign-up branch, provided the current user after logout
                // is anonymous-linked.
                loadViews();
            }
            // Logged after any successful logout, even when the fragment is detached and the views
            // were not rebuilt.
            Amplitude.getInstance().logEvent("logout");
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Once the anonymous user is saved, refreshes the token and reloads the current user.
     */
    public static void onFinalSaveDone(ParseException pe1) {
        // Static, and it touches no fragment state, so it works even after the fragment is gone.
        // On a failed save it does nothing.
        if (pe1 == null) {
            // refresh the token and reload the current user
            PowFolioHelper.generateFirebaseToken(null);
            // Reloads the current user from the server after the token step; passing null means no
            // completion callback is given.
            ParseUser.getCurrentUser().fetchInBackground();
        }
    }

    /**
     * This private method validates form, taking all fields
     *
     * @return true if form is valid false otherwise
     */
    private boolean validateForm() {

        // Errors are cleared first so messages from an earlier attempt don't stay on fields that
        // are now valid.
        boolean isValid = true;
        mUserNameEditText.setError(null);
        mEmailEditText.setError(null);
        mPasswordEditText.setError(null);
        mRepeatPasswordEditText.setError(null);

        // User Name
        if (Objects.requireNonNull(mUserNameEditText.getEditText()).getText().toString().isEmpty()) {
            mUserNameEditText.setError(getString(R.string.field_empty_error));
            isValid = false;
        }

        // Email
        if (TextUtils.isEmpty(Objects.requireNonNull(mEmailEditText.getEditText()).getText().toString()) ||
                !Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getEditText().getText().toString()).matches()) {
            // An empty email or one that fails Patterns.EMAIL_ADDRESS gets the same invalid-email
            // message.
            mEmailEditText.setError(getString(R.string.invalid_email));
            isValid = false;
        }

        // Password
        if (Objects.requireNonNull(mPasswordEditText.getEditText()).getText().toString().isEmpty()) {
            mPasswordEditText.setError(getString(R.string.field_empty_error));
            isValid = false;
        }

        // Confirm Password
        if (Objects.requireNonNull(mRepeatPasswordEditText.getEditText()).getText().toString().isEmpty()) {
            // An empty repeat gets the empty-field error. Only when it is filled is it compared
            // with the password.
            mRepeatPasswordEditText.setError(getString(R.string.field_empty_error));
            isValid = false;
        } else if (!mPasswordEditText.getEditText().getText().toString().
                contentEquals(mRepeatPasswordEditText.getEditText().getText().toString()
                )) {
            mRepeatPasswordEditText.setError(getString(R.string.repeat_password_not_match));
            isValid = false;
        }

        // Password check
        if (mPasswordEditText.getEditText().getText().toString().length() < 8) {
            // Runs last, so it overwrites earlier errors on both password fields. For example,
            // "abc" and "abd" first set the mismatch error on the repeat field; the length check
            // (3 < 8) then replaces it, and both fields show the eight-character message.
            mRepeatPasswordEditText.setError(getString(R.string.password_must_be_8_chars));
            mPasswordEditText.setError(getString(R.string.password_must_be_8_chars));
            isValid = false;
        }

        // Every check runs, with no early return, so all failing fields show their errors
        // together.
        return isValid;
    }

    /**
     * This public method is used to create instance of current fragment
     */
    public static Fragment newInstance() {
        // No arguments are stored; all state comes from the current ParseUser when the view is
        // created.
        return new SignupFragment();
    }

    /**
     * This public override method is initial flow for current fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This public override method is creating view holding content for current fragment
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.content_signup, container, false);
        // findViews must run before loadViews, which reads every view field it fills.
        findViews(root);
        loadViews();
        return root;
    }

    private File createImageFile() throws IOException {
        // The timestamp makes the name prefix, for example JPEG_20240101_120000_. createTempFile
        // then adds its own unique part and ".jpg" inside the app's external Pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Objects.requireNonNull(getActivity()).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,   /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Storing the path is a side effect that the capture result needs: setPic decodes this
        // file after the camera writes it.
        mSelectedImage = image.getAbsolutePath();
        return image;
    }

    private void choosePicture() {
        // Both buttons record the choice in mCamera before calling checkPermission, which reads it
        // to pick camera or gallery.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        alertDialog.setTitle("Add picture");

        alertDialog.setPositiveButton("Camera", (dialog, which) -> {
            mCamera = true;
            checkPermission();
        });

        alertDialog.setNegativeButton("Gallery", (dialog, which) -> {
            mCamera = false;
            checkPermission();
        });

        alertDialog.show();
    }

    private void checkPermission() {
        // Despite its name, this checks no permission. It just starts the camera or the gallery
        // based on mCamera.
        if (mCamera) {
            dispatchTakePictureIntent();
        } else {
            // ACTION_PICK on the external images URI lets the user choose a stored photo. Its
            // content URI comes back in onActivityResult.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry of grantResults is read. An empty array, as when the request was
        // cancelled, gives neither a retry nor a toast.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkPermission();
                    } else {
                        Toast.makeText(getActivity(), "Permission denied!", Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture starts only if some app can handle ACTION_IMAGE_CAPTURE; otherwise the tap
        // does nothing.
        if (takePictureIntent.resolveActivity(Objects.requireNonNull(getActivity()).getPackageManager()) != null) {

            File photoFile = null;

            // If the file can't be made, a toast shows, photoFile stays null, and the camera is
            // not opened.
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                Toast.makeText(getContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }

            if (photoFile != null) {
                // The FileProvider URI lets the camera app write into this app's private folder.
                // The authority must match the provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(
                        Objects.requireNonNull(getContext()),
                        "com.graphite.graphite.fileprovider",
                        photoFile
                );

                // With EXTRA_OUTPUT the camera saves the full photo to that file. The result
                // intent carries no image, which is why setPic reads mSelectedImage.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    private void setPic() {
        // Get the dimensions of the View
        int targetW = mUserProfileImageView.getWidth() * 2;
        // The target is twice the view's size. For a 150x150 view, the photo is decoded at about
        // 300x300 or more.
        int targetH = mUserProfileImageView.getHeight() * 2;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode only reads the size, giving outWidth and outHeight without allocating
        // pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mSelectedImage, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        // The smaller of the two integer ratios is used, so neither side shrinks below the target.
        // For example, 3000x4000 against 300x300 gives min(10, 13) = 10.
        bmOptions.inSampleSize = scaleFactor;

        // Rotate photo
        Bitmap bitmap = BitmapFactory.decodeFile(mSelectedImage, bmOptions);
        // The second decode loads the pixels. rotateImage returns null when EXIF needs no turn,
        // and then the unrotated bitmap is used.
        Bitmap rotatedBitmap = rotateImage(bitmap);

        // When rotatedBitmap is not null, the original bitmap has already been recycled inside
        // rotateImage(Bitmap, int) and must not be used.
        if (rotatedBitmap != null) {
            mUserProfileImageView.setImageBitmap(rotatedBitmap);
        } else {
            mUserProfileImageView.setImageBitmap(bitmap);
        }

        // Save image
        mIsImageChanged = true;
        // The avatar is saved at once with no callback, apart from the Save and Sign up buttons.
        // Save errors are not reported.
        User user = (User) ParseUser.getCurrentUser();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (rotatedBitmap != null) {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }
        // Encoded as JPEG at quality 100, under a fixed file name, whatever the source was.
        ParseFile imageFile = new ParseFile("ProfileImage.jpg", stream.toByteArray());
        user.setProfileImage(imageFile);
        user.saveInBackground();
    }

    private void openCrop(Uri contentUri){
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(contentUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 512);
        cropIntent.putExtra("outputY", 512);
        cropIntent.putExtra("return-data", true);
        startActivityForResult(cropIntent, CROP_IMAGE_REQUEST_CODE_CAMERA);
    }

    /**
     * Returns a new bitmap turned by angle degrees and recycles the source, so callers must use
     * only the return value from then on.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap b = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return b;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result needs only RESULT_OK, since the image is already in mSelectedImage and
        // the result intent is not read.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setPic();
            }
        }

        // A gallery result needs the returned data and an attached context to read the content
        // URI.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null
                && getContext() != null) {
            Uri selectedImage = data.getData();
            try {
                // scaleImage reads the URI twice, once for size and once for pixels. Any failure
                // in scaling or saving is caught below and leaves the old avatar in place.
                Bitmap scaledBitmap = scaleImage(getContext(), selectedImage);
                mUserProfileImageView.setImageBitmap(scaledBitmap);

                // Save image
                mIsImageChanged = true;
                User user = (User) ParseUser.getCurrentUser();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The gallery image is re-encoded at quality 95, unlike the camera path, which
                // uses 100.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                ParseFile imageFile = new ParseFile("ProfileImage.jpg", stream.toByteArray());
                user.setProfileImage(imageFile);
                user.saveInBackground();
            } catch (Exception e) {
                // The exception is printed and swallowed, so the user gets no error message.
                e.printStackTrace();
            }
        }
    }

    private Bitmap scaleImage(Context context, Uri photoUri) throws IOException {
        // The stream is opened twice because decoding the size uses it up. The pixel decode then
        // needs a fresh stream.
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int rotatedWidth, rotatedHeight;
        // The MediaStore orientation in degrees, or -1 when it can't be read. At 90 or 270 the
        // width and height are swapped, so the size checks below use the upright size.
        int orientation = getOrientation(context, photoUri);

        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        // Both ratios divide by the view's width. For example, a 4000x3000 photo at orientation 90
        // becomes 3000x4000; with a 300px view the ratios are 10 and 13.33, the max is 13.33, and
        // the integer sample size is 13.
        if (rotatedWidth > mUserProfileImageView.getWidth() || rotatedHeight > mUserProfileImageView.getWidth()) {
            float widthRatio = (float)rotatedWidth /(float)mUserProfileImageView.getWidth();
            float heightRatio = (float)rotatedHeight /(float)mUserProfileImageView.getWidth();
            float reductionRatio = Math.max(widthRatio, heightRatio);

            // Determine the sample size for BitmapFactory to load the scaled down Bitmap
            // into memory.
            int inSampleSize = (int)reductionRatio;

            // The cast truncates the ratio, so a reduction of 1.9 gives a sample size of 1, which
            // means no downsampling.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

        /*
         * if the orientation is not 0 (or -1, which means we don't know), we
         * have to do a rotation.
         */
        if (orientation > 0) {
            // orientation > 0 skips both 0 (already upright) and -1 (unknown). The turn is done
            // after downsampling, so the matrix works on the smaller bitmap.
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }

        // The image is re-encoded according to its MIME type. PNG stays PNG; any other or unknown
        // type is encoded as JPEG.
        String type = context.getContentResolver().getType(photoUri);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The scaled bitmap is encoded to bytes and decoded again, so the returned bitmap is a
        // fresh decode of that PNG or JPEG output.
        if ("image/png".equals(type)) {
            srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else {
            srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }
        byte[] bMapArray = stream.toByteArray();
        stream.close();
        return BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
    }

    private int getOrientation(Context context, Uri photoUri) {
        try {
            // Only the ORIENTATION column is asked for, so the value read below is column 0.
            Cursor cursor = context.getContentResolver().query(photoUri,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            // A null cursor, a row count other than one, or an SQLException all give -1, which
            // scaleImage treats as no rotation.
            if (cursor == null) {
                return -1;
            }

            if (cursor.getCount() != 1) {
                return -1;
            }

            // The single row's orientation is read as an int, typically 0, 90, 180 or 270.
            cursor.moveToFirst();
            int rotation = cursor.getInt(0);
            cursor.close();

            return rotation;
        } catch (SQLException ignored) {
            return -1;
        }
    }

    /**
     * Reads the EXIF orientation of the file at mSelectedImage, not of the bitmap passed in, so it
     * is valid only for the camera photo that path points to.
     */
    private Bitmap rotateImage(Bitmap bitmap) {
        try {
            // Check orientation
            int orientation = new ExifInterface(mSelectedImage).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Normal, missing and mirrored orientation
            // tags fall to default.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                // Null means "no turn needed". setPic then uses the original bitmap, which has not
                // been recycled in this case.
                default:
                    return null;
            }
        } catch (IOException e) {
            // An unreadable EXIF block is treated like no rotation; the trace is printed and null
            // is returned.
            e.printStackTrace();
            return null;
        }
    }
}
