/*
 * Pages through one issue in forward order, followed by a final page and, in some cases, a
 * post-final page. The adapter starts with only the final page added. The constructor then asks
 * for the issue that follows. onPagesLoaded sets isFinalIssue from that answer and calls
 * notifyDataSetChanged, so the count can grow from size+1 to size+2. destroyItem removes fragments
 * whose positions fall past the new count.
 */
package com.drabeza.powfolio.adapters;

import android.opengl.GLES20;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.drabeza.powfolio.fragments.FinalPageFragment;
import com.drabeza.powfolio.fragments.PostFinalPageFragment;
import com.drabeza.powfolio.fragments.ReadPageFragment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.parse.ParseException;

import java.util.List;

public class ReadPagerFragmentAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "ReadPagerFragmentAdd";
    private Issue mCurrentIssue;
    private int mMaxTextureSize;
    /**
     * Starting as true shows no post-final page until the next-issue answer arrives.
     */
    private boolean isFinalIssue = true;

    public ReadPagerFragmentAdapter(FragmentManager fm, Issue currentIssue) {
        super(fm);
        mCurrentIssue = currentIssue;
        final int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        mMaxTextureSize = maxTextureSize[0];
        // Requests the issue after the current one, with a count of 1, through a callback object
        // that wraps this adapter.
        PowFolioHelper.fetchNextIssuesFor(mCurrentIssue, 1, new ReadPagerFragmentAdapterCallback(this));
    }

    /**
     * Decides from the next issue whether the post-final page is shown, then resizes the pager.
     */
    public void onPagesLoaded(List<Issue> objects, ParseException e) {
        // On error nothing changes, so the flag and the page count keep their current values.
        if (e == null) {
            if (objects.size() > 0) {
                // When the next issue's rule is "preview" or "active_subscription", the post-final
                // page is shown only if the cached subscription check returns true. Any other
                // rule, or a null rule, always shows it, and an empty result hides it.
                if (objects.get(0).getAccessRule() != null
                        && (objects.get(0).getAccessRule().equals("preview") || objects.get(0).getAccessRule().equals("active_subscription"))) {
                    isFinalIssue = !SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext());
                } else {
                    isFinalIssue = false;
                }
            } else {
                isFinalIssue = true;
            }
            // Makes the pager read getCount again so the post-final slot appears or disappears.
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem() called with: position = [" + position + "]");
        // With 5 pages, positions 0 to 4 are reading pages, 5 is the final page, and 6, present
        // only when the count is 7, is the post-final page.
        if (position < mCurrentIssue.getPages().size()) {
            return ReadPageFragment.newInstance(position, mMaxTextureSize);
        } else if (position == mCurrentIssue.getPages().size()) {
            return FinalPageFragment.newInstance();
        } else {
            return PostFinalPageFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Either a missing issue or a missing page list gives zero positions.
        if (mCurrentIssue != null && mCurrentIssue.getPages() != null) {
            int size = mCurrentIssue.getPages().size();
            if (isFinalIssue) {
                return size + 1;
            } else {
                return size + 2;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position >= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            if (manager != null) {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commit();
            }
        }
        super.destroyItem(container, position, object);
    }
}
