package com.drabeza.powfolio.utils;

import android.content.Context;
import android.util.Base64;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import java.io.IOException;

/**
 * Decrypts page images that are stored Base64 encoded and AES256JNCryptor encrypted.
 */
public class DecryptUtils {

    /**
     * Returns the data unchanged unless needDecrypt; otherwise Base64-decodes and decrypts it. A
     * failed decryption throws, so no undecrypted data is handed on or cached.
     */
    public static byte[] decryptByteArray(Context context, byte[] data, boolean needDecrypt,
                                          String encPass) throws IOException {
        if (!needDecrypt) {
            return data;
        }
        byte[] decoded = Base64.decode(data, Base64.DEFAULT);
        JNCryptor cryptor = new AES256JNCryptor();
        try {
            return cryptor.decryptData(decoded, getEncPass(context, encPass).toCharArray());
        } catch (CryptorException e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds the password as DecrypterDownloader does: the parent pass with its token replaced by
     * the page's pass when that has the default inner pass's length, else by the title id of the
     * issue being read (the Engine's current issue), or the default inner pass without one.
     */
    private static String getEncPass(Context context, String encPass) {
        String innerPassword = encPass;
        String defaultInnerPassword = context.getString(R.string.page_enc_default_inner_pass);
        if (null == innerPassword || innerPassword.length() != defaultInnerPassword.length()) {
            innerPassword = defaultInnerPassword;
            Issue issue = Engine.getInstance().currentIssue;
            if (null != issue && null != issue.getTitle()) {
                innerPassword = issue.getTitle().getObjectId();
            }
        }
        return context.getString(R.string.page_enc_parent_pass)
                .replace(context.getString(R.string.page_enc_inner_pass_token), innerPassword);
    }
}
