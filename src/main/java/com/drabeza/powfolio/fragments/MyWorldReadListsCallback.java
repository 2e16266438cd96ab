/*
 * Relays a finished Parse query for Playlist objects to MyWorldFragment.loadReadLists, passing the
 * list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MyWorldReadListsCallback implements FindCallback<Playlist> {
    public final MyWorldFragment fragment;

    public MyWorldReadListsCallback(MyWorldFragment myWorldFragment) {
        this.fragment = myWorldFragment;
    }

    @Override
    public final void done(List<Playlist> list, ParseException parseException) {
        // No null or error check happens here; that is left to loadReadLists.
        this.fragment.loadReadLists(list, parseException);
    }
}
