/*
 * A text view that applies the Helvetica Neue Std bold condensed typeface from FontUtils in each
 * of its three constructors, so it is set however the view is created.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.drabeza.powfolio.utils.FontUtils;

public class HelveticaTextView extends AppCompatTextView {
    public HelveticaTextView(Context context) {
        super(context);
        init(context);
    }

    public HelveticaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HelveticaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Skipped in the layout editor preview, where edit mode is true and the font is not
        // loaded.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getHelveticaNeueStdBoldCondensed(context));
        }
    }
}
