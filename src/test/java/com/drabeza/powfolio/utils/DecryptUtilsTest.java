/*
 * Checks how DecryptUtils turns stored page bytes back into the image. When the encrypted flag is
 * set, the input is Base64 text of a JNCryptor AES-256 blob; when it is not, the bytes come back
 * unchanged. Each case encrypts the same known image bytes with a chosen password and compares the
 * result. A wrong password must surface as an IOException.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.drabeza.powfolio.platform.Engine;
import com.graphite.graphitecomics.R;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

/** Encrypted page images: Base64 text of a JNCryptor blob, keyed by the page's inner password. */
@RunWith(RobolectricTestRunner.class)
public class DecryptUtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The known plaintext every test encrypts and expects back.
     */
    private final byte[] mImage = "page image bytes".getBytes(StandardCharsets.UTF_8);

    @Test
    public void decryptsAPageEncryptedWithItsOwnPass() throws Exception {
        // The blob is keyed by a password built around the page pass "pagesecret01", which is then
        // handed to the decryptor.
        byte[] stored = encrypt("local-pages-pagesecret01-key");
        assertArrayEquals(mImage, DecryptUtils.decryptByteArray(mContext, stored, true, "pagesecret01"));
    }

    @Test
    public void aPassOfAnotherLengthFallsBackToTheDefaultInnerPass() throws Exception {
        // Clears any issue another test left on the shared Engine, so none is present when the
        // default pass is picked.
        Engine.getInstance().currentIssue = null;
        // The expected key is the parent-pass resource with its token replaced by the default
        // inner pass; "short" has five characters against the twelve of "pagesecret01".
        String password = mContext.getString(R.string.page_enc_parent_pass).replace(
                mContext.getString(R.string.page_enc_inner_pass_token),
                mContext.getString(R.string.page_enc_default_inner_pass));
        assertArrayEquals(mImage, DecryptUtils.decryptByteArray(mContext, encrypt(password), true, "short"));
    }

    @Test
    public void plainPagesPassThrough() throws Exception {
        // assertSame: with the flag off, the very array passed in is returned, not a copy.
        assertSame(mImage, DecryptUtils.decryptByteArray(mContext, mImage, false, null));
    }

    @Test(expected = IOException.class)
    public void aWrongPassIsAnError() throws Exception {
        DecryptUtils.decryptByteArray(mContext, encrypt("local-pages-otherpass012-key"), true, "pagesecret01");
    }

    private byte[] encrypt(String password) throws Exception {
        // Encrypts with the password's characters, then Base64-encodes the blob, matching the
        // stored format.
        byte[] blob = new AES256JNCryptor().encryptData(mImage, password.toCharArray());
        return Base64.encode(blob, Base64.DEFAULT);
    }
}
