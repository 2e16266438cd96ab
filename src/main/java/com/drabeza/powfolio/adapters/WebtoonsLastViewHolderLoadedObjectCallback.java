package com.drabeza.powfolio.adapters;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * get callback of WebtoonsAdapter.WebtoonsLastViewHolder
 * <p>
 * runs onLoadedObject() with the fetched object
 */
final class WebtoonsLastViewHolderLoadedObjectCallback implements GetCallback<ParseObject> {

    /**
     * Reference to the holder to be refreshed when the object is loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the query
     */
    WebtoonsLastViewHolderLoadedObjectCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the object is applied to it when the get completes.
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
        holder.onLoadedObject(object, e);
    }
}
