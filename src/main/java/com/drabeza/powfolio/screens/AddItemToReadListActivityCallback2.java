package com.drabeza.powfolio.screens;

import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Forwards a read-list item save result to the activity. The error argument is null on success, so
 * the activity decides what a failure means.
 */
public final class AddItemToReadListActivityCallback2 implements SaveCallback {
    public final AddItemToReadListActivity activity;

    public AddItemToReadListActivityCallback2(AddItemToReadListActivity addItemToReadListActivity) {
        this.activity = addItemToReadListActivity;
    }

    @Override
    public final void done(ParseException error) {
        this.activity.onReadListItemSaved(error);
    }
}
