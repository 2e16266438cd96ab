/*
 * Wraps a Parse "IssueRating" record that holds a user's numeric rating and optional text review
 * for one issue. It also keeps the rating value that was in place before the latest setRating
 * call.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;

/**
 * IssueRating Object
 */
@ParseClassName("IssueRating")
public class IssueRating extends ParseObject implements Serializable {

    /**
     * Parse item keys
     */
    public static final String ISSUE = "issue";
    public static final String RATING = "rating";
    public static final String REVIEW = "review";
    public static final String USER = "user";

    /**
     * Held in memory only and never put into the Parse record, so it starts at 0 on every loaded
     * object and is not saved.
     */
    private int mPreviousRating = 0;

    /** Fields / Getters / Setters */
    public void setIssue(Issue issue) {
        put(ISSUE,issue);
    }

    public Issue getIssue() {
        return (Issue) get(ISSUE);
    }

    public void setRating(int rating) {
        // Captured before put, so after a stored rating of 3 and setRating(5), getPreviousRating
        // returns 3; a second setRating overwrites it with 5.
        mPreviousRating = getRating();
        put(RATING,rating);
    }

    public int getRating() {
        return getInt(RATING);
    }

    public void setReview(String review) {
        put(REVIEW,review);
    }

    public String getReview() {
        return getString(REVIEW);
    }

    public void setUser(ParseUser user) {
        put(USER,user);
    }

    public User getUser() {
        return (User) get(USER);
    }

    public int getPreviousRating() {
        return mPreviousRating;
    }
}
