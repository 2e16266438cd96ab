/*
 * Parse object of class UserFeedback pairing a user pointer with feedback text; setters only stage
 * values until saved.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("UserFeedback")
public class UserFeedback extends ParseObject {
    public static final String USER = "user";
    public static final String FEEDBACK = "feedback";

    /**
     * Parse subclasses need a public no-argument constructor.
     */
    public UserFeedback() {}

    public void setUser(User user) {
        put(USER, user);
    }

    public void setFeedback(String feedback) {
        put(FEEDBACK, feedback);
    }
}
