// Local stand-in for io.fabric.sdk.android.Fabric, which the registry does not serve here.
// There is no Fabric service here: starting the kits is only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /**
     * Logs the kits the app starts; nothing is sent anywhere.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d(TAG, "Kit started: " + kit.getClass().getName());
        }
    }
}
