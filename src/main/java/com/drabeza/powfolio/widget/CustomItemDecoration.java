/*
 * Draws a horizontal divider under each visible RecyclerView child. The divider is either the
 * theme's listDivider drawable or a given drawable resource. The divider spans the parent's width
 * inside its left and right padding, and sits just below the child's bottom margin.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class CustomItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = {android.R.attr.listDivider};
    private Drawable divider;

    public CustomItemDecoration(Context context) {
        // Reads android.R.attr.listDivider from the context's theme. Index 0 refers to the only
        // attribute in ATTRS. The TypedArray is recycled right after, because only the drawable is
        // kept.
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        this.divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public CustomItemDecoration(Context context, int resId) {
        this.divider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // Only attached children are looped over, so the last visible item also gets a divider.
        // Example: bottom 200, bottomMargin 8 and an intrinsic height of 2 give a divider from y
        // 208 to 210.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            this.divider.setBounds(left, top, right, this.divider.getIntrinsicHeight() + top);
            this.divider.draw(canvas);
        }
    }
}
