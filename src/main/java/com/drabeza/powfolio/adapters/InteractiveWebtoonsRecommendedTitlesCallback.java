package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from InteractiveWebtoonsAdapter.WebtoonsLastViewHolder.getRecommendedTitles()
 * <p>
 * updates holder.onRecommendedTitlesLoaded() with the new list of titles
 */
final class InteractiveWebtoonsRecommendedTitlesCallback implements FindCallback<Playlist> {

    /**
     * Reference to the holder to be refreshed when the titles are loaded
     */
    private final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    InteractiveWebtoonsRecommendedTitlesCallback(final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the holder receives whatever the query returns.
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param titles the titles found by the query
     * @param e      an Exception thrown by the query
     */
    @Override
    public void done(final List<Playlist> titles, final ParseException e) {
        // The titles may be empty or null on failure, and the exception is passed alongside them.
        holder.onRecommendedTitlesLoaded(titles, e);
    }

}
