/*
 * Hands the Issue objects found by a Parse query, together with the query's error, to
 * ReadMangaIssueActivity.onCreateLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadMangaIssueActivityPagerNextIssueCallback implements FindCallback<Issue> {
    public final ReadMangaIssueActivity activity;

    public ReadMangaIssueActivityPagerNextIssueCallback(ReadMangaIssueActivity readMangaIssueActivity) {
        this.activity = readMangaIssueActivity;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // Neither argument is inspected, so empty or null values from the query reach
        // onCreateLookupDone exactly as delivered.
        this.activity.onCreateLookupDone(objects, e);
    }
}
