package com.drabeza.powfolio.adapters;

import com.parse.GetDataCallback;
import com.parse.ParseException;

/**
 * data callback of WebtoonsAdapter.WebtoonsLastViewHolder
 * <p>
 * runs onImageLoaded() with the loaded bytes
 */
final class WebtoonsLastViewHolderImageCallback
        implements GetDataCallback {

    /**
     * Reference to the holder to be refreshed when the data is loaded
     */
    private final WebtoonsAdapter.WebtoonsLastViewHolder holder;

    /**
     * Constructor
     *
     * @param holder the holder of the data that can only be populated after the load
     */
    WebtoonsLastViewHolderImageCallback(final WebtoonsAdapter.WebtoonsLastViewHolder holder) {
        // Only the holder is kept; the loaded bytes are applied to whatever it shows at that
        // moment.
        this.holder = holder;
    }

    /**
     * Invoked when the data is loaded
     *
     * @param data the loaded bytes
     * @param e    an Exception thrown while loading
     */
    @Override
    public void done(final byte[] data, final ParseException e) {
        // The data may be null when the exception is set.
        holder.onImageLoaded(data, e);
    }

}
