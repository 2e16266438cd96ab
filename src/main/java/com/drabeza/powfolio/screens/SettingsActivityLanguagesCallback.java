/*
 * Returns the Language objects found by a Parse query to SettingsActivity.onLanguagesLoaded, along
 * with a list that was captured at construction.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Language;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class SettingsActivityLanguagesCallback implements FindCallback<Language> {
    public final SettingsActivity activity;
    /**
     * Holds the caller's list reference rather than a copy, so anything the caller adds to it
     * before the query finishes is visible to the handler.
     */
    public final List languagesNames;

    public SettingsActivityLanguagesCallback(SettingsActivity settingsActivity, List list) {
        this.activity = settingsActivity;
        this.languagesNames = list;
    }

    @Override
    public final void done(List<Language> objects, ParseException e) {
        // The stored list comes first, followed by the query's results and error, all passed
        // unchanged.
        this.activity.onLanguagesLoaded(this.languagesNames, objects, e);

    }
}
