/*
 * Checks the password reset that starts from a mailed link. A user made through ownUser requests a
 * reset, the token is read back with resetToken, and the link is passed through
 * ShortLinkHandlingActivity as the system would deliver it. A tampered token must raise a refusal
 * dialog whose OK button finishes the screen. The real token must accept the new password typed
 * twice, start LoginActivity with a toast, and allow a login with that password. The session is
 * logged out after the test.
 */
package com.drabeza.powfolio.screens;

import android.os.Looper;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.drabeza.powfolio.screens.ForgotPasswordActivityTest.ownUser;
import static com.drabeza.powfolio.screens.ForgotPasswordActivityTest.resetToken;
import static com.drabeza.powfolio.screens.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reset password from the mailed short link, refused with a wrong token. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void theMailedLinkSetsTheNewPasswordAndAWrongTokenIsRefused() throws Exception {
        String name = ownUser("reset", "reset-pass-1");
        String email = name + "@example.com";
        // The reset is requested with nobody signed in, as from the forgot-password path.
        ParseUser.logOut();
        Backend.call("RequestPasswordReset", "{\"email\":\"" + email + "\"}");
        String token = resetToken(email);

        // Prefixing "wrong" keeps the link's shape but makes the token differ from the stored one.
        ResetPasswordActivity wrong = openLink(email, "wrong" + token);
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing(), 20);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This password reset link is invalid or has expired.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK button before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wrong.isFinishing());

        ResetPasswordActivity reset = openLink(email, token);
        type(reset, R.id.newPasswordTextInput, "reset-pass-2");
        type(reset, R.id.confirmPasswordTextInput, "reset-pass-2");
        reset.findViewById(R.id.changePasswordButton).performClick();
        Backend.idleUntil(() -> null != shadowOf(reset).peekNextStartedActivity(), 20);
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Password Reseted", ShadowToast.getTextOfLatestToast());
        // Logging in with the new password proves the server stored it, not only that the screen
        // moved on to login.
        assertEquals(name, ParseUser.logIn(name, "reset-pass-2").getUsername());
    }

    /** Opens https://links.example/reset_password/<email>/<token> as the system hands it to the app. */
    private static ResetPasswordActivity openLink(String email, String token) {
        // Uri.encode keeps "@" and any other reserved characters of the email inside one path
        // segment; the token is appended as it is.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/reset_password/" + Uri.encode(email) + "/" + token));
        ShortLinkHandlingActivity handler = Robolectric.buildActivity(ShortLinkHandlingActivity.class, link).setup().get();
        // The handler starts the reset screen during setup, so its started intent can be read at
        // once without waiting.
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
    }
}
