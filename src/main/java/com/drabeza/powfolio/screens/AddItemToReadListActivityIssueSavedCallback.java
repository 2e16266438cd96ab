/*
 * Passes the outcome of a Parse save back to AddItemToReadListActivity by calling its
 * onReadListSaved method.
 */
package com.drabeza.powfolio.screens;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class AddItemToReadListActivityIssueSavedCallback implements SaveCallback {
    public final AddItemToReadListActivity activity;

    public AddItemToReadListActivityIssueSavedCallback(AddItemToReadListActivity addItemToReadListActivity) {
        this.activity = addItemToReadListActivity;
    }

    @Override
    public final void done(ParseException error) {
        // The error is not checked here, so a null or non-null error reaches onReadListSaved
        // exactly as the save reported it.
        this.activity.onReadListSaved(error);
    }
}
