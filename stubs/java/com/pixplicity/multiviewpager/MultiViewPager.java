// Local stand-in for com.pixplicity.multiviewpager.MultiViewPager, which the registry does not
// serve here.
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager that shows the neighbouring pages beside the current one. The callers make the
 * page narrower than the view with side padding and {@code setClipToPadding(false)}, so the
 * neighbours draw inside the padding; everything else is the plain {@link ViewPager}.
 */
public class MultiViewPager extends ViewPager {

    /**
     * Creates the pager from code.
     */
    public MultiViewPager(Context context) {
        super(context);
    }

    /**
     * Creates the pager when a layout inflates it.
     */
    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
