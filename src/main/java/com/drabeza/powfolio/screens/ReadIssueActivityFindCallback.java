/*
 * Hands the Comment objects found by a Parse query, together with the query's error, to
 * ReadIssueActivity.onCommentsCountLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadIssueActivityFindCallback implements FindCallback<Comment> {
    public final ReadIssueActivity activity;

    public ReadIssueActivityFindCallback(ReadIssueActivity readIssueActivity) {
        this.activity =  readIssueActivity;
    }

    @Override
    public final void done(List<Comment> objects, ParseException e) {
        // The handler receives the whole list rather than a number, so any count it needs is
        // worked out on its side.
        this.activity.onCommentsCountLoaded(objects, e);
    }
}
