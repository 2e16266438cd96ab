package com.drabeza.powfolio.adapters;

import android.app.ProgressDialog;

import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.Page;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callback passed from ActivityFeedAdapter.handleNewPageActivity()
 * <p>
 * find query callback that runs onNewPageActivityLoaded()
 */
final class ActivityFeedNewPageCallback implements FindCallback<Page> {

    /**
     * the adapter to be notified
     */
    private final ActivityFeedAdapter adapter;

    /**
     * the progress dialog handed to the adapter
     */
    private final ProgressDialog progressDialog;

    /**
     * the counter handed to the adapter
     */
    private final AtomicInteger counter;

    /**
     * the activity handed to the adapter
     */
    private final Activity activity;

    /**
     * Constructor
     * @param adapter the adapter to be notified
     * @param progressDialog the progress dialog handed to the adapter
     * @param counter the counter handed to the adapter
     * @param activity the activity handed to the adapter
     */
    ActivityFeedNewPageCallback(final ActivityFeedAdapter adapter,
                                final ProgressDialog progressDialog,
                                final AtomicInteger counter,
                                final Activity activity) {
        // The same progress dialog and counter objects are shared with the adapter rather than
        // copied, so other pending callbacks that hold them see the same state.
        this.adapter = adapter;
        this.progressDialog = progressDialog;
        this.counter = counter;
        this.activity = activity;
    }

    /**
     * Invoked when the query finishes
     * @param activities the objects found by the query
     * @param e the exception thrown, if any, by the query
     */
    @Override
    public void done(final List<Page> activities,
                     final ParseException e) {

        // The counter is passed by reference; any increment or decrement the adapter makes is seen
        // by every callback that shares it, and the adapter gets the exception as well as the
        // results.
        adapter.onNewPageActivityLoaded(progressDialog, counter, activity, activities, e);

    }

}
