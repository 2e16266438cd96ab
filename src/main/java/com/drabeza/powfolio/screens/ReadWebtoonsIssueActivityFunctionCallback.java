package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ReadWebtoonsIssueActivityFunctionCallback implements FunctionCallback {
    public final ReadWebtoonsIssueActivity activity;

    public ReadWebtoonsIssueActivityFunctionCallback(ReadWebtoonsIssueActivity readWebtoonsIssueActivity) {
        this.activity = readWebtoonsIssueActivity;
    }

    @Override
    public final void done(Object data, ParseException error) {
        // Throws ClassCastException if the cloud function returns a type other than OpenIssue.
        // Null results pass straight through to the handler.
        this.activity.onOpenIssueUpdated((OpenIssue) data, error);
    }
}
