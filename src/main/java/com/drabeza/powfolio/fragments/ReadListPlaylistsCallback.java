/*
 * Relays a finished Parse query for Playlist objects to ReadListDialogFragment.loadPlaylists,
 * passing the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadListPlaylistsCallback implements FindCallback<Playlist> {
    public final ReadListDialogFragment fragment;

    public ReadListPlaylistsCallback(ReadListDialogFragment readListDialogFragment) {
        this.fragment = readListDialogFragment;
    }

    @Override
    public final void done(List<Playlist> list, ParseException parseException) {
        // No null or error check happens here; that is left to loadPlaylists.
        this.fragment.loadPlaylists(list, parseException);
    }
}
