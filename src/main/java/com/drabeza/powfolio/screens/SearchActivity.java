package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.TitlesListAdapter;
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.ParseQueryHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Searches titles by name on the server and lists the matches. An optional "searchQuery" extra
 * fills the field and runs the search at once.
 */
public class SearchActivity extends BaseActivity {

    public static final String SEARCH_QUERY = "searchQuery";

    private EditText mSearchEditText;
    private RecyclerView mSearchRecyclerView;
    private TextView mNoResultsTextView;
    private ProgressBar mProgressBar;
    private TitlesListAdapter mTitlesListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setToolbar();
        findViews();
        bindViews();

        String searchQuery = getIntent().getStringExtra(SEARCH_QUERY);
        if (null != searchQuery) {
            mSearchEditText.setText(searchQuery);
            searchTitles(searchQuery);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void findViews() {
        mSearchEditText = findViewById(R.id.searchEditText);
        mSearchRecyclerView = findViewById(R.id.searchRecyclerView);
        mNoResultsTextView = findViewById(R.id.noResultsTextView);
        mProgressBar = findViewById(R.id.progressBar);
    }

    private void bindViews() {
        setTitle(R.string.search);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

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
        mSearchRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mSearchRecyclerView.setAdapter(mTitlesListAdapter);

        // The keyboard's search action runs the search with the field's text.
        mSearchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchTitles(mSearchEditText.getText().toString());
                return true;
            }
            return false;
        });
    }

    /**
     * Finds the titles whose name contains the text, ignoring case, with the user's age rating,
     * review status, language and region filters. Blank text sends no query and empties the list.
     */
    private void searchTitles(String text) {
        String searchText = text.trim();
        mNoResultsTextView.setVisibility(View.GONE);
        if (searchText.isEmpty()) {
            mTitlesListAdapter.setData(new ArrayList<>(), false, false);
            return;
        }

        ParseQuery<Title> query = ParseQuery.getQuery(Title.class);
        // The text is quoted so characters such as "." or "(" match literally.
        query.whereMatches(Title.NAME, Pattern.quote(searchText), "i");

        query.include("genres");
        query.include("publisher");
        query.include("creator");
        query.include("categories");

        // Titles whose active date has not come yet are left out, as everywhere else.
        query.whereLessThan("active_date", Calendar.getInstance().getTime());
        query.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
        query.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
        List<Language> languages = User.getLanguagesForCurrentUser();
        // An empty language list means no language restriction.
        if (languages.size() > 0) {
            query.whereContainedIn("languages", languages);
        }
        ParseQueryHelper.addRegionLocksToQuery(query);

        query.orderByAscending(Title.NAME);

        mProgressBar.setVisibility(View.VISIBLE);
        query.findInBackground((titles, e) -> {
            mProgressBar.setVisibility(View.GONE);
            // An error or an empty result both show the no-results message.
            if (e == null && titles != null && titles.size() > 0) {
                mTitlesListAdapter.setData(titles, false, false);
            } else {
                mTitlesListAdapter.setData(new ArrayList<>(), false, false);
                mNoResultsTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void openTitleDetails(Title title) {
        Intent intent = new Intent(this, TitleDetailsActivity.class);
        Engine.getInstance().currentTitle = title;
        startActivity(intent);
    }

    /**
     * Loads the title's first issue and opens it in the reader; an empty or failed result shows
     * an error toast.
     */
    private void readNowClicked(Title title) {
        PowFolioHelper.loadIssues(title, 1, (issues, e) -> {
            if (e == null && issues != null && issues.size() > 0) {
                Engine.getInstance().currentIssue = issues.get(0);
                Engine.getInstance().currentTitle = title;
                IssueReaderHelper.openIssue(issues.get(0), SearchActivity.this);
            } else {
                Toast.makeText(SearchActivity.this, R.string.error_loading_comic, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The overflow dialog reads its title from Engine.currentTitle, so that is set first.
     */
    private void moreClicked(Title title) {
        Engine.getInstance().currentTitle = title;
        new TitleOverflowDialogFragment().show(getSupportFragmentManager(), null);
    }
}
