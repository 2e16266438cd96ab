/*
 * Checks SubscriptionHelper's cached subscription status, a "validUntilDate" in milliseconds kept
 * in SharedPreferences. The check is true only while that date lies ahead of now.
 * getSubscriptionStatus asks the server and rewrites the cache, so a reader with no Subscription
 * row ends up with no valid date.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.powfolio.Backend;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cached subscription status that opens premium issues. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionHelperTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void theCacheCountsOnlyWhileItsDateIsAheadAndTheServerDecides() throws Exception {
        // Logged out with nothing cached, the check is false.
        assertFalse(SubscriptionHelper.checkCachedSubscriptionStatus(mContext));
        ParseUser.logIn("reader", "reader-pass-1");
        SharedPreferences prefs = mContext.getSharedPreferences(
                Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE);

        // A date one day ahead counts as subscribed; one day behind does not.
        prefs.edit().putLong("readersubscription_validUntilDate", System.currentTimeMillis() + DAY).commit();
        assertTrue(SubscriptionHelper.checkCachedSubscriptionStatus(mContext));
        prefs.edit().putLong("readersubscription_validUntilDate", System.currentTimeMillis() - DAY).commit();
        assertFalse(SubscriptionHelper.checkCachedSubscriptionStatus(mContext));

        // The seeded reader has no Subscription row: a refresh clears a cached date that is ahead.
        prefs.edit().putLong("readersubscription_validUntilDate", System.currentTimeMillis() + DAY).commit();
        boolean[] done = new boolean[1];
        // The callback only marks that the refresh is done; the test then reads the cache again.
        SubscriptionHelper.getSubscriptionStatus(mContext, () -> done[0] = true);
        Backend.idleUntil(() -> done[0], 20);
        assertFalse(SubscriptionHelper.checkCachedSubscriptionStatus(mContext));
    }
}
