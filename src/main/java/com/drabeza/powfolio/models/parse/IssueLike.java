/*
 * Typed view of the Parse "IssueLike" record that links a user to an issue; the getters cast the
 * stored pointers to User and Issue, and there are no setters.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

/**
 * Object for user likes on Issues
 */
@ParseClassName("IssueLike")
public class IssueLike extends ParseObject implements Serializable {

    /**
     * Parse item keys
     */
    public static final String USER = "user";
    public static final String ISSUE = "issue";

    /** Getters */
    public User getUser() {
        return (User) get(USER);
    }

    public Issue getIssue() {
        return (Issue) get(ISSUE);
    }
}
