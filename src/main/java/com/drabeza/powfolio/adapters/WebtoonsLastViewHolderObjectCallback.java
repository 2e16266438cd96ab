package com.drabeza.powfolio.adapters;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * get callback passed from the WebtoonsAdapter.WebtoonsLastViewHolder constructor
 * <p>
 * runs onNewObjectLoaded() with the fetched object
 */
final class WebtoonsLastViewHolderObjectCallback
        implements GetCallback<ParseObject> {

    /**
     * Reference to the holder to be refreshed when the object is loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    WebtoonsLastViewHolderObjectCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the object is applied to whatever the holder shows when the get
        // completes.
        this.holder = holder;
    }

    /**
     * Invoked when the object is retrieved
     *
     * @param object the fetched object
     * @param e      an Exception thrown by the query
     */
    @Override
    public void done(final ParseObject object, final ParseException e) {
        // The object may be null when the exception is set.
        holder.onNewObjectLoaded(object, e);
    }

}
