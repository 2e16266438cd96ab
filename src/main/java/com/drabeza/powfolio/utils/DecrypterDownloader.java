/*
 * Gives Picasso page images by fetching them through OkHttp and, when the current issue's page at
 * the given index is flagged as encrypted, Base64-decoding and AES-256 decrypting the body first.
 * The page index, that page's own password and the title's object id are captured at construction,
 * while load reads the current issue from the Engine singleton on each call. The password is a
 * string resource template whose token is replaced by the inner password chosen in getEncPass.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.platform.Engine;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class DecrypterDownloader implements Downloader {

    /**
     * Position of the page in the current issue's page list; both lookups below index that list
     * with it, so it must be in range.
     */
    private int mIndex;
    private OkHttpClient client;
    private String mEncPass;
    private String mTitleId;
    private Context mContext;
    private static final String TAG = "DecrypterDownloader";

    public DecrypterDownloader(OkHttpClient client, int index, Title title, Context context) {
        this.client = client;
        this.mIndex = index;
        this.mContext = context;
        // Read once here, so load keeps using the password the page had when this object was
        // built.
        mEncPass = getImageEncPass(index);
        mTitleId = title.getObjectId();
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {

        OkHttp3Downloader okUrlFactory = new OkHttp3Downloader(client);
        // A new OkHttp3Downloader wraps the shared client on every call, and policy 0 is passed
        // rather than networkPolicy.
        Response response = okUrlFactory.load(uri, 0);

        InputStream resultStream = response.getInputStream();
        if (isImageEncrypted(mIndex)){

            Log.d(TAG, "Decrypting file: " + uri.toString());
            // The whole body is buffered in memory because Base64 decoding and decryption need the
            // complete ciphertext.
            byte[] readStm = inputStreamToByteArray(response.getInputStream());
            byte[] decodeStm = Base64.decode(readStm, Base64.DEFAULT);
            JNCryptor cryptor = new AES256JNCryptor();
            try {
                // If decryption throws, the trace is printed and resultStream keeps the stream
                // taken from the response.
                byte[] plaintext = cryptor.decryptData(decodeStm, getEncPass(mContext).toCharArray());
                resultStream = new ByteArrayInputStream(plaintext);
            } catch (CryptorException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Decrypting finished: " + uri.toString());
        }

        // The result is marked as not loaded from cache, with length -1 meaning unknown.
        return new Response(resultStream, false, -1L);
    }

    private boolean isImageEncrypted(int index)
    {
        // False when the issue has no page list or the page's URL is null or empty; otherwise the
        // page's own flag decides.
        return Engine.getInstance().currentIssue.getPages() != null &&
                !StringUtil.isNullOrEmpty(Engine.getInstance().currentIssue.getPages().get(index).getUrl()) ?
                Engine.getInstance().currentIssue.getPages().get(index).isEncrypted() :
                false;
    }

    private String getEncPass(Context context)
    {
        String dst = context.getString(R.string.page_enc_parent_pass);
        String inner_password = mEncPass;

        // The stored password is used only when it is non-null and exactly as long as the default
        // inner password; otherwise the title's object id is used, or the default when that id is
        // null.
        if ( (inner_password== null) ||
                (inner_password.length() != context.getString(R.string.page_enc_default_inner_pass).length()) ) {
            inner_password = context.getString(R.string.page_enc_default_inner_pass);
            if ( mTitleId != null ) {
                inner_password = mTitleId;
            }
        }

        return dst.replace(context.getString(R.string.page_enc_inner_pass_token),
                inner_password);
    }

    private String getImageEncPass(int index)
    {
        return Engine.getInstance().currentIssue.getPages() != null &&
                !StringUtil.isNullOrEmpty(Engine.getInstance().currentIssue.getPages().get(index).getUrl()) ?
                Engine.getInstance().currentIssue.getPages().get(index).getEncPass() :
                null;
    }

    private byte[] inputStreamToByteArray(InputStream inStream) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read bytes from the input stream and store them in buffer
        while ((len = inStream.read(buffer,0,buffer.length)) != -1) {
            // write bytes from the buffer into output stream
            bos.write(buffer, 0, len);
        }
        bos.flush();
        byte[] result = bos.toByteArray();
        return result;
    }

    @Override
    public void shutdown() {

    }
}
