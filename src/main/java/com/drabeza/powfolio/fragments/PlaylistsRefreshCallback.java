/*
 * Relays a finished Parse query for Playlist objects to PlaylistsFragment.refreshFeed, passing the
 * list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PlaylistsRefreshCallback implements FindCallback<Playlist> {
    public final PlaylistsFragment fragment;

    public PlaylistsRefreshCallback(PlaylistsFragment playlistsFragment) {
        this.fragment = playlistsFragment;
    }

    @Override
    public final void done(List<Playlist> list, ParseException parseException) {
        // No null or error check happens here; that is left to refreshFeed.
        this.fragment.refreshFeed(list, parseException);
    }
}
