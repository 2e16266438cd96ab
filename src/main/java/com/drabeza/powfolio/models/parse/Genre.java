/*
 * Maps the Parse "Genre" class to typed accessors, turning missing text into an empty string or a
 * default colour and the stored genre name into an Android string resource key for display.
 * Ordering is not a fixed property of one genre. compareTo reads the app-wide current category
 * from Engine on every call and uses it to pick which stored order field to compare. Sorting the
 * same list can therefore give different results depending on that shared state, and the category
 * should not change while a sort is running.
 */
package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Genre object
 */

@ParseClassName("Genre")
public class Genre extends ParseObject implements Comparable<Genre> {

    /**
     * Parse item keys
     */
    public static final String GENRE = "genre";
    public static final String GENRE_NAME = "genreName";
    public static final String GENRE_TYPE = "type";

    public static final String ORDER_GOLDEN = "orderGolden";
    public static final String ORDER_STANDARD = "orderStandard";
    public static final String ORDER_KIDS = "orderKids";

    public static final String ORDER_WEBCOMIC = "orderWebcomic";
    public static final String ORDER_WEBTOON = "orderWebtoon";
    public static final String ORDER_MANGA = "orderManga";

    public static final String TEXT_DISPLAY_COLOR = "textDisplayColor";
    public static final String BACKGROUND_DISPLAY_COLOR = "backgroundDisplayColor";

    /* Entity fields */

    public String getGenre() {
        return getString(GENRE);
    }

    public void setGenre(String genre) {
        put(GENRE, genre);
    }


    public void setGenreName(String genreName) {
        put(GENRE_NAME, genreName);
    }

    public String getGenreName() {
        if(StringUtil.isNullOrEmpty(getString(GENRE_NAME))) {
            return "";
        }
        return getString(GENRE_NAME);
    }

    /**
     * Builds a resource key from the stored name by lowercasing it, turning spaces and hyphens
     * into underscores and dropping "&", "'", ",", "+". For example, "Sci-Fi & Fantasy" becomes
     * "sci-fi_&_fantasy", then "sci-fi__fantasy", then "sci_fi__fantasy". That key is looked up
     * among the app's string resources.
     */
    public String getLocalizedGenreName() {
        if(StringUtil.isNullOrEmpty(getString(GENRE_NAME))) {
            return "";
        }

        String localizedKey = getString(GENRE_NAME)
                .toLowerCase()
                .replace(" ","_")
                .replace("&","")
                .replace("-", "_")
                .replace("'","")
                .replace(",","")
                .replace("+","");

        // getIdentifier returns 0 when no string resource has that name, so the fallback is the
        // normalised key, not the original display name.
        int resId = PowFolio.getAppContext().getResources().getIdentifier(localizedKey, "string", PowFolio.getAppContext().getPackageName());
        if (resId == 0){
            return localizedKey;
        } else {
            return PowFolio.getAppContext().getString(resId);
        }
    }

    public void setOrderGolden(int orderGolden) {
        put(ORDER_GOLDEN,orderGolden);
    }

    public int getOrderGolden() {
        return getInt(ORDER_GOLDEN);
    }

    public int getOrderStandard() {
        return getInt(ORDER_STANDARD);
    }

    private int getOrder(String type) {
        // getInt yields 0 for a missing key as well as a stored 0, so both are treated as unset
        // and mapped to -2.
        if(getInt(type) != 0) {
            return getInt(type);
        } else {
            return -2;

        }
    }

    public void setOrderStandard(int order) {
        put(ORDER_STANDARD,order);
    }

    public int getOrderKids() {
        return getInt(ORDER_KIDS);
    }

    /**
     * Returns the standard order whatever category string is passed, so compareTo sorts the
     * webcomic, webtoon and manga categories by orderStandard.
     */
    public int getOrderForCategory(String category) {
        return getOrderStandard();
    }

    /**
     * Falls back to black when the colour is missing or empty; the background getter below falls
     * back to white in the same way.
     */
    public String getTextDisplayColor(){
        return (getString(TEXT_DISPLAY_COLOR) != null && !getString(TEXT_DISPLAY_COLOR).isEmpty()) ? getString(TEXT_DISPLAY_COLOR) : "#000000";
    }

    public String getBackgroundDisplayColor(){
        return (getString(BACKGROUND_DISPLAY_COLOR) != null && !getString(BACKGROUND_DISPLAY_COLOR).isEmpty()) ? getString(BACKGROUND_DISPLAY_COLOR) : "#FFFFFF";
    }

    public String getGenreType() {
        if(StringUtil.isNullOrEmpty(getString(GENRE_TYPE))) {
            return "";
        }
        return getString(GENRE_TYPE);
    }

    /**
     * Orders genres by the order field of the current category, highest first
     */
    @Override
    public int compareTo(Genre other) {

        // The switch needs a non-null category, since switching on a null String throws
        // NullPointerException.
        String CATEGORY = Engine.getInstance().currentCategory;

        switch (CATEGORY) {
            case "all":
            case "comic":
                return Utils.compareIntDesc(this.getOrderStandard(), other.getOrderStandard());

            case "golden":
                return Utils.compareIntDesc(this.getOrderGolden(), other.getOrderGolden());

            case "kids":
                return Utils.compareIntDesc(this.getOrderKids(), other.getOrderKids());

            case "webcomic":
                return Utils.compareIntDesc(this.getOrderForCategory("webcomic"), other.getOrderForCategory("webcomic"));

            case "webtoon":
                return Utils.compareIntDesc(this.getOrderForCategory("webtoon"), other.getOrderForCategory("webtoon"));

            case "manga":
                return Utils.compareIntDesc(this.getOrderForCategory("manga"), other.getOrderForCategory("manga"));

            // An unrecognised category makes every pair compare equal, so a sort leaves the list
            // in its existing order.
            default:
                return 0;
        }

    }
}
