/*
 * Hands the results of a Parse query, together with the query's error, to
 * ShortLinkHandlingActivity.onEighthLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Raw FindCallback, so the element type of the list is unchecked here and the handler must rely on
 * what it expects the list to hold.
 */
public final class ShortLinkHandlingActivityFindCallback7 implements FindCallback {
    public final ShortLinkHandlingActivity activity;

    public ShortLinkHandlingActivityFindCallback7(ShortLinkHandlingActivity shortLinkHandlingActivity) {
        this.activity = shortLinkHandlingActivity;
    }

    @Override
    public final void done(List objects, ParseException e) {
        this.activity.onEighthLookupDone(objects, e);
    }
}
