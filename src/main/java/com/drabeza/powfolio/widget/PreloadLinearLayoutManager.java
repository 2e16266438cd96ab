package com.drabeza.powfolio.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Linear layout manager that lays out a number of items beyond the visible ones on both sides,
 * so they are loaded before they scroll into view.
 */
public class PreloadLinearLayoutManager extends LinearLayoutManager {

    private int mPreloadItemCount = 0;

    public PreloadLinearLayoutManager(Context context) {
        super(context);
    }

    public void setPreloadItemCount(int preloadItemCount) {
        mPreloadItemCount = preloadItemCount;
    }

    /**
     * The extra space is the preload count times the size of the first laid out item (or of the
     * list itself while it has none).
     */
    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace);
        View first = getChildAt(0);
        int itemSize;
        if (getOrientation() == VERTICAL) {
            itemSize = null != first ? first.getHeight() : getHeight();
        } else {
            itemSize = null != first ? first.getWidth() : getWidth();
        }
        int extra = mPreloadItemCount * itemSize;
        extraLayoutSpace[0] = Math.max(extraLayoutSpace[0], extra);
        extraLayoutSpace[1] = Math.max(extraLayoutSpace[1], extra);
    }
}
