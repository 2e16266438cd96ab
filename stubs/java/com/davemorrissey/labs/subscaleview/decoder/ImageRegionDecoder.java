// Local stand-in for com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder: the app was
// written against a variant of subsampling-scale-image-view that the registry does not serve.
package com.davemorrissey.labs.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Decodes parts (tiles) of a large image.
 */
public interface ImageRegionDecoder {

    /**
     * Opens the image at the uri and returns its size in pixels.
     */
    Point init(Context context, Uri uri) throws Exception;

    /**
     * Returns the bitmap of one region of the image, in image pixels, decoded at the sample size.
     */
    Bitmap decodeRegion(Rect sRect, int sampleSize);

    /**
     * Returns whether the decoder is open and can decode regions.
     */
    boolean isReady();

    /**
     * Releases the decoder.
     */
    void recycle();
}
