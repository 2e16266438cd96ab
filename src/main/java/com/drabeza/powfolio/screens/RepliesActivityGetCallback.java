/*
 * Hands the object fetched by a Parse get request, narrowed to Issue, together with its error, to
 * RepliesActivity.onIssueFetched.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public final class RepliesActivityGetCallback implements GetCallback<ParseObject> {
    public final RepliesActivity activity;

    public RepliesActivityGetCallback(RepliesActivity repliesActivity) {
        this.activity = repliesActivity;
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        // A null object passes the cast unchanged, but an object that is not an Issue throws
        // ClassCastException here.
        this.activity.onIssueFetched((Issue) object, e);
    }
}
