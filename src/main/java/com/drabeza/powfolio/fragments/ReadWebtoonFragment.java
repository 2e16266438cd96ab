/*
 * Shows a webtoon issue as a vertical, scrolling list of pages and reports each page as it scrolls
 * into view. The issue comes from the hosting ReadSwipeableWebtoonActivity, and whether it has an
 * audio URL decides which adapter is used. Visibility is tracked in two Boolean arrays indexed by
 * adapter position, where position i stands for page i − 1. Each child attach posts a rescan of
 * the visible range, and newly visible positions go to pageViewed, which records the view and
 * notifies the activity. On destroy, the last reported page is saved locally and to the open-issue
 * record, and the server's stored page number is written back by updateOpenIssue(OpenIssue,
 * ParseException).
 */
package com.drabeza.powfolio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.InteractiveWebtoonsAdapter;
import com.drabeza.powfolio.adapters.WebtoonsAdapter;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.ReadSwipeableWebtoonActivity;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.drabeza.powfolio.widget.PreloadLinearLayoutManager;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;

public class ReadWebtoonFragment extends Fragment {

    public static final String TAG = "ReadWebtoonsIssueActy";
    private RecyclerView mRecyclerView;
    private Issue mCurrentIssue;
    private PreloadLinearLayoutManager mLayoutManager;
    /**
     * The page number saved from the last session, used by loadViews for the initial scroll.
     */
    private int mLoadPageNo;
    private RecyclerView.Adapter mAdapter;
    /**
     * Per-position visibility flags that start null, so the first time a position is seen visible
     * it counts as a change.
     */
    private Boolean[] mPagePrevVisibleState;
    private Boolean[] mPageNewVisibleState;
    /**
     * The last position passed to pageViewed, saved as reading progress when the fragment is
     * destroyed.
     */
    private int mCurrentPage;
    /**
     * Application context kept so the asynchronous save callback can still write the cache after
     * the fragment is detached.
     */
    private Context mAppContext;

    public ReadWebtoonFragment(){ }

    public static ReadWebtoonFragment newInstance() {
        return new ReadWebtoonFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_read_webtoon_issue, container, false);
        findViews(root);

        // The host must be a ReadSwipeableWebtoonActivity, otherwise this cast throws.
        mCurrentIssue = ((ReadSwipeableWebtoonActivity)getActivity()).getIssue();
        if (mCurrentIssue != null) {
            if (null != mCurrentIssue.getPages()) {
                // Both arrays are sized to the page count plus two, giving room for positions 0
                // through pages + 1.
                mPagePrevVisibleState = new Boolean[mCurrentIssue.getPages().size() + 2];
                mPageNewVisibleState = new Boolean[mCurrentIssue.getPages().size() + 2];
                // This is the saved page from the last session. Only values above 0 cause a scroll
                // on open, to the page's own list item.
                mLoadPageNo = OpenIssuesHelper.getOpenIssuePageNumber(mCurrentIssue.getObjectId(), getActivity());
            }
            // The issue is marked opened and the user's view count is incremented before the list
            // is built.
            PowFolioHelper.setIssueWasOpened(mCurrentIssue, mCurrentIssue.getTitle(), SubscriptionHelper.checkCachedSubscriptionStatus(getActivity()));
            PowFolioHelper.incrementUserIssuesViews();

            // loadViews runs only when an issue exists; without one, the list stays empty.
            loadViews();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        // Progress is saved before super.onDestroy.
        updateOpenIssue();
        super.onDestroy();
    }

    private void findViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.webIssueRecyclerView);
    }

    private void loadViews() {
        if (StringUtil.isNullOrEmpty(mCurrentIssue.getAudioUrl())) {
            mAdapter = new WebtoonsAdapter(getActivity(), mCurrentIssue.getPages());
        } else {
            mAdapter = new InteractiveWebtoonsAdapter(getContext(), mCurrentIssue.getPages());
        }
        mLayoutManager = new PreloadLinearLayoutManager(getContext());
        // The layout manager is set to preload five items.
        mLayoutManager.setPreloadItemCount(5);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The scan is deferred to a later main-thread message instead of running inside
                // the attach callback.
                new Handler().post(() -> {
                    int firstVisiblePage = mLayoutManager.findFirstVisibleItemPosition();
                    int lastVisiblePage = mLayoutManager.findLastVisibleItemPosition();
                    for (int i = firstVisiblePage; i <= lastVisiblePage; ++i) {
                        mPageNewVisibleState[i] = true;
                        if (mPageNewVisibleState[i] != mPagePrevVisibleState[i]) {
                            mPagePrevVisibleState[i] = mPageNewVisibleState[i];
                            Log.d(TAG, "Page visible: " + i);
                            // Position 0 is never reported, and position i is passed on as page i
                            // − 1.
                            if (i > 0 && i < mCurrentIssue.getPages().size() + 2) {
                                pageViewed(i - 1);
                            }
                        }
                    }

                    // Positions outside the visible range are reset to false, so scrolling back to
                    // them reports them again.
                    for (int i = 0; i < firstVisiblePage; ++i) {
                        mPageNewVisibleState[i] = false;
                        mPagePrevVisibleState[i] = false;
                    }
                    for (int i = lastVisiblePage + 1; i < mAdapter.getItemCount(); ++i) {
                        mPageNewVisibleState[i] = false;
                        mPagePrevVisibleState[i] = false;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        // The issue is handed to the adapter through a cast that matches the adapter type chosen
        // above.
        if (StringUtil.isNullOrEmpty(mCurrentIssue.getAudioUrl())) {
            ((WebtoonsAdapter)mAdapter).setIssue(mCurrentIssue);
        } else {
            ((InteractiveWebtoonsAdapter)mAdapter).setIssue(mCurrentIssue);
        }
        // Scrolls to the saved page's list position, e.g. saved page 4 → position 5.
        if (mLoadPageNo > 0) {
            mRecyclerView.scrollToPosition(mLoadPageNo + 1);
        }
    }

    // called when a page becomes visible in the list
    public void pageViewed(int position) {
        // The page is recorded, and the activity notified, even when the position is out of range;
        // only the analytics call is bounds-checked.
        mCurrentPage = position;
        if (position >= 0 && position < mCurrentIssue.getPages().size()) {
            try {
                // An IndexOutOfBoundsException from this block is sent to Crashlytics together
                // with the issue id and position.
                PowFolioHelper.pageWasViewedWebtoon(mCurrentIssue, mCurrentIssue.getTitle(), (Page) mCurrentIssue.getPages().get(position), SubscriptionHelper.checkCachedSubscriptionStatus(getContext()));
                Log.d("PageViewed", "pageViewed() called with: position = [" + position + "]" + " for url: " + ((Page) mCurrentIssue.getPages().get(position)).getUrl().replace("jpf", "jpg"));
            } catch (IndexOutOfBoundsException e) {
                Crashlytics.setString("IssueId", mCurrentIssue.getObjectId());
                Crashlytics.setInt("PageNumber", position);
                Crashlytics.logException(e);
            }
        }

        ((ReadSwipeableWebtoonActivity)getActivity()).pageChanged(position);
    }

    private void updateOpenIssue(){
        if (null != mCurrentIssue) {

            // The local cache is written before the open-issue update because that update reads
            // its page numbers back from the cache. getContext() must be non-null here.
            mAppContext = getContext().getApplicationContext();

            // write to local cache
            OpenIssuesHelper.updateLocalCacheForIssue(mCurrentIssue,mCurrentPage , getContext());

            // update open issue table
            OpenIssuesHelper.updateOpenIssue(Engine.getInstance().currentIssue, Engine.getInstance().currentTitle, OpenIssuesHelper.getOpenIssuePageNumber(mCurrentIssue.getObjectId(), getContext()), OpenIssuesHelper.getOpenIssueHighestPageNumber(mCurrentIssue.getObjectId(), getContext()), new ReadWebtoonUpdateCallback(this));
        }

    }

    /**
     * Writes the server's page number to the local cache once the open issue is stored.
     */
    public void updateOpenIssue(OpenIssue openIssue, ParseException e) {
        // Runs only when the save succeeded, and overwrites the local page with the page number
        // the server stored.
        if (null == e) {
            // update local cache again with the stored page number
            OpenIssuesHelper.updateLocalCacheForIssue(mCurrentIssue,openIssue.getPageNumber() , mAppContext);
        }
    }
}
