/*
 * Read-only view of a Parse "Person" record with a name, one issue pointer and a list of issues.
 * getIssues returns the stored list directly, so it is null when the field is missing.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;

/**
 * Person object
 */
@ParseClassName("Person")
public class Person extends ParseObject {

    /**
     * Parse item keys
     */
    public static final String NAME = "name";
    public static final String ISSUE = "issue";
    public static final String ISSUES = "issues";

    /** Fields / Getters */

    public Issue getIssue() {
        return (Issue) get(ISSUE);
    }

    public String getPersonName() {
        return getString(NAME);
    }

    public List<Issue> getIssues() {
        return getList(ISSUES);
    }
}
