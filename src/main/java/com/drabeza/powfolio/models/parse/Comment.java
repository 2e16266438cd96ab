/*
 * Wraps the Parse class Comment and exposes its author, message, parent comment, page, and vote
 * and reply counters. A reply points to another Comment through parentComment. Each getter reads
 * its field straight from the row, and only the message gets a default, an empty string.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Comment")
public class Comment extends ParseObject {

    /**
     * Column keys for this class; the getters below read only some of them.
     */
    public static final String PAGE = "page";
    public static final String TITLE = "title";
    public static final String ISSUE = "issue";
    public static final String PUBLISHER = "publisher";
    public static final String USER = "user";
    public static final String MESSAGE = "message";

    public static final String PARENT_COMMENT = "parentComment";

    public static final String UPVOTE_COUNT = "upvoteCount";
    public static final String DOWNVOTE_COUNT = "downvoteCount";
    public static final String VOTE_COUNT = "voteCount";
    public static final String REPLY_COUNT = "replyCount";
    public static final String VOTE_TOTAL = "voteTotal";

    public static final String CREATED_AT = "createdAt";
    public static final String UPDATED_AT = "updatedAt";

    public static final String FLAG_COUNT = "flagCount";

    /**
     * Uses get with a cast instead of getParseUser, so the stored value must be a User or null.
     */
    public User getCommentUser() {
        return (User) get(USER);
    }

    /**
     * Never returns null, so callers can insert the result directly into text.
     */
    public String getComment() {

        String message = getString(MESSAGE);

        if (message != null) {
            return message;

        } else {
            return "";
        }
    }

    /**
     * Null when the row has no parent pointer.
     */
    public Comment getParentComment() {
        return (Comment) getParseObject(PARENT_COMMENT);
    }

    public Page getPage() {
        return (Page) getParseObject(PAGE);
    }

    /**
     * getInt yields 0 for a missing counter, so an unset count reads as zero rather than failing.
     */
    public int getUpVoteCount() {
        return getInt(UPVOTE_COUNT);
    }

    public int getDownVoteCount() {
        return getInt(DOWNVOTE_COUNT);
    }

    public int getReplyCount() {
        return getInt(REPLY_COUNT);
    }

    public int getVoteTotalCount() {
        return getInt(VOTE_TOTAL);
    }

}
