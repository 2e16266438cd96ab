/*
 * Shows a paged feed of activities meant for the signed-in user plus activities with no user at
 * all, ten server rows per page, newest first. A load from 0 runs on each start, cache first, and
 * on pull-to-refresh, network first; reaching the bottom of the list asks for the next ten. The
 * private refreshFeed builds and sends each request. The public refreshFeed takes a loaded page
 * and its error, drops rows that fail the age, language or region checks, and then either builds a
 * new adapter or adds to the one shown. mOffSet and mActivityFeedAdapter are the paging state that
 * both methods share.
 */
package com.drabeza.powfolio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.ActivityFeedAdapter;
import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.screens.BaseActivity;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityFeedFragment extends Fragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mActivityRecyclerView;
    private ActivityFeedAdapter mActivityFeedAdapter;
    private TextView mNoResultsTextView;
    /**
     * Skip count for the next page, raised by 10 each time the list hits bottom; a load from 0
     * (start, pull-to-refresh) sets it back.
     */
    private int mOffSet;

    public ActivityFeedFragment() {

        mOffSet = 0;
    }

    public static ActivityFeedFragment newInstance() {

        return new ActivityFeedFragment();
    }

    @Override public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible again, so the list goes back to page
        // 1 then. The view fields used here were set in onCreateView, which runs before onStart.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);

        mActivityRecyclerView.setLayoutManager(layoutManager);

        refreshFeed(true, 0);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState
    ) {

        View rootView = inflater.inflate(R.layout.fragment_activity_feed, parent, false);
        findViews(rootView);
        loadViews();

        return rootView;
    }

    private void findViews(View rootView) {

        mActivityRecyclerView = rootView.findViewById(R.id.activityRecyclerView);
        mNoResultsTextView = rootView.findViewById(com.graphite.graphitecomics.R.id.noResultsTextView);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        // Pull-to-refresh reloads from 0 straight from the network, which also resets paging.
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> refreshFeed(false, 0)
        );
    }

    private void loadViews() {

        mActivityRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Load the next page once the list can't scroll down any further
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getActivity() == null) {
                    return;
                }
                // Idle with no room to scroll down (direction 1) means the last row is in view.
                // The step of 10 matches the query limit: the first load skips 0, the first
                // bottom-out skips 10 and fetches rows 11 to 20, and the next skips 20. The skip
                // counts server rows, so rows later dropped by the checks don't shift the pages.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) {
                    mOffSet += 10;
                    refreshFeed(false, mOffSet);
                }
            }
        });
        // The host must be a BaseActivity whose toolbar sits in an AppBarLayout, or the casts
        // throw. With no scroll flags, the toolbar stays fixed while the list scrolls.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((BaseActivity) Objects.requireNonNull(getActivity())).toolbar.getLayoutParams();
        params.setScrollFlags(0); // clear all scroll flags
        ((BaseActivity) getActivity()).toolbar.setLayoutParams(params);
    }

    private void refreshFeed(boolean cachedData, int offSet) {
        // A load from 0 shows page 1 in place of what was shown (a new adapter); paging goes on from there.
        if (offSet == 0) {
            mOffSet = 0;
            mActivityFeedAdapter = null;
        }

        // The OR matches activities tied to the current user and activities that have no user
        // field.
        ParseQuery<Activity> currentUserFeedActivity = ParseQuery.getQuery(Activity.class);
        currentUserFeedActivity.whereEqualTo("user", ParseUser.getCurrentUser());

        ParseQuery<Activity> noUserFeedActivity = ParseQuery.getQuery(Activity.class);
        noUserFeedActivity.whereDoesNotExist("user");

        List<ParseQuery<Activity>> queries = new ArrayList<>();
        queries.add(currentUserFeedActivity);
        queries.add(noUserFeedActivity);

        ParseQuery<Activity> orQuery = ParseQuery.or(queries);
        List<String> activityTypes = new ArrayList<>();

        activityTypes.add("story");
        activityTypes.add("new_page");
        activityTypes.add("new_title");
        activityTypes.add("new_issue");
        activityTypes.add("playlist_updated");
        activityTypes.add("banner_ad");
        activityTypes.add("text_ad");
        activityTypes.add("new_comment_reply");
        activityTypes.add("new_issue_comment");


        // Only these nine types are returned.
        orQuery.whereContainedIn("type", activityTypes);

        // Each include brings the pointed object back in the same response, and dotted paths bring
        // its nested pointers too, so rows can read them without extra fetches.
        orQuery.include("activityUser");
        orQuery.include("publisher");
        orQuery.include("title");
        orQuery.include("title.age_rating");
        orQuery.include("title.genres");
        orQuery.include("title.publisher");
        orQuery.include("title.creator");
        orQuery.include("issue");
        orQuery.include("issue.pages");
        orQuery.include("issue.title");
        orQuery.include("page");
        orQuery.include("playlist");
        orQuery.include("playlist.playlistItems");
        orQuery.include("playlist.playlistItems.title");
        orQuery.include("playlist.playlistItems.title.age_rating");
        orQuery.include("playlist.playlistItems.title.genres");
        orQuery.include("playlist.playlistItems.title.publisher");
        orQuery.include("playlist.playlistItems.title.creator");
        orQuery.include("playlist.playlistItems.title.category");
        orQuery.include("playlist.playlistItems.issue");
        orQuery.include("playlist.playlistItems.issue.title.age_rating");
        orQuery.include("playlist.playlistItems.issue.title.genres");
        orQuery.include("playlist.playlistItems.issue.title.publisher");
        orQuery.include("playlist.playlistItems.issue.title.creator");
        orQuery.include("playlist.playlistItems.issue.title.category");
        orQuery.include("comment");
        orQuery.include("comment.user");
        orQuery.include("comment.parentComment");
        orQuery.include("comment.parentComment.user");
        // Skip and limit apply after this order, so consecutive offsets give consecutive slices of
        // the newest-first list.
        orQuery.orderByDescending("createdAt");
        // On start, the cached result is used if present, else the network. On refresh or paging,
        // the network is tried first and the cache only if that fails.
        if (cachedData) {
            orQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        } else {
            orQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        }
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, so cached results older than one day are not used.
        orQuery.setMaxCacheAge(1000 * 60 * 60 * 24);
        // The spinner shows until the public refreshFeed clears it, which each of its branches
        // does while the fragment is attached.
        mSwipeRefreshLayout.setRefreshing(true);
        orQuery.setLimit(10);
        orQuery.setSkip(offSet);
        orQuery.findInBackground(new ActivityFeedRefreshCallback(this));
    }

    /**
     * Shows the loaded page of activities that pass the age, language and region checks, or the
     * no-results text.
     */
    public void refreshFeed(List<Activity> activities, ParseException e) {
        // A result that arrives after the fragment is detached is dropped, and the spinner is left
        // as it is.
        if (getActivity() == null) {
            return;
        }
        // A null or empty page, a failed query too, shows the no-results text only when nothing is
        // shown yet (a load from 0); a next page past the end leaves the rows as they are.
        if (activities != null && activities.size() != 0) {
            mNoResultsTextView.setVisibility(View.GONE);
            mActivityRecyclerView.setVisibility(View.VISIBLE);
            List<Activity> activitiesAfterValidation = new ArrayList<>();
            // The user's languages and max age ratings are read once per page, not once per row.
            List<Language> languageList = User.getLanguagesForCurrentUser();
            List<String> maxUserAgeRatings = User.getMaxAgeRatingsForCurrentUser();
            for (Activity activity:activities) {
                // Every row must pass the age check first. A row with an issue is judged by the
                // issue's languages and region alone, even if it also has a title; a row with only
                // a title is judged by the title; a row with neither is kept. For example, a page
                // of 10 with 3 failing shows 7, while mOffSet still moves on by 10.
                if (!PowFolioHelper.activityAgeRatingValidation(activity, maxUserAgeRatings)) {
                    continue;
                }
                if (activity.getActivityIssue() != null) {
                    Issue issue = activity.getActivityIssue();
                    if (issue.issueContainedInLanguages(languageList)) {
                        if (issue.userRegionIsAllowedToReadIssue()) {
                            activitiesAfterValidation.add(activity);
                        }
                    }
                } else if (activity.getActivityTitle() != null) {
                    Title title = activity.getActivityTitle();
                    if (title.titleContainedInLanguages(languageList)) {
                        if (title.userRegionIsAllowedToReadTitle()) {
                            activitiesAfterValidation.add(activity);
                        }
                    }
                } else {
                    activitiesAfterValidation.add(activity);
                }
            }
            mSwipeRefreshLayout.setRefreshing(false);
            if (mActivityFeedAdapter == null) {
                mActivityFeedAdapter = new ActivityFeedAdapter(getContext(), activitiesAfterValidation);
                mActivityRecyclerView.setAdapter(mActivityFeedAdapter);
            } else {
                // A next page is added after what is shown.
                mActivityFeedAdapter.setNewData(activitiesAfterValidation);
            }
            mSwipeRefreshLayout.setRefreshing(false);
        } else if (mActivityFeedAdapter == null) {
            mNoResultsTextView.setVisibility(View.VISIBLE);
            mActivityRecyclerView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
