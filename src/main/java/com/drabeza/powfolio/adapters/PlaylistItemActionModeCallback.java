package com.drabeza.powfolio.adapters;

import android.view.ActionMode;

import com.parse.DeleteCallback;
import com.parse.ParseException;

/**
 * Delete callback passed from the onActionItemClicked() of PlaylistItemAdapter's action mode callback
 * <p>
 * done() hands the action mode to onActionItemDeleted()
 */
final class PlaylistItemActionModeCallback implements DeleteCallback {

    /**
     * the action mode callback to be notified
     */
    private final PlaylistItemAdapter.ActionModeCallback callback;

    /**
     * the action mode that was clicked to trigger this deletion
     */
    private final ActionMode mode;

    /**
     * Constructor
     *
     * @param callback the action mode callback to be notified
     * @param mode     the action mode that was clicked
     */
    PlaylistItemActionModeCallback(final PlaylistItemAdapter.ActionModeCallback callback,
                                   final ActionMode mode) {
        // The action mode is kept so that the same mode is passed to the notified callback once
        // the delete finishes.
        this.callback = callback;
        this.mode = mode;
    }

    /**
     * Invoked when the deletion finishes
     *
     * @param e thrown while attempting to delete the item from the DB
     */
    @Override
    public void done(final ParseException e) {
        // The mode is forwarded whether the delete succeeded or failed; a null exception means
        // success.
        callback.onActionItemDeleted(mode, e);
    }
}
