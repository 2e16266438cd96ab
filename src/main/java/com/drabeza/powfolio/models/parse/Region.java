package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A region (country code or group tag such as "ALL" or "ALL_BUT_US_CA") that titles and issues
 * can be locked in.
 */
@ParseClassName("Region")
public class Region extends ParseObject {

    /**
     * Parse item keys
     */
    public static final String REGION = "region";

    /** Getters */
    public String getRegion() {
        return getString(REGION);
    }
}
