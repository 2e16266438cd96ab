// Local stand-in for com.davemorrissey.labs.subscaleview.decoder.DecoderFactory: the app was
// written against a variant of subsampling-scale-image-view that the registry does not serve.
package com.davemorrissey.labs.subscaleview.decoder;

/**
 * Makes a new decoder for each image.
 */
public interface DecoderFactory<T> {

    /**
     * Returns a new decoder; called on a background thread.
     */
    T make() throws Exception;
}
