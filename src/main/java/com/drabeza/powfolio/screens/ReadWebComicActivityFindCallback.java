package com.drabeza.powfolio.screens;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Forwards the initial query result for the web comic reader. On failure, check the exception
 * before reading the list.
 */
public final class ReadWebComicActivityFindCallback implements FindCallback {
    public final ReadWebComicActivity activity;

    public ReadWebComicActivityFindCallback(ReadWebComicActivity readWebComicActivity) {
        this.activity = readWebComicActivity;
    }

    @Override
    public final void done(List objects, ParseException e) {
        this.activity.onInitResult(objects, e);
    }
}
