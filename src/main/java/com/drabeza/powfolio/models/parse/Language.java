/*
 * Reads the three text fields of a Parse "Language" record, turning a missing value into an empty
 * string while an empty stored string passes through as is. Issue compares languages by objectId,
 * not by these fields.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Language object
 */
@ParseClassName("Language")
public class Language extends ParseObject {

    // Entity field keys
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String LANGUAGE = "language";

    /**
     * Entity fields
     */

    public String getLanguage() {
        if(getString(LANGUAGE) == null) {
            return "";
        } else {
            return getString(LANGUAGE);
        }
    }

    public String getName() {
        if(getString(NAME) == null)
            return "";
        return getString(NAME);
    }

    public String getDescription() {
        if(getString(DESCRIPTION) == null)
            return "";
        return getString(DESCRIPTION);
    }
}
