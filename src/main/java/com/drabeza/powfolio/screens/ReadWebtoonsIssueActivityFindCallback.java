package com.drabeza.powfolio.screens;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadWebtoonsIssueActivityFindCallback implements FindCallback {
    public final ReadWebtoonsIssueActivity activity;
    /**
     * Captured when the query is built and handed to the handler with the results, so it cannot
     * change while the query is running.
     */
    public final String value;

    public ReadWebtoonsIssueActivityFindCallback(ReadWebtoonsIssueActivity readWebtoonsIssueActivity, String str) {
        this.activity = readWebtoonsIssueActivity;
        this.value = str;

    }

    @Override
    public final void done(List objects, ParseException e) {
        this.activity.onCreateLookupDone(this.value, objects, e);
    }
}
