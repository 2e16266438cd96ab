package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Title;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from WebtoonsAdapter.WebtoonsLastViewHolder.readNowClicked()
 * <p>
 * runs onReadNowTitlesLoaded() with the title and the found objects
 */
final class WebtoonsLastViewHolderReadNowCallback implements FindCallback<Issue> {

    /**
     * Reference to the holder to be refreshed when the query finishes
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * the title passed on to the holder
     */
    private final Title title;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     * @param title  the title passed on to the holder
     */
    WebtoonsLastViewHolderReadNowCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder,
                                          final Title title) {
        // The title is fixed when the click happens and is sent back with the results, so the
        // holder knows which title they are for.
        this.holder = holder;
        this.title = title;
    }

    /**
     * Invoked when the query finishes
     *
     * @param recents the objects found by the query
     * @param e      an Exception thrown by the query
     */
    @Override
    public void done(final List<Issue> recents,
                     final ParseException e) {
        // The raw list of recents is forwarded without a type check.
        holder.onReadNowTitlesLoaded(title, recents, e);
    }

}
