/*
 * Lists genres from a Parse query in a pull-to-refresh list and opens GenreTitlesActivity for a
 * tapped genre. onCreate finds the views, wires refresh and the Up button, and starts the first
 * query; each refresh runs the same query. onGenresLoaded handles a query result: it switches
 * between the list and the empty-state text, creates the adapter on the first result and hands
 * later results to it through setNewData, and always clears the progress bar and the refresh
 * spinner.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.GenreListAdapter;
import com.drabeza.powfolio.models.parse.Genre;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Objects;

public class GenreListActivity extends BaseActivity
    implements GenreListAdapter.GenreListAdapterCallbacks {
  private RecyclerView mGenreRecyclerView;
  private GenreListAdapter mGenreListAdapter;
  private TextView mNoResultsTextView;
  private ProgressBar mProgressBar;
  private SwipeRefreshLayout mSwipeRefreshLayout;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_genre_list);
    setToolbar();
    findViews();
    bindViews();
    loadGenres();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void findViews() {
    mGenreRecyclerView = findViewById(com.graphite.graphitecomics.R.id.genreRecyclerView);
    mNoResultsTextView = findViewById(com.graphite.graphitecomics.R.id.messageTextView);
    mProgressBar = findViewById(com.graphite.graphitecomics.R.id.progressBar);
    mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
  }

  private void bindViews() {
    mSwipeRefreshLayout.setOnRefreshListener(() -> {
      // Both this spinner and the progress bar shown by loadGenres are cleared by onGenresLoaded.
      mSwipeRefreshLayout.setRefreshing(true);
      loadGenres();
    });
    setTitle(getTitle());
    // requireNonNull throws if there is no action bar, so setToolbar must have installed one
    // before this runs.
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
  }

  private void loadGenres() {
    // The progress bar is shown for every load, including refreshes, and hidden once the result is
    // handled.
    mProgressBar.setVisibility(View.VISIBLE);
    ParseQuery<Genre> query = ParseQuery.getQuery(Genre.class);
    // Keeps only genres whose orderStandard is -1 or higher, sorted alphabetically by genreName.
    query.whereGreaterThanOrEqualTo("orderStandard", -1);
    query.orderByAscending("genreName");

    query.findInBackground(new GenreListActivityFindCallback(this));
  }

  /**
   * Shows the loaded genres, or the empty state on an error or an empty result.
   */
  public void onGenresLoaded(List<Genre> genres, ParseException error) {
    // An error, a null list and an empty list all show the empty state. The adapter code below
    // still runs with whatever list arrived.
    if (error != null || genres == null || genres.size() == 0) {
      showNoResults();
    } else {
      mNoResultsTextView.setVisibility(View.GONE);
      mGenreRecyclerView.setVisibility(View.VISIBLE);
    }
    // The first result creates the adapter and layout manager. Later results only replace the
    // adapter's data.
    if (mGenreListAdapter == null) {
      mGenreListAdapter = new GenreListAdapter(GenreListActivity.this, genres);
      LinearLayoutManager llm =
          new LinearLayoutManager(GenreListActivity.this, RecyclerView.VERTICAL, false);
      mGenreRecyclerView.setLayoutManager(llm);
      mGenreRecyclerView.setAdapter(mGenreListAdapter);
    } else {
      mGenreListAdapter.setNewData(genres);
    }

    mProgressBar.setVisibility(View.GONE);
    mSwipeRefreshLayout.setRefreshing(false);
  }

  private void showNoResults() {
    // Nothing here makes the list visible again; onGenresLoaded shows it once a later load
    // returns genres.
    mNoResultsTextView.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.GONE);
    mGenreRecyclerView.setVisibility(View.GONE);
    mSwipeRefreshLayout.setRefreshing(false);
  }

  @Override public void onGenreClick(Genre genre) {
    Intent intent = new Intent(GenreListActivity.this, GenreTitlesActivity.class);
    // GenreTitlesActivity receives the localized genre name and the genre's object id.
    intent.putExtra("genreName", genre.getLocalizedGenreName());
    intent.putExtra("genreId", genre.getObjectId());
    startActivity(intent);
  }
}
