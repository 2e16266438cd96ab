/*
 * Hands the Playlist objects found by a Parse query, together with the query's error, to
 * PlaylistDetailActivity.onCreateLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PlaylistDetailActivityFindCallback implements FindCallback<Playlist> {
    public final PlaylistDetailActivity activity;

    public PlaylistDetailActivityFindCallback(PlaylistDetailActivity playlistDetailActivity) {
        this.activity =playlistDetailActivity;
    }

    @Override
    public final void done(List<Playlist> objects, ParseException e) {
        // The list and error are passed on without being inspected, so empty or null values reach
        // onCreateLookupDone exactly as the query delivered them.
        this.activity.onCreateLookupDone(objects, e);
    }
}
