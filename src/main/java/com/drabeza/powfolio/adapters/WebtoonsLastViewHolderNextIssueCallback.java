package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from WebtoonsAdapter.WebtoonsLastViewHolder.setUpNextIssue()
 * <p>
 * runs onNextIssueLoaded() with the found issues
 */
final class WebtoonsLastViewHolderNextIssueCallback implements FindCallback<Issue> {

    /**
     * Reference to the holder to be refreshed when the issues are loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder to refresh with the next issue, if any
     */
    WebtoonsLastViewHolderNextIssueCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the found issues are applied to it when the query completes.
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param issues the issues found by the query
     * @param e      an Exception thrown by the query
     */
    @Override
    public void done(final List<Issue> issues, final ParseException e) {
        // An empty list means the query found no issues; it is forwarded together with any
        // exception.
        holder.onNextIssueLoaded(issues, e);
    }

}
