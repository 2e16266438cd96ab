package com.drabeza.powfolio.adapters;

import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Cloud function callback passed from CommentsAdapter.CommentViewHolder.getCommentVoteStatus()
 * <p>
 * done() hands the returned vote status to holder.onCommentVoteStatusLoaded()
 */
final class CommentsAdapterVoteStatusCallback implements FunctionCallback<Integer> {

    /**
     * the holder to be updated
     */
    private final CommentsAdapter.CommentViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder to be updated
     */
    CommentsAdapterVoteStatusCallback(final CommentsAdapter.CommentViewHolder holder) {
        // Only the holder is kept, so no comment is sent on with the result to check it against.
        this.holder = holder;
    }

    /**
     * Invoked when the cloud function returns
     *
     * @param vote the vote status returned by the cloud function
     * @param e    cloud returning ParseException entered into done if any
     */
    @Override
    public void done(final Integer vote, final ParseException e) {
        // The vote is a boxed Integer and may be null when the exception is set.
        holder.onCommentVoteStatusLoaded(vote, e);
    }

}
