/*
 * Hands the Comment objects found by a Parse query, together with the query's error, to
 * ReadMangaIssueActivity.onCommentsCountLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadMangaIssueActivityCommentsCountCallback implements FindCallback<Comment> {
    public final ReadMangaIssueActivity activity;

    public ReadMangaIssueActivityCommentsCountCallback(ReadMangaIssueActivity readMangaIssueActivity) {
        this.activity = readMangaIssueActivity;
    }

    @Override
    public final void done(List<Comment> objects, ParseException e) {
        // The handler receives the list itself rather than a count, and an empty or null list is
        // passed through unchanged.
        this.activity.onCommentsCountLoaded(objects, e);
    }
}
