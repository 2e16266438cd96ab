package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from InteractiveWebtoonsAdapter.WebtoonsLastViewHolder.loadComments()
 * <p>
 * updates holder.onCommentsLoaded with the new list of comments
 */
final class InteractiveWebtoonsCommentsFindCallback implements FindCallback<Comment> {

    /**
     * Reference to the holder to be refreshed when the comments are loaded
     */
    private final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    InteractiveWebtoonsCommentsFindCallback(final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // No query state is kept, so results are applied to the holder as it is when the query
        // completes.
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
        // The list and exception are forwarded together; the holder must handle a failed query and
        // an empty list.
        holder.onCommentsLoaded(comments, e);
    }

}
