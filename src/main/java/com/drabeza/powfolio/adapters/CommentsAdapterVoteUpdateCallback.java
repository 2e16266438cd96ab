package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Comment;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Cloud function callback of CommentsAdapter.CommentViewHolder
 * <p>
 * done() hands the returned value and the comment to holder.onCommentVoteUpdated()
 */
public final class CommentsAdapterVoteUpdateCallback implements FunctionCallback<Integer> {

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
    CommentsAdapterVoteUpdateCallback(final CommentsAdapter.CommentViewHolder holder,
                                      final Comment comment) {
        // The comment is kept so the holder can check that the result still belongs to the comment
        // it displays.
        this.holder = holder;
        this.comment = comment;
    }

    /**
     * Invoked when the cloud function returns
     *
     * @param upVoteStatus the value returned by the cloud function
     * @param e            cloud returning ParseException entered into done if any
     */
    @Override
    public void done(final Integer upVoteStatus, final ParseException e) {
        // The status arrives as a boxed Integer and may be null on failure, so the holder must not
        // unbox it without checking.
        holder.onCommentVoteUpdated(comment, upVoteStatus, e);
    }

}
