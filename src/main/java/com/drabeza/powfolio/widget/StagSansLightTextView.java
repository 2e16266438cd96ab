/*
 * Gives a compat text view the light typeface from FontUtils, set after the superclass constructor
 * has read any XML attributes, so it overrides a font family given in the layout.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.drabeza.powfolio.utils.FontUtils;

/**
 * Text view that applies the Stag Sans Light typeface in every constructor.
 */
public class StagSansLightTextView extends AppCompatTextView {
    public StagSansLightTextView(Context context) {
        super(context);
        init(context);
    }

    public StagSansLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StagSansLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Skipped when isInEditMode is true, as in the layout editor preview, so the preview keeps
        // the default typeface and FontUtils is never called there.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getStagSansLightTypeFace(context));
        }
    }
}
