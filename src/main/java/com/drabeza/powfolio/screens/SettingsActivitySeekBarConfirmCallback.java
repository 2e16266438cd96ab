/*
 * Hands the outcome of a Parse login to the SeekBarChangeListener's onProgressChangedResult,
 * together with a progress value and a SeekBar captured at construction.
 */
package com.drabeza.powfolio.screens;

import android.widget.SeekBar;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public final class SettingsActivitySeekBarConfirmCallback implements LogInCallback {
    public final SettingsActivity.SeekBarChangeListener listener;
    /**
     * Copied as an int when the login starts, so the handler gets the progress at that moment,
     * even if the seek bar moves before the login finishes.
     */
    public final int progress;
    public final SeekBar seekBar;

    public SettingsActivitySeekBarConfirmCallback(SettingsActivity.SeekBarChangeListener listener, int i, SeekBar seekBar) {
        this.listener = listener;
        this.progress = i;
        this.seekBar = seekBar;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        // The captured values come first, followed by the login's user and error, all passed
        // unchanged.
        this.listener.onProgressChangedResult(this.progress, this.seekBar, parseUser, e);
    }
}
