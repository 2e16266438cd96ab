package com.drabeza.powfolio.adapters;

import com.parse.GetDataCallback;
import com.parse.ParseException;

/**
 * Referenced in IssuesRecyclerViewAdapter.onBindViewHolder()
 * <p>
 * Hands the loaded data to IssuesRecyclerViewAdapter.onCoverImageLoaded()
 */
final class IssuesCoverImageCallback implements GetDataCallback {

    /**
     * shared instance, as the callback holds no state
     */
    static final IssuesCoverImageCallback INSTANCE = new IssuesCoverImageCallback();

    /**
     * private constructor for singleton pattern
     */
    private IssuesCoverImageCallback() {
    }

    /**
     * Invoked when the data is loaded
     *
     * @param data  the loaded bytes
     * @param e     exception thrown while loading the data
     */
    @Override
    public void done(final byte[] data, final ParseException e) {

        // The callback holds no state, so this shared instance cannot tell which holder the bytes
        // belong to. The data may be null when the exception is set.
        IssuesRecyclerViewAdapter.onCoverImageLoaded(data, e);

    }

}
