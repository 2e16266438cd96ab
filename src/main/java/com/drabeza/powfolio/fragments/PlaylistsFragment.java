/*
 * Shows a grid of playlists split into a featured section (types "global" and "algorithmic") and a
 * popular section (every other type). The data comes either from the list cached on the Engine
 * singleton or from a combined Parse query whose result arrives through PlaylistsRefreshCallback.
 * Each result passes through processPlayLists, which strips region-locked items, and then
 * sortPlaylists, which turns the playlists into header and item rows for PlaylistFeedAdapter. The
 * adapter and GridLayoutManager are created on the first non-empty load and reused after that. A
 * configuration change resets the span count and rebuilds the rows from the stored list.
 */
package com.drabeza.powfolio.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.PlaylistFeedAdapter;
import com.drabeza.powfolio.models.ListingHeader;
import com.drabeza.powfolio.models.ListingItem;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.BaseActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PlaylistsFragment extends Fragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mNoPlaylistsTextView;
    private ProgressBar mLoading;
    /**
     * Last list passed through processPlayLists, already stripped of region-locked items; rotation
     * rebuilds the rows from it without querying again.
     */
    private List<Playlist> mAllPlaylists;
    /**
     * Stays null until a load produces at least one row; a null value tells onConfigurationChanged
     * there is nothing to relayout.
     */
    private GridLayoutManager mGridLayoutManager;
    private PlaylistFeedAdapter mPlaylistFeedAdapter;


    public static PlaylistsFragment newInstance() { return new PlaylistsFragment();}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlists, container, false);
        // findViews must run first, because loadViews calls refreshFeed, which uses
        // mSwipeRefreshLayout and mLoading.
        findViews(rootView);
        loadViews();
        return rootView;
    }

    private void findViews(View rootView){
        mSwipeRefreshLayout = rootView.findViewById(R.id.playlistsSwipeRefresh);
        mRecyclerView = rootView.findViewById(R.id.playlistsRecyclerView);
        mNoPlaylistsTextView = rootView.findViewById(R.id.noPlaylistsTextView);
        mLoading = rootView.findViewById(R.id.loading);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void loadViews(){
        // The first load may reuse the Engine cache; only a pull to refresh forces a network
        // query.
        refreshFeed(true);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is hidden at once because mLoading shows progress instead; passing
            // false skips the cache, so a fresh query always runs.
            mSwipeRefreshLayout.setRefreshing(false);
            refreshFeed(false);
        });

        // Scroll flags of 0 pin the toolbar while the grid scrolls. The host activity must be a
        // BaseActivity, or the cast throws.
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) ((BaseActivity) Objects.requireNonNull(getActivity())).toolbar.getLayoutParams();
        params.setScrollFlags(0);
        ((BaseActivity) getActivity()).toolbar.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(mGridLayoutManager != null) {
            // The span count is an integer resource that can differ per configuration, so it is
            // read again here. The adapter is given the same value so that both agree.
            mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.playlist_adapter_span));
            if(mPlaylistFeedAdapter != null) {
                mPlaylistFeedAdapter.setSpanCount(mGridLayoutManager.getSpanCount());
                // The rows are rebuilt because the filler cell added in sortPlaylists depends on
                // the span count.
                mPlaylistFeedAdapter.setNewData(sortPlaylists(mAllPlaylists));
            }
        }
    }

    private void refreshFeed(boolean useCache) {
        mSwipeRefreshLayout.setRefreshing(false);
        mLoading.setVisibility(View.VISIBLE);

        // The cache is used only when it holds at least one playlist; an empty or missing cache
        // falls through to the network query.
        if(useCache && Engine.getInstance().discoveryPlaylists != null && Engine.getInstance().discoveryPlaylists.size() > 0){
            processPlayLists(Engine.getInstance().discoveryPlaylists);
            return;
        }

        // Query for readlists matching any of the following criteria (at most 20 in total)
        // 1) Playlist type is "user" and "followerCount" exists
        // 2) Playlist type is "global"
        // 3) Playlist type is "algorithmic" and is owned by the current user

        ParseQuery<Playlist> globalParseQuery = ParseQuery.getQuery(Playlist.class);

        globalParseQuery.whereEqualTo("type", "global");
        // Only the global and user queries filter by age rating; the algorithmic query matches on
        // owner and type alone.
        globalParseQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());

        ParseQuery<Playlist> userPeerQuery = ParseQuery.getQuery(Playlist.class);
        userPeerQuery.whereExists("user")
                .whereExists("followerCount")
                .whereEqualTo("type", "user")
                .whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());

        ParseQuery<Playlist> userAlgoQuery = ParseQuery.getQuery(Playlist.class);
        userAlgoQuery.whereEqualTo("user", ParseUser.getCurrentUser())
                .whereEqualTo("type", "algorithmic");

        List<ParseQuery<Playlist>> queries = new ArrayList<>();
        queries.add(globalParseQuery);
        queries.add(userPeerQuery);
        queries.add(userAlgoQuery);

        // Parse returns the playlists that match any one of the three queries.
        ParseQuery<Playlist> mainQuery = ParseQuery.or(queries);

        // The include paths make Parse send the pointed-to objects in the same response.
        // processPlayLists reads each item's issue and title for the region checks.
        mainQuery.include("playlistItems");
        mainQuery.include("playlistItems.publisher");
        mainQuery.include("playlistItems.title");
        mainQuery.include("playlistItems.title.genres");
        mainQuery.include("playlistItems.title.publisher");
        mainQuery.include("playlistItems.title.creator");
        mainQuery.include("playlistItems.title.categories");
        mainQuery.include("playlistItems.title.regionLocks");
        mainQuery.include("playlistItems.issue");
        mainQuery.include("playlistItems.issue.title");
        mainQuery.include("playlistItems.issue.title.genres");
        mainQuery.include("playlistItems.issue.title.publisher");
        mainQuery.include("playlistItems.issue.title.creator");
        mainQuery.include("playlistItems.issue.title.categories");
        mainQuery.include("playlistItems.issue.regionLocks");
        mainQuery.include("playlistItems.page");

        // Ascending string order on type puts "algorithmic" before "global" before "user". Within
        // each type, higher follower counts come first. The limit of 20 applies to the combined
        // result, not to each query.
        mainQuery.orderByAscending("type");
        mainQuery.addDescendingOrder("followerCount");
        mainQuery.setLimit(20);

        // On failure nothing is cached; the loading indicator is hidden and, when nothing is
        // shown yet, the empty state appears.
        mainQuery.findInBackground(new PlaylistsRefreshCallback(this));

    }

    /**
     * Caches the loaded playlists and shows them.
     */
    public void refreshFeed(List<Playlist> playlists, ParseException e) {
        // A result that arrives after the fragment has left its activity is dropped.
        if(getActivity()==null)
            return;

        if(e != null || playlists == null) {
            mLoading.setVisibility(View.GONE);
            // If an adapter is already attached, the earlier rows stay visible instead of being
            // replaced by the empty state.
            if(mRecyclerView.getAdapter() == null)
                showNoResultsMessage();
            return;
        }

        // Only a successful result is cached, so the next refresh that allows the cache reuses
        // this list.
        Engine.getInstance().discoveryPlaylists = playlists;

        processPlayLists(playlists);
    }

    private void processPlayLists(List<Playlist> playlists) {

        if (playlists == null)
            return;

        // Remove any playlist item that has geo-locked issues or titles
        for(Playlist playlist : playlists) {
            // Items are removed from the playlist's own item list through its iterator.
            if(playlist.getPlaylistItems()!= null) {
                Iterator<PlaylistItem> iterator = playlist.getPlaylistItems().iterator();
                while (iterator.hasNext()) {
                    PlaylistItem item = iterator.next();
                    // Geo Lock Checks
                    if (item.getPlaylistItemIssue() != null && !item.getPlaylistItemIssue().userRegionIsAllowedToReadIssue()) {
                        iterator.remove();
                        continue;
                    }
                    if (item.getPlaylistItemTitle() != null && !item.getPlaylistItemTitle().userRegionIsAllowedToReadTitle()) {
                        iterator.remove();
                    }
                }
            }
        }

        mAllPlaylists = playlists;

        // First time filling the recycler view
        if(mPlaylistFeedAdapter == null) {
            List<ListingItem> items = sortPlaylists(playlists);

            // If no rows result, the adapter stays null, so a later load goes through this
            // creation branch again.
            if(items.size() > 0) {
                mPlaylistFeedAdapter = new PlaylistFeedAdapter(getActivity(), items, getResources().getInteger(R.integer.playlist_adapter_span));
                mGridLayoutManager = new GridLayoutManager(getContext(),getResources().getInteger(R.integer.playlist_adapter_span));

                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A header spans the whole row. Because the span count is read at call
                        // time, this follows the changes made in onConfigurationChanged.
                        if (mPlaylistFeedAdapter.isHeaderAtPosition(position)) {
                            return mGridLayoutManager.getSpanCount();
                        }

                        return 1;
                    }
                });


                mGridLayoutManager.setOrientation(RecyclerView.VERTICAL);

                mRecyclerView.setLayoutManager(mGridLayoutManager);
                mRecyclerView.setAdapter(mPlaylistFeedAdapter);

                mNoPlaylistsTextView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            else
                showNoResultsMessage();

        } else {
            // Once the adapter exists, later loads only replace its data.
            handleDataChanges();
        }

        // Every path that reaches this point hides the progress bar, including the empty-state
        // path.
        mLoading.setVisibility(View.GONE);
    }

    private void showNoResultsMessage() {
        mNoPlaylistsTextView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    private void handleDataChanges() {
        List<ListingItem> items = sortPlaylists(mAllPlaylists);

        if(items.size()>0) {
            mPlaylistFeedAdapter.setNewData(items);
            mNoPlaylistsTextView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

        } else
            showNoResultsMessage();
    }

    private List<ListingItem> sortPlaylists(List<Playlist> playlists) {
        List<ListingItem> items = new ArrayList<>();

        if(playlists==null)
            return items;

        List<Playlist> featuredList = new ArrayList<>();
        List<Playlist> listOfPlaylists = new ArrayList<>();

        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);

            String type = playlist.getPlaylistType();

            // A playlist of type "user", or of any type other than the two featured ones, goes to
            // the popular section.
            if (type.equals("global") || type.equals("algorithmic"))
                featuredList.add(playlist);
            else
                listOfPlaylists.add(playlist);
        }

        if(featuredList.size() >0) {
            // Add header for featured playlists
            items.add(new ListingHeader(getString(R.string.featured_readlists), R.color.secondaryColor, R.color.graphite_gray, android.R.color.white, ListingItem.VIEW_TYPE_HEADER_FEATURED));

            // Add featured playlists to adapter
            for (Playlist playlist : featuredList) {
                items.add(new ListingItem(ListingItem.VIEW_TYPE_FEATURE_ITEM, R.color.graphite_gray, android.R.color.white, playlist));
            }

            // This pads the last featured row with a cell whose playlist is null. For example,
            // with a span of 2 and 3 featured playlists, 3 % 2 = 1, so one filler makes 4 cells.
            // Only a single cell is ever added, whatever the remainder.
            if(featuredList.size() % getResources().getInteger(R.integer.playlist_adapter_span) != 0) {
                items.add(new ListingItem(ListingItem.VIEW_TYPE_FEATURE_ITEM, R.color.graphite_gray, android.R.color.white, null));
            }
        }

        if(listOfPlaylists.size() > 0) {
            // Add header for popular playlists
            items.add(new ListingHeader(getString(R.string.popular_readlists), R.color.primaryColor, android.R.color.white, android.R.color.black, ListingItem.VIEW_TYPE_HEADER));

            // Add popular playlists to adapter
            for (Playlist playlist : listOfPlaylists) {
                // Popular rows use the inverse colour pair of the featured rows: a white
                // background with grey in place of grey with white.
                items.add(new ListingItem(ListingItem.VIEW_TYPE_ITEM, android.R.color.white, R.color.graphite_gray, playlist));
            }
        }

        return items;
    }
}
