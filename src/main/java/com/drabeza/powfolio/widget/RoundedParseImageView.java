/*
 * A Parse image view that clips its drawing to a rectangle with rounded corners. The corner radius
 * defaults to 30 pixels and can be changed with setRadius. The clip path is rebuilt on every draw
 * from the current width and height, so a resized view stays rounded.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.parse.ui.widget.ParseImageView;

public class RoundedParseImageView extends ParseImageView {
    private float radius = 30.0f;

    public RoundedParseImageView(Context context) {
        super(context);
    }

    public RoundedParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedParseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 200 by 100 view with radius 30 clips to a rectangle whose corners curve over
        // 30 pixels each way. Everything super.onDraw paints outside that shape is cut off.
        Path path = new Path();
        RectF rect = new RectF(0.0f, 0.0f, getWidth(), getHeight());
        path.addRoundRect(rect, this.radius, this.radius, Path.Direction.CW);
        canvas.clipPath(path);
        // setClipToOutline exists only from API 21. The canvas path clip above applies on every
        // API level.
        if (Build.VERSION.SDK_INT >= 21) {
            setClipToOutline(true);
        }
        super.onDraw(canvas);
    }

    /**
     * No redraw is requested here, so the new radius only appears on the next onDraw.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }
}
