package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.ReadWebtoonsPagerFragmentAdapter;
import com.drabeza.powfolio.adapters.ReaderPagerAdapter;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Reader for webtoons: the issue scrolls vertically in a ReadWebtoonFragment, and swiping sideways
 * past it onto the page for the previous or next issue opens that issue.
 */
public class ReadSwipeableWebtoonActivity extends BaseActivity
        implements ReaderPagerAdapter.ViewPagerControlCallbacks {

    public static final String TAG = "ReadSwipeableWebtoon";

    /** Extras set by the screens that open an issue at a given page (push, short link, feed). */
    private static final String IS_OPEN_ISSUE = "IsOpenIssue";
    private static final String IS_OPEN_ISSUE_PAGE_NO = "IsOpenIssuePageNo";

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private Issue mIssue;
    private ViewPager mReadViewPager;
    private View mTopControlsLayout;
    private TextView mCommentsCountTextView;

    private boolean mHasPrevIssue;
    private boolean mHasNextIssue;
    /** Pager position of the reader fragment: 1 when a previous issue page comes first, else 0. */
    private int mReaderPosition;

    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mTopControlsLayout.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_swipeable_webtoon);

        setToolbar();
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViews();
        init();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar shows on opening and hides after a while; toggle() brings it back.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeReader(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void findViews() {
        mReadViewPager = (ViewPager) findViewById(R.id.webtoonViewPager);
        mTopControlsLayout = findViewById(R.id.fullscreen_content_controls);
        mCommentsCountTextView = (TextView) findViewById(R.id.commentsCountTextView);
    }

    private void init() {
        mIssue = Engine.getInstance().currentIssue;
        // Without a current issue there is nothing to read, so the screen closes straight away.
        if (null == mIssue) {
            Toast.makeText(this, R.string.error_loading_comic, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Reading changes the issue's progress, so the caller refreshes its row (request 101)
        // however the reader is left.
        setResult(Activity.RESULT_OK);

        Engine.getInstance().viewPagerControlCallbacks = this;

        // A push or short link names the page to open at. ReadWebtoonFragment resumes at the
        // issue's cached open page, so that page becomes the open page first.
        if (getIntent().getBooleanExtra(IS_OPEN_ISSUE, false) && getIntent().hasExtra(IS_OPEN_ISSUE_PAGE_NO)) {
            OpenIssuesHelper.updateLocalCacheForIssue(mIssue, getIntent().getIntExtra(IS_OPEN_ISSUE_PAGE_NO, 0), this);
            updateOpenIssue();
        }

        // The initial lookup: is there an issue after this one
        PowFolioHelper.fetchNextIssuesFor(mIssue, 1, new ReadWebtoonsIssueActivityFindCallback(this, mIssue.getObjectId()));
    }

    /**
     * Notes whether a next issue exists, then looks for a previous one.
     */
    public void onCreateLookupDone(String issueId, List<Issue> nextIssues, ParseException e) {
        if (null != e) {
            Log.e(TAG, "Next issue lookup failed for issue " + issueId, e);
        }
        mHasNextIssue = null == e && !nextIssues.isEmpty();

        PowFolioHelper.fetchPrevIssuesFor(mIssue, 1, new ReadSwipeableWebtoonActivityPrevIssueCallback(this));
    }

    /**
     * Notes whether a previous issue exists; with both neighbours known the reader is set up.
     */
    public void onInitResult(List<Issue> prevIssues, ParseException e) {
        mHasPrevIssue = null == e && !prevIssues.isEmpty();

        // The lookups may answer after the reader was closed; its fragments can't be added then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loadViews();
    }

    private void loadViews() {
        // One slot for the reader, plus one for each neighbouring issue.
        int pages = 1 + (mHasPrevIssue ? 1 : 0) + (mHasNextIssue ? 1 : 0);
        mReaderPosition = mHasPrevIssue ? 1 : 0;

        mReadViewPager.setAdapter(new ReadWebtoonsPagerFragmentAdapter(getSupportFragmentManager(), pages, mHasNextIssue));
        mReadViewPager.setCurrentItem(mReaderPosition, false);
        mReadViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != mReaderPosition) {
                    openSwipedIssue(position > mReaderPosition);
                }
            }
        });

        mIssue.getTitle().fetchIfNeededInBackground(new ReadSwipeableWebtoonActivityGetCallback(this));
        loadCommentsCount();
    }

    /**
     * Shows the name of the fetched title.
     */
    public void onViewsLoaded(Title title, ParseException e) {
        if (null == e) {
            setTitle(title.getTitleName());
        }
    }

    private void loadCommentsCount() {
        ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
        query.whereEqualTo(Comment.ISSUE, mIssue);
        query.setLimit(1000);
        query.findInBackground(new ReadSwipeableWebtoonActivityCommentsCountCallback(this));

        mCommentsCountTextView.setOnClickListener(v -> {
            // The comments screen reads the issue from the Engine, which is this reader's issue.
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra(CommentsActivity.COMMENTS_FOR, CommentsActivity.COMMENTS_ISSUE);
            intent.putExtra(CommentsActivity.COMMENTS_PAGE_NO, 0);
            startActivity(intent);
        });
    }

    /**
     * Shows how many comments the issue has.
     */
    public void onCommentsCountLoaded(List<Comment> comments, ParseException e) {
        if (null == e) {
            mCommentsCountTextView.setText(getString(R.string.comments_x, String.valueOf(comments.size())));
        }
    }

    /**
     * Opens the issue before or after this one once the pager reaches its page. The screen that
     * opened the reader picks it when it registered next issue callbacks; otherwise it is looked up.
     */
    private void openSwipedIssue(final boolean next) {
        final ReaderPagerAdapter.NextIssueCallbacks nextIssueCallbacks = Engine.getInstance().nextIssueCallbacks;
        if (null != nextIssueCallbacks && (next ? nextIssueCallbacks.hasNextIssue() : nextIssueCallbacks.hasPrevIssue())) {
            // As in the other readers, the issue opens after this reader has finished.
            new Handler().postDelayed(() -> {
                if (next) {
                    nextIssueCallbacks.openNextIssue();
                } else {
                    nextIssueCallbacks.openPrevIssue();
                }
            }, 2000);
            finish();
        } else if (next) {
            PowFolioHelper.fetchNextIssuesFor(mIssue, 1, new ReadSwipeableWebtoonActivitySwipedIssueCallback(this));
        } else {
            PowFolioHelper.fetchPrevIssuesFor(mIssue, 1, new ReadSwipeableWebtoonActivitySwipedIssueCallback(this));
        }
    }

    /**
     * Opens the issue found for the page the pager reached, through IssueReaderHelper and so with
     * its checks.
     */
    public void onLookupDone(List<Issue> issues, ParseException e) {
        if (isFinishing()) {
            return;
        }
        // Nothing to open, or the user went back to the reader meanwhile.
        if (null != e || issues.isEmpty() || mReadViewPager.getCurrentItem() == mReaderPosition) {
            mReadViewPager.setCurrentItem(mReaderPosition, true);
            return;
        }

        Issue issue = issues.get(0);
        IssueReaderHelper.openIssue(issue, this);

        // IssueReaderHelper makes the issue current when it starts its reader. If the issue may not
        // be opened, it has told the user why and this reader stays; if it still has to load the
        // pages, the new reader opens over this one.
        if (issue == Engine.getInstance().currentIssue) {
            finish();
        } else {
            mReadViewPager.setCurrentItem(mReaderPosition, true);
        }
    }

    /**
     * Saves the issue's cached open page to the server.
     */
    private void updateOpenIssue() {
        OpenIssuesHelper.updateOpenIssue(mIssue,
                mIssue.getTitle(),
                OpenIssuesHelper.getOpenIssuePageNumber(mIssue.getObjectId(), this),
                OpenIssuesHelper.getOpenIssueHighestPageNumber(mIssue.getObjectId(), this),
                new ReadWebtoonsIssueActivityFunctionCallback(this));
    }

    /**
     * Brings the local cache in line with the open issue the server sends back.
     */
    public void onOpenIssueUpdated(OpenIssue openIssue, ParseException e) {
        if (null == e) {
            OpenIssuesHelper.updateLocalCacheForIssue(mIssue, openIssue.getPageNumber(), this);
        }
    }

    /**
     * Called by ReadWebtoonFragment for each item that comes into view; real pages count as pages
     * the user viewed (ReadWebtoonFragment records the page view itself).
     */
    public void pageChanged(int position) {
        if (position < mIssue.getPages().size()) {
            PowFolioHelper.incrementUserPageViews();
        }
    }

    public Issue getIssue() {
        return mIssue;
    }

    public boolean hasNextIssue() {
        return mHasNextIssue;
    }

    /**
     * Moves the pager to the next issue's page, which opens that issue.
     */
    public void swipeNextIssue() {
        mReadViewPager.setCurrentItem(mReaderPosition + 1, true);
    }

    /**
     * Opens the details of a recommended title.
     */
    public void openOtherTitle(Title title) {
        Engine.getInstance().currentTitle = title;
        startActivity(new Intent(this, TitleDetailsActivity.class));
    }

    @Override
    public void toggle() {
        mHideHandler.removeCallbacks(mHideRunnable);
        if (mTopControlsLayout.getVisibility() == View.VISIBLE) {
            mTopControlsLayout.setVisibility(View.GONE);
        } else {
            mTopControlsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateViewPagerState(float scale, float swipeDirection, int pageNumber) {}

    @Override
    public void closeReader(boolean gotoNextPage) {
        final ReaderPagerAdapter.NextIssueCallbacks nextIssueCallbacks = Engine.getInstance().nextIssueCallbacks;
        if (gotoNextPage && null != nextIssueCallbacks) {
            // The next issue opens 2000 ms later, after this reader has finished.
            new Handler().postDelayed(nextIssueCallbacks::openNextIssue, 2000);
        }
        finish();
    }
}
