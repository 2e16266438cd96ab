/*
 * Holds a link's display text and target url, background and text colors stored as strings, and an
 * icon and background image stored as Parse files. Every getter returns the raw field, so each may
 * be null when unset.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("ExternalLink")
public class ExternalLink extends ParseObject {

    public static final String DISPLAY_TEXT = "displayText";
    public static final String URL = "url";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String TEXT_COLOR = "textColor";
    public static final String ICON = "icon";
    public static final String BACKGROUND_IMAGE = "backgroundImage";

    /**
     * Returns the file reference only; its data must be fetched separately before use.
     */
    public ParseFile getBackgroundImage() {
        return getParseFile(BACKGROUND_IMAGE);
    }

    public String getDisplayText() {
        return getString(DISPLAY_TEXT);
    }

    public String getUrl() {
        return getString(URL);
    }

    /**
     * Colors are kept as strings here, unlike the int colors in ListingItem, so they need
     * converting before use with int color APIs.
     */
    public String getBackgroundColor() {
        return getString(BACKGROUND_COLOR);
    }

    public String getTextColor() {
        return getString(TEXT_COLOR);
    }

    public ParseFile getIcon() {
        return getParseFile(ICON);
    }

}
