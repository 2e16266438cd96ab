/*
 * Passes the outcome of a Parse save back to AddItemToReadListActivity through its
 * onReadListItemSaved method.
 */
package com.drabeza.powfolio.screens;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class AddItemToReadListActivityTitleSavedCallback implements SaveCallback {
    public final AddItemToReadListActivity activity;

    public AddItemToReadListActivityTitleSavedCallback(AddItemToReadListActivity addItemToReadListActivity) {
        this.activity = addItemToReadListActivity;
    }

    @Override
    public final void done(ParseException error) {
        // The error is not checked here, so a null error reaches the handler unchanged and the
        // handler alone decides what counts as success.
        this.activity.onReadListItemSaved(error);
    }
}
