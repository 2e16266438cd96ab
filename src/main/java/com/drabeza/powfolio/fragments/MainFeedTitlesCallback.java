/*
 * Relays a finished Parse query for Genre objects to the main feed fragment, along with a refresh
 * flag that is fixed when the callback is built.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Genre;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MainFeedTitlesCallback implements FindCallback<Genre> {
    public final MainFeedFragment fragment;
    /**
     * Carried through unchanged as the first argument to loadMainFeedTitles, so the fragment sees
     * the flag chosen when this query started.
     */
    public final boolean refresh;

    public MainFeedTitlesCallback(MainFeedFragment mainFeedFragment, boolean refresh) {
        this.fragment = mainFeedFragment;
        this.refresh = refresh;
    }

    @Override
    public final void done(List<Genre> list, ParseException parseException) {
        this.fragment.loadMainFeedTitles(this.refresh, list, parseException);
    }
}
