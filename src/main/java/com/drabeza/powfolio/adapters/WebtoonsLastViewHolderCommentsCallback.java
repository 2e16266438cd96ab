package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from WebtoonsAdapter.WebtoonsLastViewHolder.loadComments()
 * <p>
 * done() runs onCommentsLoaded() with the found comments
 */
final class WebtoonsLastViewHolderCommentsCallback implements FindCallback<Comment> {

    /**
     * Reference to the holder to be refreshed when the comments are loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    WebtoonsLastViewHolderCommentsCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the comments are applied to it when the query completes.
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param comments the comments found by the query
     * @param e        an Exception thrown by the query
     */
    @Override
    public void done(final List<Comment> comments, final ParseException e) {
        // The list may be empty, or null when the query fails.
        holder.onCommentsLoaded(comments, e);
    }

}
