/*
 * A Robolectric test of the first-run pop-up in GraphiteMainActivity. Tapping sign-up starts
 * SignUpActivity for a result, and a result carrying redirectLogin makes the host start
 * LoginActivity; the login link starts it directly. The test then waits for a server user id and
 * four trending titles, picks the all-ages option, and confirms. It expects the feed to drop to
 * two titles and the dialog to be gone. tearDown logs out after each test.
 */
package com.drabeza.powfolio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.Ui;
import com.drabeza.powfolio.screens.GraphiteMainActivity;
import com.drabeza.powfolio.screens.LoginActivity;
import com.drabeza.powfolio.screens.SignUpActivity;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The first-run dialog: sign up, log in, and an age rating that the feed follows. */
@RunWith(RobolectricTestRunner.class)
public class FirstPopUpDialogFragmentTest {

    @After
    public void tearDown() {
        // Logging out here keeps this test's user from being the current Parse user in the next
        // test.
        ParseUser.logOut();
    }

    @Test
    public void itOpensSignUpAndLogInAndItsRatingNarrowsTheFeed() throws Exception {
        GraphiteMainActivity main = Robolectric.buildActivity(GraphiteMainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        View popUp = popUp(main).getView();

        popUp.findViewById(R.id.signUpTextView).performClick();
        // This pops the recorded start, and the same intent goes back into receiveResult so the
        // result reaches the request that started sign-up.
        Intent signUp = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // Sign-up's "Log in" returns redirectLogin, and the login screen opens.
        shadow.receiveResult(signUp, Activity.RESULT_OK, new Intent().putExtra("redirectLogin", true));
        // This second start-for-result is the redirect; the login link below records a third.
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        popUp.findViewById(R.id.loginTextView).performClick();
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        RecyclerView feed = main.findViewById(R.id.mainFeedRecyclerView);
        // The test needs the object id to read the user's stored rating, and four trending titles
        // is the unfiltered count it compares against later.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId() && Ui.trendingCount(feed) == 4, 20);
        String id = ParseUser.getCurrentUser().getObjectId();
        // The rating reaches the server on this tap, before confirming, so the wait on the stored
        // "A" passes ahead of the confirm button.
        popUp.findViewById(R.id.imageViewAll).performClick();
        Backend.idleUntil(() -> "A".equals(storedRating(id)), 20);
        popUp.findViewById(R.id.setAgeRatingButton).performClick();
        // Only the confirm tap narrows the feed here, from four trending titles to two.
        Backend.idleUntil(() -> Ui.trendingCount(feed) == 2, 20);
        assertNull(popUp(main));
    }

    private static FirstPopUpDialogFragment popUp(GraphiteMainActivity main) {
        // Idling the main looper lets pending fragment transactions commit, so a dismissed dialog
        // has really left the list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FirstPopUpDialogFragment) return (FirstPopUpDialogFragment) fragment;
        }
        // Null means the dialog was never shown or has been dismissed.
        return null;
    }

    private static String storedRating(String userId) {
        try {
            // optString gives "" while the field is unset, so the wait keeps polling, and a
            // missing user row throws and fails as an AssertionError.
            return Backend.find("_User", "{\"objectId\":\"" + userId + "\"}").getJSONObject(0).optString("max_age_rating");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
