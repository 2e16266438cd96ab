/*
 * Checks what the application's start leaves on the server: an anonymous current user with a
 * server id, and exactly one installation pointing at that user.
 */
package com.drabeza.powfolio.platform;

import com.drabeza.powfolio.Backend;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The application's start (PowFolio.onCreate) against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theStartSavesAnAnonymousUserAndLinksTheInstallationToIt() throws Exception {
        Backend.idleUntil(() -> null != ParseUser.getCurrentUser().getObjectId(), 20);
        ParseUser user = ParseUser.getCurrentUser();
        assertTrue(ParseAnonymousUtils.isLinked(user));

        String where = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}";
        // A one-element array lets the lambda hand out the last query result, since captured
        // locals must be effectively final.
        JSONArray[] installations = new JSONArray[1];
        Backend.idleUntil(() -> {
            try {
                installations[0] = Backend.find("_Installation", where);
                return installations[0].length() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20);
        // The installation is polled until one exists; after that, exactly one must exist, and the
        // user row must be on the server too.
        assertEquals(1, installations[0].length());
        assertEquals(1, Backend.find("_User", "{\"objectId\":\"" + user.getObjectId() + "\"}").length());
    }
}
