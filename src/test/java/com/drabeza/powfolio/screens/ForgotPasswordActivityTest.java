/*
 * Drives the forgot-password screen against a running Parse server. A fresh account is signed up
 * and the session dropped. Its email is typed and the send button clicked. The test then waits for
 * the confirmation dialog and checks its message. It confirms that a reset token for that email
 * appears in the server log, then dismisses the dialog to see the screen finish. Both static
 * helpers are package-visible so other tests can reuse them.
 */
package com.drabeza.powfolio.screens;

import android.os.Looper;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.User;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.drabeza.powfolio.screens.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forgot password: the reset mail for an account of the test's own goes to the server's log. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * Logging out after each test means the next one does not start with the signed-up account as
     * the current user.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aResetMailIsSentToTheEmail() throws Exception {
        String name = ownUser("forgot", "forgot-pass-1");
        // Signing up makes the new account current, and logging out puts the screen in the state
        // of a user who cannot sign in.
        ParseUser.logOut();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.emailInputLayout, name + "@example.com");
        forgot.findViewById(R.id.sendResetEmailButton).performClick();
        // The send request completes asynchronously, so the main looper is pumped until a dialog
        // is showing, with 20 as the limit passed to Backend.idleUntil.
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing(), 20);

        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals(forgot.getString(R.string.a_link_to_reset_your_password),
                ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(resetToken(name + "@example.com"));
        ((AlertDialog) sent).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler runs its finish through the main looper, which is idled here so
        // isFinishing reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());
    }

    /** Signs up a new user of the test's own (email <name>@example.com) and returns its name. */
    static String ownUser(String prefix, String password) throws ParseException {
        // Waits until the current user has been saved and has an object id, so that the sign-up
        // below starts only after that first save.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        // The millisecond clock suffix gives each run a distinct username, and the email is built
        // from that same name.
        String name = prefix + System.currentTimeMillis();
        User user = new User();
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword(password);
        // signUp blocks until the server answers and throws ParseException on failure, which the
        // caller propagates.
        user.signUp();
        return name;
    }

    /** The last reset token mailed to the email, read from the server's log as a user reads the mail. */
    static String resetToken(String email) throws Exception {
        // The whole log is read on every call, from a path relative to the test run's working
        // directory.
        String log = new String(Files.readAllBytes(Paths.get("stubs/parse-server/.data/server.log")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("password reset token for " + Pattern.quote(email) + ": (\\S+)").matcher(log);
        String token = null;
        // Every match is scanned and the last one kept, so after several resets for one email the
        // newest token wins; the result is null when nothing matched.
        while (matcher.find()) {
            token = matcher.group(1);
        }
        return token;
    }
}
