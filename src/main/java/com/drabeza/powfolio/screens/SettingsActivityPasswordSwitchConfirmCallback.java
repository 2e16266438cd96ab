/*
 * Hands the outcome of a Parse login, meaning the user and any error, to
 * SettingsActivity.onLogInDone.
 */
package com.drabeza.powfolio.screens;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public final class SettingsActivityPasswordSwitchConfirmCallback implements LogInCallback {
    public final SettingsActivity activity;

    public SettingsActivityPasswordSwitchConfirmCallback(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        // No check is made here, so a null user reaches onLogInDone exactly as the login delivered
        // it.
        this.activity.onLogInDone(parseUser, e);
    }
}
