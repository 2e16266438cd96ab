/*
 * Checks that the welcome screen's carousel shows three pages with both images drawn, and that its
 * buttons lead on to sign-up and log-in. The test builds each screen with Robolectric and feeds
 * each finished screen's result back into the welcome screen through its shadow, in the same order
 * a device would. Only a successful log-in result finishes the welcome screen.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome carousel for anonymous users and its ways on to sign up and log in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void theCarouselLeadsOnToSignUpAndLogIn() {
        // setup() takes the activity through create, start and resume, so the pager and its
        // adapter are in place before they are read.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        ViewPager pager = welcome.findViewById(R.id.welcomeViewPager);
        // Three carousel pages; only the first page's child is checked for drawn foreground and
        // background images.
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.welcomeImageView)).getDrawable());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.welcomeBgImageView)).getDrawable());

        // Sign up, then the sign-up screen's own log-in button: the welcome screen opens the log-in screen.
        welcome.findViewById(R.id.signupButton).performClick();
        // The screen is started for a result, so the started-for-result queue is read, not the
        // plain started-activity queue.
        ShadowActivity.IntentForResult signUpIntent = shadow.getNextStartedActivityForResult();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent.intent).setup().get();
        signUp.findViewById(R.id.loginButton).performClick();
        assertTrue(signUp.isFinishing());
        // Replays the sign-up screen's finish as the result the welcome screen receives; the
        // log-in screen is started only from this result.
        shadow.receiveResult(signUpIntent.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        ShadowActivity.IntentForResult loginIntent = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), loginIntent.intent.getComponent().getClassName());
        // Going on to log-in from sign-up must keep the welcome screen open.
        assertFalse(welcome.isFinishing());

        // A successful log-in closes the welcome screen.
        shadow.receiveResult(loginIntent.intent, Activity.RESULT_OK, null);
        // A RESULT_OK with no data intent is enough to finish it.
        assertTrue(welcome.isFinishing());

        // A fresh welcome screen, because the first one is already finishing; its own log-in
        // button starts the log-in screen directly.
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
