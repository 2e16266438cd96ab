/*
 * Hands the Title objects found by a Parse query, together with the query's error, to
 * PushNotificationsHandlingActivity.onTitleLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Title;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PushNotificationsHandlingActivityTitleCallback implements FindCallback<Title> {
    public final PushNotificationsHandlingActivity activity;

    public PushNotificationsHandlingActivityTitleCallback(PushNotificationsHandlingActivity pushNotificationsHandlingActivity) {
        this.activity = pushNotificationsHandlingActivity;
    }

    @Override
    public final void done(List<Title> objects, ParseException e) {
        // No check is made here, so an empty or null list reaches onTitleLoaded exactly as the
        // query delivered it, and the handler must allow for both.
        this.activity.onTitleLoaded(objects, e);
    }
}
