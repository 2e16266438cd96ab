package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.ExternalLink;
import com.parse.GetCallback;
import com.parse.ParseException;

/**
 * get callback passed from WebtoonsAdapter.WebtoonsLastViewHolder.setUpExternalLink()
 * <p>
 * onExternalLinkLoaded() receives the fetched link
 */
final class WebtoonsLastViewHolderExternalLinkCallback implements GetCallback<ExternalLink> {

    /**
     * Reference to the holder to be refreshed when the link is loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    WebtoonsLastViewHolderExternalLinkCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the link is applied to it when the get completes.
        this.holder = holder;
    }

    /**
     * Invoked when the link document is retrieved
     *
     * @param link the link document
     * @param e the exception thrown by the query if any
     */
    @Override
    public void done(final ExternalLink link, final ParseException e) {
        // The link may be null when the get fails.
        holder.onExternalLinkLoaded(link, e);
    }

}
