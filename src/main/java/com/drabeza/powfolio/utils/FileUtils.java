/*
 * Static file helpers for copying assets, reading, writing and deleting files, hex encoding, and
 * fetching page images with OkHttp. getImageFile picks the source: a subscribed user with a
 * current issue reads the copy saved under the issue's object id in the files directory, decrypted
 * on every read, while everyone else, or any page missing from that folder, goes to the cache
 * directory, which is filled on first download with bytes already decrypted. Files are keyed by
 * the last path segment of their URL, so two URLs ending in the same name share one file.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;
import com.jakewharton.picasso.OkHttp3Downloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;

public class FileUtils {

    public static final String TAG = "FileUtils";
    /**
     * Digit lookup for bytesToHex, indexed by nibble value 0 to 15.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static boolean copyAsset(AssetManager assetManager,
                                    String from, String to) {
        try {
            InputStream in = assetManager.open(from);
            File outFile = new File(to);
            // createNewFile returns true only when it created the file, so an existing target is
            // left untouched and the method returns false.
            boolean isNotsuccessefulCreated = outFile.createNewFile();
            if (isNotsuccessefulCreated) {
                OutputStream out = new FileOutputStream(to);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } else {
                return false;
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getDataDirectory(Context context) throws PackageManager.NameNotFoundException {
        // Returns the app's private data directory from its package info; throws if the package
        // lookup fails.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
    }


    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public static int getFileSize(String path) {
        File file = new File(path);
        // Integer division gives whole kilobytes rounded down, so 2047 bytes report 1.
        long length = file.length() / 1024;
        String size = String.valueOf(length);
        return Integer.parseInt(size);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their directory, because a directory must be empty to be
        // deleted.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // Narrowing to int changes the value for files over Integer.MAX_VALUE bytes, which the
            // comparison catches.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    public static void writeFile(byte[] data, File file) {
        try {
            // try-with-resources closes the stream; an IOException is printed and not rethrown, so
            // the caller cannot tell whether the write happened.
            try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
                out.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0 to 255; for example -1 becomes 255, whose
            // nibbles 15 and 15 give FF, and 0xA5 gives A5.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean isFileCached(Context context, String imgURL) {
        String dirPath = context.getCacheDir().toString();
        String[] keys = imgURL.split("/");
        // Only the name after the last slash counts, so issue/page1.jpg is looked up as page1.jpg.
        String fileName = keys[keys.length - 1];
        File file = new File(dirPath, fileName);
        return file.exists();
    }

    public static byte[] getImageFile(Context context, String url, OkHttpClient client,
                                      boolean needDecrypt, String encPass) throws IOException {
        byte[] array;
        if (SubscriptionHelper.checkCachedSubscriptionStatus(context) &&
                Engine.getInstance().currentIssue != null) {
            array = getDownloadedFile(context, url, client, Engine.getInstance().currentIssue,
                    needDecrypt, encPass);
        } else {
            array = getCacheFile(context, url, client, needDecrypt, encPass);
        }
        return array;
    }

    private static byte[] getDownloadedFile(Context context, String url, OkHttpClient client, Issue issue, boolean needDecrypt, String encPass) throws IOException {
        File path = context.getFilesDir();
        String encIssueId = issue.getObjectId();
        // Downloaded pages live in a folder named after the issue's object id inside the app's
        // files directory.
        File folder = new File(path, encIssueId);
        if (!folder.exists()) {
            return getCacheFile(context, url, client, needDecrypt, encPass);
        }

        String[] keys = url.split("/");
        String fileName = keys[keys.length - 1];
        File file = new File(folder, fileName);
        if (!file.exists()) {
            return getCacheFile(context, url, client, needDecrypt, encPass);
        }

        byte[] encryptedFile;
        Log.d(TAG, "Using downloaded file: " + fileName);
        // These bytes go through decryptByteArray on every read.
        encryptedFile = FileUtils.readFile(file);

        return DecryptUtils.decryptByteArray(context, encryptedFile, needDecrypt, encPass);
    }

    private static byte[] getCacheFile(Context context, String url, OkHttpClient client, boolean needDecrypt, String encPass) throws IOException {
        String dirPath = context.getCacheDir().toString();
        String[] keys = url.split("/");
        String fileName = keys[keys.length - 1];
        File file = new File(dirPath, fileName);
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);
        byte[] decryptedArray;
        if (!file.exists()) {
            Log.d(TAG, "Downloading file: " + fileName);
            byte[] array = FileUtils.inputStreamToByteArray(downloader.load(Uri.parse(url), 0)
                    .getInputStream());
            // The decrypted bytes are what get written, so a later cache hit is returned without
            // decryption and needDecrypt and encPass are then ignored.
            decryptedArray = DecryptUtils.decryptByteArray(context, array, needDecrypt, encPass);
            FileUtils.writeFile(decryptedArray, file);
        } else {
            Log.d(TAG, "Using cached file: " + fileName);
            decryptedArray = FileUtils.readFile(file);
        }
        return decryptedArray;
    }

    public static Bitmap getCombined(Context context, String url1, String url2, OkHttpClient client)
            throws Exception {
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);

        // Both images are fetched one after the other on the calling thread, and any failure
        // propagates to the caller.
        byte[] array = FileUtils.inputStreamToByteArray(downloader.load(Uri.parse(url1), 0)
                .getInputStream());
        Bitmap imageAsset1 = BitmapFactory.decodeByteArray(array, 0, array.length);
        array = FileUtils.inputStreamToByteArray(downloader.load(Uri.parse(url2), 0)
                .getInputStream());
        Bitmap imageAsset2 = BitmapFactory.decodeByteArray(array, 0, array.length);
        return combineImages(imageAsset1, imageAsset2);
    }

    public static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read bytes from the input stream and store them in buffer
        while ((len = inputStream.read(buffer,0,buffer.length)) != -1) {
            // write bytes from the buffer into output stream
            bos.write(buffer, 0, len);
        }
        bos.flush();
        byte[] result = bos.toByteArray();
        return result;
    }

    public static Bitmap combineImages(Bitmap first, Bitmap second) {
        Bitmap bmap = null;
        int width, height;

        // When the first is wider the canvas fits both; otherwise it is twice the second's width,
        // so widths 400 and 500 give 1000.
        if (first.getWidth() > second.getWidth())
            width = first.getWidth() + second.getWidth();
        else
            width = second.getWidth() + second.getWidth();

        // Height comes from the first image only; the second is drawn starting at the first's
        // right edge.
        height = first.getHeight();
        // RGB_565 has no alpha channel, so transparent areas are not kept.
        bmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bmap);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, first.getWidth(), 0, null);
        return bmap;
    }
}
