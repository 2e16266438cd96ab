package com.drabeza.powfolio.adapters;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts an even gap around the items of a list or grid: half the space on each side of every
 * item, so neighbouring items are the full space apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mHalfSpace;

    /**
     * @param space the gap in dp
     */
    public SpacesItemDecoration(int space) {
        mHalfSpace = Math.round(space * Resources.getSystem().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHalfSpace, mHalfSpace, mHalfSpace, mHalfSpace);
    }
}
