/*
 * Shows the home feed: a vertical list of genres loaded from Parse, with pull-to-refresh and a
 * toolbar that changes look as the list scrolls. onCreateView runs findViews and then loadViews,
 * which starts the first load. loadMainFeedTitles(boolean) runs the query in the background with a
 * callback object that holds this fragment and the cache flag. The three-argument overload stores
 * the genres in the Engine singleton and installs a fresh RootAdapter. Reloads also come from an
 * EventBus message, which the fragment receives only between onAttach and onDetach, and from a
 * successful settings result.
 */
package com.drabeza.powfolio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.mainfeed.RootAdapter;
import com.drabeza.powfolio.models.parse.Genre;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.platform.messages.RefreshFeedMessage;
import com.drabeza.powfolio.screens.BaseActivity;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFeedFragment extends Fragment {

    private static final String TAG = "MainFeedFragment";
    public static final int READ_ISSUE_REQUEST_CODE = 101;
    public static final int SETTINGS_REQUEST_CODE = 201;

    public MainFeedFragment() {
        // Required empty public constructor
    }

    public static Fragment newInstance() {
        return new MainFeedFragment();
    }

    private RecyclerView mMainFeedRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mNoResultsTextView;
    private ProgressBar mLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.content_pow_folio_main, container, false);

        findViews(view);

        loadViews();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must run before loadViews, which uses every field set here.
     */
    private void findViews(View view) {
        mMainFeedRecyclerView = (RecyclerView)view.findViewById(R.id.mainFeedRecyclerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        mNoResultsTextView = (TextView) view.findViewById(com.graphite.graphitecomics.R.id.noResultsTextView);
        mLoading = (ProgressBar) view.findViewById(R.id.loading);
    }

    private void loadViews() {

        loadMainFeedTitles(true);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Hides the swipe spinner at once, so only the list contents show the reload, not the
            // pull gesture.
            mSwipeRefreshLayout.setRefreshing(false);
            loadMainFeedTitles(false);
        });

        // Converts 200 dp to pixels, so a pull must travel that far before a refresh fires; at
        // density 2.0 that is 400 px.
        int distanceToTriggerSync = (int) (200 * getResources().getDisplayMetrics().density);
        mSwipeRefreshLayout.setDistanceToTriggerSync(distanceToTriggerSync);

        // Switch the toolbar between colored and transparent while the feed scrolls
        mMainFeedRecyclerView.addOnScrollListener(mainFeedScrollListener);

        // Assumes the host activity is a BaseActivity. These flags make the toolbar scroll away
        // with the content and come back as soon as the user scrolls down.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((BaseActivity)getActivity()).toolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        ((BaseActivity)getActivity()).toolbar.setLayoutParams(params);
    }

    private RecyclerView.OnScrollListener mainFeedScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy){
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            LinearLayoutManager myLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Checked only when the scroll state changes, not on every scrolled pixel. An empty
            // list gives NO_POSITION (-1), which takes the "on top" branch.
            int firstVisibleItem = myLayoutManager.findFirstVisibleItemPosition();

            if (firstVisibleItem > 0) {
                // Scrolling
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((BaseActivity)getActivity()).setToColor(false);
                }
            } else {
                // On Top
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((BaseActivity)getActivity()).setToTransparent();
                }
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Paired with the unregister in onDetach, so refresh messages reach this fragment only
        // while it is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // The adapter stays null until the first query succeeds. After that, only row 0 is rebound
        // on a configuration change.
        if (mMainFeedRecyclerView.getAdapter() != null) {
            mMainFeedRecyclerView.getAdapter().notifyItemChanged(0);
        }
    }

    /**
     * Delivered on the main thread, so the handler can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshFeedMessage(RefreshFeedMessage refreshFeedMessage) {
        loadMainFeedTitles(true);
    }

    /**
     * fromCache is true for the first load and for refresh messages, and false for pull-to-refresh
     * and changed settings. It is passed through to the callback and then to RootAdapter.
     */
    public void loadMainFeedTitles (final boolean fromCache) {
        // Resets the empty and loading states before each query, so the list is shown even while
        // the new query is still running.
        mLoading.setVisibility(View.GONE);
        mNoResultsTextView.setVisibility(View.GONE);
        mMainFeedRecyclerView.setVisibility(View.VISIBLE);

        ParseQuery query = ParseQuery.getQuery(Genre.class);
        // Keeps only genres with a positive orderStandard, highest first. Genres ranked 5, 2 and 0
        // load as 5 then 2, and 0 is dropped.
        query.whereGreaterThan("orderStandard", 0);
        query.orderByDescending("orderStandard");

        query.findInBackground(new MainFeedTitlesCallback(this, fromCache));
    }

    /**
     * Stores the loaded genres and builds the feed list, or shows the error.
     */
    public void loadMainFeedTitles(boolean fromCache, List<Genre> objects, ParseException e) {
        if (e == null) {
            // The genres are stored even if the activity has gone, so the shared list stays
            // current.
            Engine.getInstance().setGenres(objects);

            // The background query can finish after the fragment is detached. In that case no
            // adapter is built.
            if(getActivity() != null) {
                // Each successful load replaces the previous adapter and layout manager instead of
                // updating them.
                RootAdapter adapter = new RootAdapter(getActivity(), fromCache);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                mMainFeedRecyclerView.setLayoutManager(layoutManager);
                mMainFeedRecyclerView.setAdapter(adapter);
            }
        } else {
            // Both the toast and the helper get getContext(), which is null once the fragment
            // is detached; the toast is then skipped, and the helper needs no context.
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            PowFolioHelper.handleParseError(context, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // Reading an issue needs no reload. Only a settings result with RESULT_OK reloads, and it
        // skips the cache.
        if (requestCode == READ_ISSUE_REQUEST_CODE) {
            // nothing to refresh after reading an issue
        } else if (requestCode == SETTINGS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // settings were changed, reload the feed
                loadMainFeedTitles(false);
            }
        }

    }
}
