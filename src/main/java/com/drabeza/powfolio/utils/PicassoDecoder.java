package com.drabeza.powfolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;
import com.squareup.picasso.Picasso;

/**
 * Whole-image decoder that loads its url through Picasso; the uri passed in is not used.
 */
public class PicassoDecoder implements ImageDecoder {

    private final String mUrl;
    private final Picasso mPicasso;

    public PicassoDecoder(String url, Picasso picasso) {
        mUrl = url;
        mPicasso = picasso;
    }

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        return mPicasso.load(mUrl).get();
    }
}
