/*
 * Holds one user's rating and review of a title, with typed access to the rated title and to the
 * user. It also remembers, in memory only, the rating held before the latest change.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

@ParseClassName("TitleRating")
public class TitleRating extends ParseObject implements Serializable {
    public static final String RATING = "rating";
    public static final String TITLE = "title";
    public static final String REVIEW  = "review";
    public static final String USER = "user";


    /**
     * The rating before the last setRating call on this instance. It is never written to the
     * record and stays 0 until setRating runs.
     */
    private int mPreviousRating = 0;

    /**
     * Captures the current stored rating before overwriting it; for example, changing 3 to 5
     * leaves getPreviousRating at 3.
     */
    public void setRating(int rating) {
        mPreviousRating = getRating();
        this.put(RATING,rating);
    }

    public int getPreviousRating() {
        return mPreviousRating;
    }

    public int getRating() {
        return getInt(RATING);
    }

    public void setReview(String review) {
        this.put(REVIEW, review);
    }

    public String getReview() {
        return getString(REVIEW);
    }

    public Title getRatingTitle() {
        return (Title) get(TITLE);
    }

    public void setRatingTitle(Title title) {
        this.put(TITLE, title);
    }

    public User getUser() {
        return  (User) get(USER);
    }

    public void setUser(User user) {
        this.put(USER, user);
    }

}
