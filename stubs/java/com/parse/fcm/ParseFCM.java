// Local stand-in for com.parse.fcm.ParseFCM (Parse's FCM push integration), which the registry
// does not serve here.
package com.parse.fcm;

import com.parse.ParseInstallation;

/**
 * Registers this device's Firebase Cloud Messaging token with Parse.
 */
public class ParseFCM {

    private static final String PUSH_TYPE = "gcm";

    private ParseFCM() {
    }

    /**
     * Stores the token on the current installation as its device token, with the push type Parse
     * uses for FCM, and saves the installation in the background.
     */
    public static void register(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setDeviceToken(token);
        installation.setPushType(PUSH_TYPE);
        installation.saveInBackground();
    }
}
