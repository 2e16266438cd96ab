package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.TitlesListAdapter;
import com.drabeza.powfolio.models.parse.Genre;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.BaseActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.ParseQueryHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Hot & New tab: the trending titles as a ranked list, most viewed first, with the same title
 * filters as the main feed. Which list is shown comes from the state in the arguments.
 */
public class HotAndNewFragment extends Fragment {

    private static final String ARG_STATE = "state";
    /**
     * The top 50 titles by effectivePageViews; the only state the main screen asks for.
     */
    public static final String STATE_TRENDING_TOP_50 = "StateTrendingTop50";

    private RecyclerView mHotAndNewRecyclerView;
    private TextView mNoResultsTextView;
    private ProgressBar mLoading;
    private TitlesListAdapter mTitlesListAdapter;
    private String mState;

    public HotAndNewFragment() {
        // Required empty public constructor
    }

    /**
     * The state is kept in the arguments bundle so it survives the fragment being recreated.
     */
    public static Fragment newInstance(String state) {
        HotAndNewFragment fragment = new HotAndNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot_and_new, container, false);

        if (null != getArguments()) {
            mState = getArguments().getString(ARG_STATE);
        }

        findViews(view);

        loadViews();

        return view;
    }

    private void findViews(View view) {
        mHotAndNewRecyclerView = view.findViewById(R.id.hotAndNewRecyclerView);
        mNoResultsTextView = view.findViewById(R.id.noResultsTextView);
        mLoading = view.findViewById(R.id.loading);
    }

    private void loadViews() {
        // Publisher taps do nothing here, as in the other title lists.
        mTitlesListAdapter = new TitlesListAdapter(title -> {
            openTitleDetails(title);
            return null;
        }, publisher -> null, title -> {
            readNowClicked(title);
            return null;
        }, title -> {
            moreClicked(title);
            return null;
        });

        mHotAndNewRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));
        mHotAndNewRecyclerView.setAdapter(mTitlesListAdapter);

        // The host must be a BaseActivity. Zero scroll flags keep the shared toolbar fixed on
        // this tab, since the main feed sets its own flags on the same toolbar.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)
                ((BaseActivity) Objects.requireNonNull(getActivity())).toolbar.getLayoutParams();
        params.setScrollFlags(0);
        ((BaseActivity) getActivity()).toolbar.setLayoutParams(params);

        loadTitles();
    }

    /**
     * Queries the titles for the current state, filtered like the main feed: category, active
     * date, age rating, review status, language, default genres and region locks. An unknown
     * state queries nothing and leaves the list empty.
     */
    private void loadTitles() {
        if (!STATE_TRENDING_TOP_50.equals(mState)) {
            return;
        }

        // Start of today plus 1 ms, so titles activating later today are left out.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 1);

        ParseQuery<Title> query = ParseQuery.getQuery(Title.class);

        query.whereMatchesQuery("categories", ParseQueryHelper.getCategoryQuery(false));

        query.include("genres");
        query.include("publisher");
        query.include("creator");
        query.include("categories");

        query.whereLessThan("active_date", calendar.getTime());
        query.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
        query.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
        List<Language> languages = User.getLanguagesForCurrentUser();
        // An empty language list means no language restriction.
        if (languages.size() > 0) {
            query.whereContainedIn("languages", languages);
        }

        // Only titles linked to at least one genre of type "default", as in the feed.
        ParseQuery<Genre> genreQuery = ParseQuery.getQuery(Genre.class);
        genreQuery.whereEqualTo("type", "default");
        query.whereMatchesQuery("genres", genreQuery);
        ParseQueryHelper.addRegionLocksToQuery(query);

        query.orderByDescending("effectivePageViews");
        query.setLimit(50);

        mLoading.setVisibility(View.VISIBLE);
        mNoResultsTextView.setVisibility(View.GONE);

        query.findInBackground((titles, e) -> {
            // The fragment may be detached by the time the result arrives.
            if (getActivity() == null)
                return;

            mLoading.setVisibility(View.GONE);

            // An error or an empty result both show the empty message.
            if (e == null && titles != null && titles.size() > 0) {
                // The rank column matches the server's most-viewed-first order.
                mTitlesListAdapter.setData(titles, true, false);
                mNoResultsTextView.setVisibility(View.GONE);
            } else {
                mNoResultsTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void openTitleDetails(Title title) {
        Intent intent = new Intent(getActivity(), TitleDetailsActivity.class);
        Engine.getInstance().currentTitle = title;
        startActivity(intent);
    }

    /**
     * Loads the title's first issue and opens it in the reader; an empty or failed result shows
     * an error toast.
     */
    private void readNowClicked(Title title) {
        PowFolioHelper.loadIssues(title, 1, (issues, e) -> {
            if (getActivity() == null)
                return;
            if (e == null && issues != null && issues.size() > 0) {
                Engine.getInstance().currentIssue = issues.get(0);
                Engine.getInstance().currentTitle = title;
                IssueReaderHelper.openIssue(issues.get(0), getActivity());
            } else {
                Toast.makeText(getActivity(), R.string.error_loading_comic, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The overflow dialog reads its title from Engine.currentTitle, so that is set first.
     */
    private void moreClicked(Title title) {
        Engine.getInstance().currentTitle = title;
        new TitleOverflowDialogFragment().show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
    }
}
