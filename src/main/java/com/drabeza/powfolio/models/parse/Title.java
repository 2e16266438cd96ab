/*
 * Wraps a stored Title record and turns its raw fields into display-ready values. Names and
 * descriptions get empty-string defaults and list fields get empty-list defaults. Counts are
 * abbreviated (for example "2.5k"), the first three genres become a summary, and the first
 * language picks a flag icon. The class also decides availability and ranking. It checks the
 * current user's regions against the title's region locks, and it builds a trending score by
 * weighting effective page views, read from the ViewsBase parent, by a genre's position in the
 * title's genre list. Two static helpers reorder title lists in place, either by featured date or
 * by language.
 */
package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@ParseClassName("Title")
public class Title extends ViewsBase implements Serializable,  Comparable<Title> {

    /**
     * Record keys and fixed values. The ACTION_* constants name featured-action values, with
     * ACTION_TITLE used as the default by getFeaturedAction; the REVIEW_STATUS_* constants are
     * values of the reviewStatus field.
     */
    public static final String NEW_CONTENT_TITLE = "title";
    public static final String NEW_CONTENT_ISSUE = "issue";
    public static final String NEW_CONTENT_DATE = "newContentDate";
    public static final String NEW_CONTENT_VALUE = "newContentValue";
    public static final String NEW = "new";
    public static final String FEATURED = "featured";
    public static final String LOGO = "logo";
    public static final String AGE_RATING = "age_rating";
    public static final String NAME = "name";
    public static final String ISSUES = "issues";
    public static final String PUBLISHER = "publisher";
    public static final String DESCRIPTION = "description";
    public static final String KEYWORDS = "keywords";
    public static final String FEATURED_BANNER = "featuredBanner";
    public static final String REVIEW_STATUS = "reviewStatus";
    public static final String FEATURED_BANNER_SPECIAL = "featuredBannerSpecial";
    public static final String ACTION_CATEGORY = "goToCategory";
    public static final String ACTION_PUBLISHER = "goToPublisher";
    public static final String ACTION_TITLE = "goToTitle";
    public static final String ACTION_NOTHING = "doNothing";
    public static final String ACTIVE_DATE = "active_date";
    public static final String FEATURED_ACTION = "featuredAction";
    public static final String FEATURED_VALUE = "featuredActionValue";
    public static final String TOTAL_ISSUE_OPENS = "totalIssueOpens";
    public static final String GENRES = "genres";
    public static final String RATING_COUNT = "rating_count";
    public static final String RATING_TOTAL = "rating_total";
    public static final String CATEGORIES = "categories";
    public static final String LANGUAGES = "languages";
    public static final String COMMENT_COUNT = "commentCount";
    public static final String FAVORITE_COUNT = "titleFavoriteCount";
    public static final String GEO_RESTRICTED = "georestricted";
    public static final String REGION_LOCKS = "regionLocks";
    public static final String CREATOR = "creator";
    public static final String ISSUE_LAST_ADDED = "issueLastAdded";
    public static final String YEAR_START = "year_start";
    public static final String UPDATED_AT = "updatedAt";
    public static final String FEATURED_DATE = "featuredDate";
    public static final String REVIEW_STATUS_PENDING = "pending";
    public static final String REVIEW_STATUS_APPROVED = "approved";
    public static final String TOTAL_PAGE_VIEWS = "totalPageViews";
    public static final String CATEGORY = "category";
    public static final String EXTERNAL_LINK = "externalLink";

    public boolean isNew() {
        return getBoolean(NEW);
    }

    public int getYearStart() {
        return getInt(YEAR_START);
    }

    public int getRatingTotal() { return getInt(RATING_TOTAL); }

    public void setRatingTotal(int rating) { put(RATING_TOTAL, rating);}

    /**
     * Falls back to the current time when no active date is stored, so callers always get a
     * non-null date.
     */
    public Date getActiveDate() {
        if (getDate(ACTIVE_DATE) == null) {
            return Calendar.getInstance().getTime();
        } else {
            return getDate(ACTIVE_DATE);
        }
    }

    public String getKeywords() {
        String keywords = getString(KEYWORDS);
        if (StringUtil.isNullOrEmpty(keywords)) {
            return "";
        }
        return getString(KEYWORDS);
    }

    public ParseFile getLogo() {
        return getParseFile(LOGO);
    }

    public String getTitleName() {
        String name = getString(NAME);
        if (StringUtil.isNullOrEmpty(name)) {
            return "";
        }
        return getString(NAME);
    }

    /**
     * Returns a new empty list when no creators are stored, so adding to that result does not
     * change the record.
     */
    public List<Person> getCreators() {
        List<Person> creatorList = getList(CREATOR);
        if (creatorList == null) { // return empty list if null
            return new ArrayList<>();
        }
        return getList(CREATOR);
    }

    /**
     * Joins creator names with ", "; for example, creators named A and B give "A, B", and a title
     * with no creators gives an empty string.
     */
    public String getCreatorNames() {
        List<Person> listCreators = getCreators();
        String creatorNames = "";

        if (listCreators == null) {
            return "";
        }

        for (Person creator : getCreators()) {
            if (!StringUtil.isNullOrEmpty(creatorNames)) {
                creatorNames += ", ";
            }
            creatorNames += creator.getPersonName();
        }
        return creatorNames;
    }

    /**
     * Builds a summary from at most the first three genres, joined by " | ". For example, Action,
     * Drama, Horror and Comedy give "Action | Drama | Horror". An entry that is not a Genre throws
     * ClassCastException when assigned and is skipped, adding neither text nor a separator.
     */
    public String getGenresString() {
        List<Genre> listGenres = getGenres();
        String genreNames = "";

        if (listGenres == null) {
            return "";
        }
        for (int i = 0; i < getGenres().size() && i < 3; i++) {

            List<Genre> list = getGenres();
            if (list == null || list.isEmpty()) {
                break;
            }

            Genre genre;
            try {
                genre = getGenres().get(i);
                if (!StringUtil.isNullOrEmpty(genreNames)) {
                    genreNames += " | ";
                }
                genreNames += genre.getLocalizedGenreName();
            }
            catch (ClassCastException ignore) {
            }
        }
        return genreNames;
    }

    public int getRatingCount() { return getInt(RATING_COUNT); }

    public void setRatingCount(int ratingCount) { put(RATING_COUNT, ratingCount);}

    public boolean isFeatured() { return getBoolean(FEATURED); }

    /**
     * Returns the stored list itself when present, and a new empty list otherwise.
     */
    public List<Genre> getGenres() {
        List<Genre> genreList = getList(GENRES);
        if (genreList == null) {
            return new ArrayList<>();
        }
        return genreList;
    }

    /**
     * Languages default to an empty list, which titleContainedInLanguages and the flag lookup
     * treat as matching nothing.
     */
    public List<Language> getLanguages() {
        List<Language> languageList = getList(LANGUAGES);
        if (languageList == null) {
            return new ArrayList<>();
        }
        return languageList;
    }
    /**
     * Uses the same current-time fallback as getActiveDate when no issue-added date is stored.
     */
    public Date getIssueLastAddedDate() {
        if (getDate(ISSUE_LAST_ADDED) == null) {
            return Calendar.getInstance().getTime();
        }
        return getDate(ISSUE_LAST_ADDED);
    }

    public ParseFile getFeaturedBanner() {
        return getParseFile(FEATURED_BANNER);
    }

    public ParseFile getFeaturedBannerSpecial() {
        return getParseFile(FEATURED_BANNER_SPECIAL);
    }

    public List<Issue> getListOfIssues() {
        List<Issue> issues = getList(ISSUES);
        if (issues == null) { // return empty list if null
            return new ArrayList<>();
        }
        return getList(ISSUES);
    }

    /**
     * Returns a new, unsaved Publisher when none is referenced, so callers can chain calls such as
     * getPublisherName, which then yields an empty string.
     */
    public Publisher getPublisher() {
        if (get(PUBLISHER) == null) {
            return new Publisher();
        } else {
            return (Publisher) get(PUBLISHER);
        }
    }

    public List<Category> getListOfCategories() {
        List<Category> categoryList = getList(CATEGORIES);
        if (categoryList == null) {
            return new ArrayList<>();
        }
        return getList(CATEGORIES);
    }

    public String getDescription() {
        String desc = getString(DESCRIPTION);
        if (StringUtil.isNullOrEmpty(desc)) {
            return "";
        }
        return getString(DESCRIPTION);
    }

    /**
     * A missing or empty age rating is reported as "PA" rather than as an empty string.
     */
    public String getAgeRating() {
        String ageRating = getString(AGE_RATING);
        if (StringUtil.isNullOrEmpty(ageRating)) {
            return "PA";
        }
        return getString(AGE_RATING);
    }

    public String getCategory() {
        String category = getString(CATEGORY);
        if (StringUtil.isNullOrEmpty(category)) {
            return "";
        }
        return getString(CATEGORY);
    }

    /**
     * A missing or empty action is reported as ACTION_TITLE, so callers never see a null or blank
     * action.
     */
    public String getFeaturedAction() {
        String featuredAction = getString(FEATURED_ACTION);
        if (StringUtil.isNullOrEmpty(featuredAction)) {
            return ACTION_TITLE;
        }
        return getString(FEATURED_ACTION);

    }

    public String getFeaturedActionValue() {
        return getString(FEATURED_VALUE);
    }

    public Date getNewContentDate() {
        return getDate(NEW_CONTENT_DATE);
    }

    public String getNewContentValue() {
        String newContentValue = getString(NEW_CONTENT_VALUE);

        if (StringUtil.isNullOrEmpty(newContentValue)) {
            return "";
        }
        return getString(NEW_CONTENT_VALUE);
    }

    /**
     * Multiplies the genre weight by the effective page views from ViewsBase. For example, a genre
     * listed second (weight 0.5) on a title with 4000 effective views scores 2000.
     */
    public double getTrendingScore(Genre genre) {
        double c = getTitleCoefficientForGenre(genre);
        int v = getEffectivePageViews();

        return (c*v);
    }

    public boolean isGeoRestricted() { return getBoolean(GEO_RESTRICTED); }

    /**
     * An empty list when no locks are stored, so userRegionIsAllowedToReadTitle finds nothing to
     * block on.
     */
    public List<Region> getRegionLocks() {
        List<Region> listArray = getList(REGION_LOCKS);

        if (listArray == null) {
            return new ArrayList<>();
        }

        return listArray;
    }

    /**
     * Matches the name case-insensitively against each category's name, and a title without
     * categories is in none. catString must not be null, since equalsIgnoreCase is called on it.
     */
    public boolean isInCategory(String catString) {
        if (getListOfCategories() == null || getListOfCategories().isEmpty()) {
            return false;
        }

        for (Category category: getListOfCategories()) {
            if (catString.equalsIgnoreCase(category.getCategory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides access from the current user's regions. With no signed-in user the answer is false.
     * A lock named "ALL" in any case denies everyone, a lock matching any of the user's regions
     * denies, and otherwise access is allowed.
     */
    public boolean userRegionIsAllowedToReadTitle() {
        // The cast requires the current user object to be a User; any other ParseUser type throws
        // ClassCastException.
        User currentUser = (User) ParseUser.getCurrentUser();

        if (currentUser == null) {
            return false;
        }

        List<String> searchRegions = User.getAllRegionsForCurrentUser();

        // Title can be read if the user has no regions
        if (searchRegions == null) {
            return true;
        }

        for (Region titleRegion: getRegionLocks()) {

            // Locks that are null, not yet fetched or lack a region name are skipped, so such a
            // lock never blocks reading.
            if (titleRegion == null || !titleRegion.isDataAvailable() || titleRegion.getRegion() == null) {
                continue;
            }

            // Title cannot be read anywhere if locked for ALL
            if (titleRegion.getRegion().equalsIgnoreCase("ALL")) {
                return false;
            }

            for (String userRegion: searchRegions) {
                // Title can be read if current users region is not in the lock list.
                if (titleRegion.getRegion().equalsIgnoreCase(userRegion)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when any language in the given list shares an objectId with one of the title's
     * languages; a null or empty argument gives false. Comparing ids lets pointer-only Language
     * objects, such as those built with createWithoutData, match fetched ones.
     */
    public boolean titleContainedInLanguages(List<Language> languageList) {
        if (languageList == null) {
            return false;
        }

        for (Language language1: languageList) {
            for (Language language2: getLanguages()) {
                if (language2.getObjectId().equals(language1.getObjectId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Weights a genre by its position in the title's genre list: first gives 1, second 0.5, third
     * 0.25. Any later position, or a genre not in the list (indexOf gives -1), gives 0.1.
     */
    private double getTitleCoefficientForGenre(Genre genre) {
        int index;
        try {
            index = getGenres().indexOf(genre);
        } catch (IndexOutOfBoundsException | NullPointerException i) {
            return .01;
        }

         switch (index) {
            case 0: return 1;
            case 1: return .5;
            case 2: return .25;
            default: return .1;
        }
    }

    public String getReviewStatus() {
        return getString(REVIEW_STATUS);
    }

    public Date getFeaturedDate() {
        return getDate(FEATURED_DATE);
    }

    /**
     * Abbreviates total issue opens with at most one decimal, and zero gives an empty string. For
     * example, 2,500,000 gives "2.5m", 2,500 gives "2.5k" and 800 gives "800".
     */
    public String getTotalOpenIssue() {
        String opens = "";
        DecimalFormat formatter = new DecimalFormat("#.#");
        int totalOpens = getInt(TOTAL_ISSUE_OPENS);

        if (totalOpens == 0) {
            return opens;
        }

        if (Math.abs(totalOpens / 1000000) > 1) {
            opens = formatter.format(totalOpens / 1000000f) + "m";
        } else {
            float opensShortened = totalOpens / 1000.0f;

            if (Math.abs(opensShortened) > 1 ) {
                opens = formatter.format(opensShortened) + "k";
            } else {
                opens = Integer.toString(totalOpens);
            }
        }
        return opens;
    }

    public int getCommentCount() {
        return getInt(COMMENT_COUNT);
    }

    /**
     * Applies the same abbreviation rules as getTotalOpenIssue to the comment count; for example,
     * 12,000 comments give "12k".
     */
    public String getCommentCountToString() {
        String commentCountString = "";
        DecimalFormat formatter = new DecimalFormat("#.#");
        // return blank if there are no comments
        int commentCount = getCommentCount();

        if (commentCount == 0) {
            return commentCountString;
        }

        if (Math.abs(commentCount / 1000000) > 1) {
            commentCountString = formatter.format(commentCount / 1000000f) + "m";
        } else {
            float opensShortened = commentCount / 1000.0f;

            if (Math.abs(opensShortened) > 1 ) {
                commentCountString = formatter.format(opensShortened) + "k";
            } else {
                commentCountString = Integer.toString(commentCount);
            }
        }
        return commentCountString;
    }

    public int getFavoriteCount() {
        return getInt(FAVORITE_COUNT);
    }

    /**
     * Applies the same abbreviation rules to favorites, with an empty string for none; for
     * example, 3,400 favorites give "3.4k".
     */
    public String getFavoriteCountToString() {
        String favoriteCountString = "";
        DecimalFormat formatter = new DecimalFormat("#.#");

        int favoriteCount = getFavoriteCount();

        if (favoriteCount == 0) {
            return favoriteCountString;
        }

        if (Math.abs(favoriteCount / 1000000) > 1) {
            favoriteCountString = formatter.format(favoriteCount / 1000000f) + "m";
        } else {
            float opensShortened = favoriteCount / 1000.0f;

            if (Math.abs(opensShortened) > 1 ) {
                favoriteCountString = formatter.format(opensShortened) + "k";
            } else {
                favoriteCountString = Integer.toString(favoriteCount);
            }
        }
        return favoriteCountString;
    }

    /**
     * Abbreviates page views with an uppercase "M" and, unlike the other counters, shows zero as
     * "0". Above 100,000 views the thousands are cut to a whole number: 250,400 gives "250k",
     * while 12,300 gives "12.3k".
     */
    public String getTotalPageViewsToString() {
        String totalPageViewsString = "";
        DecimalFormat formatter = new DecimalFormat("#.#");

        int totalPageViews = getInt(TOTAL_PAGE_VIEWS);

        if (Math.abs(totalPageViews / 1000000) > 1) {
            totalPageViewsString = formatter.format(totalPageViews / 1000000f) + "M";
        } else {
            float pageViewsShortened = totalPageViews / 1000.0f;

            if (Math.abs(pageViewsShortened) > 1) {
                if (totalPageViews > 100000) {
                    totalPageViewsString = formatter.format((int) pageViewsShortened) + "k";
                } else {
                    totalPageViewsString = formatter.format(pageViewsShortened) + "k";
                }

            } else {
                totalPageViewsString = Integer.toString(totalPageViews);
            }
        }
        return totalPageViewsString;
    }

    /**
     * Returns the referenced object cast to ExternalLink, or null when the field is unset.
     */
    public ExternalLink getExternalLink() {
        if (get(EXTERNAL_LINK) != null) {
            return (ExternalLink) get(EXTERNAL_LINK);
        } else {
            return null;
        }
    }

    /**
     * Picks a flag drawable from the objectId of the first language only. An unknown id, or a
     * title without languages, returns 0, meaning no drawable matched.
     */
    public int getTitlesLocalizationDrawable() {
        if (getLanguages() != null && getLanguages().size() > 0) {
            switch (getLanguages().get(0).getObjectId()) {
                case "Lbvc0duUJA":
                    return R.drawable.icon_flag_ar;
                case "ImbLogOUgj":
                    return R.drawable.icon_flag_da;
                case "rhBHbRg7LG":
                    return R.drawable.icon_flag_de;
                case "pbxtrXHBXN":
                    return R.drawable.icon_flag_es;
                case "WivBNiEVdJ":
                    return R.drawable.icon_flag_fi;
                case "p75RUtd5hq":
                    return R.drawable.icon_flag_fr;
                case "hQxs6SxlYq":
                    return R.drawable.icon_flag_id;
                case "cdsA9aULeB":
                    return R.drawable.icon_flag_it;
                case "ElHmb3m40B":
                    return R.drawable.icon_flag_ja;
                case "kS5qMBqKVI":
                    return R.drawable.icon_flag_ko;
                case "sJSaFkGgLI":
                    return R.drawable.icon_flag_ms;
                case "ru3jGtFrVd":
                    return R.drawable.icon_flag_nl;
                case "45jKFPg1si":
                    return R.drawable.icon_flag_no;
                case "0ofezgZXep":
                    return R.drawable.icon_flag_pt;
                case "3PdZ4pMc0F":
                    return R.drawable.icon_flag_ru;
                case "VSDV3rH3lN":
                    return R.drawable.icon_flag_sv;
            }
        }
        return 0;
    }

    /**
     * Sorts in place so titles with a featured date come first, newest first, followed by titles
     * without one. Collections.sort is stable, so undated titles keep their relative order.
     */
    public static void sortByFeaturedDate(List<Title> features) {
        Collections.sort(features, (featured, featured2) -> {

            if(featured2.getFeaturedDate() != null && featured.getFeaturedDate() == null) {
                return 1;
            }

            if(featured2.getFeaturedDate() == null && featured.getFeaturedDate() != null) {
                return -1;
            }

            if(featured2.getFeaturedDate() == null && featured.getFeaturedDate() == null) {
                return 0;
            }

            if(featured2.getFeaturedDate() != null && featured.getFeaturedDate() != null) {
                return featured2.getFeaturedDate().compareTo(featured.getFeaturedDate());
            }
            return 0;
        });
    }

    /**
     * Moves titles in either checked language behind all the others. The sort is stable, so each
     * group keeps its original order. Matching is by objectId, so the pointer-only Language
     * objects built here need no fetch.
     */
    public static void sortByNonEnglish(List<Title> titles) {

        final List<Language> languagesToCheck = new ArrayList<>();
        Language uk = Language.createWithoutData(Language.class, "a8YzJ5miMh");
        Language us = Language.createWithoutData(Language.class, "7tOrexPaiP");
        languagesToCheck.add(uk);
        languagesToCheck.add(us);

        Collections.sort(titles, (title1, title2) -> {
            if (title1 != null && title2 != null) {

                if (title1.titleContainedInLanguages(languagesToCheck) && title2.titleContainedInLanguages(languagesToCheck)) {
                    return 0;
                } else if (title1.titleContainedInLanguages(languagesToCheck)) {
                    return 1;
                } else if(title2.titleContainedInLanguages(languagesToCheck)) {
                    return -1;
                } else {
                    return 0;
                }
            }
            return 0;
        });

    }

    /**
     * Every pair compares as equal, so sorting by natural order leaves a list's order unchanged.
     */
    @Override
    public int compareTo(Title title) {
        return 0;
    }
}
