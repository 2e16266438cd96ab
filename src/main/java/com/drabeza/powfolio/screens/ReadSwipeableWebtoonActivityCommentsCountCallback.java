/*
 * Hands the Comment objects found by a Parse query, together with the query's error, to
 * ReadSwipeableWebtoonActivity.onCommentsCountLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadSwipeableWebtoonActivityCommentsCountCallback implements FindCallback<Comment> {
    public final ReadSwipeableWebtoonActivity activity;

    public ReadSwipeableWebtoonActivityCommentsCountCallback(ReadSwipeableWebtoonActivity readSwipeableWebtoonActivity) {
        this.activity = readSwipeableWebtoonActivity;
    }

    @Override
    public final void done(List<Comment> objects, ParseException e) {
        // The handler receives the list itself rather than a number, and an empty or null list is
        // passed through unchanged, so the count is derived on the handler's side.
        this.activity.onCommentsCountLoaded(objects, e);
    }
}
