package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.IssueListModel;
import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Credit;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.IssueLike;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistFollow;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.TitleFavorite;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.models.parse.UserFeedback;
import com.drabeza.powfolio.platform.GraphiteCallback;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.platform.messages.RefreshFeedMessage;
import com.drabeza.powfolio.screens.PurchasesActivity;
import com.google.android.material.tabs.TabLayout;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the app: issue lists, access rules, likes, title subscriptions, read list
 * follows, comment votes, account requests, age ratings and reading statistics. The server side
 * of the cloud functions named here is stubs/parse-server/cloud/helper.js.
 */
public abstract class PowFolioHelper {

    /**
     * Preferences files (through Constants.getSharedPreferences). Keys in the like, subscription
     * and vote caches start with the current user's object id, so another user on the device
     * never reads them.
     */
    private static final String LIKED_ISSUES_PREFERENCES = "GraphiteLikedIssues";
    private static final String SUBSCRIBED_TITLES_PREFERENCES = "GraphiteSubscribeTitle";
    private static final String COMMENT_VOTES_PREFERENCES = "GraphiteCommentVotes";
    private static final String GENERAL_PREFERENCES = "GraphiteGeneralStuff";

    /**
     * Set in the likes file once all of the user's likes have been loaded into it.
     */
    private static final String LIKES_LOADED_KEY = "likesLoaded";
    private static final String LOCALE_KEY = "locale";

    /**
     * Age ratings in the order of the age rating seek bars (0 to 4): all ages, teen, teen plus,
     * parental advisory, mature.
     */
    private static final List<String> AGE_RATINGS = Arrays.asList("A", "T", "T+", "PA", "MA");
    private static final String DEFAULT_AGE_RATING = "PA";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Content counts as new for a week after it went live.
     */
    private static final long NEW_CONTENT_MILLIS = 7 * DAY_MILLIS;

    /**
     * Readers without a subscription get a full screen ad every this many viewed pages.
     */
    private static final int FULL_SCREEN_AD_PAGE_INTERVAL = 20;

    /* Issues and titles */

    /**
     * Loads the title's issues the user may see (allowed review statuses), in reading order: by
     * volume, then by number, with the title and its publisher, the credits with their
     * people (the issue overflow shows them) and the region locks included. A limit of 0 or less
     * loads them all (up to the server's default page size). On an error the callback gets an
     * empty list with the exception.
     */
    public static void loadIssues(Title title, int limit, final FindCallback<Issue> callback) {
        ParseQuery<Issue> query = ParseQuery.getQuery(Issue.class);
        query.whereEqualTo(Issue.TITLE, title);
        query.whereContainedIn(Issue.REVIEW_STATUS, User.getAllowedReviewStatus());
        query.include(Issue.TITLE);
        query.include(Issue.TITLE + "." + Title.PUBLISHER);
        query.include(Issue.CREDITS);
        query.include(Issue.CREDITS + "." + Credit.CREDIT_PERSON);
        query.include(Issue.REGION_LOCKS);
        query.addAscendingOrder(Issue.VOLUME_NUMBER);
        query.addAscendingOrder(Issue.NUMBER);
        if (limit > 0) {
            query.setLimit(limit);
        }
        query.findInBackground((issues, e) -> callback.done(null != issues ? issues : new ArrayList<>(), e));
    }

    /**
     * Loads the issues of the same title that follow this one by number, nearest first, with
     * their pages and title. A count of 0 loads all of them.
     */
    public static void fetchNextIssuesFor(Issue issue, int count, final FindCallback<Issue> callback) {
        ParseQuery<Issue> query = getSiblingIssuesQuery(issue, count);
        query.whereGreaterThan(Issue.NUMBER, issue.getNumber());
        query.orderByAscending(Issue.NUMBER);
        query.findInBackground((issues, e) -> callback.done(null != issues ? issues : new ArrayList<>(), e));
    }

    /**
     * Loads the issues of the same title that come before this one by number (the nearest ones
     * when count limits them, 0 loads all), handed over in reading order, oldest first, so that
     * with a count of 1 the list holds the issue just before this one.
     */
    public static void fetchPrevIssuesFor(Issue issue, int count, final FindCallback<Issue> callback) {
        ParseQuery<Issue> query = getSiblingIssuesQuery(issue, count);
        query.whereLessThan(Issue.NUMBER, issue.getNumber());
        query.orderByDescending(Issue.NUMBER);
        query.findInBackground((issues, e) -> {
            List<Issue> result = null != issues ? new ArrayList<>(issues) : new ArrayList<>();
            Collections.reverse(result);
            callback.done(result, e);
        });
    }

    /**
     * Query of the other visible issues of the issue's title, with pages, title and region locks
     * included.
     */
    private static ParseQuery<Issue> getSiblingIssuesQuery(Issue issue, int count) {
        ParseQuery<Issue> query = ParseQuery.getQuery(Issue.class);
        query.whereEqualTo(Issue.TITLE, issue.getTitle());
        query.whereContainedIn(Issue.REVIEW_STATUS, User.getAllowedReviewStatus());
        query.include(Issue.PAGES);
        query.include(Issue.TITLE);
        query.include(Issue.TITLE + "." + Title.PUBLISHER);
        query.include(Issue.REGION_LOCKS);
        if (count > 0) {
            query.setLimit(count);
        }
        return query;
    }

    /**
     * Finds the read list that recommends more like this title: the most followed global read
     * list with an allowed age rating that holds the title or one of its issues, with its items'
     * titles and issues included. The callback gets a list with that one read list; when there is
     * none it gets an empty list and an OBJECT_NOT_FOUND exception.
     */
    public static void fetchRecommendedTitlesFor(Title title, final FindCallback<Playlist> callback) {
        ParseQuery<PlaylistItem> titleItemQuery = ParseQuery.getQuery(PlaylistItem.class);
        titleItemQuery.whereEqualTo(PlaylistItem.PLAYLIST_ITEM_TITLE, title);
        ParseQuery<Issue> issueQuery = ParseQuery.getQuery(Issue.class);
        issueQuery.whereEqualTo(Issue.TITLE, title);
        ParseQuery<PlaylistItem> issueItemQuery = ParseQuery.getQuery(PlaylistItem.class);
        // The exists conditions keep an empty match from selecting rows that lack the field, which
        // the Postgres backend would otherwise return.
        issueItemQuery.whereExists(PlaylistItem.PLAYLIST_ITEM_ISSUE);
        issueItemQuery.whereMatchesQuery(PlaylistItem.PLAYLIST_ITEM_ISSUE, issueQuery);

        ParseQuery<Playlist> query = ParseQuery.getQuery(Playlist.class);
        query.whereExists(Playlist.PLAYLIST_ITEMS);
        query.whereEqualTo(Playlist.PLAYLIST_TYPE, Playlist.PLAYLIST_TYPE_GLOBAL);
        query.whereContainedIn(Playlist.PLAYLIST_AGE_RATING, User.getMaxAgeRatingsForCurrentUser());
        query.whereMatchesQuery(Playlist.PLAYLIST_ITEMS, ParseQuery.or(Arrays.asList(titleItemQuery, issueItemQuery)));
        query.include("playlistItems");
        query.include("playlistItems.title");
        query.include("playlistItems.title.publisher");
        query.include("playlistItems.title.genres");
        query.include("playlistItems.title.regionLocks");
        query.include("playlistItems.issue");
        query.include("playlistItems.issue.title");
        query.include("playlistItems.issue.regionLocks");
        query.orderByDescending(Playlist.PLAYLIST_FOLLOWER_COUNT);
        query.getFirstInBackground((playlist, e) -> {
            List<Playlist> playlists = new ArrayList<>();
            if (null == e && null != playlist) {
                playlists.add(playlist);
            }
            callback.done(playlists, e);
        });
    }

    /**
     * Groups the issues by volume (all under volume 0 when groupByVolume is false), each group
     * sorted by number in the given direction, and adds one tab per volume to the tab layout, in
     * the order of getListVolumesForTitle. A tab reads "VOL. n" (or "ALL" for volume 0) over the
     * number of issues.
     */
    public static HashMap<Double, List<IssueListModel>> sortIssueList(List<Issue> issues, Title title, boolean ascending,
                                                                      boolean groupByVolume, TabLayout tabLayout, Context context) {
        HashMap<Double, List<IssueListModel>> issueListModels = new HashMap<>();

        for (Issue issue : sortIssues(issues, ascending)) {
            double volume = groupByVolume ? issue.getVolumeNumber() : 0;
            List<IssueListModel> volumeModels = issueListModels.get(volume);
            if (null == volumeModels) {
                volumeModels = new ArrayList<>();
                issueListModels.put(volume, volumeModels);
            }
            IssueListModel issueListModel = new IssueListModel(IssueListModel.ISSUE_CONTENT);
            issueListModel.setIssue(issue);
            issueListModel.setVolumeNumber((int) volume);
            volumeModels.add(issueListModel);
        }

        DecimalFormat formatter = new DecimalFormat("##.#");
        for (Double volume : getListVolumesForTitle(issues, ascending, groupByVolume)) {
            List<IssueListModel> volumeModels = issueListModels.get(volume);
            for (IssueListModel issueListModel : volumeModels) {
                issueListModel.setNoIssues(volumeModels.size());
            }
            if (null != tabLayout) {
                String volumeName = volume > 0 ? "VOL. " + formatter.format(volume) : "ALL";
                tabLayout.addTab(tabLayout.newTab().setText(String.format(Locale.getDefault(), "%s\n%d %s",
                        volumeName, volumeModels.size(), volumeModels.size() == 1 ? "ISSUE" : "ISSUES")));
            }
        }
        return issueListModels;
    }

    /**
     * The distinct volume numbers of the issues, ascending or descending; just 0 when
     * groupByVolume is false.
     */
    public static List<Double> getListVolumesForTitle(List<Issue> issues, boolean ascending, boolean groupByVolume) {
        List<Double> volumes = new ArrayList<>();
        if (!groupByVolume) {
            volumes.add(0d);
            return volumes;
        }
        for (Issue issue : issues) {
            if (!volumes.contains(issue.getVolumeNumber())) {
                volumes.add(issue.getVolumeNumber());
            }
        }
        Collections.sort(volumes);
        if (!ascending) {
            Collections.reverse(volumes);
        }
        return volumes;
    }

    /**
     * A copy of the issues ordered by volume, then number; reversed when not ascending.
     */
    private static List<Issue> sortIssues(List<Issue> issues, boolean ascending) {
        List<Issue> sorted = new ArrayList<>(issues);
        Collections.sort(sorted, (first, second) -> {
            int byVolume = Double.compare(first.getVolumeNumber(), second.getVolumeNumber());
            return byVolume != 0 ? byVolume : Double.compare(first.getNumber(), second.getNumber());
        });
        if (!ascending) {
            Collections.reverse(sorted);
        }
        return sorted;
    }

    /**
     * Whether the issue's access rule lets the current user open it now. Subscriber rules need a
     * valid cached subscription (early access ones only until their access date); preview issues
     * open (Issue.getPages keeps non-subscribers to the preview pages); web, iOS and coming-soon
     * preview issues never open here; "from" and "until" issues open from / until their access
     * date; logged-in issues need a user who is not anonymous. An unknown rule does not open.
     */
    public static boolean canOpenIssueWithRule(Issue issue) {
        String accessRule = issue.getAccessRule();
        if (StringUtil.isNullOrEmpty(accessRule)) {
            return true;
        }

        boolean subscribed = SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext());
        Date accessDate = issue.getAccessDate();
        boolean accessDateReached = null != accessDate && !new Date().before(accessDate);

        switch (accessRule) {
            case Issue.ACCESS_RULE_SUBSCRIBER:
                return subscribed;
            case Issue.ACCESS_RULE_ACTIVE_SUBSCRIPTION_OR_PREVIEW:
            case Issue.ACCESS_RULE_MOBILE:
            case Issue.ACCESS_RULE_ANDROID:
                return true;
            case Issue.ACCESS_RULE_EARLY_ACCESS:
                return subscribed || accessDateReached;
            case Issue.ACCESS_RULE_FROM:
                return accessDateReached;
            case Issue.ACCESS_RULE_UNTIL:
                return null != accessDate && new Date().before(accessDate);
            case Issue.ACCESS_RULE_LOGGED_IN:
                ParseUser user = ParseUser.getCurrentUser();
                return null != user && !ParseAnonymousUtils.isLinked(user);
            default:
                return false;
        }
    }

    /**
     * Shows a dialog telling why the issue can't be opened, with the same wording as the issue
     * list. For the premium rules (subscribers, early access) it offers Premium, which opens
     * PurchasesActivity.
     */
    public static void displayBlockedIssueDueRule(Issue issue, final Context context) {
        String accessRule = null != issue.getAccessRule() ? issue.getAccessRule() : "";
        Date accessDate = issue.getAccessDate();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        boolean premium = false;
        String reason;

        switch (accessRule) {
            case Issue.ACCESS_RULE_SUBSCRIBER:
                premium = true;
                reason = context.getString(R.string.read_with) + " " + context.getString(R.string.graphite_premium);
                break;
            case Issue.ACCESS_RULE_EARLY_ACCESS:
                premium = true;
                reason = (null != accessDate ? context.getString(R.string.read_it_on_x_or, format.format(accessDate))
                        : context.getString(R.string.read_it_on_unknown_date_or))
                        + " " + context.getString(R.string.get_early_access_now);
                break;
            case Issue.ACCESS_RULE_WEB:
                reason = context.getString(R.string.only_available) + " " + context.getString(R.string.on_web);
                break;
            case Issue.ACCESS_RULE_IOS:
                reason = context.getString(R.string.only_available) + " " + context.getString(R.string.on_ios);
                break;
            case Issue.ACCESS_RULE_LOGGED_IN:
                reason = context.getString(R.string.login_or_signup) + " " + context.getString(R.string.required_to_read);
                break;
            case Issue.ACCESS_RULE_PREVIEW:
                reason = context.getString(R.string.coming_soon) + ". " + context.getString(R.string.check_back_later);
                break;
            case Issue.ACCESS_RULE_UNTIL:
                reason = context.getString(R.string.no_longer_available) + ". " + (null != accessDate
                        ? context.getString(R.string.went_dark_on_x, format.format(accessDate))
                        : context.getString(R.string.went_dark_on_unknown_date));
                break;
            case Issue.ACCESS_RULE_FROM:
                reason = context.getString(R.string.coming_soon) + ". " + (null != accessDate
                        ? context.getString(R.string.read_on_x, format.format(accessDate))
                        : context.getString(R.string.read_on_unknown_date));
                break;
            default:
                reason = context.getString(R.string.not_available) + ". " + context.getString(R.string.check_back_later);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(premium ? R.string.graphite_premium : R.string.not_available);
        builder.setMessage(reason);
        if (premium) {
            builder.setPositiveButton(R.string.get_premium,
                    (dialog, which) -> context.startActivity(new Intent(context, PurchasesActivity.class)));
            builder.setNegativeButton(R.string.cancel_label, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ignored) {
            // the context's window is gone; nothing is shown
        }
    }

    /**
     * True for a date within the last week.
     */
    public static boolean isContentStillNew(Date date) {
        return isContentYoungerThan(date, NEW_CONTENT_MILLIS);
    }

    /**
     * True for a date within the last 24 hours.
     */
    public static boolean isContentLessThanADay(Date date) {
        return isContentYoungerThan(date, DAY_MILLIS);
    }

    private static boolean isContentYoungerThan(Date date, long millis) {
        if (null == date) {
            return false;
        }
        long age = System.currentTimeMillis() - date.getTime();
        return age >= 0 && age < millis;
    }

    /* Issue likes */

    /**
     * Counts all likes of the issue.
     */
    public static void getLikesForIssue(Issue issue, CountCallback callback) {
        ParseQuery<IssueLike> query = ParseQuery.getQuery(IssueLike.class);
        query.whereEqualTo(IssueLike.ISSUE, issue);
        query.countInBackground(callback);
    }

    /**
     * Counts the current user's likes of the issue (more than 0 means liked).
     */
    public static void getIsLikedForIssue(Issue issue, CountCallback callback) {
        ParseQuery<IssueLike> query = ParseQuery.getQuery(IssueLike.class);
        query.whereEqualTo(IssueLike.USER, ParseUser.getCurrentUser());
        query.whereEqualTo(IssueLike.ISSUE, issue);
        query.countInBackground(callback);
    }

    /**
     * Likes or unlikes the issue through the cloud function LikeIssue; the cache follows once the
     * server has stored it.
     */
    public static void setIsLikedIssue(final Issue issue, final boolean isLiked, final Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("issue", issue.getObjectId());
        params.put("isLiked", isLiked);
        ParseCloud.callFunctionInBackground("LikeIssue", params, (result, e) -> {
            if (null == e) {
                cacheIsLikedIssue(isLiked, issue, context);
            }
        });
    }

    /**
     * Whether the like cache holds all of the current user's likes. The first call for a user
     * answers false and loads the user's likes into the cache, so later calls answer true.
     */
    public static boolean checkIsCachedIssueLike(Context context) {
        final SharedPreferences prefs = getPreferences(context, LIKED_ISSUES_PREFERENCES);
        final String userPrefix = getUserPrefix();
        if (prefs.getBoolean(userPrefix + LIKES_LOADED_KEY, false)) {
            return true;
        }

        ParseQuery<IssueLike> query = ParseQuery.getQuery(IssueLike.class);
        query.whereEqualTo(IssueLike.USER, ParseUser.getCurrentUser());
        query.setLimit(1000);
        query.findInBackground((likes, e) -> {
            if (null == e) {
                SharedPreferences.Editor editor = prefs.edit();
                for (IssueLike like : likes) {
                    if (null != like.getIssue()) {
                        editor.putBoolean(userPrefix + like.getIssue().getObjectId(), true);
                    }
                }
                editor.putBoolean(userPrefix + LIKES_LOADED_KEY, true).apply();
            }
        });
        return false;
    }

    /**
     * The cached like state of the issue; false when it is not cached.
     */
    public static boolean getCacheIsLikedIssue(Issue issue, Context context) {
        return getPreferences(context, LIKED_ISSUES_PREFERENCES).getBoolean(getUserPrefix() + issue.getObjectId(), false);
    }

    public static void cacheIsLikedIssue(boolean isLiked, Issue issue, Context context) {
        getPreferences(context, LIKED_ISSUES_PREFERENCES).edit().putBoolean(getUserPrefix() + issue.getObjectId(), isLiked).apply();
    }

    /* Title subscriptions (TitleFavorite) */

    /**
     * Whether the current user's subscription state of the title is cached.
     */
    public static boolean checkIsCachedSubscribedTitle(Context context, Title title) {
        return getPreferences(context, SUBSCRIBED_TITLES_PREFERENCES).contains(getUserPrefix() + title.getObjectId());
    }

    public static boolean getCacheIsSubscribedTitle(Title title, Context context) {
        return getPreferences(context, SUBSCRIBED_TITLES_PREFERENCES).getBoolean(getUserPrefix() + title.getObjectId(), false);
    }

    public static void cacheIsSubscribedTitle(boolean isSubscribed, Title title, Context context) {
        getPreferences(context, SUBSCRIBED_TITLES_PREFERENCES).edit().putBoolean(getUserPrefix() + title.getObjectId(), isSubscribed).apply();
    }

    /**
     * Counts the current user's subscriptions to the title (more than 0 means subscribed).
     */
    public static void getIsSubscribedTitle(Title title, CountCallback callback) {
        ParseQuery<TitleFavorite> query = ParseQuery.getQuery(TitleFavorite.class);
        query.whereEqualTo(TitleFavorite.USER, ParseUser.getCurrentUser());
        query.whereEqualTo(TitleFavorite.TITLE, title);
        query.countInBackground(callback);
    }

    /**
     * Subscribes to or unsubscribes from the title through the cloud function SubscribeTitle;
     * the cache follows once the server has stored it.
     */
    public static void setSubscribedTitle(final Title title, final boolean isSubscribed, final Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", title.getObjectId());
        params.put("isSubscribed", isSubscribed);
        ParseCloud.callFunctionInBackground("SubscribeTitle", params, (result, e) -> {
            if (null == e) {
                cacheIsSubscribedTitle(isSubscribed, title, context);
            }
        });
    }

    /**
     * Loads the current user's title subscriptions with their titles (and the titles' genres and
     * publishers, which the title list shows), newest first.
     */
    public static void getFavorites(FindCallback<TitleFavorite> callback) {
        ParseQuery<TitleFavorite> query = ParseQuery.getQuery(TitleFavorite.class);
        query.whereEqualTo(TitleFavorite.USER, ParseUser.getCurrentUser());
        query.include(TitleFavorite.TITLE);
        query.include(TitleFavorite.TITLE + "." + Title.GENRES);
        query.include(TitleFavorite.TITLE + "." + Title.PUBLISHER);
        query.orderByDescending("createdAt");
        query.setLimit(1000);
        query.findInBackground(callback);
    }

    /* Read list follows (PlaylistFollow) */

    /**
     * Tells the callback whether the current user follows the read list (false on an error).
     */
    public static void doesFollowPlaylist(Playlist playlist, final GraphiteCallback callback) {
        ParseQuery<PlaylistFollow> query = ParseQuery.getQuery(PlaylistFollow.class);
        query.whereEqualTo(PlaylistFollow.USER, ParseUser.getCurrentUser());
        query.whereEqualTo(PlaylistFollow.PLAYLIST, playlist);
        query.countInBackground((count, e) -> callback.onDone(null == e && count > 0));
    }

    /**
     * Follows the read list (saves a PlaylistFollow) or unfollows it (finds the user's follows of
     * it, then deletes them). The callback gets whether the user follows it afterwards: a failed
     * save leaves it unfollowed, a failed find or delete leaves it followed.
     */
    public static void followPlaylist(Playlist playlist, boolean follow, final GraphiteCallback callback) {
        ParseUser user = ParseUser.getCurrentUser();
        if (follow) {
            PlaylistFollow playlistFollow = new PlaylistFollow();
            playlistFollow.put(PlaylistFollow.USER, user);
            playlistFollow.put(PlaylistFollow.PLAYLIST, playlist);
            ParseACL acl = new ParseACL(user);
            acl.setPublicReadAccess(true);
            playlistFollow.setACL(acl);
            playlistFollow.saveInBackground(e -> callback.onDone(null == e));
        } else {
            ParseQuery<PlaylistFollow> query = ParseQuery.getQuery(PlaylistFollow.class);
            query.whereEqualTo(PlaylistFollow.USER, user);
            query.whereEqualTo(PlaylistFollow.PLAYLIST, playlist);
            query.findInBackground((follows, e) -> {
                if (null != e) {
                    callback.onDone(true);
                } else if (follows.isEmpty()) {
                    callback.onDone(false);
                } else {
                    ParseObject.deleteAllInBackground(follows, deleteError -> callback.onDone(null != deleteError));
                }
            });
        }
    }

    /**
     * Shows the follow button's state: tag 1 and "FOLLOWING" on green when following, tag 0 and
     * "FOLLOW" on the accent colour otherwise. The tag tells the next tap whether to follow.
     */
    public static void setFollowButtonState(View button, boolean isFollowing, Context context) {
        button.setTag(isFollowing ? 1 : 0);
        if (button instanceof TextView) {
            ((TextView) button).setText(isFollowing ? "FOLLOWING" : "FOLLOW");
        }
        button.setBackgroundTintList(ContextCompat.getColorStateList(context,
                isFollowing ? R.color.green_color_background : R.color.secondaryColor));
    }

    /* Comment votes */

    /**
     * Stores the current user's vote on the comment (1 up, -1 down) through the cloud function
     * SetCommentVote, which recounts the comment's votes; the callback gets the stored vote.
     */
    public static void setCommentVoteStatus(int vote, Comment comment, FunctionCallback<Integer> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("comment", comment.getObjectId());
        params.put("vote", vote);
        ParseCloud.callFunctionInBackground("SetCommentVote", params, callback);
    }

    /**
     * The current user's vote on the comment (1, -1 or 0 for none), from the cache or else from
     * the cloud function GetCommentVote, whose answer is then cached.
     */
    public static void getCommentVoteStatus(final Comment comment, final FunctionCallback<Integer> callback) {
        final SharedPreferences prefs = getPreferences(PowFolio.getAppContext(), COMMENT_VOTES_PREFERENCES);
        final String key = getUserPrefix() + comment.getObjectId();
        if (prefs.contains(key)) {
            callback.done(prefs.getInt(key, 0), null);
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("comment", comment.getObjectId());
        ParseCloud.callFunctionInBackground("GetCommentVote", params, (Integer vote, ParseException e) -> {
            if (null == e && null != vote) {
                prefs.edit().putInt(key, vote).apply();
            }
            callback.done(vote, e);
        });
    }

    public static void clearCommentVoteStatusCache(Comment comment) {
        getPreferences(PowFolio.getAppContext(), COMMENT_VOTES_PREFERENCES).edit()
                .remove(getUserPrefix() + comment.getObjectId()).apply();
    }

    /* Account */

    /**
     * Asks the cloud function RequestPasswordReset to mail a reset link to the email.
     */
    public static void requestPasswordReset(String email, FunctionCallback<Boolean> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        ParseCloud.callFunctionInBackground("RequestPasswordReset", params, callback);
    }

    /**
     * Checks with the cloud function ValidatePasswordResetRequest that the email's reset token
     * is valid (an exception when it is unknown, used or expired).
     */
    public static void validatePasswordResetRequest(String email, String token, FunctionCallback<Boolean> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("token", token);
        ParseCloud.callFunctionInBackground("ValidatePasswordResetRequest", params, callback);
    }

    /**
     * Sets the new password through the cloud function ResetPassword, which uses the token up.
     */
    public static void resetPassword(String email, String token, String newPassword, FunctionCallback<Boolean> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("token", token);
        params.put("password", newPassword);
        ParseCloud.callFunctionInBackground("ResetPassword", params, callback);
    }

    /**
     * Asks the cloud function CheckUserPassword whether the password is the current user's; the
     * callback gets a Boolean.
     */
    public static <T> void checkUserPassword(String password, FunctionCallback<T> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", password);
        ParseCloud.callFunctionInBackground("CheckUserPassword", params, callback);
    }

    /**
     * Has the cloud function GenerateFirebaseToken give the current user a firebase_uid and a
     * token for it (an unsigned local stand-in: there is no Firebase service behind this app's
     * backend, so nothing signs in with it). The callback, when given, gets the token.
     */
    public static void generateFirebaseToken(FunctionCallback<String> callback) {
        ParseCloud.callFunctionInBackground("GenerateFirebaseToken", new HashMap<String, Object>(), callback);
    }

    /**
     * Shows a dialog with a text field; a non-empty text is saved as the current user's
     * UserFeedback.
     */
    public static void showFeedbackForm(Context context) {
        final EditText feedbackEditText = new EditText(context);
        feedbackEditText.setHint("Tell us what you think");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Send feedback");
        builder.setView(feedbackEditText);
        builder.setPositiveButton("Send", (dialog, which) -> {
            String feedback = feedbackEditText.getText().toString().trim();
            if (!StringUtil.isNullOrEmpty(feedback)) {
                User user = (User) ParseUser.getCurrentUser();
                UserFeedback userFeedback = new UserFeedback();
                userFeedback.setUser(user);
                userFeedback.setFeedback(feedback);
                userFeedback.setACL(new ParseACL(user));
                userFeedback.saveInBackground();
            }
        });
        builder.setNegativeButton(R.string.cancel_label, null);
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ignored) {
            // the context's window is gone; nothing is shown
        }
    }

    /* Age ratings and locale */

    /**
     * The seek bar position of the age rating; an unset or unknown rating gives the position of
     * "PA".
     */
    public static int getProgressForRating(String rating) {
        int progress = AGE_RATINGS.indexOf(rating);
        return progress >= 0 ? progress : AGE_RATINGS.indexOf(DEFAULT_AGE_RATING);
    }

    /**
     * The age rating at the seek bar position; "PA" outside 0 to 4.
     */
    public static String getStringRatingForProgress(int progress) {
        return progress >= 0 && progress < AGE_RATINGS.size() ? AGE_RATINGS.get(progress) : DEFAULT_AGE_RATING;
    }

    /**
     * Whether the activity's content is within the allowed age ratings: the title's rating, else
     * the issue's title's, else the read list's. An activity with none of them passes.
     */
    public static boolean activityAgeRatingValidation(Activity activity, List<String> maxUserAgeRatings) {
        if (null != activity.getActivityTitle()) {
            return maxUserAgeRatings.contains(activity.getActivityTitle().getAgeRating());
        }
        if (null != activity.getActivityIssue() && null != activity.getActivityIssue().getTitle()) {
            return maxUserAgeRatings.contains(activity.getActivityIssue().getTitle().getAgeRating());
        }
        if (null != activity.getActivityPlaylist() && null != activity.getActivityPlaylist().getPlaylistAgeRating()) {
            return maxUserAgeRatings.contains(activity.getActivityPlaylist().getPlaylistAgeRating());
        }
        return true;
    }

    /**
     * Keeps the chosen primary language code in the general preferences.
     */
    public static void cacheLocale(String language) {
        getPreferences(PowFolio.getAppContext(), GENERAL_PREFERENCES).edit().putString(LOCALE_KEY, language).apply();
    }

    /* Reading statistics and ads */

    /**
     * Counts an opening of the issue on the issue and its title (cloud function IssueWasOpened).
     * Every reader's opening counts the same, subscribed or not.
     */
    public static void setIssueWasOpened(Issue issue, Title title, boolean subscribed) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("issue", issue.getObjectId());
        params.put("title", title.getObjectId());
        ParseCloud.callFunctionInBackground("IssueWasOpened", params);
    }

    /**
     * Adds one to the current user's opened issues.
     */
    public static void incrementUserIssuesViews() {
        incrementUserCount(User.ISSUES_VIEWED);
    }

    /**
     * Adds one to the current user's viewed pages.
     */
    public static void incrementUserPageViews() {
        incrementUserCount(User.PAGES_VIEWED);
    }

    private static void incrementUserCount(String key) {
        ParseUser user = ParseUser.getCurrentUser();
        if (null != user) {
            user.increment(key);
            user.saveEventually();
        }
    }

    /**
     * Counts a page view of a strip reader page: the page's, issue's and title's view counts and
     * the current user's viewed pages (which the strip reader's ads go by).
     */
    public static void pageWasViewed(Issue issue, Title title, Page page, boolean subscribed) {
        pageWasViewedWebtoon(issue, title, page, subscribed);
        incrementUserPageViews();
    }

    /**
     * Counts a page view on the page, its issue and its title through the cloud function
     * PageWasViewed; views by subscribers also count as effective page views. The cover page
     * that Issue.getPages puts in front is not a stored page, so only its issue and title count.
     */
    public static void pageWasViewedWebtoon(Issue issue, Title title, Page page, boolean subscribed) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("issue", issue.getObjectId());
        params.put("title", title.getObjectId());
        if (null != page && null != page.getObjectId()) {
            params.put("page", page.getObjectId());
        }
        params.put("subscribed", subscribed);
        ParseCloud.callFunctionInBackground("PageWasViewed", params);
    }

    /**
     * Whether a full screen ad is due after this many viewed pages: never for subscribers,
     * otherwise every FULL_SCREEN_AD_PAGE_INTERVAL pages.
     */
    public static boolean shouldShowFullScreenAd(int pagesViewed, Context context) {
        if (SubscriptionHelper.checkCachedSubscriptionStatus(context)) {
            return false;
        }
        return pagesViewed > 0 && pagesViewed % FULL_SCREEN_AD_PAGE_INTERVAL == 0;
    }

    /**
     * An invalid session logs the user out; the new anonymous user is saved, gets its Firebase
     * token and the feed reloads. Other errors need nothing beyond what the caller shows.
     */
    public static void handleParseError(Context context, ParseException e) {
        if (null == e || e.getCode() != ParseException.INVALID_SESSION_TOKEN) {
            return;
        }
        ParseUser.logOutInBackground(logOutError -> ParseUser.getCurrentUser().saveInBackground(saveError -> {
            if (null == saveError) {
                generateFirebaseToken(null);
                EventBus.getDefault().post(new RefreshFeedMessage());
            }
        }));
    }

    /* Preferences */

    /**
     * A cache file; a fragment's callback hands in a null context once the fragment is gone, and
     * then the application's context is used.
     */
    private static SharedPreferences getPreferences(Context context, String base) {
        return (null != context ? context : PowFolio.getAppContext())
                .getSharedPreferences(Constants.getSharedPreferences(base), Context.MODE_PRIVATE);
    }

    /**
     * The current user's object id, the start of the per-user cache keys.
     */
    private static String getUserPrefix() {
        ParseUser user = ParseUser.getCurrentUser();
        return null != user && null != user.getObjectId() ? user.getObjectId() : "";
    }
}
