/*
 * Keeps track of whether the current user likes a publisher, using a shared-preferences cache
 * keyed by the publisher's object ID. getIsSubscribedPublisher answers from the cache when the key
 * exists and otherwise counts the user's PublisherLike rows on the server. In both cases the
 * answer reaches a CountCallback as a count. setPublisherLike sends the change to a cloud function
 * and, only when that call succeeds, writes the cache through cacheIsSubscribedPublisher.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.PublisherLike;
import com.parse.CountCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Helper class for publisher methods
 */

public abstract class PublisherHelper {

    public static void getIsSubscribedPublisher(final Publisher publisher, final Context context, final CountCallback callback) {
        // Only a like stores the key, so a cache hit reports 1. Unliked or never-cached publishers
        // fall through to the server count, whose result is not cached here.
        if (context.getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscribePublisher"), Context.MODE_PRIVATE).contains(publisher.getObjectId())) {
            boolean subscribed = getCacheIsSubscribedPublisher(publisher, context);
            if (null != callback) {
                callback.done(subscribed ? 1 : 0, null);
            }
        }
        else {
            ParseQuery<PublisherLike> query = ParseQuery.getQuery(PublisherLike.class);
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.whereEqualTo("publisher", publisher);
            query.countInBackground(callback);
        }
    }

    private static void cacheIsSubscribedPublisher(final Boolean isSubscribed, final Publisher publisher, final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscribePublisher"), Context.MODE_PRIVATE);
        // An unlike removes the key rather than storing false, so the contains() check above
        // misses and the server is asked again.
        if (isSubscribed) {
            prefs.edit().putBoolean(publisher.getObjectId(), isSubscribed).apply();
        }
        else {
            prefs.edit().remove(publisher.getObjectId()).apply();
        }
    }

    private static boolean getCacheIsSubscribedPublisher(final Publisher publisher, final Context context) {
        return context.getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscribePublisher"), Context.MODE_PRIVATE).getBoolean(publisher.getObjectId(), false);
    }

    public static void setPublisherLike(final Publisher publisher, boolean isLiked, final Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("publisher", publisher.getObjectId());
        params.put("isLiked", isLiked);

        ParseCloud.callFunctionInBackground("LikePublisher", params, (result, e) -> {
            if (null == e) {
                // A failed cloud call leaves the cache unchanged.
                PublisherHelper.cacheIsSubscribedPublisher(isLiked, publisher, context);
            }
        });
    }
}
