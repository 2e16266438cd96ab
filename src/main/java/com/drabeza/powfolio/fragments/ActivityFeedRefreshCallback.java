/*
 * Relays a finished Parse query for Activity objects to the feed fragment's refreshFeed, passing
 * the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Activity;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ActivityFeedRefreshCallback implements FindCallback<Activity> {
    public final ActivityFeedFragment fragment;

    public ActivityFeedRefreshCallback(ActivityFeedFragment activityFeedFragment) {
        this.fragment = activityFeedFragment;
    }

    @Override
    public final void done(List<Activity> list, ParseException parseException) {
        // Nothing is checked here, so an error or an empty result is the fragment's to handle.
        this.fragment.refreshFeed(list, parseException);
    }
}
