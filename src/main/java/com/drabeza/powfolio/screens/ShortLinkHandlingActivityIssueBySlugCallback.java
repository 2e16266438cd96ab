/*
 * Hands the Issue objects found by a Parse query, together with the query's error, to
 * ShortLinkHandlingActivity.onIssueBySlugLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Sixth step of the short-link lookup chain. Results are forwarded unchanged to onIssueBySlugLoaded.
 */
public final class ShortLinkHandlingActivityIssueBySlugCallback implements FindCallback<Issue> {
    /**
     * Unlike the lookup-by-id callback, this one carries no string, so the handler receives only
     * the activity and the query outcome.
     */
    public final ShortLinkHandlingActivity activity;

    public ShortLinkHandlingActivityIssueBySlugCallback(ShortLinkHandlingActivity shortLinkHandlingActivity) {
        this.activity = shortLinkHandlingActivity;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        this.activity.onIssueBySlugLoaded(objects, e);
    }
}
