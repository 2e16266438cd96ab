package com.drabeza.powfolio.platform;

import android.Manifest;

import androidx.core.content.FileProvider;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * Robolectric's test application (picked by its name): the host's part only. Robolectric creates
 * the application anew for each test inside one process, so the Picasso singleton that the
 * previous PowFolio.onCreate set is cleared before the real onCreate sets it again, and so are
 * FileProvider's cached roots (each test has its own files folders), the Snackbar queue, and the
 * user and cached query results that Parse keeps from the test before. The manifest's
 * install-time permissions are granted, as a device grants them on install (Robolectric grants
 * none; Parse's saveEventually asks for ACCESS_NETWORK_STATE).
 */
public class TestPowFolio extends PowFolio {
    private static boolean sParseSetUp;

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // The snackbar shown last in the test before stays current (its timeout was cleared
            // with the looper) and would hold back every later snackbar until its exit animation ends.
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Parse stays set up across the tests of one process, with the first test's folders and
        // user; each test starts as a new install, with no user and no query results cached.
        if (sParseSetUp) {
            ParseUser.logOut();
        }
        ParseQuery.clearAllCachedResults();
        // Granted at install on a device (Parse's saveEventually checks them); Robolectric grants none.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        super.onCreate();
        sParseSetUp = true;
    }
}
