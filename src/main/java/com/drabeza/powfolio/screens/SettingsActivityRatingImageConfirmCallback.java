/*
 * Hands the outcome of a Parse login to SettingsActivity.onViewLogInDone, together with a View
 * captured when the callback was created.
 */
package com.drabeza.powfolio.screens;

import android.view.View;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public final class SettingsActivityRatingImageConfirmCallback implements LogInCallback {
    public final SettingsActivity activity;
    /**
     * Passed back with the login result, so the handler knows which view started this login.
     */
    public final View view;

    public SettingsActivityRatingImageConfirmCallback(SettingsActivity settingsActivity, View view) {
        this.activity = settingsActivity;
        this.view = view;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        this.activity.onViewLogInDone(this.view, parseUser, e);
    }
}
