/*
 * Relays a finished Parse query for TitleFavorite objects to MyWorldFragment.loadSubscribed,
 * passing the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.TitleFavorite;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MyWorldSubscribedCallback implements FindCallback<TitleFavorite> {
    public final MyWorldFragment fragment;

    public MyWorldSubscribedCallback(MyWorldFragment myWorldFragment) {
        this.fragment = myWorldFragment;
    }

    @Override
    public final void done(List<TitleFavorite> list, ParseException parseException) {
        // No null or error check happens here; that is left to loadSubscribed.
        this.fragment.loadSubscribed(list, parseException);
    }
}
