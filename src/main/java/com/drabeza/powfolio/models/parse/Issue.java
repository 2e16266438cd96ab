/*
 * Wraps the Parse "Issue" record with typed getters, several of which turn missing text into empty
 * strings and missing lists into new empty lists. The page getters build what the reader shows.
 * getPages may cut the list down to a preview for users without a cached subscription, and once
 * the first page has loaded it puts a synthetic page holding the cover image in front.
 * getPagesUsingFetch does the same cover step after fetching the first page, and getPagesRawList
 * returns the stored list untouched. Two checks compare the issue with the current user: region
 * locks against the user's regions, and issue languages against a given language list.
 */
package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@ParseClassName("Issue")
public class Issue extends ViewsBase {

    /**
     * Parse item keys
     */
    public static final String NEW = "new";
    public static final String NUMBER = "number";
    public static final String VOLUME_NUMBER = "volume_number";
    public static final String NAME = "name";
    public static final String KEYWORDS = "keywords";
    public static final String COVER_IMAGE = "cover_image";
    public static final String THUMB = "thumb";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String PURCHASE_LINK = "purchaseLink";
    public static final String CREDITS = "credits";
    public static final String LIVE_DATE = "live_date";

    public static final String RATING_TOTAL = "rating_total";
    public static final String RATING_COUNT = "rating_count";

    public static final String PAGES = "pages";
    public static final String READER_TYPE = "readerType";
    public static final String LANGUAGES = "languages";
    public static final String REGION_LOCKS = "regionLocks";
    public static final String ACCESS_DATE = "accessDate";
    public static final String ACCESS_RULE = "accessRule";
    public static final String ACCESS_RULE_VALUE = "accessRuleValue";

    public static final String VIEW_COUNT = "totalIssueOpens";
    public static final String COMMENT_COUNT = "commentCount";
    public static final String LIKE_COUNT = "issueLikeCount";
    public static final String PINNED_COMMENT = "pinnedComment";
    public static final String REVIEW_STATUS = "reviewStatus";

    public static final String EXTERNAL_LINK = "externalLink";
    public static final String AUDIO_URL = "audioUrl";

    public static final String REVIEW_STATUS_APPROVED = "approved";
    public static final String REVIEW_STATUS_PENDING = "pending";

    /**
     * Of these access rule values, getPages acts only on
     * ACCESS_RULE_ACTIVE_SUBSCRIPTION_OR_PREVIEW; comparisons are exact and case-sensitive.
     */
    public static final String ACCESS_RULE_SUBSCRIBER = "active_subscription";
    public static final String ACCESS_RULE_ACTIVE_SUBSCRIPTION_OR_PREVIEW = "active_subscription_or_preview";
    public static final String ACCESS_RULE_MOBILE = "mobile";
    public static final String ACCESS_RULE_PREVIEW = "preview";
    public static final String ACCESS_RULE_FROM = "from";
    public static final String ACCESS_RULE_EARLY_ACCESS = "early_access";
    public static final String ACCESS_RULE_UNTIL = "until";
    public static final String ACCESS_RULE_IOS = "ios";
    public static final String ACCESS_RULE_ANDROID = "android";
    public static final String ACCESS_RULE_WEB = "web";
    public static final String ACCESS_RULE_LOGGED_IN = "logged_in";

    public static final String READER_TYPE_COMIC = "comic";
    public static final String READER_TYPE_WEBCOMIC = "webcomic";
    public static final String READER_TYPE_WEBTOON = "webtoon";
    public static final String READER_TYPE_MANGA = "jmanga";
    public static final String READER_TYPE_STRIP = "strip";


    /* Entity fields */

    public boolean isNew() {
        return getBoolean(NEW);
    }

    public Date getLiveDate() {
        return getDate(LIVE_DATE);
    }

    public int getRatingTotal() {
        return getInt(RATING_TOTAL);
    }

    public void setRatingTotal(int ratingTotal) {
        put(RATING_TOTAL,ratingTotal);
    }

    /**
     * Pages are decided in a fixed order: first an empty result for no pages, then the preview
     * cut, then the cover page. Only the cached subscription status is consulted, so nothing goes
     * to the network here. The cover step runs only when the first page's data is already
     * available, which avoids reading the URL of an unfetched pointer.
     */
    @SuppressWarnings("unchecked")
    public List<Page> getPages() {

        // This guard also protects the get(0) calls below from an empty list.
        if(this.<Page>getList(PAGES) == null || getList(PAGES).size() == 0) {
            return new ArrayList<>();
        }

        if (!StringUtil.isNullOrEmpty(getAccessRule())) {
            String accessRule = getAccessRule();
            // The preview path returns before the cover step, so a preview list never gets a cover
            // page in front.
            if (accessRule.equals(Issue.ACCESS_RULE_ACTIVE_SUBSCRIPTION_OR_PREVIEW) && !SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext()))
                return getPreviewPages();
        }

        // Check to see if we have data yet, auto-fetched, and if we need to add the cover photo to the first page
        if(getList(PAGES).get(0) != null && ((Page)getList(PAGES).get(0)).isDataAvailable() && shouldAddCoverToPages(((Page)getList(PAGES).get(0)).getUrl())) {
            // The cover page is a new in-memory Page and is inserted into a copy, so the stored
            // pages array is not changed. Example: stored [p1, p2] with a cover URL different from
            // p1's URL returns [cover, p1, p2].
            Page page = new Page();
            page.setUrl(getCoverImage());
            List pageList = new ArrayList<>(getList(PAGES));
            pageList.add(0, page);
            return pageList;
        }

        // Reached when the first page is not loaded yet, the issue has no cover, or the cover URL
        // equals the first page's URL.
        return getList(PAGES);
    }

    /**
     * Takes the first accessRuleValue pages, or 5 when that value is 0 or missing, capped at the
     * page count. For example, a value of 3 with 20 pages gives 3 pages, and a value of 0 with 2
     * pages gives 2. A negative value makes the loop run zero times and returns an empty list.
     */
    private List<Page> getPreviewPages() {
        List<Page> pageArrayList = new ArrayList<>();

        int numPages = 0;
        if (getAccessRuleValue() == 0) {
            numPages = 5;
        } else {
            numPages = getAccessRuleValue();
        }

        if (getList(PAGES).size() < numPages) {
            numPages = getList(PAGES).size();
        }

        for(int i = 0; i < numPages; i++) {
            pageArrayList.add((Page) getList(PAGES).get(i));
        }
        return pageArrayList;
    }

    /**
     * Returns the stored pages exactly as saved, with no preview cut and no cover page; a null or
     * empty list gives a new empty list.
     */
    @SuppressWarnings("unchecked")
    public List<Page> getPagesRawList() {

        if(this.<Page>getList(PAGES) == null || Objects.requireNonNull(getList(PAGES)).size() == 0) {
            return new ArrayList<>();
        } else {
            return getList(PAGES);
        }
    }

    /**
     * Unlike getPages, this applies no access rule and does not need the first page loaded
     * beforehand. fetchIfNeeded is a synchronous Parse call, so this may block on the network and
     * should not run on the UI thread.
     */
    @SuppressWarnings("unchecked")
    public List<Page> getPagesUsingFetch() {

        if(this.<Page>getList(PAGES) == null || getList(PAGES).size() == 0) {
            return new ArrayList<>();
        }

        // Check to see if we have data yet, need to run fetchIfNeeded before returning to ensure data is available
        try {
            Page firstPageFetched = (Page) ((Page) getList(PAGES).get(0)).fetchIfNeeded();

            // Check to see if we need to add the cover photo to the first page
            if (shouldAddCoverToPages(firstPageFetched.getUrl())) {
                Page page = new Page();
                page.setUrl(getCoverImage());
                List pageList = new ArrayList<>(getList(PAGES));
                pageList.add(0, page);
                return pageList;
            }
        } catch (ParseException e) {
            // If the fetch fails, the stored list is returned without a cover page rather than
            // propagating the exception.
            e.printStackTrace();
            return getList(PAGES);
        }

        return getList(PAGES);
    }

    /**
     * True only when the issue has a cover URL and it differs from url, so an issue whose first
     * page already is the cover gets no duplicate. With a non-empty cover, a null url would throw
     * NullPointerException.
     */
    public boolean shouldAddCoverToPages(String url) {
        // url should contain the first page in the issue

        if(!StringUtil.isNullOrEmpty(getCoverImage()) && !url.equals(getCoverImage())) {
            return true;
        }
        return false;
    }


    public double getNumber() {
        return getDouble(NUMBER);
    }

    public String getNumberToString() {
        // The "##.#" pattern keeps at most one decimal and drops a trailing zero: 12.0 formats as
        // "12" and 12.5 as "12.5". The same formatting is used for the volume number below.
        DecimalFormat formatter = new DecimalFormat("##.#");
        return formatter.format(getNumber());
    }

    public String getKeywords() {
        if(StringUtil.isNullOrEmpty(getString(KEYWORDS))) {
            return "";
        }
        return getString(KEYWORDS);
    }

    public String getIssueName() {
        if(StringUtil.isNullOrEmpty(getString(NAME))) {
            return "";
        }
        return getString(NAME);
    }

    public int getRatingCount() {
        return getInt(RATING_COUNT);
    }

    public void setRatingCount(int ratingCount) {
        put(RATING_COUNT,ratingCount);
    }

    public double getVolumeNumber() {
        return getDouble(VOLUME_NUMBER);
    }

    public String getVolumeNumberToString() {
        DecimalFormat formatter = new DecimalFormat("##.#");
        return formatter.format(getVolumeNumber());
    }

    public String getCoverImage() {
        if(StringUtil.isNullOrEmpty(getString(COVER_IMAGE))) {
            return "";
        }
        return getString(COVER_IMAGE);
    }


    public ParseFile getThumbFile() {
        return getParseFile(THUMB);
    }

    public Title getTitle() {
        return (Title) get(TITLE);
    }

    public void setTitle(Title title) {
        put(TITLE,title);
    }

    public String getPurchaseLink() {
        return getString(PURCHASE_LINK);
    }

    public String getDescription() {
        if(StringUtil.isNullOrEmpty(getString(DESCRIPTION)))
            return "";
        return getString(DESCRIPTION);
    }

    public boolean isPurchaseLinkValid() {
        if(StringUtil.isNullOrEmpty(getPurchaseLink())) {
            return false;
        } else {
            return getPurchaseLink().startsWith("http://") || getPurchaseLink().startsWith("https://") || getPurchaseLink().startsWith("www.");
        }
    }

    @SuppressWarnings("unchecked")
    public List<Credit> getCredits() {

        if(this.<Credit>getList(CREDITS) == null) {
            return new ArrayList<>();
        }
        return getList(CREDITS);
    }

    /**
     * Filters by a case-insensitive match on credit type, so "Writer" and "writer" select the same
     * credits. The result is always a new list, empty when no credit matches.
     */
    @SuppressWarnings("unchecked")
    public List<Credit> getCreditForType(String creditType) {

        if(this.<Credit>getList(CREDITS) == null) {
            return new ArrayList<>();
        }

        List<Credit> returnCredits = new ArrayList<>();
        for (Credit credit : getCredits()) {
            if (credit.getCreditType().equalsIgnoreCase(creditType))
                returnCredits.add(credit);
        }

        return returnCredits;
    }

    /**
     * Checks if list of pages has data available for all entities.
     */
    public boolean allPagesAreAvailable() {

        // A missing list gives false, but an empty list gives true because the loop finds nothing
        // unloaded.
        @SuppressWarnings("unchecked")
        List<Page> pages = getList(PAGES);

        if(pages == null) return false;
        for(ParseObject page : pages) {
            if (!page.isDataAvailable()) {
                return false;
            }
        }
        return true;
    }

    public String getReaderType() {

        String readerType = getString(READER_TYPE);

        if (readerType == null) {
            return READER_TYPE_COMIC;
        }

        // "strip" is folded into webcomic, and a missing or unknown reader type falls back to
        // comic, so callers only ever see four values.
        switch (readerType) {

            case READER_TYPE_WEBCOMIC:
            case READER_TYPE_STRIP:
                return READER_TYPE_WEBCOMIC;

            case READER_TYPE_WEBTOON:
                return READER_TYPE_WEBTOON;

            case READER_TYPE_MANGA:
                return READER_TYPE_MANGA;

        }
        return READER_TYPE_COMIC;
    }

    public List<Language> getIssueLanguages() {

        @SuppressWarnings("unchecked")
        List<Language> issueLanguages = getList(LANGUAGES);
        if(issueLanguages == null) {
            return new ArrayList<>();
        }

        return issueLanguages;
    }

    public List<Region> getRegionLocks() {

        @SuppressWarnings("unchecked")
        List<Region> regionLocks = getList(REGION_LOCKS);
        // An empty stored list is replaced as well, so callers always get a fresh list when there
        // are no locks.
        if(regionLocks == null || regionLocks.size() == 0) {
            return new ArrayList<>();
        }

        return regionLocks;
    }

    /**
     * Denies in three cases: there is no logged-in user, any loaded lock is "ALL", or any loaded
     * lock matches one of the user's regions case-insensitively. A null region list allows
     * reading. An empty region list still denies on an "ALL" lock, because the lock loop runs
     * before the region comparison.
     */
    public boolean userRegionIsAllowedToReadIssue() {

        /*
         *
         * This method defaults to false to restrict issue access based on region, unless values confirm allowance
         *
         */

        User currentUser = (User) ParseUser.getCurrentUser();

        if (currentUser == null) {
            // User must be logged in, otherwise region is disallowed
            return false;
        } else {

            List<String> availableRegions = User.getAllRegionsForCurrentUser();

            if (availableRegions == null) {
                // Available regions list is null, allow
                return true;
            } else {
                // This user has one or more available regions - they can read issue if their available regions are not in the list of blocked regions
                for (Region issueRegionLock : getRegionLocks()) {
                    // A lock whose data has not been fetched, or whose region is null, is skipped
                    // and so can never block reading.
                    if (issueRegionLock != null && issueRegionLock.isDataAvailable() && issueRegionLock.getRegion() != null) {
                        if (issueRegionLock.getRegion().equalsIgnoreCase("ALL")) {
                            // There's an 'ALL' countries region lock assigned to this issue, user cannot read issue
                            return false;
                        }

                        for (String userRegion : availableRegions) {
                            if (issueRegionLock.getRegion().equalsIgnoreCase(userRegion))
                                // User's region fails the check for issue region lock, issue cannot be read
                                return false;
                        }
                    }
                }

                // User does not have the restricted region for this issue, issue can be read by user in this region
                return true;
            }
        }

    }

    /**
     * Matches by objectId, so two Language objects match only when they point at the same record.
     * An empty input list, or an issue with no languages, gives false.
     */
    public boolean issueContainedInLanguages(List<Language> parseLanguageList) {
        if (parseLanguageList == null) {
            return false;
        } else {
            for (Language currentUserLanguage : parseLanguageList) {
                for (Language issueLanguage : getIssueLanguages()) {
                    if (issueLanguage.getObjectId().equals(currentUserLanguage.getObjectId()))
                        // Issue is contained in user language
                        return true;
                }
            }

            // Language list is not null but language was not found
            return false;
        }
    }

    public String getReviewStatus() {
        return getString(REVIEW_STATUS);
    }

    public Comment getPinnedComment() {
        return (Comment) getParseObject(PINNED_COMMENT);
    }

    public int getViewCount() {
        return getInt(VIEW_COUNT);
    }

    public int getCommentCount() {
        return getInt(COMMENT_COUNT);
    }

    public int getLikeCount() {
        return getInt(LIKE_COUNT);
    }

    public String getExternalLink() {
        return getString(EXTERNAL_LINK);
    }

    public String getAudioUrl() {
        return getString(AUDIO_URL);
    }

    public String getAccessRule() {
        return getString(ACCESS_RULE);
    }

    public Date getAccessDate() {
        return getDate(ACCESS_DATE);
    }

    /**
     * A missing value reads as 0, which getPreviewPages treats as its default of 5 pages.
     */
    public int getAccessRuleValue() { return getInt(ACCESS_RULE_VALUE); }
}
