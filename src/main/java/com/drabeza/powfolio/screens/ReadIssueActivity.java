package com.drabeza.powfolio.screens;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.adapters.ReadPagerFragmentAdapter;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;

import java.util.List;

/**
 * Comic reader: the current issue's pages left to right, one per screen, then the final page and,
 * when another issue follows, the post-final page that leads into it.
 */
public class ReadIssueActivity extends BaseReaderActivity {

    /**
     * Fills the pager from the resume page on.
     */
    @Override
    protected void loadPager() {
        mReadViewPager.setAdapter(new ReadPagerFragmentAdapter(getSupportFragmentManager(), mIssue));
        int startPage = getStartPage();
        mReadViewPager.setCurrentItem(startPage, false);
        mReadViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageChanged(position);
            }
        });
        // The first page shown gets no selection event, so it is counted here.
        pageChanged(startPage);
    }

    /**
     * Counts a view of a real page and saves the progress; the post-final page leads into the next
     * issue.
     */
    private void pageChanged(int position) {
        List<Page> pages = mIssue.getPages();
        if (position > pages.size()) {
            closeReader(true);
            return;
        }

        if (position < pages.size()) {
            PowFolioHelper.pageWasViewed(mIssue, mIssue.getTitle(), pages.get(position),
                    SubscriptionHelper.checkCachedSubscriptionStatus(this));
        }
        updateOpenIssue();
    }

    @Override
    protected int getCurrentPageNumber() {
        return Math.min(mReadViewPager.getCurrentItem(), mIssue.getPages().size() - 1);
    }

    @Override
    protected FindCallback<Comment> getCommentsCountCallback() {
        return new ReadIssueActivityFindCallback(this);
    }

    @Override
    protected FunctionCallback<OpenIssue> getOpenIssueCallback() {
        return new ReadIssueActivityFunctionCallback(this);
    }

    @Override
    protected FindCallback<Issue> getCloseReaderCallback() {
        return this::onCloseReaderResult;
    }
}
