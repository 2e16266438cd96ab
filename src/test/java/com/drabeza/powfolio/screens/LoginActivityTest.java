/*
 * Logs in through the login screen as the seeded user, first with a wrong password and then with
 * the right one. On failure the server's error message must show in a dialog, the screen must stay
 * open and the anonymous user must remain current. On success the screen must finish with
 * RESULT_OK and the user must arrive with region and languages loaded. The type helper is
 * package-visible and reused by other tests.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.User;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in against the seeded user. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aWrongPasswordFailsAndTheRightOneLogsInWithRegionAndLanguages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.userNameEditText, "reader");
        type(login, R.id.passwordEditText, "not-the-password");
        login.findViewById(R.id.signUpButton).performClick();
        // The login completes asynchronously, so the looper is pumped until the error dialog
        // shows.
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing(), 20);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Invalid username/password.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        // A failed login leaves the anonymous session current rather than clearing it.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        error.dismiss();

        type(login, R.id.passwordEditText, "reader-pass-1");
        login.findViewById(R.id.signUpButton).performClick();
        // Success is detected by the screen finishing, since no dialog is expected.
        Backend.idleUntil(login::isFinishing, 20);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = (User) ParseUser.getCurrentUser();
        assertEquals("reader", user.getUsername());
        assertEquals("US", user.getString(User.REGION));
        assertEquals("English", user.getUserLanguages().get(0).getName());
    }

    /**
     * The id must be that of the TextInputLayout, not its EditText, or the cast fails; the text
     * goes into the field inside the layout.
     */
    static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }
}
