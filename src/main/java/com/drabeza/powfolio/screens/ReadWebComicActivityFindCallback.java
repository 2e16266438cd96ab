/*
 * Hands the Issue objects found by a Parse query, together with the query's error, to
 * ReadWebComicActivity.onInitResult.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ReadWebComicActivityFindCallback implements FindCallback<Issue> {
    public final ReadWebComicActivity activity;

    public ReadWebComicActivityFindCallback(ReadWebComicActivity readWebComicActivity) {
        this.activity = readWebComicActivity;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        // The list and error are forwarded without checks, so the handler must allow for empty or
        // null input.
        this.activity.onInitResult(objects, e);
    }
}
