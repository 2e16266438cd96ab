package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from WebtoonsAdapter.WebtoonsLastViewHolder.getRecommendedTitles()
 * <p>
 * updates holder with the new list of Title objects in onRecommendedTitlesLoaded(titles) in the holder
 */
final class WebtoonsLastViewHolderTitlesCallback implements FindCallback<Playlist> {

    /**
     * Reference to the holder to be refreshed when the titles are loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    WebtoonsLastViewHolderTitlesCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the titles are applied to it when the query completes.
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param titles the list of titles found by the query
     * @param e      an Exception thrown by the query
     */
    @Override
    public void done(final List<Playlist> titles, final ParseException e) {
        // The titles may be empty, or null when the query fails.
        holder.onRecommendedTitlesLoaded(titles, e);
    }
}
