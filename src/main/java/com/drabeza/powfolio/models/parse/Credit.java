/*
 * Wraps the Parse class Credit, which links a Person to an issue with a role type and a title
 * string. The string getters turn null or empty values into "" so callers can display or compare
 * them directly. The pointer getters return null when the link is missing.
 */
package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Credit")
public class Credit extends ParseObject {

    /**
     * CREDIT_TYPE_* are known values of the type field. getCreditType returns the stored text
     * whether or not it matches one of them.
     */
    public static final String CREDIT = "credit";
    public static final String CREDIT_PERSON = "person";
    public static final String CREDIT_TYPE = "type";
    public static final String CREDIT_TYPE_WRITER = "writer";
    public static final String CREDIT_TYPE_ARTIST = "artist";
    public static final String CREDIT_TYPE_EDITOR = "editor";
    public static final String CREDIT_TYPE_PENCILER = "penciler";
    public static final String CREDIT_TYPE_INKER = "inker";
    public static final String CREDIT_TYPE_LETTERS = "letters";
    public static final String CREDIT_ISSUE = "issue";
    public static final String CREDIT_TITLE = "title";

    /**
     * The cast requires the stored pointer to be a Person; a missing field returns null before any
     * cast.
     */
    public Person getCreditPerson() {

        if (getParseObject(CREDIT_PERSON) == null) {
            return null;
        }

        return (Person) getParseObject(CREDIT_PERSON);
    }

    /**
     * Same pattern as getCreditPerson for the issue pointer.
     */
    public Issue getCreditIssue() {

        if (getParseObject(CREDIT_ISSUE) == null) {
            return null;
        }

        return (Issue) getParseObject(CREDIT_ISSUE);
    }

    /**
     * The title column is read as a plain string here, not as a pointer to a Title object.
     */
    public String getCreditTitle() {

        if (StringUtil.isNullOrEmpty(getString(CREDIT_TITLE))) {
            return "";
        }

        return getString(CREDIT_TITLE);
    }

    public String getCreditType() {

        if (StringUtil.isNullOrEmpty(getString(CREDIT_TYPE))) {
            return "";
        }

        return getString(CREDIT_TYPE);
    }
}
