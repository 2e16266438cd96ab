package com.drabeza.powfolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

import okhttp3.OkHttpClient;

/**
 * Tile decoder for the page view: the page comes from the offline store or the cache (see
 * FileUtils.getImageFile), decrypted when the page is encrypted.
 */
public class CustomImageRegionDecoder implements ImageRegionDecoder {

    private final OkHttpClient mClient;
    private final Uri mUri;
    private final boolean mIsEncrypted;
    private final String mEncPass;
    private BitmapRegionDecoder mDecoder;

    /**
     * The uri given here is the one read; the uri passed to init is not used.
     */
    public CustomImageRegionDecoder(OkHttpClient client, Uri uri, boolean isEncrypted, String encPass) {
        mClient = client;
        mUri = uri;
        mIsEncrypted = isEncrypted;
        mEncPass = encPass;
    }

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        byte[] data = FileUtils.getImageFile(context, mUri.toString(), mClient, mIsEncrypted, mEncPass);
        mDecoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
        return new Point(mDecoder.getWidth(), mDecoder.getHeight());
    }

    @Override
    public synchronized Bitmap decodeRegion(Rect sRect, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = mDecoder.decodeRegion(sRect, options);
        if (null == bitmap) {
            throw new RuntimeException("Region decoder returned null bitmap for " + mUri);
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
