/*
 * Returns the ShortLink objects found by a Parse query to
 * ShortLinkHandlingActivity.onShortLinkLoaded, together with a Uri captured when the callback was
 * created.
 */
package com.drabeza.powfolio.screens;

import android.net.Uri;

import com.drabeza.powfolio.models.parse.ShortLink;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ShortLinkHandlingActivityShortLinkCallback implements FindCallback<ShortLink> {
    public final ShortLinkHandlingActivity activity;
    /**
     * The Uri that started the lookup, passed back so the handler can use it alongside the matched
     * short links.
     */
    public final Uri data;

    public ShortLinkHandlingActivityShortLinkCallback(ShortLinkHandlingActivity shortLinkHandlingActivity, Uri uri) {
        this.activity = shortLinkHandlingActivity;
        this.data = uri;
    }

    @Override
    public final void done(List<ShortLink> objects, ParseException e) {
        // The Uri comes first, followed by the list and error, all passed unchanged.
        this.activity.onShortLinkLoaded(this.data, objects, e);
    }
}
