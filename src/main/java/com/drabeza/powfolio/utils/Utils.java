package com.drabeza.powfolio.utils;

import androidx.annotation.DrawableRes;

import com.drabeza.powfolio.R;

/**
 * Small shared helpers: sorting, image url and age rating images.
 */
public class Utils {

    /**
     * Comparator result that puts the bigger value first.
     */
    public static int compareIntDesc(int first, int second) {
        return Integer.compare(second, first);
    }

    /**
     * Swaps the JPEG 2000 extensions (.jp2, .jpf) for .jpg, as the page downloads do; null stays
     * null.
     */
    public static String getCompatibleImageUrl(String url) {
        if (null == url) {
            return null;
        }
        return url.replace(".jp2", ".jpg").replace(".jpf", ".jpg");
    }

    /**
     * Image for an age rating (PA, T, T+, MA, A); 0 when the rating has none.
     */
    @DrawableRes
    public static int getRatingImageFor(String ageRating) {
        return getTitleRatingImageFor(ageRating);
    }

    /**
     * Title age rating image for an age rating (PA, T, T+, MA, A); 0 when the rating has none.
     */
    @DrawableRes
    public static int getTitleRatingImageFor(String ageRating) {
        if (null == ageRating) {
            return 0;
        }
        switch (ageRating) {
            case "PA":
                return R.drawable.title_age_rating_pg;
            case "T":
                return R.drawable.title_age_rating_t;
            case "T+":
                return R.drawable.title_age_rating_tplus;
            case "MA":
                return R.drawable.title_age_rating_ma;
            case "A":
                return R.drawable.title_age_rating_a;
            default:
                return 0;
        }
    }
}
