/*
 * Hosts a PublishersFragment under a tab row and tells listeners which type is selected by posting
 * a PublisherTypeMessage on the default EventBus. The starting tab comes from the intent's "type"
 * extra, defaulting to TYPE_PUBLISHERS.
 */
package com.drabeza.powfolio.screens;

import android.os.Bundle;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.fragments.PublishersFragment;
import com.drabeza.powfolio.platform.messages.PublisherTypeMessage;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * List of all Publishers.
 */
public class PublishersActivity extends BaseActivity {

    public static final String TYPE_SELECTED = "type";
    /**
     * These type values are also used as tab indexes in loadViews.
     */
    public static final int TYPE_PUBLISHERS = 0;
    public static final int TYPE_CREATORS = 1;
    public static final int TYPE_UPLOAD = 2;

    private TabLayout mTabLayout;
    private int mSelectedType = TYPE_PUBLISHERS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishers);
        setToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null) {
            // Without extras, or without this key, the screen starts on the publishers tab.
            mSelectedType = getIntent().getExtras().getInt(TYPE_SELECTED, TYPE_PUBLISHERS);
        }

        findViews();
        // Selecting the tab inside loadViews happens before the fragment transaction below is
        // committed.
        loadViews();

        // replace swaps out any fragment already in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.publishersContent, PublishersFragment.newInstance()).commit();

        toolbar.setTitle(R.string.menu_publishers_creators);

    }

    private void findViews() {
        mTabLayout = findViewById(com.graphite.graphitecomics.R.id.tabLayout);
    }

    private void loadViews() {
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                EventBus.getDefault().post(new PublisherTypeMessage(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Selecting a tab other than the current one fires onTabSelected and posts its message;
        // selecting the already-selected tab calls onTabReselected, which posts nothing.
        mTabLayout.getTabAt(mSelectedType).select();
    }

    /**
     * Returns the type read from the intent in onCreate; later tab changes do not update it.
     */
    public int getSelectedType() {
        return mSelectedType;
    }
}
