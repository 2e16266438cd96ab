package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Third step of the lookup chain. It forwards the list and exception to onPlaylistLoaded without
 * inspecting either of them.
 */
public final class PushNotificationsHandlingActivityPlaylistCallback implements FindCallback<Playlist> {
    public final PushNotificationsHandlingActivity activity;

    public PushNotificationsHandlingActivityPlaylistCallback(PushNotificationsHandlingActivity pushNotificationsHandlingActivity) {
        this.activity = pushNotificationsHandlingActivity;
    }

    @Override
    public final void done(List<Playlist> objects, ParseException e) {
        this.activity.onPlaylistLoaded(objects, e);
    }
}
