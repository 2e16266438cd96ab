/*
 * Checks that the main screen's start compares a subscription stored as expired with the purchase
 * the billing client reports. A Subscription row with a past validUntil is created for the current
 * user. With a 40-day-old purchase the user's refusal count stays unchanged; with a 3-day-old one
 * it rises and the cached status reads false. BillingClient.setTestPurchase supplies the purchase,
 * and tearDown clears it and deletes the row.
 */
package com.drabeza.powfolio.screens;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The main screen's start checks an expired subscription against the store's purchases. */
@RunWith(RobolectricTestRunner.class)
public class GraphiteMainActivityPurchaseTest {
    /**
     * One day in milliseconds is 24 * 3600 * 1000 = 86,400,000; the L keeps the product in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private String mSubscription;

    @After
    public void tearDown() throws Exception {
        BillingClient.setTestPurchase(null);
        // mSubscription stays null if the test stopped before creating the row.
        if (null != mSubscription) {
            Backend.delete("Subscription", mSubscription);
        }
    }

    @Test
    public void anExpiredSubscriptionIsSentForRenewalOnlyWithAPurchaseOfTheLast35Days() throws Exception {
        // The row points at the current user, so that user's first save must have finished and
        // produced an object id.
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        String user = ParseUser.getCurrentUser().getObjectId();
        mSubscription = Backend.create("Subscription", "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + user + "\"},\"validUntil\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"},\"source\":\"google_play\"}");
        String sku = RuntimeEnvironment.getApplication().getString(R.string.monthly_subscription_id);
        // The baseline lets both checks compare against the count before the test rather than an
        // absolute value.
        int refusals = PurchasesActivityTest.refusalsFor(user);

        BillingClient.setTestPurchase(new Purchase(sku, "old-token", System.currentTimeMillis() - 40 * DAY));
        Robolectric.buildActivity(GraphiteMainActivity.class).setup();
        // A fixed three-second settle is used because an unsent renewal leaves nothing to wait
        // for; an unchanged count afterwards is the expected outcome.
        long settled = System.currentTimeMillis() + 3000;
        Backend.idleUntil(() -> System.currentTimeMillis() > settled, 10);
        assertEquals(refusals, PurchasesActivityTest.refusalsFor(user));

        BillingClient.setTestPurchase(new Purchase(sku, "new-token", System.currentTimeMillis() - 3 * DAY));
        Robolectric.buildActivity(GraphiteMainActivity.class).setup();
        // A purchase three days old falls inside the 35-day window, so a rise in the count is
        // awaited. Two more seconds then pass before the cached status is read.
        Backend.idleUntil(() -> refusals < PurchasesActivityTest.refusalsFor(user), 20);
        long refreshed = System.currentTimeMillis() + 2000;
        Backend.idleUntil(() -> System.currentTimeMillis() > refreshed, 10);
        assertFalse(SubscriptionHelper.checkCachedSubscriptionStatus(RuntimeEnvironment.getApplication()));
    }
}
