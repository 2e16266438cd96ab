/*
 * Fetches an image through the given OkHttp client, builds a BitmapRegionDecoder from the stream
 * and then decodes sampled rectangles of it on demand. init must run first: it sets the decoder
 * that the other methods use and returns the full image size. decodeRegion, isReady and recycle
 * synchronize on the instance, so a tile decode and a recycle never overlap.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;
import com.jakewharton.picasso.OkHttp3Downloader;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Tile decoder that fetches the image through the given OkHttp client (and its disk cache).
 */
public class PicassoRegionDecoder implements ImageRegionDecoder {

    private final OkHttpClient mClient;
    private BitmapRegionDecoder mDecoder;

    public PicassoRegionDecoder(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        // A network policy of 0 sets no flags, so the client may answer from its cache or from the
        // network.
        InputStream inputStream = new OkHttp3Downloader(mClient).load(uri, 0).getInputStream();
        try {
            // With isShareable false, the decoder keeps its own copy of the data, so the stream
            // can be closed right after.
            mDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
        } finally {
            inputStream.close();
        }
        return new Point(mDecoder.getWidth(), mDecoder.getHeight());
    }

    @Override
    public synchronized Bitmap decodeRegion(Rect sRect, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 turns a 400x400 source rectangle into a 100x100 bitmap.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = mDecoder.decodeRegion(sRect, options);
        if (null == bitmap) {
            throw new RuntimeException("Region decoder returned null bitmap");
        }
        return bitmap;
    }

    @Override
    public synchronized boolean isReady() {
        return null != mDecoder && !mDecoder.isRecycled();
    }

    @Override
    public synchronized void recycle() {
        mDecoder.recycle();
    }
}
