/*
 * Hands the Publisher objects found by a Parse query, together with the query's error, to
 * PushNotificationsHandlingActivity.onPublisherLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Publisher;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PushNotificationsHandlingActivityPublisherCallback implements FindCallback<Publisher> {
    public final PushNotificationsHandlingActivity activity;

    public PushNotificationsHandlingActivityPublisherCallback(PushNotificationsHandlingActivity pushNotificationsHandlingActivity) {
        this.activity = pushNotificationsHandlingActivity;
    }

    @Override
    public final void done(List<Publisher> objects, ParseException e) {
        // No check is made here, so an empty or null list reaches onPublisherLoaded exactly as the
        // query delivered it, and the handler must allow for both.
        this.activity.onPublisherLoaded(objects, e);
    }
}
