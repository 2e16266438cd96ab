/*
 * A ViewPager page transformer. Pages at or left of the centre stay fully shown at normal size.
 * Pages to the right fade out and shrink in place, and pages beyond one page width either side are
 * hidden.
 */
package com.drabeza.powfolio.widget;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        // Beyond one page to the left, the page is fully transparent.
        if (position < -1.0f) {
            page.setAlpha(0.0f);
        } else if (position <= 0.0f) {
            page.setAlpha(1.0f);
            page.setTranslationX(0.0f);
            page.setScaleX(1.0f);
            page.setScaleY(1.0f);
        } else if (position <= 1.0f) {
            page.setAlpha(1.0f - position);
            // Cancel the default slide so the page fades out in place while shrinking
            page.setTranslationX((-position) * pageWidth);
            // Scale runs from 1 at position 0 down to MIN_SCALE at position 1. Example: at
            // position 0.5 the scale is 0.5 × 0.25 + 0.75 = 0.875 and alpha is 0.5.
            float scaleFactor = ((1.0f - Math.abs(position)) * 0.25f) + MIN_SCALE;
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            page.setAlpha(0.0f);
        }
    }
}
