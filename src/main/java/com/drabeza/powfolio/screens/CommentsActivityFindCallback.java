/*
 * Hands the Comment objects found by a Parse query, together with the query's error, to
 * CommentsActivity.onCommentsLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class CommentsActivityFindCallback implements FindCallback<Comment> {
    public final CommentsActivity activity;

    public CommentsActivityFindCallback(CommentsActivity commentsActivity) {
        this.activity = commentsActivity;
    }

    @Override
    public final void done(List<Comment> objects, ParseException e) {
        // Neither argument is inspected, so empty or null values from the query reach the handler
        // exactly as delivered.
        this.activity.onCommentsLoaded(objects, e);
    }
}
