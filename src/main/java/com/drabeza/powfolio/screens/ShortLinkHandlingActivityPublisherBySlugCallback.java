/*
 * Hands the Publisher objects found by a Parse query, together with the query's error, to
 * ShortLinkHandlingActivity.onPublisherBySlugLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Publisher;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Fifth step of the short-link lookup chain. Results are forwarded unchanged to onPublisherBySlugLoaded.
 */
public final class ShortLinkHandlingActivityPublisherBySlugCallback implements FindCallback<Publisher> {
    /**
     * Only the activity is held, so the handler does not receive the slug that was searched; it
     * must get that from the activity's own state if it needs it.
     */
    public final ShortLinkHandlingActivity activity;

    public ShortLinkHandlingActivityPublisherBySlugCallback(ShortLinkHandlingActivity shortLinkHandlingActivity) {
        this.activity = shortLinkHandlingActivity;
    }

    @Override
    public final void done(List<Publisher> objects, ParseException e) {
        this.activity.onPublisherBySlugLoaded(objects, e);
    }
}
