/*
 * A progress bar that, on API 21 or higher, swaps in the app's loading_graphy indeterminate
 * drawable and the loading_graphy_bg background. All three constructors run the same init.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.platform.PowFolio;

public class GraphyProgressBar extends ProgressBar {
    public GraphyProgressBar(Context context) {
        super(context);
        init();
    }

    public GraphyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Context.getDrawable(int) exists only from API 21. Below that, both the indeterminate
        // drawable and the background stay at the platform defaults. The indeterminate drawable is
        // loaded through PowFolio.getAppContext, not the view's own context.
        if (Build.VERSION.SDK_INT >= 21) {
            setIndeterminateDrawable(PowFolio.getAppContext().getDrawable(R.drawable.loading_graphy));
            setBackground(getResources().getDrawable(R.drawable.loading_graphy_bg));
        }
    }
}
