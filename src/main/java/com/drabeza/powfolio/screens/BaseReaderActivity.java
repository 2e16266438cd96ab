package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.ReaderPagerAdapter;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

/**
 * What the page by page readers (comics and manga) share: the current issue in a pager, the
 * controls with the names and the comment count, resuming, saving the progress and closing into
 * the next issue. The reader builds its pager and maps the pager position onto a page.
 */
public abstract class BaseReaderActivity extends BaseActivity implements ReaderPagerAdapter.ViewPagerControlCallbacks {

    /**
     * Extras set by the callers that open an issue where the reader left off.
     */
    private static final String IS_OPEN_ISSUE = "IsOpenIssue";
    private static final String IS_OPEN_ISSUE_PAGE_NO = "IsOpenIssuePageNo";

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY_PART_1 = 2500;

    protected Issue mIssue;
    protected ViewPager mReadViewPager;
    private View mTopControlsLayout;
    private TextView mTitleTextView;
    private TextView mIssueTextView;
    private TextView mCommentsTextView;

    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = this::hide;

    /**
     * Builds the pager and opens it at the resume page (getStartPage), or starts what does.
     */
    protected abstract void loadPager();

    /**
     * The page shown now, the final pages counting as the last page.
     */
    protected abstract int getCurrentPageNumber();

    /**
     * The callbacks that hand the comment count, the saved open issue and the issue to move on to
     * back to the reader (onCommentsCountLoaded, onOpenIssueUpdated, onCloseReaderResult).
     */
    protected abstract FindCallback<Comment> getCommentsCountCallback();

    protected abstract FunctionCallback<OpenIssue> getOpenIssueCallback();

    protected abstract FindCallback<Issue> getCloseReaderCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_issue);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.reader_dark));
        }

        findViews();

        mIssue = Engine.getInstance().currentIssue;
        // Without a current issue there is nothing to read, so the screen closes straight away.
        if (null == mIssue) {
            Toast.makeText(this, R.string.error_loading_comic, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initListeners();
        loadViews();

        PowFolioHelper.setIssueWasOpened(mIssue, mIssue.getTitle(), SubscriptionHelper.checkCachedSubscriptionStatus(this));
        PowFolioHelper.incrementUserIssuesViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    private void findViews() {
        mReadViewPager = findViewById(R.id.readerViewPager);
        mTopControlsLayout = findViewById(R.id.fullscreen_content_controls);
        mTitleTextView = findViewById(R.id.titleTextView);
        mIssueTextView = findViewById(R.id.issueNameTextView);
        mCommentsTextView = findViewById(R.id.readerCommentsTextView);
    }

    private void initListeners() {
        findViewById(R.id.closeImageButton).setOnClickListener(v -> closeReader(false));

        findViewById(R.id.readerCommentsLayout).setOnClickListener(v -> {
            // The comments screen reads its issue from the engine.
            Engine.getInstance().currentIssue = mIssue;
            Intent commentsIntent = new Intent(this, CommentsActivity.class);
            commentsIntent.putExtra(CommentsActivity.COMMENTS_FOR, CommentsActivity.COMMENTS_ISSUE);
            startActivity(commentsIntent);
        });

        // The "to title" link appears only when nobody registered a next issue handler.
        TextView toTitleTextView = findViewById(R.id.toTitleTextView);
        if (null == Engine.getInstance().nextIssueCallbacks) {
            toTitleTextView.setVisibility(View.VISIBLE);
            toTitleTextView.setOnClickListener(v -> {
                startActivity(new Intent(this, TitleDetailsActivity.class));
                closeReader(false);
            });
        } else {
            toTitleTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the pager, the toolbar names and the comment count.
     */
    private void loadViews() {
        Engine.getInstance().viewPagerControlCallbacks = this;

        loadPager();

        mIssue.getTitle().<Title>fetchIfNeededInBackground((title, e) -> {
            if (null == e) {
                mTitleTextView.setText(title.getTitleName());
            }
        });
        mIssueTextView.setText(mIssue.getNumberToString() + ". " + mIssue.getIssueName());

        ParseQuery<Comment> commentsQuery = ParseQuery.getQuery(Comment.class);
        commentsQuery.whereEqualTo(Comment.ISSUE, mIssue);
        commentsQuery.findInBackground(getCommentsCountCallback());
    }

    /**
     * Shows how many comments the issue has.
     */
    public void onCommentsCountLoaded(List<Comment> comments, ParseException e) {
        if (null == e) {
            mCommentsTextView.setText(String.valueOf(comments.size()));
        }
    }

    /**
     * The page to open at: the page the caller passed, else the locally saved one, for an issue
     * opened to be continued; the first page otherwise, and for a finished (-90) or unknown page.
     */
    protected int getStartPage() {
        int pageNumber = 0;
        if (getIntent().getBooleanExtra(IS_OPEN_ISSUE, false)) {
            pageNumber = getIntent().getIntExtra(IS_OPEN_ISSUE_PAGE_NO,
                    OpenIssuesHelper.getOpenIssuePageNumber(mIssue.getObjectId(), this));
        }
        return pageNumber >= 0 && pageNumber < mIssue.getPages().size() ? pageNumber : 0;
    }

    /**
     * Updates "Open issues" with the page shown. Nothing is saved before the pager is built.
     */
    protected void updateOpenIssue() {
        if (null == mReadViewPager.getAdapter()) {
            return;
        }

        // The local cache is written first because the server update reads its page numbers from
        // it.
        OpenIssuesHelper.updateLocalCacheForIssue(mIssue, getCurrentPageNumber(), this);
        OpenIssuesHelper.updateOpenIssue(mIssue,
                mIssue.getTitle(),
                OpenIssuesHelper.getOpenIssuePageNumber(mIssue.getObjectId(), this),
                OpenIssuesHelper.getOpenIssueHighestPageNumber(mIssue.getObjectId(), this),
                getOpenIssueCallback());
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
     * The issue being read; the page fragments take their pages from it.
     */
    public Issue getIssue() {
        return mIssue;
    }

    /**
     * Opens the details of a title recommended on the final page.
     */
    public void openOtherTitle(Title title) {
        Engine.getInstance().currentTitle = title;
        startActivity(new Intent(this, TitleDetailsActivity.class));
    }

    @Override
    public void onBackPressed() {
        closeReader(false);
    }

    /**
     * Saves the progress and finishes with RESULT_OK. With gotoNextPage the next issue opens: through
     * the registered next issue handler, else the one following this issue by number.
     */
    @Override
    public void closeReader(boolean gotoNextPage) {
        updateOpenIssue();
        closeActivityForResult();

        if (gotoNextPage) {
            if (null != Engine.getInstance().nextIssueCallbacks) {
                // The next issue opens 2000 ms later, after this reader has finished.
                new Handler().postDelayed(() -> Engine.getInstance().nextIssueCallbacks.openNextIssue(), 2000);
            } else {
                PowFolioHelper.fetchNextIssuesFor(mIssue, 1, getCloseReaderCallback());
                return;
            }
        }
        finish();
    }

    /**
     * Opens the issue that follows this one (the reader's gating applies), then finishes.
     */
    public void onCloseReaderResult(List<Issue> issues, ParseException e) {
        if (null == e && !issues.isEmpty()) {
            IssueReaderHelper.openIssue(issues.get(0), this);
        }
        finish();
    }

    private void closeActivityForResult() {
        // When embedded in a parent activity the result is given to the parent instead.
        if (null == getParent()) {
            setResult(Activity.RESULT_OK);
        } else {
            getParent().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Nothing to do: the page view keeps pan gestures from the pager while it is zoomed in.
     */
    @Override
    public void updateViewPagerState(float scale, float swipeDirection, int pageNumber) {}

    @Override
    public void toggle() {
        if (mTopControlsLayout.getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private void hide() {
        mTopControlsLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the controls and hides them again after UI_ANIMATION_DELAY_PART_1 ms.
     */
    private void show() {
        mTopControlsLayout.setVisibility(View.VISIBLE);
        delayedHide(UI_ANIMATION_DELAY_PART_1);
    }
}
