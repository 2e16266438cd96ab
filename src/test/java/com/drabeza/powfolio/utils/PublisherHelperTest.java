/*
 * Checks that PublisherHelper.setPublisherLike writes and deletes a PublisherLike row on the Parse
 * server and mirrors it in a SharedPreferences cache keyed by the publisher's object id.
 * getIsSubscribedPublisher then reports a count of 1 or 0. The server's publisherLikeCount returns
 * to 0 once the like is removed.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.powfolio.Backend;
import com.drabeza.powfolio.models.parse.Publisher;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Liking a publisher through PublisherHelper (no screen calls it), stored by LikePublisher and cached. */
@RunWith(RobolectricTestRunner.class)
public class PublisherHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void aPublisherLikeIsStoredOnTheServerAndCached() throws Exception {
        ParseUser user = ParseUser.logIn("reader", "reader-pass-1");
        Publisher kite = ParseObject.createWithoutData(Publisher.class, "pubKite001");
        // The cache file name comes from Constants; entries are keyed by the publisher's object
        // id.
        SharedPreferences cache = mContext.getSharedPreferences(Constants.getSharedPreferences("GraphiteSubscribePublisher"), Context.MODE_PRIVATE);
        String where = "{\"publisher\":{\"__type\":\"Pointer\",\"className\":\"Publisher\",\"objectId\":\"pubKite001\"},"
                + "\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}";

        PublisherHelper.setPublisherLike(kite, true, mContext);
        // The cache is written after the server answers, so waiting on it also waits for the row.
        Backend.idleUntil(() -> cache.getBoolean("pubKite001", false), 20);
        assertEquals(1, Backend.find("PublisherLike", where).length());
        int[] answer = {-1};
        // Checked without waiting: with the cache entry present, the count is already given when
        // the call returns.
        PublisherHelper.getIsSubscribedPublisher(kite, mContext, (count, e) -> answer[0] = count);
        assertEquals(1, answer[0]);

        PublisherHelper.setPublisherLike(kite, false, mContext);
        // Unliking removes the key rather than storing false.
        Backend.idleUntil(() -> !cache.contains("pubKite001"), 20);
        assertEquals(0, Backend.find("PublisherLike", where).length());
        // The publisher's like counter on the server is back to 0.
        assertEquals(0, Backend.find("Publisher", "{\"objectId\":\"pubKite001\"}").getJSONObject(0).getInt("publisherLikeCount"));
        answer[0] = -1;
        PublisherHelper.getIsSubscribedPublisher(kite, mContext, (count, e) -> answer[0] = count);
        // With no cache entry the answer comes later, so the test waits for the callback.
        Backend.idleUntil(() -> answer[0] != -1, 20);
        assertEquals(0, answer[0]);
        // A count of 0 does not add a key to the cache.
        assertFalse(cache.contains("pubKite001"));
    }
}
