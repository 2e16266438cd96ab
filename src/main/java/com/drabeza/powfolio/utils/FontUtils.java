/*
 * Loads the app's bundled fonts from assets on first request and keeps each Typeface in a static
 * field, so later calls return the same instance whatever Context they pass. Each getter pairs one
 * path constant with one cached field, and the Context is used only for that first load.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.graphics.Typeface;

abstract public class FontUtils {
    /**
     * Paths are relative to the assets root, as Typeface.createFromAsset expects.
     */
    public static final String STAG_SANS_THIN = "Fonts/Stag Sans-Thin.otf";
    public static final String STAG_SANS_LIGHT = "Fonts/Stag Sans-Light.otf";
    public static final String STAG_SANS_BOOK = "Fonts/Stag Sans-Book.otf";
    public static final String CC_SEZ_YOU = "Fonts/CCSezYou.otf";

    public static final String HELVETICA_NEUE_STD_BOLD_CONDENSED = "Fonts/HelveticaNeueLTStd-Cn.otf";
    public static final String HELVETICA_NEUE_STD_LT_CONDENSED = "Fonts/helvetica_neue_lt_std_lt_cn.otf";

    /**
     * Each stays null until its getter is first called and then lives as long as the process.
     */
    private static Typeface mStagSansThinTypeFace;
    private static Typeface mStagSansLightTypeFace;
    private static Typeface mStagSansBookTypeFace;
    private static Typeface mCcSezYouTypeFace;
    private static Typeface mHelveticaNeueStdBoldCondensed;
    private static Typeface mHelveticaNeueStdLtCondensed;

    public static Typeface getStagSansThinTypeFace(Context context) {
        if ( mStagSansThinTypeFace == null ) {
            // createFromAsset throws if the asset is missing, which leaves the field null so the
            // next call tries again.
            mStagSansThinTypeFace = Typeface.createFromAsset(context.getAssets(), STAG_SANS_THIN);
        }
        return mStagSansThinTypeFace;
    }

    public static Typeface getStagSansLightTypeFace(Context context) {
        if ( mStagSansLightTypeFace == null ) {
            mStagSansLightTypeFace = Typeface.createFromAsset(context.getAssets(), STAG_SANS_LIGHT);
        }
        return mStagSansLightTypeFace;
    }

    public static Typeface getStagSansBookTypeFace(Context context) {
        if ( mStagSansBookTypeFace == null ) {
            mStagSansBookTypeFace = Typeface.createFromAsset(context.getAssets(), STAG_SANS_BOOK);
        }
        return mStagSansBookTypeFace;
    }

    public static Typeface getCcSezYouTypeFace(Context context){
        if ( mCcSezYouTypeFace == null ) {
            mCcSezYouTypeFace = Typeface.createFromAsset(context.getAssets(), CC_SEZ_YOU);
        }
        return mCcSezYouTypeFace;
    }

    public static Typeface getHelveticaNeueStdBoldCondensed(Context context) {
        if ( mHelveticaNeueStdBoldCondensed == null ) {
            mHelveticaNeueStdBoldCondensed = Typeface.createFromAsset(context.getAssets(), HELVETICA_NEUE_STD_BOLD_CONDENSED);
        }

        return mHelveticaNeueStdBoldCondensed;
    }

    public static Typeface getHelveticaNeueStdLtCondensed(Context context){
        if(mHelveticaNeueStdLtCondensed == null){
            mHelveticaNeueStdLtCondensed = Typeface.createFromAsset(context.getAssets(), HELVETICA_NEUE_STD_LT_CONDENSED);
        }
        return mHelveticaNeueStdLtCondensed;
    }
}
