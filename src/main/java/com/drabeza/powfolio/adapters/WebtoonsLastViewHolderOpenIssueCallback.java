package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Cloud function callback passed from WebtoonsAdapter.WebtoonsLastViewHolder.updateOpenIssue()
 * <p>
 * done() hands the returned OpenIssue to holder.onOpenIssueUpdated()
 */
final class WebtoonsLastViewHolderOpenIssueCallback
        implements FunctionCallback<OpenIssue> {

    /**
     * the holder to be updated
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder to be updated
     */
    WebtoonsLastViewHolderOpenIssueCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the returned OpenIssue is applied to it when the call returns.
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
