package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Cloud function callback passed from InteractiveWebtoonsAdapter.WebtoonsLastViewHolder.updateOpenIssue()
 * <p>
 * done() hands the returned OpenIssue to holder.onOpenIssueUpdated()
 */
final class InteractiveWebtoonsOpenIssueCallback implements FunctionCallback<OpenIssue> {

    /**
     * the holder to be updated
     */
    private final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder to be updated
     */
    InteractiveWebtoonsOpenIssueCallback(final InteractiveWebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept, so the holder alone decides whether the returned OpenIssue
        // still applies.
        this.holder = holder;
    }

    /**
     * Invoked when the cloud function returns
     *
     * @param openIssue the OpenIssue returned by the cloud function
     * @param e         cloud returning ParseException entered into done if any
     */
    @Override
    public void done(final OpenIssue openIssue, final ParseException e) {
        // The OpenIssue may be null when the exception is set.
        holder.onOpenIssueUpdated(openIssue, e);
    }

}
