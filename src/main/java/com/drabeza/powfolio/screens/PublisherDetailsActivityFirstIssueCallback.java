/*
 * Returns the results of a Parse Issue query to PublisherDetailsActivity.onReadNowResult along
 * with a Title captured when the callback was created. Each query needs its own instance so that
 * the title handed back matches that query.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Title;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PublisherDetailsActivityFirstIssueCallback implements FindCallback<Issue> {
    public final PublisherDetailsActivity activity;
    /**
     * Fixed at construction and passed back with the results, so the handler knows which title the
     * found issues belong to.
     */
    public final Title title;

    public PublisherDetailsActivityFirstIssueCallback(PublisherDetailsActivity publisherDetailsActivity, Title title) {
        this.activity = publisherDetailsActivity;
        this.title = title;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // The stored title is passed first and the query's own list and error follow it unchanged.
        this.activity.onReadNowResult(this.title, objects, e);
    }
}
