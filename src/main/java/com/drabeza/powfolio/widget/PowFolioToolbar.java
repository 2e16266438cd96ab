/*
 * A Toolbar that shows its title in a child TextView instead of Toolbar's own title. It also
 * exposes two child ImageViews. All three child references stay null until findViews has been
 * called.
 */
package com.drabeza.powfolio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabeza.powfolio.R;

public class PowFolioToolbar extends Toolbar {
    public TextView appBarTitleTextView;
    public ImageView appLogoImageView;
    public ImageView graphyImageView;

    public PowFolioToolbar(Context context) {
        super(context);
    }

    public PowFolioToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PowFolioToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Toolbar's own title is never set here. Until findViews has found appBarTextView, calls to
     * either setTitle overload are silently dropped.
     */
    @Override
    public void setTitle(int resId) {
        if (this.appBarTitleTextView != null) {
            this.appBarTitleTextView.setText(resId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (this.appBarTitleTextView != null) {
            this.appBarTitleTextView.setText(title);
        }
    }

    /**
     * Must run after the child views exist, for example once the toolbar's content has been
     * inflated. Otherwise each lookup returns null and setTitle keeps doing nothing.
     */
    public void findViews() {
        this.appLogoImageView = (ImageView) findViewById(R.id.appLogoImageView);
        this.graphyImageView = (ImageView) findViewById(R.id.graphyImageView);
        this.appBarTitleTextView = (TextView) findViewById(R.id.appBarTextView);
    }
}
