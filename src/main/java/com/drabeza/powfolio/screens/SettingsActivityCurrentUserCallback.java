/*
 * Hands the object fetched by a Parse get request, together with its error, to
 * SettingsActivity.onCreateLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public final class SettingsActivityCurrentUserCallback implements GetCallback<ParseObject> {
    public final SettingsActivity activity;

    public SettingsActivityCurrentUserCallback(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        // The object is passed on as a plain ParseObject without a cast, and a null object is not
        // checked here.
        this.activity.onCreateLookupDone(object, e);
    }
}
