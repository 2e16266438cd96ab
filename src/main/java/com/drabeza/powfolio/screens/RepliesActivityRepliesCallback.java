/*
 * Hands the Comment objects found by a Parse query, together with the query's error, to
 * RepliesActivity.onRepliesLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class RepliesActivityRepliesCallback implements FindCallback<Comment> {
    public final RepliesActivity activity;

    public RepliesActivityRepliesCallback(RepliesActivity repliesActivity) {
        this.activity = repliesActivity;
    }

    @Override
    public final void done(List<Comment> objects, ParseException e) {
        // Neither argument is inspected, so empty or null values from the query reach
        // onRepliesLoaded exactly as delivered.
        this.activity.onRepliesLoaded(objects, e);
    }
}
