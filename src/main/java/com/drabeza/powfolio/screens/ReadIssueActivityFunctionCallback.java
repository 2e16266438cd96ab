package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ReadIssueActivityFunctionCallback implements FunctionCallback<OpenIssue> {
    public final ReadIssueActivity activity;

    public ReadIssueActivityFunctionCallback(ReadIssueActivity readIssueActivity) {
        this.activity =  readIssueActivity;
    }

    @Override
    public final void done(OpenIssue data, ParseException error) {
        // The compiler-made bridge method's cast throws ClassCastException if the function returns
        // anything other than OpenIssue. A null result passes the cast through as null.
        this.activity.onOpenIssueUpdated(data, error);
    }
}
