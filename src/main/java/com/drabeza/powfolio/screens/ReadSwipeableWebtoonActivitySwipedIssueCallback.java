/*
 * Hands the Issue objects found by a Parse query, together with the query's error, to
 * ReadSwipeableWebtoonActivity.onLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadSwipeableWebtoonActivitySwipedIssueCallback implements FindCallback<Issue> {
    public final ReadSwipeableWebtoonActivity activity;

    public ReadSwipeableWebtoonActivitySwipedIssueCallback(ReadSwipeableWebtoonActivity readSwipeableWebtoonActivity) {
        this.activity = readSwipeableWebtoonActivity;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // Neither argument is inspected, so empty or null values from the query reach onLookupDone
        // exactly as delivered.
        this.activity.onLookupDone(objects, e);
    }
}
