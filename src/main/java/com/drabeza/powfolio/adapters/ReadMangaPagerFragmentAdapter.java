/*
 * Feeds a ViewPager with one issue's pages in reverse order. It puts a final page at position 0
 * when the issue is the final one. Otherwise a post-final page comes first and the final page
 * second. The GL maximum texture size is read once in the constructor and passed to every page
 * fragment.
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

public class ReadMangaPagerFragmentAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "MangaPagerFgmntAdapter";
    private Issue mCurrentIssue;
    private int mMaxTextureSize;
    private boolean isFinalIssue;


    public ReadMangaPagerFragmentAdapter(FragmentManager fm, Issue currentIssue, boolean isFinalIssue) {
        super(fm);
        mCurrentIssue = currentIssue;
        // glGetIntegerv writes its result into an array at the given offset, so a one-element
        // array receives the value.
        final int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        mMaxTextureSize = maxTextureSize[0];
        this.isFinalIssue = isFinalIssue;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem() called with: position = [" + position + "]");
        // Only the leading positions get special fragments; every other position falls through to
        // a reading page.
        if (isFinalIssue) {
            if (position == 0) {
                return FinalPageFragment.newInstance();
            }
        } else {
            if (position == 0) {
                return PostFinalPageFragment.newInstance();
            } else if (position == 1) {
                return FinalPageFragment.newInstance();
            }
        }
        Log.d(TAG, "Position: " + (mCurrentIssue.getPages().size() - position));
        // Maps positions to page indices from last to first. For example, with 10 pages and
        // isFinalIssue false, position 2 gives 10-2+1=9 and the last position, 11, gives 0. With
        // isFinalIssue true, position 1 gives 9 and position 10 gives 0.
        return ReadPageFragment.newInstance(mCurrentIssue.getPages().size() - position + (isFinalIssue ? 0 : 1), mMaxTextureSize);

    }

    @Override
    public int getCount() {
        // Adds one slot for the final page, or two when the post-final page is also shown. A
        // missing issue yields zero positions.
        if (mCurrentIssue != null) {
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
        // A position at or past the current count belongs to a page dropped after the count
        // shrank. Its fragment is removed from its manager in a separate transaction, and then the
        // base class runs its usual teardown.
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
