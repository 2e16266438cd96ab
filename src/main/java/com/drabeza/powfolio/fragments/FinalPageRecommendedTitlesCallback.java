/*
 * Relays a finished Parse query for Playlist objects to the final-page web comic fragment's
 * getRecommendedTitles, passing the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class FinalPageRecommendedTitlesCallback implements FindCallback<Playlist> {
    public final FinalPageWebComicFragment fragment;

    public FinalPageRecommendedTitlesCallback(FinalPageWebComicFragment finalPageWebComicFragment) {
        this.fragment = finalPageWebComicFragment;
    }

    @Override
    public final void done(List<Playlist> list, ParseException parseException) {
        // Both arguments arrive as-is, so any error check falls to getRecommendedTitles.
        this.fragment.getRecommendedTitles(list, parseException);
    }
}
