package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from the ReadPagerFragmentAdapter constructor,
 * runs {@link ReadPagerFragmentAdapter#onPagesLoaded}
 */
final class ReadPagerFragmentAdapterCallback implements FindCallback<Issue> {

    /**
     * reference to the parent adapter to be notified of the load
     */
    private final ReadPagerFragmentAdapter adapter;

    /**
     * Constructor
     *
     * @param adapter the parent adapter to be notified of the load
     */
    ReadPagerFragmentAdapterCallback(final ReadPagerFragmentAdapter adapter) {
        // Only the adapter is kept; the page results replace whatever the adapter holds at that
        // moment.
        this.adapter = adapter;
    }

    /**
     * Invoked when the query finishes
     *
     * @param images   the objects found by the query
     * @param e exception thrown by the query
     */
    @Override
    public void done(List<Issue> images, ParseException e) {
        // The raw list and the exception are forwarded unchecked.
        adapter.onPagesLoaded(images, e);
    }
}
