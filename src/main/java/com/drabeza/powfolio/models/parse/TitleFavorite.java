package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Object for user favourites (subscriptions) on Titles
 */
@ParseClassName("TitleFavorite")
public class TitleFavorite extends ParseObject {

    /**
     * Parse item keys
     */
    public static final String USER = "user";
    public static final String TITLE = "title";

    /** Getters */
    public Title getTitle() {
        return (Title) get(TITLE);
    }
}
