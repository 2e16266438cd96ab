/*
 * Changes the password through the screen twice. A wrong current password must bring up the error
 * dialog and leave the screen open, and the right one must finish the screen. Logging in again
 * with the new password then shows that the server holds it.
 */
package com.drabeza.powfolio.screens;

import android.widget.TextView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.drabeza.powfolio.screens.ForgotPasswordActivityTest.ownUser;
import static com.drabeza.powfolio.screens.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Change password: the current password is checked on the server before the new one is saved. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aWrongCurrentPasswordIsRefusedAndTheRightOneChangesIt() throws Exception {
        // name is the username that the final login uses with the new password.
        String name = ownUser("change", "change-pass-1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.currentPasswordTextInput, "not-the-password");
        type(change, R.id.newPasswordTextInput, "change-pass-2");
        type(change, R.id.confirmPasswordTextInput, "change-pass-2");
        change.findViewById(R.id.changePasswordButton).performClick();
        // The error comes back from the server, so the test waits for the dialog instead of
        // checking for it at once.
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing(), 20);
        assertEquals(change.getString(R.string.error_fail_confirm_password),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(change.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // Only the current password is retyped; the new and confirm fields keep their text.
        type(change, R.id.currentPasswordTextInput, "change-pass-1");
        change.findViewById(R.id.changePasswordButton).performClick();
        // The screen finishing is the sign of success.
        Backend.idleUntil(change::isFinishing, 20);
        ParseUser.logOut();
        assertEquals(name, ParseUser.logIn(name, "change-pass-2").getUsername());
    }
}
