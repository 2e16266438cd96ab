package com.drabeza.powfolio.screens;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.adapters.ReadMangaPagerFragmentAdapter;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Manga reader: the pages read right to left, so the pager starts at its last position with the
 * first page and ends at position 0 with the final page, or the post-final page that leads into
 * the next issue.
 */
public class ReadMangaIssueActivity extends BaseReaderActivity {

    /**
     * Pager slots after the last page: 1 (final page) or 2 (post-final and final page).
     */
    private int mEndPagesCount;

    /**
     * The pager is built once it is known whether a post-final page is needed.
     */
    @Override
    protected void loadPager() {
        PowFolioHelper.fetchNextIssuesFor(mIssue, 1, new ReadMangaIssueActivityPagerNextIssueCallback(this));
    }

    /**
     * Builds the pager from the next issue lookup, by the same rule as the comic reader: a
     * following issue gets a post-final page, unless it is a preview or subscription issue and the
     * user is not subscribed. On an error there is no post-final page. Then opens at the resume
     * page.
     */
    public void onCreateLookupDone(List<Issue> issues, ParseException e) {
        boolean isFinalIssue = true;
        if (null == e && !issues.isEmpty()) {
            String accessRule = issues.get(0).getAccessRule();
            if (null != accessRule && (accessRule.equals("preview") || accessRule.equals("active_subscription"))) {
                isFinalIssue = !SubscriptionHelper.checkCachedSubscriptionStatus(this);
            } else {
                isFinalIssue = false;
            }
        }
        mEndPagesCount = isFinalIssue ? 1 : 2;

        mReadViewPager.setAdapter(new ReadMangaPagerFragmentAdapter(getSupportFragmentManager(), mIssue, isFinalIssue));
        int startPosition = getPositionForPage(getStartPage());
        mReadViewPager.setCurrentItem(startPosition, false);
        PageChangeListener pageChangeListener = new PageChangeListener();
        mReadViewPager.addOnPageChangeListener(pageChangeListener);
        // The first page shown gets no selection event, so it is counted here.
        pageChangeListener.onPageSelected(startPosition);
    }

    /**
     * Pager position of a page; with 10 pages and a post-final page, page 0 is at position 11.
     */
    private int getPositionForPage(int pageNumber) {
        return mIssue.getPages().size() - 1 - pageNumber + mEndPagesCount;
    }

    /**
     * Page at a pager position; the final and post-final pages count as the last page.
     */
    private int getPageForPosition(int position) {
        return mIssue.getPages().size() - 1 - Math.max(position - mEndPagesCount, 0);
    }

    /**
     * Counts page views and saves the progress as the reader swipes; reaching the post-final page
     * looks the next issue up to move on to it.
     */
    public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            if (mEndPagesCount == 2 && position == 0) {
                PowFolioHelper.fetchNextIssuesFor(mIssue, 1, new ReadMangaIssueActivityPostFinalPageCallback(this));
                return;
            }

            if (position >= mEndPagesCount) {
                PowFolioHelper.pageWasViewed(mIssue, mIssue.getTitle(), mIssue.getPages().get(getPageForPosition(position)),
                        SubscriptionHelper.checkCachedSubscriptionStatus(ReadMangaIssueActivity.this));
            }
            updateOpenIssue();
        }

        /**
         * Moves on to the next issue, or back to the final page when there is none to go to.
         */
        public void onPageSelectedResult(List<Issue> issues, ParseException e) {
            if (null == e && !issues.isEmpty()) {
                closeReader(true);
            } else {
                mReadViewPager.setCurrentItem(1, true);
            }
        }
    }

    @Override
    protected int getCurrentPageNumber() {
        return getPageForPosition(mReadViewPager.getCurrentItem());
    }

    @Override
    protected FindCallback<Comment> getCommentsCountCallback() {
        return new ReadMangaIssueActivityCommentsCountCallback(this);
    }

    @Override
    protected FunctionCallback<OpenIssue> getOpenIssueCallback() {
        return new ReadMangaIssueActivityFunctionCallback(this);
    }

    @Override
    protected FindCallback<Issue> getCloseReaderCallback() {
        return new ReadMangaIssueActivityCloseReaderCallback(this);
    }
}
