/*
 * Shows a webcomic as one pager fragment per WebcomicPage, from a list supplied later through
 * setPages. Pages marked final get the end fragment. Every other page gets a reading fragment
 * built from its URL, its getEncPass value, its encryption flag, its position and the GL maximum
 * texture size read once in the constructor.
 */
package com.drabeza.powfolio.adapters;

import android.opengl.GLES20;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.drabeza.powfolio.fragments.FinalPageWebComicFragment;
import com.drabeza.powfolio.fragments.ReadWebcomicFragment;
import com.drabeza.powfolio.models.WebcomicPage;

import java.util.ArrayList;
import java.util.List;

public class ReadWebcomicPagerFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Starts empty, so the pager has no positions before setPages is called.
     */
    private List<WebcomicPage> mPages = new ArrayList<>();
    private int mMaxTextureSize;

    public ReadWebcomicPagerFragmentAdapter(FragmentManager fm) {
        super(fm);

        final int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        mMaxTextureSize = maxTextureSize[0];
    }

    public void setPages(List<WebcomicPage> pages) {
        // Keeps the caller's list itself rather than a copy, then tells the pager to reload
        // positions and fragments.
        mPages = pages;
        notifyDataSetChanged();
    }

    public WebcomicPage getPage(int position) {
        return mPages.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        WebcomicPage webcomicPage = mPages.get(position);
        // Marking is per page, so the end fragment appears at whatever position holds a final
        // page.
        if (webcomicPage.isFinal()) {
            return FinalPageWebComicFragment.newInstance();
        } else {
            return ReadWebcomicFragment.newInstance(webcomicPage.getPage().getUrl(), webcomicPage.getPage().getEncPass(), webcomicPage.getPage().isEncrypted(), position, mMaxTextureSize);
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Fragments at positions past the current count are removed in their own transaction
        // before the base class tears them down, as can happen after setPages with a shorter list.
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
