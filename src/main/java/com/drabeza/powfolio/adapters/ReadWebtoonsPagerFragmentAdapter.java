/*
 * Gives a pager a fixed number of positions chosen at construction. Each position holds either a
 * webtoon reading fragment or a post-final page. Which position gets the reader depends on the
 * page count and on whether a next item exists.
 */
package com.drabeza.powfolio.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.drabeza.powfolio.fragments.PostFinalPageFragment;
import com.drabeza.powfolio.fragments.ReadWebtoonFragment;

public class ReadWebtoonsPagerFragmentAdapter extends FragmentStatePagerAdapter {

    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private int mPages;
    private boolean mHasNext;

    public ReadWebtoonsPagerFragmentAdapter(FragmentManager fm, int pages, boolean hasNext) {
        super(fm);
        mPages = pages;
        mHasNext = hasNext;
    }

    @Override
    public Fragment getItem(int position) {
        // With 2 positions, the reader is at 0 when hasNext is true and at 1 otherwise, and the
        // other slot gets the post-final page. With 3 positions, the reader is at 1 and positions
        // 0 and 2 get post-final pages. Any count not handled gives post-final pages everywhere.
        switch (mPages) {
            case 2: {
                if (position == 0 && mHasNext || position == 1 && !mHasNext) {
                    return ReadWebtoonFragment.newInstance();
                }
            }
            break;
            case 3: {
                if (position == 1) {
                    return ReadWebtoonFragment.newInstance();
                }
            }
            break;
            // With a single position, the reader is always returned.
            case 1: {
                return ReadWebtoonFragment.newInstance();
            }
        }


        return PostFinalPageFragment.newInstance();
    }

    @Override
    public int getCount() {
        // The count never changes after construction.
        return mPages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
