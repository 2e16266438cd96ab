// Local stand-in for com.crashlytics.android.Crashlytics, which the registry does not serve here.
// There is no crash reporting service here: everything is written to the Android log.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash reporting kit; keys and caught exceptions go to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Creates the kit that is handed to {@code Fabric.with}.
     */
    public Crashlytics() {
    }

    /**
     * Logs a string key for the next report.
     */
    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    /**
     * Logs an int key for the next report.
     */
    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    /**
     * Logs a caught exception.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
