/*
 * Base activity for screens that use the custom PowFolioToolbar instead of the default action bar
 * title. setToolbar must be called after setContentView, since it finds the toolbar in the
 * inflated layout. Every other method checks the toolbar and its child views for null and does
 * nothing when one is missing, so calls made before setToolbar are silently ignored.
 */
package com.drabeza.powfolio.screens;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.widget.PowFolioToolbar;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null when the layout has no view with the toolbar ID.
     */
    public PowFolioToolbar toolbar;

    public void setToolbar() {
        toolbar = (PowFolioToolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            // Becomes the support action bar, with the default title hidden so only the toolbar's
            // own title view shows text.
            setSupportActionBar(toolbar);


            if (null != getSupportActionBar()) {
                // Get rid of default textview
                getSupportActionBar().setDisplayShowTitleEnabled(false);

            }

            // Call findViews to load toolbar views
            toolbar.findViews();
        }
    }

    /**
     * Super is not called, so only the toolbar view changes, and a trailing space is appended:
     * "Profile" becomes "Profile ".
     */
    @Override
    public void setTitle(CharSequence title) {
        if (null != toolbar && null != toolbar.appBarTitleTextView) {
            toolbar.appBarTitleTextView.setText(title + " ");
        }
    }

    /**
     * Passes the resource ID to TextView.setText(int), which resolves the string itself; unlike
     * the CharSequence version, no space is added.
     */
    @Override
    public void setTitle(int title) {
        if (null != toolbar && null != toolbar.appBarTitleTextView) {
            toolbar.appBarTitleTextView.setText(title);
        }
    }

    /**
     * INVISIBLE hides the logo, title and image while keeping their layout space.
     */
    public void setToTransparent() {

        if (null != toolbar) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            if (null != toolbar.appLogoImageView) {
                toolbar.appLogoImageView.setVisibility(View.INVISIBLE);
            }
            if (null != toolbar.appBarTitleTextView) {
                toolbar.appBarTitleTextView.setVisibility(View.INVISIBLE);
            }
            if (null != toolbar.graphyImageView) {
                toolbar.graphyImageView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * White background; hasTitle true shows the title and graphy image and hides the logo, false
     * does the reverse.
     */
    public void setToColor(boolean hasTitle) {

        if (null != toolbar) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
            if (null != toolbar.appLogoImageView) {
                toolbar.appLogoImageView.setVisibility(hasTitle ? View.INVISIBLE : View.VISIBLE);
            }
            if (null != toolbar.appBarTitleTextView) {
                toolbar.appBarTitleTextView.setVisibility(hasTitle ? View.VISIBLE : View.INVISIBLE);
            }
            if (null != toolbar.graphyImageView) {
                toolbar.graphyImageView.setVisibility(hasTitle ? View.VISIBLE : View.INVISIBLE);
            }
        }



    }

}
