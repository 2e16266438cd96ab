/*
 * Shows one publisher's page, taking the publisher from the Engine singleton rather than from the
 * intent. onCreate runs loadViews, which fills a collapsing header with logo, cover and
 * description and then starts a background Parse query for the publisher's titles.
 * onPublisherTitlesLoaded receives those results, builds the grid adapter on first use, and shows
 * the sort tabs, which re-sort the same mTitlesList in place. Taps in the grid go to
 * openTitleDetails, readNowClicked and moreClicked. Each passes the chosen title to the next
 * screen by setting fields on Engine before starting it.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.TitlesListAdapter;
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.ParseQueryHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PublisherDetailsActivity extends BaseActivity {

    /**
     * Values match tab positions in publisherTabLayout, since sortTitles receives
     * tab.getPosition() directly.
     */
    private static final int SORT_TREDING = 0;
    private static final int SORT_AZ = 1;
    private static final int SORT_LASTEST = 2;

    private List<Title> mTitlesList;
    private ImageView mPublisherCoverImageView;
    private ImageView mPublisherLogoImageView;
    private TextView mPublisherDescriptionTextView;
    private TextView mMoreTitlesTextView;
    private RecyclerView mPublisherTitlesRecyclerView;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private AppBarLayout mAppBarLayout;
    private Publisher mCurrentPublisher;
    private TabLayout mTabLayout;

    private TitlesListAdapter mTitlesListAdapter;
    private List<Title> mTitlesLatestList;
    private GridLayoutManager mGridLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publisher_details);
        setToolbar();
        findViews();

        // The publisher must already be set on Engine by the screen that opened this one; nothing
        // is read from the intent.
        mCurrentPublisher =  Engine.getInstance().currentPublisher;
        if (mCurrentPublisher == null) {
            Snackbar.make(mPublisherTitlesRecyclerView, "Error loading publisher details", Snackbar.LENGTH_LONG).show();
            // Returning here keeps loadViews from dereferencing a null publisher; the activity
            // closes itself three seconds later so the snackbar stays visible.
            new Handler().postDelayed(this::finish, 3000);
            return;
        }
        loadViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.shareButton, Menu.NONE, R.string.share_this_publisher);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.shareButton) {
            sharePublisher();
            return true;
        }
        return false;
    }

    private void findViews() {
        mPublisherTitlesRecyclerView = findViewById(R.id.publisherTitlesRecyclerView);
        mPublisherDescriptionTextView = findViewById(com.graphite.graphitecomics.R.id.publisherDescTextView);
        mMoreTitlesTextView = findViewById(R.id.moreTitlesTextView);
        mPublisherLogoImageView = findViewById(com.graphite.graphitecomics.R.id.publisherLogoImageView);
        mPublisherCoverImageView = findViewById(R.id.publisherCoverImageView);
        mCollapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        mAppBarLayout = findViewById(R.id.app_bar);
        mTabLayout = findViewById(R.id.publisherTabLayout);
    }

    /**
     * Must run after findViews and only when mCurrentPublisher is non-null.
     */
    private void loadViews() {

        // Lets the header image draw behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }

        mPublisherDescriptionTextView.setText(mCurrentPublisher.getDescription());
        StringUtil.makeTextViewResizable(mPublisherDescriptionTextView, 3, getResources().getString(R.string.read_more), true);

        if (mCurrentPublisher.getLogo() != null) {
            Picasso.with(getApplicationContext()).load(mCurrentPublisher.getLogo().getUrl()).into(mPublisherLogoImageView);
        }
        if (mCurrentPublisher.getCoverImage() != null) {
            Picasso.with(getApplicationContext()).load(mCurrentPublisher.getCoverImage().getUrl()).into(mPublisherCoverImageView);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCurrentPublisher.getPublisherName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(mCurrentPublisher.getPublisherName());

        // A one-element array so the lambda can update it; -1 means "not yet measured", and the
        // range is read once on the first offset callback.
        final int[] scrollRange = {-1};
        mAppBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            if (scrollRange[0] == -1) {
                scrollRange[0] = appBarLayout.getTotalScrollRange();
            }

            // Both branches set the same fade: the title's alpha is the fraction collapsed, e.g.
            // offset -200 with range 400 gives 0.5, and full collapse gives 1.
            if (scrollRange[0] + verticalOffset == 0) {
                toolbar.appBarTitleTextView.setAlpha((float) Math.abs(verticalOffset)/scrollRange[0]);
            }
            else {
                toolbar.appBarTitleTextView.setAlpha((float) Math.abs(verticalOffset)/scrollRange[0]);
            }

            // hide logo and description once the app bar is fully collapsed
            if (Math.abs(verticalOffset) - scrollRange[0] == 0 ) {
                mPublisherLogoImageView.setVisibility(View.GONE);
                setDescriptionVisibility(true);
            }
            else {
                mPublisherLogoImageView.setVisibility(View.VISIBLE);
                setDescriptionVisibility(false);
            }

            // bounce effect
            float progress = 1 - Math.abs((float)(verticalOffset/3.5)/(float)250);

            // progress = 1 - |offset / 3.5| / 250, e.g. offset -350 gives 100/250 = 0.4, so the
            // logo is scaled to 0.6; once |progress| falls to 0.01 or below the scale is left
            // unchanged.
            if (verticalOffset < 0 && Math.abs(progress) > 0.01 ) {
                mPublisherLogoImageView.setScaleX(Math.abs(progress));
                mPublisherLogoImageView.setScaleY(Math.abs(progress));
            }
            else if (verticalOffset >= 0) {
                mPublisherLogoImageView.setScaleX(1);
                mPublisherLogoImageView.setScaleY(1);
            }
        });

        // Results come back asynchronously, so the tab listener and hidden tab row are set before
        // any titles exist.
        getPublisherTitles();

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                sortTitles(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // INVISIBLE rather than GONE keeps the tab row's space reserved until
        // onPublisherTitlesLoaded decides whether to show it.
        mTabLayout.setVisibility(View.INVISIBLE);
    }


    private void getPublisherTitles() {
        ParseQuery<Title> query = ParseQuery.getQuery(Title.class);

        //get the titles for the selected pub
        query.whereEqualTo("publisher", mCurrentPublisher);

        query.include("publisher");
        query.include("genres");
        query.include("creator");
        query.include("categories");

        // Only titles with a category matched by the helper's category query are returned.
        query.whereMatchesQuery("categories", ParseQueryHelper.getCategoryQuery(true));

        //include age gate

        query.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser());
        // Age rating, review status and language filters come from the current user, so results
        // differ per account.
        query.whereContainedIn("reviewStatus", User.getAllowedReviewStatus());
        query.whereContainedIn("languages", User.getLanguagesForCurrentUser());
        query.whereEqualTo("publisher", Engine.getInstance().currentPublisher);


        // Clears the hour, minute, second and millisecond fields of the current time and uses the
        // result as an exclusive upper bound on active_date.
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY); // For 24 hour notation
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        query.whereLessThan("active_date", cal.getTime());

        // Query order equals the trending sort, which is why results are first shown with the
        // trending flag set.
        query.orderByDescending("effectivePageViews");
        //Set maximum number of entities to retrieve
        query.setLimit(1000);

        ParseQueryHelper.addRegionLocksToQuery(query);

        // The query runs off the main thread; results arrive through this callback object.
        query.findInBackground(new PublisherDetailsActivityTitlesCallback(this));

    }

    /**
     * Shows the publisher's titles; the adapter and grid are set up on the first result only.
     */
    public void onPublisherTitlesLoaded(List<Title> titles, ParseException e) {

        // On an error the previous mTitlesList is kept, so a failed reload leaves the earlier list
        // in place.
        if (e == null && titles != null) {

            mTitlesList = titles;

        }

        // nothing to show when the query failed
        if (titles == null || mTitlesList == null) {
            return;
        }


        // mTitlesListAdapter also acts as a "first load done" flag for the grid and the
        // more-titles label.
        if (mTitlesListAdapter == null) {

            // The first lambda opens title details; publisher, read-now and more taps go through
            // the separate callback classes.
            mTitlesListAdapter = new TitlesListAdapter(title -> {
                openTitleDetails(title);
                return null;
            },new PublisherSelectedCallback(this),new ReadNowCallback(this),new MoreClickCallback(this));

            // The column count comes from a resource so it can differ by screen configuration;
            // onConfigurationChanged reapplies it.
            mGridLayoutManager = new GridLayoutManager(getApplicationContext(), getResources().getInteger(R.integer.genre_recycler_view_columns));

            mGridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

            mPublisherTitlesRecyclerView.setLayoutManager(mGridLayoutManager);

            mPublisherTitlesRecyclerView.setAdapter(mTitlesListAdapter);

            // Shows the difference between the publisher's title count and the loaded count, e.g.
            // count 12 with 8 loaded gives "4"; a zero or negative difference hides the label.
            if (titles.size() != Engine.getInstance().currentPublisher.getTitleCount()
                    && (Engine.getInstance().currentPublisher.getTitleCount() - titles.size()) > 0) {

                mMoreTitlesTextView.setText(String.format(Locale.getDefault(),"%s %d %s",
                        getString(R.string.more_titles_1),
                        Engine.getInstance().currentPublisher.getTitleCount() - titles.size(),
                        getString(R.string.more_titles_2)
                ));
                mMoreTitlesTextView.setVisibility(View.VISIBLE);
            }
            else {
                mMoreTitlesTextView.setVisibility(View.GONE);
            }

            // The trending flag is true and ascending false because the query already ordered by
            // page views.
            mTitlesListAdapter.setData(titles, true, false);
        }
        else {
            // Later results replace the data and always hide the more-titles label.
            mTitlesListAdapter.setData(titles, true, false);
            mMoreTitlesTextView.setVisibility(View.GONE);
        }

        // sort tabs only make sense with at least 4 titles
        if (mTitlesList.size() < 4) {
            mTabLayout.setVisibility(View.GONE);
        }
        else {
            mTabLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The title travels through Engine.currentTitle, so it must be set before startActivity; the
     * intent carries no extras.
     */
    private void openTitleDetails(Title currentTitle) {
        Intent goToDetailsIntent = new Intent(this, TitleDetailsActivity.class);
        Engine.getInstance().currentTitle = currentTitle;
        startActivity(goToDetailsIntent);
    }

    final void readNowClicked(Title title) {
        PowFolioHelper.loadIssues(title, 1, new PublisherDetailsActivityFirstIssueCallback(this, title));
    }

    /**
     * Opens the first loaded issue of the title, or shows an error.
     */
    public void onReadNowResult(Title title, List<Issue> objects, ParseException e) {
        // An empty list is treated like an error, so a title with no loaded issues shows the error
        // toast.
        if (e == null && objects != null && objects.size() > 0) {
            // Engine's current issue and title are set before opening the reader, so both refer to
            // the clicked title.
            Engine.getInstance().currentIssue = objects.get(0);
            Engine.getInstance().currentTitle = title;
            IssueReaderHelper.openIssue(objects.get(0), PublisherDetailsActivity.this);
        } else {
            Toast.makeText(PublisherDetailsActivity.this, R.string.error_loading_comic, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog is given no arguments; the selected title is left on Engine.currentTitle just
     * before it is shown.
     */
    final void moreClicked(Title title) {
        Engine.getInstance().currentTitle = title;
        TitleOverflowDialogFragment overflowFragment = new TitleOverflowDialogFragment();
        overflowFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Null until the first titles result has been shown, so a configuration change before that
        // skips the span update.
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.genre_recycler_view_columns));
        }

        // The toolbar background is cleared before the cover is reloaded into its ImageView.
        if (mCurrentPublisher.getCoverImage() != null) {

            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mCollapsingToolbarLayout.setBackground(null);
            } else {
                mCollapsingToolbarLayout.setBackgroundDrawable(null);
            }

            Picasso.with(getApplicationContext()).load(mCurrentPublisher.getCoverImage()
                    .getUrl()).into(mPublisherCoverImageView);
        }
    }

    /**
     * Passing true hides the description (the collapsed state); false shows it unless the
     * description text is empty.
     */
    private void setDescriptionVisibility(Boolean visible) {

        if(visible) {
            mPublisherDescriptionTextView.setVisibility(View.GONE);
        }
        else {
            if(mCurrentPublisher.getDescription().isEmpty()) {
                mPublisherDescriptionTextView.setVisibility(View.GONE);
            }
            else {
                mPublisherDescriptionTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a share link from the publisher's object id and offers it through the system chooser
     * with the publisher name in the subject.
     */
    private void sharePublisher() {
        String publisherShareUrl = String.format(Locale.getDefault(), "%s%s%s",
                "https://share.example/","p/", Engine.getInstance().currentPublisher.getObjectId());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),
                "Explore publisher (%s) in Inkwell.",
                Engine.getInstance().currentPublisher.getPublisherName() ));
        shareIntent.putExtra(Intent.EXTRA_TEXT, publisherShareUrl);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_this_publisher)));
    }

    /**
     * Sorts mTitlesList in place, so the order persists for later tab changes.
     */
    private void sortTitles(int sortType) {

        Boolean isTrending = false;
        Boolean isAscending = false;

        switch(sortType) {

            case SORT_AZ:
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones, e.g. "Zeta" before "alpha".
                Collections.sort(mTitlesList, (Title t1, Title t2) ->

                        t1.getTitleName().compareTo(t2.getTitleName()));
                isAscending = true;
                break;

            // "Latest" sorts descending by the date an issue was last added, so the newest comes
            // first.
            case SORT_LASTEST:
                Collections.sort(mTitlesList, (Title t1, Title t2) ->

                        t2.getIssueLastAddedDate().compareTo(t1.getIssueLastAddedDate()));
                break;
            case SORT_TREDING:

                // Orders by effective page views through Utils.compareIntDesc, matching the
                // query's initial order.
                Collections.sort(mTitlesList, (Title t1, Title t2) ->

                        Utils.compareIntDesc(t1.getEffectivePageViews(), t2.getEffectivePageViews()));
                isTrending = true;
                break;
        }

        // A position matching none of the constants leaves the order unchanged and sends both
        // flags as false.
        if (mTitlesListAdapter != null) {
            mTitlesListAdapter.setData(mTitlesList, isTrending, isAscending);
            // Scrolls back to the top so the first item in the new order is visible.
            mPublisherTitlesRecyclerView.scrollToPosition(0);
        }
    }
}
