package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Cloud function callback of CommentsAdapter.CommentViewHolder
 * <p>
 * done() hands the returned count and the comment to holder.onCommentVoteCounted()
 */
final class CommentsAdapterVoteCountCallback implements FunctionCallback<Integer> {

    /**
     * the holder to be updated
     */
    private final CommentsAdapter.CommentViewHolder holder;

    /**
     * the comment to match
     */
    private final Comment comment;

    /**
     * Constructor
     *
     * @param holder  the holder to be updated
     * @param comment the comment to match
     */
    CommentsAdapterVoteCountCallback(final CommentsAdapter.CommentViewHolder holder,
                                     final Comment comment) {
        // The comment is kept so the holder can compare it with the comment it currently shows
        // before applying the count.
        this.holder = holder;
        this.comment = comment;
    }

    /**
     * Invoked when the cloud function returns
     *
     * @param upVoteCount the count returned by the cloud function
     * @param e           cloud returning ParseException entered into done if any
     */
    @Override
    public void done(final Integer upVoteCount, final ParseException e) {
        // The boxed Integer count is passed as received, so the holder must allow for a null count
        // when the call fails.
        holder.onCommentVoteCounted(comment, upVoteCount, e);
    }

}
