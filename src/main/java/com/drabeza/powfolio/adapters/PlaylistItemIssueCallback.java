package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * get callback of PlaylistItemAdapter
 * <p>
 * "done" hands the issue and fetched object to adapter.onIssueLoaded()
 */
final class PlaylistItemIssueCallback implements GetCallback<ParseObject> {

    /**
     * reference to the parent adapter to be notified of the load
     */
    private final PlaylistItemAdapter adapter;

    /**
     * the issue passed on to the adapter
     */
    private final Issue issue;

    /**
     * Constructor
     *
     * @param adapter the parent adapter to be notified of the load
     * @param issue   the issue passed on to the adapter
     */
    PlaylistItemIssueCallback(final PlaylistItemAdapter adapter,
                              final Issue issue) {
        // The issue is kept so the adapter can pair it with the fetched object.
        this.adapter = adapter;
        this.issue = issue;
    }

    /**
     * Invoked when the Parse data retrieval is complete
     *
     * @param object the object sought
     * @param e      the exception, if any
     */
    @Override
    public void done(final ParseObject object, final ParseException e) {
        // The object may be null when the exception is set.
        adapter.onIssueLoaded(issue, object, e);
    }

}
