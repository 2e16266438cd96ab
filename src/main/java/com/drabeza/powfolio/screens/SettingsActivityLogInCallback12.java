package com.drabeza.powfolio.screens;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Forwards a login result to onLogInDone. The user is null on failure, and the exception then
 * explains why.
 */
public final class SettingsActivityLogInCallback12 implements LogInCallback {
    public final SettingsActivity activity;

    public SettingsActivityLogInCallback12(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        this.activity.onLogInDone(parseUser, e);
    }
}
