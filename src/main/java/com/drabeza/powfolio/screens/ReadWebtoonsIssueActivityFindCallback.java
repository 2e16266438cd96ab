/*
 * Returns the results of a Parse Issue query, along with a string captured at construction, to
 * ReadSwipeableWebtoonActivity.onCreateLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadWebtoonsIssueActivityFindCallback implements FindCallback<Issue> {
    public final ReadSwipeableWebtoonActivity activity;
    /**
     * Set once when the query starts and handed back ahead of the results, so the handler gets the
     * string that belongs to this query.
     */
    public final String value;

    public ReadWebtoonsIssueActivityFindCallback(ReadSwipeableWebtoonActivity readSwipeableWebtoonActivity, String str) {
        this.activity = readSwipeableWebtoonActivity;
        this.value = str;

    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // The list and error are forwarded without checks.
        this.activity.onCreateLookupDone(this.value, objects, e);
    }
}
