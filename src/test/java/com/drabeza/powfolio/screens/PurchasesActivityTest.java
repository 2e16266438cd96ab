/*
 * Robolectric tests cover the premium flow: the offer dialog on a premium issue, PurchasesActivity
 * with billing and the server's check, and the ad page shown to users who have not logged in.
 * BillingClient takes a purchase through setTestPurchase, and tearDown resets it to null after
 * each test. Subscription state is checked three ways: Subscription rows for the reader,
 * SubscriptionHelper's cached status, and whether a premium issue may be opened. refusalsFor
 * counts refusal lines in the server log so a test knows when the server has answered.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Premium: the offer, the purchase flow through the billing stand-in and the server's check. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest {
    /**
     * Where-clause for every Subscription row of the reader; both purchase tests expect it to
     * match nothing.
     */
    private static final String READER_SUBSCRIPTIONS = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"usrReader1\"}}";
    private final Application mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clearing the test purchase keeps one test's purchase out of the next test's billing
        // flow.
        BillingClient.setTestPurchase(null);
        ParseUser.logOut();
    }

    @Test
    public void aPurchaseFlowWithoutAPurchaseLeavesTheReaderUnsubscribed() throws Exception {
        ParseUser.logIn("reader", "reader-pass-1");
        // Only the objectId is set; this pointer is not fetched here.
        Engine.getInstance().currentTitle = ParseObject.createWithoutData(Title.class, "titComic01");
        Activity details = Robolectric.buildActivity(TitleDetailsActivity.class).setup().get();
        RecyclerView grid = details.findViewById(R.id.issuesRecyclerView);
        // Waits for at least two issue rows so that The Lamp Room can be found among them.
        Backend.idleUntil(() -> grid.getChildCount() > 1, 20);
        // The premium issue's row offers premium instead of opening the issue.
        rowOf(grid, "The Lamp Room").performClick();
        // The offer appears as a dialog, and ShadowDialog.getLatestDialog returns the most recent
        // one shown.
        Backend.idleUntil(() -> null != ShadowDialog.getLatestDialog(), 10);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.getPremiumButton).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(PurchasesActivity.class.getName(), next.getComponent().getClassName());

        Activity purchases = Robolectric.buildActivity(PurchasesActivity.class, next).setup().get();
        TextView price = purchases.findViewById(R.id.autoRenewPriceTextView);
        // Waiting for n/a in the price text makes sure the screen's price lookup has finished
        // before the buy button is pressed.
        Backend.idleUntil(() -> price.getText().toString().contains("n/a"), 10);
        purchases.findViewById(R.id.getPremiumButton).performClick();
        // With no test purchase set, the flow ends in a snackbar showing subscription_cannot_temp,
        // and the subscribe layout stays on screen.
        Backend.idleUntil(() -> null != snackbar(purchases), 10);
        assertEquals(mContext.getString(R.string.subscription_cannot_temp), snackbar(purchases));
        assertEquals(View.VISIBLE, purchases.findViewById(R.id.subscribeLayout).getVisibility());
        assertEquals(View.GONE, purchases.findViewById(R.id.subscribedLayout).getVisibility());

        // Nothing reached the server, the cache or the opening rule: premium issue issComic02
        // stays closed to the reader.
        assertEquals(0, Backend.find("Subscription", READER_SUBSCRIPTIONS).length());
        assertFalse(SubscriptionHelper.checkCachedSubscriptionStatus(mContext));
        assertFalse(PowFolioHelper.canOpenIssueWithRule(ParseObject.createWithoutData(Issue.class, "issComic02").fetch()));
    }

    @Test
    public void aReportedPurchaseIsSentForCheckingAndItsRefusalChangesNothing() throws Exception {
        ParseUser reader = ParseUser.logIn("reader", "reader-pass-1");
        // A monthly purchase with a token and the current time is what billing reports in the next
        // flow.
        BillingClient.setTestPurchase(new Purchase(mContext.getString(R.string.monthly_subscription_id),
                "test-token", System.currentTimeMillis()));
        // The log only grows, so the wait below ends once one more refusal is logged; for example,
        // a count of 2 here means waiting for 3.
        int refusals = refusalsFor(reader.getObjectId());
        Activity purchases = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        TextView price = purchases.findViewById(R.id.autoRenewPriceTextView);
        Backend.idleUntil(() -> price.getText().toString().contains("n/a"), 10);
        purchases.findViewById(R.id.getPremiumButton).performClick();
        Backend.idleUntil(() -> refusals < refusalsFor(reader.getObjectId()), 20);

        // The status is read again from the server: still nothing to open premium content with.
        long settled = System.currentTimeMillis() + 2000;
        Backend.idleUntil(() -> System.currentTimeMillis() > settled, 10);
        assertEquals(View.VISIBLE, purchases.findViewById(R.id.subscribeLayout).getVisibility());
        assertEquals(0, Backend.find("Subscription", READER_SUBSCRIPTIONS).length());
        assertFalse(SubscriptionHelper.checkCachedSubscriptionStatus(mContext));
    }

    @Test
    public void anonymousUsersAreOfferedSignUpOrLoginInsteadOfBuying() {
        // No one logs in here; the wait ends once the current user has an objectId from the
        // server.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        Activity ad = Robolectric.buildActivity(PremiumAdActivity.class).setup().get();
        // For this user the buy button is hidden and login is shown, and sign-up starts
        // SignUpActivity.
        assertEquals(View.GONE, ad.findViewById(R.id.getPremiumButton).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.loginButton).getVisibility());
        ad.findViewById(R.id.signupButton).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first laid-out row whose issue title contains the given name as a substring, and
     * fails the test if none matches.
     */
    private static View rowOf(RecyclerView grid, String issueName) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.issueTitleTextView);
            if (name.getText().toString().contains(issueName)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + issueName);
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(Activity activity) {
        // Searches the whole window's decor view; the method returns null when no snackbar text
        // view exists.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return null == text ? null : text.getText().toString();
    }

    /** How often the server has refused UpdateSubscription for the user (its log). */
    static int refusalsFor(String userId) {
        try {
            // The log path is resolved against the tests' working directory.
            String log = new String(Files.readAllBytes(Paths.get("stubs/parse-server/.data/server.log")), StandardCharsets.UTF_8);
            // split with limit −1 keeps trailing empty parts, so the parts number one more than
            // the matches: two matching lines give 3 parts, hence 2. The trailing space stops one
            // user id from matching a longer id that starts with it.
            return log.split("UpdateSubscription refused for user " + userId + " ", -1).length - 1;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
