/*
 * Hands the single Title fetched by a Parse get request, together with its error, to
 * ReadSwipeableWebtoonActivity.onViewsLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Title;
import com.parse.GetCallback;
import com.parse.ParseException;

/**
 * Typed as Title, so the fetched object reaches the handler already typed and no cast is needed
 * before passing it on.
 */
public final class ReadSwipeableWebtoonActivityGetCallback implements GetCallback<Title> {
    public final ReadSwipeableWebtoonActivity activity;

    public ReadSwipeableWebtoonActivityGetCallback(ReadSwipeableWebtoonActivity readSwipeableWebtoonActivity) {
        this.activity = readSwipeableWebtoonActivity;
    }

    @Override
    public final void done(Title object, ParseException e) {
        // A null object, which is typical when fetching fails, passes through.
        this.activity.onViewsLoaded(object, e);
    }
}
