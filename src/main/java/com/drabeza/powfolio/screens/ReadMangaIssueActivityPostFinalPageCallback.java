/*
 * Hands the Issue objects found by a Parse query, with its error, to ReadMangaIssueActivity's
 * PageChangeListener rather than to the activity.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadMangaIssueActivityPostFinalPageCallback implements FindCallback<Issue> {
    /**
     * Results go to this listener's onPageSelectedResult, so the callback must be built with the
     * listener instance that started the query.
     */
    public final ReadMangaIssueActivity.PageChangeListener listener;

    public ReadMangaIssueActivityPostFinalPageCallback(ReadMangaIssueActivity.PageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // The list and error are passed on without checks.
        this.listener.onPageSelectedResult(objects, e);
    }
}
