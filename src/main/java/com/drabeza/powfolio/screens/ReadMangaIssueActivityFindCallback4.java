package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Delivers the query issued when the reader closes. Either argument is passed through as Parse
 * provides it.
 */
public final class ReadMangaIssueActivityFindCallback4 implements FindCallback<Issue> {
    public final ReadMangaIssueActivity activity;

    public ReadMangaIssueActivityFindCallback4(ReadMangaIssueActivity readMangaIssueActivity) {
        this.activity = readMangaIssueActivity;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        this.activity.onCloseReaderResult(objects, e);
    }
}
