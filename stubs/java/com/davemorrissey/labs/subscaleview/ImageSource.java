// Local stand-in for com.davemorrissey.labs.subscaleview.ImageSource: the app was written against
// a variant of subsampling-scale-image-view that the registry does not serve.
package com.davemorrissey.labs.subscaleview;

import android.net.Uri;

/**
 * Where {@link SubsamplingScaleImageView} takes its image from.
 */
public final class ImageSource {

    private final Uri mUri;

    private ImageSource(Uri uri) {
        mUri = uri;
    }

    /**
     * Returns a source for the image at the uri, which the view's decoder reads.
     */
    public static ImageSource uri(String uri) {
        return new ImageSource(Uri.parse(uri));
    }

    /**
     * Returns the uri of the image.
     */
    Uri getUri() {
        return mUri;
    }
}
