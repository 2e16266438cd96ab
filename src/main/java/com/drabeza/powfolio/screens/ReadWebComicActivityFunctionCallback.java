package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ReadWebComicActivityFunctionCallback implements FunctionCallback<OpenIssue> {
    public final ReadWebComicActivity activity;

    public ReadWebComicActivityFunctionCallback(ReadWebComicActivity readWebComicActivity) {
        this.activity = readWebComicActivity;
    }

    @Override
    public final void done(OpenIssue data, ParseException error) {
        // The compiler-made bridge method's cast throws ClassCastException unless the result is an
        // OpenIssue. A null result is forwarded as null for the handler to deal with.
        this.activity.onOpenIssueUpdated(data, error);
    }
}
