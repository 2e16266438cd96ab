/*
 * Hands the Publisher objects found by a Parse query, together with the query's error, to
 * ShortLinkHandlingActivity.onPublisherByIdLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Publisher;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Fourth step of the short-link lookup chain. It forwards results unchanged to onPublisherByIdLoaded.
 */
public final class ShortLinkHandlingActivityPublisherByIdCallback implements FindCallback<Publisher> {
    /**
     * Only the activity is held, so the handler does not receive the id that was searched; it must
     * get that from the activity's own state if it needs it.
     */
    public final ShortLinkHandlingActivity activity;

    public ShortLinkHandlingActivityPublisherByIdCallback(ShortLinkHandlingActivity shortLinkHandlingActivity) {
        this.activity = shortLinkHandlingActivity;
    }

    @Override
    public final void done(List<Publisher> objects, ParseException e) {
        this.activity.onPublisherByIdLoaded(objects, e);
    }
}
