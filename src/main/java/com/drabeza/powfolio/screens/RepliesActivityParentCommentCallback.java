/*
 * Hands the Comment objects found by a Parse query, together with the query's error, to
 * RepliesActivity.onCommentLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class RepliesActivityParentCommentCallback implements FindCallback<Comment> {
    public final RepliesActivity activity;

    public RepliesActivityParentCommentCallback(RepliesActivity repliesActivity) {
        this.activity = repliesActivity;
    }

    @Override
    public final void done(List<Comment> objects, ParseException e) {
        // The handler receives the whole list, so choosing which comment to use is done on its
        // side.
        this.activity.onCommentLoaded(objects, e);
    }
}
