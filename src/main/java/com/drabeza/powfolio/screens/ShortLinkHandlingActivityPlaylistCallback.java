/*
 * Hands the Playlist objects found by a Parse query, together with the query's error, to
 * ShortLinkHandlingActivity.onPlaylistLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ShortLinkHandlingActivityPlaylistCallback implements FindCallback<Playlist> {
    public final ShortLinkHandlingActivity activity;

    public ShortLinkHandlingActivityPlaylistCallback(ShortLinkHandlingActivity shortLinkHandlingActivity) {
        this.activity = shortLinkHandlingActivity;
    }

    @Override
    public final void done(List<Playlist> objects, ParseException e) {
        // Neither argument is inspected, so an empty or null list reaches onPlaylistLoaded exactly
        // as delivered, and the handler must allow for both.
        this.activity.onPlaylistLoaded(objects, e);
    }
}
