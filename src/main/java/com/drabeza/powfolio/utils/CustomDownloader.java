package com.drabeza.powfolio.utils;

import android.content.Context;
import android.net.Uri;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Picasso downloader that fetches through OkHttp and decrypts the page when it is encrypted,
 * with the page's own pass.
 */
public class CustomDownloader implements Downloader {

    private final OkHttp3Downloader mDownloader;
    private final boolean mIsEncrypted;
    private final String mEncPass;
    private final Context mContext;

    public CustomDownloader(OkHttpClient client, boolean isEncrypted, String encPass, Context context) {
        mDownloader = new OkHttp3Downloader(client);
        mIsEncrypted = isEncrypted;
        mEncPass = encPass;
        mContext = context;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Response response = mDownloader.load(uri, networkPolicy);
        if (!mIsEncrypted) {
            return response;
        }
        InputStream stream = response.getInputStream();
        byte[] received;
        try {
            received = FileUtils.inputStreamToByteArray(stream);
        } finally {
            stream.close();
        }
        byte[] data = DecryptUtils.decryptByteArray(mContext, received, true, mEncPass);
        return new Response(new ByteArrayInputStream(data), false, data.length);
    }

    @Override
    public void shutdown() {
        // The OkHttp client and its cache belong to the caller, so nothing is closed here.
    }
}
