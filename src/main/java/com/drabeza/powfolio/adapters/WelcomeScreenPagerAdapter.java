/*
 * Feeds a welcome slider in which each page shows a foreground and a background image. The
 * drawable names for both come from two string-array resources, and the page count is the length
 * of the foreground array. Names are resolved to drawable ids when a page is created, and pages
 * leave the container when the pager releases them.
 */
package com.drabeza.powfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.widget.RoundedParseImageView;

public class WelcomeScreenPagerAdapter extends PagerAdapter {

    private String[] mResourcesIds;
    private String[] mBgResourcesIds;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public WelcomeScreenPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        // Both arrays are read once. The background array is indexed by the same position, so it
        // needs at least as many entries as the foreground array.
        mResourcesIds = mContext.getResources().getStringArray(R.array.welcome_foregrounds);
        mBgResourcesIds = mContext.getResources().getStringArray(R.array.welcome_backgrounds);
    }

    @Override
    public int getCount() {
        return mResourcesIds != null ? mResourcesIds.length : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View item = mLayoutInflater.inflate(R.layout.welcome_slider_item, container, false);

        RoundedParseImageView imageView = item.findViewById(R.id.welcomeImageView);
        // getIdentifier looks the name up among this package's drawables and returns 0 when none
        // matches.
        imageView.setImageResource(mContext.getResources()
                .getIdentifier(mResourcesIds[position], "drawable", mContext.getPackageName()));

        RoundedParseImageView bgImageView = item.findViewById(R.id.welcomeBgImageView);
        bgImageView.setImageResource(mContext.getResources()
                .getIdentifier(mBgResourcesIds[position], "drawable", mContext.getPackageName()));

        // The view is added here and returned, so isViewFromObject's identity check matches it.
        container.addView(item);

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
