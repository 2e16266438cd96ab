/*
 * Hands the OpenIssue result of a Parse cloud function call, together with its error, to
 * ReadSwipeableWebtoonActivity.onOpenIssueUpdated.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * The OpenIssue type argument means a function result of any other type fails with
 * ClassCastException before this method body runs, so the handler never sees it.
 */
public final class ReadWebtoonsIssueActivityFunctionCallback implements FunctionCallback<OpenIssue> {
    public final ReadSwipeableWebtoonActivity activity;

    public ReadWebtoonsIssueActivityFunctionCallback(ReadSwipeableWebtoonActivity readSwipeableWebtoonActivity) {
        this.activity = readSwipeableWebtoonActivity;
    }

    @Override
    public final void done(OpenIssue data, ParseException error) {
        // Null results pass straight through to the handler.
        this.activity.onOpenIssueUpdated(data, error);
    }
}
