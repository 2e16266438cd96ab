/*
 * Both touch callbacks check one flag before calling the pager's own handling, so a drag can
 * neither start nor continue a page change while the flag is false.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager whose swiping can be switched off; pages can still be changed with setCurrentItem.
 */
public class DisableScrollViewPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public DisableScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && skips super when disabled, so the pager never takes touches away from its
        // children.
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so it goes back to the parent views.
        return mSwipeEnabled && super.onTouchEvent(event);
    }
}
