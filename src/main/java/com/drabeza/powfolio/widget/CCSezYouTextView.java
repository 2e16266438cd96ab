/*
 * A text view that applies the typeface from FontUtils.getCcSezYouTypeFace. Each of the three
 * constructors runs init, so views inflated from XML and views built in code get the same font.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.drabeza.powfolio.utils.FontUtils;

public class CCSezYouTextView extends AppCompatTextView {
    public CCSezYouTextView(Context context) {
        super(context);
        init(context);
    }

    public CCSezYouTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CCSezYouTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The layout editor preview reports edit mode, and in that case the view keeps its default
        // typeface instead of loading the font.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getCcSezYouTypeFace(context));
        }
    }
}
