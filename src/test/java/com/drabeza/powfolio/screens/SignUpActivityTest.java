/*
 * Signs an anonymous user up through SignUpActivity, then edits and logs out of that account, and
 * checks that field validation refuses bad input. Every step that talks to the backend is followed
 * by Backend.idleUntil, which waits for a condition within a bound. Results are read both from the
 * views and from the server rows that Backend.find returns. The @After log-out keeps the account
 * signed in by one test from being the current user in the next.
 */
package com.drabeza.powfolio.screens;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.Constants;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.drabeza.powfolio.screens.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, edit the profile and log out through SignUpActivity and its SignupFragment. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void anAnonymousUserSignsUpWithAPhotoThenEditsTheProfileAndLogsOut() throws Exception {
        // The timestamp makes the username unique on each run, because the signed-up user stays on
        // the server.
        String name = "signup" + System.currentTimeMillis();
        // The anonymous user must be saved first, so that its objectId can be compared with the
        // signed-up row later.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        String anonymousId = ParseUser.getCurrentUser().getObjectId();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(signUp);

        // The photo: the camera writes the file behind the FileProvider uri it was given, then the fragment saves it as a ParseFile.
        ResolveInfo camera = new ResolveInfo();
        // Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // capture intent has a target to resolve to.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(signUp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Tapping the avatar shows an AlertDialog whose positive button takes the camera path.
        // Idling the main looper lets the start request be posted.
        signUp.findViewById(R.id.userProfileImageView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        // This checks that the capture intent was started for a result. It also takes the intent
        // off the started list, so the peek further down sees only the main-screen intent.
        assertEquals(capture, shadow.getNextStartedActivity());
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Only the last path segment of the EXTRA_OUTPUT uri is used, as the file name in the
        // app's external Pictures directory. A 64×64 red JPEG written there plays the part of the
        // camera's output.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(signUp.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries null data, so the photo can only be read from the file written above.
        shadow.receiveResult(capture, android.app.Activity.RESULT_OK, null);
        // Sign-up waits until the user has a profileImage and no unsaved changes, so it does not
        // race the image save.
        Backend.idleUntil(() -> !ParseUser.getCurrentUser().isDirty() && null != ParseUser.getCurrentUser().getParseFile("profileImage"), 20);

        type(signUp, R.id.userNameEditText, name);
        type(signUp, R.id.emailEditText, name + "@example.com");
        type(signUp, R.id.passwordEditText, "signup-pass-1");
        type(signUp, R.id.repeatPasswordEditText, "signup-pass-1");
        signUp.findViewById(R.id.signUpButton).performClick();
        // Sign-up goes to the server, so this waits for the next activity to start.
        Backend.idleUntil(() -> null != shadow.peekNextStartedActivity(), 30);
        Intent main = shadow.getNextStartedActivity();
        assertEquals(GraphiteMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("userLoggedIn", false));
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags requires that both are set, while other flags may be present.
        assertEquals(clearTask, main.getFlags() & clearTask);
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        JSONObject stored = Backend.find("_User", "{\"username\":\"" + name + "\"}").getJSONObject(0);
        // The server row keeps the anonymous objectId, which shows the anonymous user was
        // converted rather than a new user being created.
        assertEquals(anonymousId, stored.getString("objectId"));
        assertEquals(name + "@example.com", stored.getString("email"));
        // Only the end of the file name is checked, because the stored name may carry a prefix.
        assertTrue(stored.getJSONObject("profileImage").getString("name").endsWith("ProfileImage.jpg"));

        // Signed up, the same screen edits the profile.
        SignUpActivity profile = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Opened again while signed in, the same activity is prefilled with the account.
        assertEquals(name, ((TextInputLayout) profile.findViewById(R.id.userNameEditText)).getEditText().getText().toString());
        type(profile, R.id.emailEditText, name + "@changed.example.com");
        profile.findViewById(R.id.signUpButton).performClick();
        // Saving the edit finishes the activity, so finishing marks the save as done.
        Backend.idleUntil(profile::isFinishing, 20);
        assertEquals(name + "@changed.example.com",
                Backend.find("_User", "{\"username\":\"" + name + "\"}").getJSONObject(0).getString("email"));

        // and logs out, clearing the cached prefs of the account.
        SignUpActivity loggedIn = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        String ratings = Constants.getSharedPreferences("GraphiteRatings");
        // A value is seeded in the ratings preferences, so the log-out can be shown to empty them.
        loggedIn.getSharedPreferences(ratings, Context.MODE_PRIVATE).edit().putInt("issComic01", 4).commit();
        loggedIn.findViewById(R.id.logoutButton).performClick();
        Button button = loggedIn.findViewById(R.id.signUpButton);
        // The log-out is complete once the button reads the sign-up label again.
        Backend.idleUntil(() -> loggedIn.getString(R.string.sign_up).equals(button.getText().toString()), 20);
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertTrue(loggedIn.getSharedPreferences(ratings, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void signUpIsRefusedWithAnEmptyFieldOrMismatchedPasswords() {
        // This test needs no backend wait, because every check here is decided on the device.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.emailEditText, "nobody@example.com");
        type(signUp, R.id.passwordEditText, "signup-pass-1");
        type(signUp, R.id.repeatPasswordEditText, "signup-pass-1");
        signUp.findViewById(R.id.signUpButton).performClick();
        // An empty username sets field_empty_error on its TextInputLayout.
        assertEquals(signUp.getString(R.string.field_empty_error), error(signUp, R.id.userNameEditText));

        type(signUp, R.id.userNameEditText, "nobody");
        type(signUp, R.id.repeatPasswordEditText, "signup-pass-2");
        signUp.findViewById(R.id.signUpButton).performClick();
        // Filling the username clears its error, and the mismatch is reported on the
        // repeat-password field instead.
        assertNull(error(signUp, R.id.userNameEditText));
        assertEquals(signUp.getString(R.string.repeat_password_not_match), error(signUp, R.id.repeatPasswordEditText));
        // The refused submit leaves the button enabled, the user anonymous and no activity
        // started.
        assertTrue(signUp.findViewById(R.id.signUpButton).isEnabled());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    /**
     * Returns null when the layout shows no error, so assertNull can check that an error has been
     * cleared.
     */
    static String error(android.app.Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return null == error ? null : error.toString();
    }
}
