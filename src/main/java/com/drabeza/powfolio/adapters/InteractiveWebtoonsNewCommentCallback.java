package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.GetCallback;
import com.parse.ParseException;

/**
 * get callback passed from the InteractiveWebtoonsAdapter.WebtoonsLastViewHolder constructor
 * <p>
 * updates holder.onNewCommentLoaded() with the result of the query
 */
final class InteractiveWebtoonsNewCommentCallback implements GetCallback<Comment> {

    /**
     * Reference to the holder to be refreshed when the comment is loaded
     */
    private final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    InteractiveWebtoonsNewCommentCallback(final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept, so the fetched comment is applied to the holder as it is when
        // the get completes.
        this.holder = holder;
    }

    /**
     * Invoked when the comment document is retrieved
     *
     * @param comment the comment document
     * @param e       an Exception thrown by the query
     */
    @Override
    public void done(final Comment comment, final ParseException e) {
        // The comment may be null when the get fails.
        holder.onNewCommentLoaded(comment, e);
    }

}
