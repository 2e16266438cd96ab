/*
 * Hands the Title objects found by a Parse query, together with the query's error, to
 * PublisherDetailsActivity.onPublisherTitlesLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Title;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PublisherDetailsActivityTitlesCallback implements FindCallback<Title> {
    public final PublisherDetailsActivity activity;

    public PublisherDetailsActivityTitlesCallback(PublisherDetailsActivity publisherDetailsActivity) {
        this.activity = publisherDetailsActivity;
    }

    @Override
    public final void done(List<Title> objects, ParseException e) {
        // Nothing is checked here, so an empty or null list reaches the handler exactly as the
        // query delivered it.
        this.activity.onPublisherTitlesLoaded(objects, e);
    }
}
