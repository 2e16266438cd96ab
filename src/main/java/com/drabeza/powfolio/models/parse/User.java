/*
 * Typed access to the custom columns of the Parse "_User" class, plus static helpers that read
 * ParseUser.getCurrentUser(), cast it to this class and turn its max_age_rating, region and
 * languages columns into lists used as query filters. The instance setters only stage values with
 * put, and nothing is sent until saveInBackground runs, which the two device-default setters call
 * only when saveToCloud is true. The language helpers chain: getLanguagesForCurrentUser builds the
 * base list, and isUserInternational and getNonEnglishLanguagesForCurrentUser filter it by the
 * same two object ids.
 */
package com.drabeza.powfolio.models.parse;

import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides easy access to all the fields added to Parse user
 */
@ParseClassName("_User")
public class User extends ParseUser{
    // Standard Parse fields accessible from ParseUser
    // objectId
    // username
    // password
    // email
    // authData

    public static final String ISSUES_VIEWED = "issues_opened";
    /**
     * Column key for the count read by getPagesViewed; getInt gives 0 while the column is unset.
     */
    public static final String PAGES_VIEWED = "pages_viewed";

    public static final String FIREBASE_UID = "firebase_uid";

    public static final String PROFILE_IMAGE = "profileImage";

    public static final String HAS_SET_USERNAME = "hasSetUsername";

    public static final String ADMIN = "admin";

    public static final String EMAIL_VERIFIED = "emailVerified";

    public static final String MAX_AGE_RATING = "max_age_rating";

    public static final String CHANGE_MAX_AGE_RATING = "change_max_age_rating_does_require_password";

    public static final String LANGUAGES = "languages";

    /**
     * Holds the code that getRegionForCurrentUser reads and setRegionToDeviceDefault writes from
     * the first device locale's country.
     */
    public static final String REGION = "region";

    /**
     * Parse getBoolean yields false for an unset key, so a user without this column counts as
     * unverified; isAdmin and isChangeMaxAgeRating behave the same way.
     */
    public boolean isEmailVerified(){
        return getBoolean(EMAIL_VERIFIED);
    }

    public boolean isAdmin(){
        return getBoolean(ADMIN);
    }

    public ParseFile getProfileImage(){
        return  getParseFile(PROFILE_IMAGE);
    }

    public void setProfileImage(ParseFile image){
        put(PROFILE_IMAGE,image);
    }

    /**
     * Only ever stores true; nothing here clears the flag.
     */
    public void setHasSetUsername(){
        put(HAS_SET_USERNAME,true);
    }

    public int getPagesViewed() {
        return getInt(PAGES_VIEWED);
    }

    public void setFirebaseUid(String firebaseUid) {
        put(FIREBASE_UID, firebaseUid);
    }

    public String getFirebaseUid() {
        return getString(FIREBASE_UID);
    }

    public String getMaxAgeRating() {
        return getString(MAX_AGE_RATING);
    }

    public void setMaxAgeRating(String maxAgeRating) {
        put(MAX_AGE_RATING, maxAgeRating);
    }

    public void setChangeMaxAgeRating(boolean changeMaxAgeRating) {
        put(CHANGE_MAX_AGE_RATING, changeMaxAgeRating);
    }

    public boolean isChangeMaxAgeRating() {
        return getBoolean(CHANGE_MAX_AGE_RATING);
    }

    /**
     * A missing or empty column gives a new empty list, so callers can iterate without a null
     * check; otherwise the stored list from getList is returned.
     */
    public List<Language> getUserLanguages() {
        List<Language> languages;
        if(getList(LANGUAGES) == null || getList(LANGUAGES).size() == 0) {
            languages = new ArrayList<>();
        } else {
            languages = getList(LANGUAGES);
        }
        return languages;
    }

    // input: user's maxAgeRating
    // output: list of the review statuses the user may see

    public static List<String> getAllowedReviewStatus() {
        // Statuses depend only on the current user's max age rating; logged out or unset both give
        // approved and pending.
        List<String> allowedReviewStatus = new ArrayList<>();

        // default: all users can see approved and pending status only

        // get currentUser maxAgeRating.

        if(ParseUser.getCurrentUser() != null) {
            // if max age not set - approved and pending, otherwise depends on max age
            User currentUser = (com.drabeza.powfolio.models.parse.User) ParseUser.getCurrentUser();
            if (StringUtil.isNullOrEmpty(currentUser.getMaxAgeRating())) {
                allowedReviewStatus.add("approved");
                allowedReviewStatus.add("pending");
                return allowedReviewStatus;
            }

            String maxAgeRatingAsString = currentUser.getMaxAgeRating();
            // "A", "T" and "T+" give only approved; "MA", "PA" and any other string fall to
            // approved plus pending, e.g. "T" gives [approved] and "XYZ" gives [approved,
            // pending].
            switch (maxAgeRatingAsString) {
                case "A":
                case "T":
                case "T+":
                    // only show approved
                    allowedReviewStatus.add("approved");
                    break;
                case "MA":
                case "PA":
                default:
                    allowedReviewStatus.add("approved");
                    allowedReviewStatus.add("pending");
                    break;
            }
        } else {
            // if not logged in - approved and pending only
            allowedReviewStatus.add("approved");
            allowedReviewStatus.add("pending");
        }

        return allowedReviewStatus;
    }

    /**
     * Returns every rating the current user may see, built as a ladder A, T, T+, PA, MA, where
     * each case repeats all lower rungs.
     */
    public static List<String> getMaxAgeRatingsForCurrentUser() {
        List<String> maxAgeRatings = new ArrayList<>();

        if(ParseUser.getCurrentUser() != null) {
            // if max age not set - everything up to PA, otherwise up to the user's max age
            User currentUser = (com.drabeza.powfolio.models.parse.User) ParseUser.getCurrentUser();
            // An unset rating is treated like "PA": four entries, without MA.
            if (StringUtil.isNullOrEmpty(currentUser.getMaxAgeRating())) {
                maxAgeRatings.add("A");
                maxAgeRatings.add("T");
                maxAgeRatings.add("T+");
                maxAgeRatings.add("PA");
                return maxAgeRatings;
            }

            String maxAgeRatingAsString = currentUser.getMaxAgeRating();
            switch (maxAgeRatingAsString) {
                case "A":
                    maxAgeRatings.add("A");
                    break;
                case "T":
                    maxAgeRatings.add("A");
                    maxAgeRatings.add("T");
                    break;
                case "T+":
                    maxAgeRatings.add("A");
                    maxAgeRatings.add("T");
                    maxAgeRatings.add("T+");
                    break;
                // MA lists PA before itself, so it is the only case that reaches all five ratings.
                case "MA":
                    maxAgeRatings.add("A");
                    maxAgeRatings.add("T");
                    maxAgeRatings.add("T+");
                    maxAgeRatings.add("PA");
                    maxAgeRatings.add("MA");
                    break;
                case "PA":
                // Unrecognised strings fall through to the PA list rather than the narrowest one.
                default:
                    maxAgeRatings.add("A");
                    maxAgeRatings.add("T");
                    maxAgeRatings.add("T+");
                    maxAgeRatings.add("PA");
                    break;
            }
        } else {
            maxAgeRatings.add("A");
            maxAgeRatings.add("T");
            maxAgeRatings.add("T+");
            maxAgeRatings.add("PA");
        }

        return maxAgeRatings;
    }

    public static String getRegionForCurrentUser() {
        String region;
        // Only null falls back to "US"; a stored empty string is returned as is.
        if(ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getString(REGION) != null) {
            region = ParseUser.getCurrentUser().getString(REGION);
        } else {
            region = "US";
        }
        return region;
    }

    /* getLanguagesForCurrentUser
    * 1. always starts with the two default languages a8YzJ5miMh and 7tOrexPaiP
    * 2. then adds the current user's languages, skipping null ones and a8YzJ5miMh */
    public static List<Language> getLanguagesForCurrentUser() {
        List<Language> languages = new ArrayList<>();
        List<Language> languagesForCurrentUser = ParseUser.getCurrentUser().getList("languages");
        // createWithoutData builds pointer objects carrying only the object id, so no network
        // fetch happens here.
        Language AL = Language.createWithoutData(Language.class, "a8YzJ5miMh");
        Language UN = Language.createWithoutData(Language.class, "7tOrexPaiP");

        // 1. no need to query languages here, just add a8YzJ5miMh and 7tOrexPaiP when creating the list.
        languages.add(AL);
        // The result therefore always begins with AL then UN, whatever the user has stored.
        languages.add(UN);

        // 2. add others only if they have loaded.
        if(languagesForCurrentUser != null) {
            for (final Language language : languagesForCurrentUser) {
                // 2.1 must not be null, must have an objectId and must not repeat a8YzJ5miMh
                if (language != null && !language.getObjectId().isEmpty() &&
                        !language.getObjectId().equals(AL.getObjectId()) ) {
                    languages.add(language);
                }
            }
        }
        return languages;
    }

    /*
    * isUserInternational - if user has any languages set other than the two defaults
    * if any languages set, return true
    * */
    public static boolean isUserInternational() {
        // The first two entries are always the default ids, so the answer rests only on the user's
        // own entries; e.g. stored [AL, X] yields true because X matches neither id.
        List<Language> languages = User.getLanguagesForCurrentUser();
        for (Language l : languages) {
            if ((!l.getObjectId().equals("a8YzJ5miMh") && !l.getObjectId().equals("7tOrexPaiP"))) {
                return true;
            }
        }
        return false;
    }

    /*getNonEnglishLanguagesForCurrentUser - same as getLanguagesForCurrentUser, but excluding the two default languages.
    * */
    public static List<Language> getNonEnglishLanguagesForCurrentUser() {
        // Same base list with both default ids removed, so a user with no other languages gets an
        // empty list.
        List<Language> userLanguages = User.getLanguagesForCurrentUser();
        List<Language> languages = new ArrayList<>();
        for (Language l : userLanguages) {
            if ((!l.getObjectId().equals("a8YzJ5miMh") && !l.getObjectId().equals("7tOrexPaiP"))) {
                // if not AL or UN
                languages.add(l);
            }
        }
        return languages;
    }

    public void setLanguage(List<Language> languages) {
        put(LANGUAGES, languages);
    }

    // if the current user has no languages set, set them from "en" plus the device's locale languages
    public static void setDefaultLanguageForCurrentUserIfEmptyOrNull(boolean saveToCloud) {
        // Does nothing when logged out or when languages already holds at least one entry, so it
        // never overwrites a user's choice.
        final User currentUser = (User) ParseUser.getCurrentUser();
        if (currentUser == null) {
            // no user - exit.
            return;
        }

        List<Language> l = currentUser.getList(LANGUAGES);

        if (l != null && l.size() > 0) {
            // language already set - exit.
            return;
        }

        // gather default locale from machine.
        final Set<String> defaultLanguageCodes = new HashSet<>();

        // "en" is always a candidate; the HashSet drops repeats, so device locales en and fr give
        // {en, fr}.
        defaultLanguageCodes.add("en"); // default

        // Resources.getSystem() reads the system configuration, not any locale set inside the app.
        LocaleListCompat systemLocales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        if (!systemLocales .isEmpty()) {
            for (int i = 0; i < systemLocales.size();i ++) {
                defaultLanguageCodes.add(systemLocales.get(i).getLanguage());
            }
        }

        // set default language based on machine language.
        ParseQuery<Language> query = ParseQuery.getQuery(Language.class);

        // The query runs in the background, so this method returns before languages is set;
        // callers cannot read the new list right after calling it.
        query.findInBackground((languages, e) -> {
            if (e == null) {
                List<Language> defaultUserLanguageList = new ArrayList<>();

                for (Language l1 : languages) {
                    // find a language that matches distinct set language codes.
                    if (l1 != null && defaultLanguageCodes.contains(l1.getLanguage())) {
                        defaultUserLanguageList.add(l1);
                    }
                }
                // Stored even when no language matched; the empty list then makes the next call of
                // this method run the query again.
                currentUser.setLanguage(defaultUserLanguageList);
                if (saveToCloud) {
                    currentUser.saveInBackground();
                }

            } else {
                // On failure the languages column is left as it was.
                Log.d("UserLanguage", "error setting default language " + e.getLocalizedMessage());
            }
        });

    }

    /**
     * Sets region from the first system locale's country, replacing any stored value; no-op when
     * logged out.
     */
    public static void setRegionToDeviceDefault(boolean saveToCloud) {
        final User currentUser = (User) ParseUser.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        // system default.
        LocaleListCompat systemLocales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        if (!systemLocales .isEmpty()) {
            // Locale.getCountry returns an empty string for a locale without a country, and that
            // value is stored unchanged.
            currentUser.put(REGION,systemLocales.get(0).getCountry());
        }

        // Saving happens even when the locale list was empty and nothing was put.
        if (saveToCloud) {
            currentUser.saveInBackground();
        }
    }

    /**
     * Builds the region values a query can match: the active region first, then one ALL_BUT tag
     * for each group that does not contain it.
     */
    public static List<String> getAllRegionsForCurrentUser() {
        String activeRegion = User.getRegionForCurrentUser();
        List<String> allRegions = new ArrayList<>();

        allRegions.add(activeRegion); // active country
        // Each "ALL_BUT_..." tag is added only if the active region is not in that group.
        Boolean regionIsRC1 = false;
        // The loops do not stop at a match; each only records whether the region appears anywhere
        // in its Constants array.
        for(int i = 0; i < Constants.REGION_RU_UA.length; i++) {
            if(Constants.REGION_RU_UA[i].equals(activeRegion)) {
                regionIsRC1 = true;
            }
        }

        Boolean regionIsRN2 = false;
        for(int i = 0; i < Constants.REGION_US_CA.length; i++) {
            if(Constants.REGION_US_CA[i].equals(activeRegion)) {
                regionIsRN2 = true;
            }
        }

        Boolean regionIsUSCAGB = false;
        for(int i = 0; i < Constants.REGION_US_CA_GB.length; i++) {
            if(Constants.REGION_US_CA_GB[i].equals(activeRegion)) {
                regionIsUSCAGB = true;
            }
        }

        Boolean regionIsUSCAMXAUGBNZ = false;
        for(int i = 0; i < Constants.REGION_US_CA_MX_AU_GB_NZ.length; i++) {
            if(Constants.REGION_US_CA_MX_AU_GB_NZ[i].equals(activeRegion)) {
                regionIsUSCAMXAUGBNZ = true;
            }
        }

        Boolean regionIsEnglishEuropeLatinAmerica = false;
        for(int i = 0; i < Constants.REGION_EN_EUROPE_LATINAMERICA.length; i++) {
            if(Constants.REGION_EN_EUROPE_LATINAMERICA[i].equals(activeRegion)) {
                regionIsEnglishEuropeLatinAmerica = true;
            }
        }

        // If the active region is in none of the five arrays, the result has six entries; if it is
        // only in REGION_US_CA, "ALL_BUT_US_CA" is left out and five remain.
        if(!regionIsRC1) {
            allRegions.add("ALL_BUT_RU_UA");
        }
        if(!regionIsRN2) {
            allRegions.add("ALL_BUT_US_CA");
        }

        if (!regionIsUSCAGB) {
            allRegions.add("ALL_BUT_US_CA_GB");
        }

        if (!regionIsUSCAMXAUGBNZ) {
            allRegions.add("ALL_BUT_US_CA_MX_AU_GB_NZ");
        }

        if (!regionIsEnglishEuropeLatinAmerica) {
            allRegions.add("ALL_BUT_en_europe_latinamerica");
        }

        return allRegions;
    }

}
