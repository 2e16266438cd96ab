package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.powfolio.models.parse.Subscription;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * Keeps the current user's subscription status: read from the Subscription class and cached per
 * username in the "GraphiteSubscriptions" preferences.
 */
public class SubscriptionHelper {

    private static final String PREFERENCES = "GraphiteSubscriptions";
    private static final String VALID_UNTIL_DATE = "subscription_validUntilDate";
    private static final String SOURCE = "subscription_source";

    /**
     * True only while the cached valid-until date of a signed-in (not anonymous) user is in the
     * future.
     */
    public static boolean checkCachedSubscriptionStatus(Context context) {
        ParseUser user = ParseUser.getCurrentUser();
        if (null == user || ParseAnonymousUtils.isLinked(user)) {
            return false;
        }
        long validUntil = getPreferences(context).getLong(user.getUsername() + VALID_UNTIL_DATE, 0);
        return validUntil > System.currentTimeMillis();
    }

    /**
     * Loads the current user's subscription with the latest valid-until date and caches its date
     * and source; with no user, an anonymous user or no subscription the cache is cleared. On a
     * query error the cache is left as it is. Then runs onDone, when given.
     */
    public static void getSubscriptionStatus(final Context context, final Runnable onDone) {
        final ParseUser user = ParseUser.getCurrentUser();
        if (null == user || ParseAnonymousUtils.isLinked(user)) {
            if (null != user) {
                clearCache(context, user.getUsername());
            }
            if (null != onDone) {
                onDone.run();
            }
            return;
        }

        ParseQuery<Subscription> query = ParseQuery.getQuery(Subscription.class);
        query.whereEqualTo(Subscription.SUBSCRIPTION_USER, user);
        query.orderByDescending(Subscription.SUBSCRIPTION_VALID_UNTIL);
        query.findInBackground((subscriptions, e) -> {
            if (null == e) {
                Subscription subscription = null != subscriptions && !subscriptions.isEmpty() ?
                        subscriptions.get(0) : null;
                if (null != subscription && null != subscription.getSubscriptionValidUntil()) {
                    getPreferences(context).edit()
                            .putLong(user.getUsername() + VALID_UNTIL_DATE,
                                    subscription.getSubscriptionValidUntil().getTime())
                            .putString(user.getUsername() + SOURCE, subscription.getSubscriptionSource())
                            .apply();
                } else {
                    clearCache(context, user.getUsername());
                }
            }
            if (null != onDone) {
                onDone.run();
            }
        });
    }

    private static void clearCache(Context context, String username) {
        getPreferences(context).edit()
                .remove(username + VALID_UNTIL_DATE)
                .remove(username + SOURCE)
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.getSharedPreferences(PREFERENCES), Context.MODE_PRIVATE);
    }
}
