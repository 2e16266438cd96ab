// Local stand-in for com.davemorrissey.labs.subscaleview.decoder.ImageDecoder: the app was written
// against a variant of subsampling-scale-image-view that the registry does not serve.
package com.davemorrissey.labs.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Decodes a whole image into one bitmap.
 */
public interface ImageDecoder {

    /**
     * Returns the bitmap of the image at the uri; called on a background thread.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;
}
