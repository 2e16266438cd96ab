package com.drabeza.powfolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;

import okhttp3.OkHttpClient;

/**
 * Whole-image decoder for the page view: the page comes from the offline store or the cache (see
 * FileUtils.getImageFile), decrypted when the page is encrypted.
 */
public class CustomImageDecoder implements ImageDecoder {

    private final OkHttpClient mClient;
    private final boolean mIsEncrypted;
    private final String mEncPass;

    public CustomImageDecoder(OkHttpClient client, boolean isEncrypted, String encPass) {
        mClient = client;
        mIsEncrypted = isEncrypted;
        mEncPass = encPass;
    }

    /**
     * The url is made compatible first (.jp2/.jpf to .jpg), as the pages are served and stored
     * under that name.
     */
    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        byte[] data = FileUtils.getImageFile(context, Utils.getCompatibleImageUrl(uri.toString()),
                mClient, mIsEncrypted, mEncPass);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (null == bitmap) {
            throw new RuntimeException("Image decoder returned null bitmap for " + uri);
        }
        return bitmap;
    }
}
