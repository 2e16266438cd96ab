/*
 * Lists publishers from a Parse query, grouped for the type selected in PublishersActivity
 * (publishers, creators or uploads) into a featured section and an "all" section. The type is read
 * from the activity in onCreate; while the fragment is started, PublisherTypeMessage events on
 * EventBus update it. getPublishers() starts the query, and the two-argument getPublishers handles
 * the result: it stores mPublisherList and creates the adapter on the first load that yields rows.
 * handleDataChanges and onConfigurationChanged rebuild the rows from that stored list, and
 * sortPublishersOnTypes also turns the swipe indicator on and off.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.PublishersListAdapter;
import com.drabeza.powfolio.models.ListingHeader;
import com.drabeza.powfolio.models.ListingItem;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.platform.messages.PublisherTypeMessage;
import com.drabeza.powfolio.screens.BaseActivity;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.drabeza.powfolio.screens.PublishersActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PublishersFragment extends Fragment {

    private RecyclerView mPublishersRecyclerView;
    private TextView mNoPublishersTextView;
    private SwipeRefreshLayout mPublishersSwipeRefresh;
    private PublishersListAdapter mPublisherRecyclerViewAdapter;
    private List<Publisher> mPublisherList;
    /**
     * Holds one of the PublishersActivity TYPE_ constants; any other value makes
     * sortPublishersOnTypes return no rows.
     */
    private int mCurrentPublisherType;

    public static PublishersFragment newInstance() {
        return new PublishersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a PublishersActivity, or the cast throws.
        mCurrentPublisherType = ((PublishersActivity)(Objects.requireNonNull(getActivity()))).getSelectedType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_publishers, container, false);
        findViews(rootView);
        loadViews();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mPublisherRecyclerViewAdapter != null) {
            // The adapter exists only after mPublisherList has been stored, so the rebuild always
            // has a list to work from.
            mPublisherRecyclerViewAdapter.setData(sortPublishersOnTypes(mPublisherList));
        }
    }

    private void findViews(View rootView) {
        mPublishersRecyclerView = rootView.findViewById(R.id.publishersRecyclerView);
        mNoPublishersTextView = rootView.findViewById(R.id.noPublishersTextView);
        mPublishersSwipeRefresh = rootView.findViewById(R.id.publishersSwipeRefresh);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Type changes reach this fragment only while it is registered, between onStart and
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypeChanged(PublisherTypeMessage message) {
        // Before the first load finishes there is no adapter, so the new type is not stored
        // either; the value read in onCreate stays in use. A load that had nothing of the starting
        // type leaves no adapter either, so the loaded list is shown again for the new type.
        if (mPublisherRecyclerViewAdapter != null) {
            mCurrentPublisherType = message.getType();

            handleDataChanges();
        } else if (mPublisherList != null) {
            mCurrentPublisherType = message.getType();
            // This sends the stored list back through the result handler with no error, so the
            // adapter can be created if the new type yields rows.
            getPublishers(mPublisherList, null);
        }
    }

    private void loadViews() {
        // The method reference points to the no-argument overload, which starts a new query.
        mPublishersSwipeRefresh.setOnRefreshListener(this::getPublishers);
        getPublishers();

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) Objects.requireNonNull(((BaseActivity) getActivity()))
                        .toolbar.getLayoutParams();
        // The toolbar scrolls away with the list and comes back on any upward scroll.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        ((BaseActivity) getActivity()).toolbar.setLayoutParams(params);
    }

    /*
        Get Publishers
    */
    private void getPublishers() {
        // The layout is already refreshing only when the user pulled to refresh.
        boolean userRefresh = mPublishersSwipeRefresh.isRefreshing();
        // The indicator is set here so a load started by code also shows it. userRefresh is false
        // on the call from loadViews, because nothing has turned the indicator on yet.
        mPublishersSwipeRefresh.setRefreshing(true);

        ParseQuery<Publisher> query = ParseQuery.getQuery(Publisher.class);
        // Only publishers with at least one title are returned, sorted by name and capped at 1000.
        query.whereGreaterThan("titleCount", 0);
        query.orderByAscending("name");
        query.setLimit(1000);
        // A pull to refresh tries the network first and falls back to the cache; every other load
        // tries the cache first.
        query.setCachePolicy(userRefresh ? ParseQuery.CachePolicy.NETWORK_ELSE_CACHE
                : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Except on a pull to refresh, the cached result is reused for up to 24 hours
        // (86,400,000 ms) before the network is queried again.
        query.setMaxCacheAge(86400000L);


        query.findInBackground(new PublishersCallback(this));
    }

    /**
     * Shows the loaded publishers, or the empty-state message on an error or no result.
     */
    public void getPublishers(List<Publisher> publishers, ParseException e) {
        if(getActivity()==null)
            return;

        // An error, a null result and an empty result all hide the list and show the message; an
        // existing adapter is kept.
        if (e != null || publishers == null || publishers.size() <= 0) {
            showNoResultsMessage();
            mPublishersSwipeRefresh.setRefreshing(false);
            return;
        }

        mPublisherList = publishers;

        if (mPublisherRecyclerViewAdapter == null) {
            // The result can be non-empty yet give no rows when no publisher matches the current
            // type. The adapter then stays null, and onTypeChanged retries with the stored list.
            if(sortPublishersOnTypes(mPublisherList).size() > 0) {
                // A click stores the chosen publisher on the Engine singleton and then opens
                // PublisherDetailsActivity. The listener returns null as its value.
                mPublisherRecyclerViewAdapter = new PublishersListAdapter(publisher -> {
                    Engine.getInstance().currentPublisher = publisher;
                    Intent intent = new Intent(getActivity(), PublisherDetailsActivity.class);
                    Objects.requireNonNull(getActivity()).startActivity(intent);
                    return null;
                });

                mPublishersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                mPublishersRecyclerView.setAdapter(mPublisherRecyclerViewAdapter);
                mPublishersRecyclerView.setVisibility(View.VISIBLE);
                mNoPublishersTextView.setVisibility(View.GONE);

                Objects.requireNonNull(((PublishersListAdapter) Objects.requireNonNull(mPublishersRecyclerView.getAdapter())))
                        .setData(sortPublishersOnTypes(mPublisherList));
                handleDataChanges();
            } else {
                showNoResultsMessage();
            }
        } else {
            handleDataChanges();
        }

        mPublishersSwipeRefresh.setRefreshing(false);
    }

    private List<ListingItem> sortPublishersOnTypes(List<Publisher> publishers) {
        // The indicator is on while the rows are built and turned off before each return.
        mPublishersSwipeRefresh.setRefreshing(true);

        List<Publisher> publisherList = new ArrayList<>();
        List<Publisher> featuredPublisherList = new ArrayList<>();
        List<ListingItem> items = new ArrayList<>();

        if(publishers == null) {
            mPublishersSwipeRefresh.setRefreshing(false);
            return items;
        }

        for (Publisher publisher : publishers) {
            switch (mCurrentPublisherType) {
                case PublishersActivity.TYPE_PUBLISHERS:
                    switch (publisher.getPublisherType()) {
                        case "publisher":
                            publisherList.add(publisher);
                            break;
                        case "featured_publisher":
                            featuredPublisherList.add(publisher);
                            break;
                        default:
                            break;
                    }
                    break;
                case PublishersActivity.TYPE_CREATORS:
                    switch (publisher.getPublisherType()) {
                        case "creator":
                            publisherList.add(publisher);
                            break;
                        case "featured_creator":
                            featuredPublisherList.add(publisher);
                            break;
                        default:
                            break;
                    }
                    break;
                // This branch has no default case; other types fall out of the inner switch
                // unmatched, the same as the explicit default in the branches above.
                case PublishersActivity.TYPE_UPLOAD:
                    switch (publisher.getPublisherType()) {
                        case "ugc":
                            publisherList.add(publisher);
                            break;
                        case "featured_ugc":
                            featuredPublisherList.add(publisher);
                    }
                    break;
                default:
                    break;
            }
        }

        String title1;
        String title2;


        switch (mCurrentPublisherType) {
            case PublishersActivity.TYPE_PUBLISHERS:
                title1 = getString(R.string.featured_publishers);
                title2 = getString(R.string.all_publishers);
                break;
            case PublishersActivity.TYPE_CREATORS:
                title1 = getString(R.string.featured_creators);
                title2 = getString(R.string.all_creators);
                break;
            case PublishersActivity.TYPE_UPLOAD:
                title1 = getString(R.string.featured_upload);
                title2 = getString(R.string.all_upload);
                break;
            default:
                // An unknown type also leaves both lists empty, so these empty titles never appear
                // in a header.
                title1 = "";
                title2 = "";
                break;
        }

        if (featuredPublisherList.size() > 0) {
            items.add(new ListingHeader(title1, android.R.color.white, android.R.color.white, android.R.color.black, ListingItem.VIEW_TYPE_HEADER_FEATURED));

            for (Publisher publisher : featuredPublisherList) {
                items.add(new ListingItem(ListingItem.VIEW_TYPE_FEATURE_ITEM, android.R.color.white, android.R.color.black, publisher));
            }
        }

        // Only the non-featured section is reordered; the featured section keeps the order of the
        // query.
        publisherList = reOrderUgc(publisherList);

        if (publisherList.size() > 0) {
            items.add(new ListingHeader(title2, android.R.color.white, android.R.color.white, android.R.color.black, ListingItem.VIEW_TYPE_HEADER));

            for (Publisher publisher : publisherList) {
                items.add(new ListingItem(ListingItem.VIEW_TYPE_ITEM, android.R.color.white, R.color.graphite_gray, publisher));
            }
        }

        mPublishersSwipeRefresh.setRefreshing(false);

        return items;
    }

    /**
     * Splits the list into publishers that have both a logo and a name, then the rest, keeping the
     * original order within each part. For example, [A without logo, B, C without name] becomes
     * [B, A, C].
     */
    private List<Publisher> reOrderUgc(List<Publisher> publishers) {
        List<Publisher> visibleList = new ArrayList<>();
        List<Publisher> invisibleList = new ArrayList<>();

        for (Publisher publisher : publishers) {
            if (publisher.getLogo() != null && publisher.getPublisherName() != null) {
                visibleList.add(publisher);
            } else {
                invisibleList.add(publisher);
            }
        }

        visibleList.addAll(invisibleList);

        return visibleList;
    }

    /*
        Recycler View Stuff
    */
    private void handleDataChanges() {
        // The caller must already have an adapter; both call sites reach here only when
        // mPublisherRecyclerViewAdapter is set.
        List<ListingItem> items = sortPublishersOnTypes(mPublisherList);

        if (items.size() > 0) {
            mPublisherRecyclerViewAdapter.setData(items);
            mPublishersRecyclerView.setVisibility(View.VISIBLE);
            mNoPublishersTextView.setVisibility(View.GONE);
        } else {
            showNoResultsMessage();
        }
    }

    private void showNoResultsMessage() {
        mNoPublishersTextView.setVisibility(View.VISIBLE);
        mPublishersRecyclerView.setVisibility(View.GONE);
        // The indicator is stopped here too, because the error path in the result handler comes
        // through this method.
        mPublishersSwipeRefresh.setRefreshing(false);
    }
}
