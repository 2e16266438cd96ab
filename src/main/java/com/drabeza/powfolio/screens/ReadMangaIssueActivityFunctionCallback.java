package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

public final class ReadMangaIssueActivityFunctionCallback implements FunctionCallback<OpenIssue> {
    public final ReadMangaIssueActivity activity;

    public ReadMangaIssueActivityFunctionCallback(ReadMangaIssueActivity readMangaIssueActivity) {
        this.activity = readMangaIssueActivity;
    }

    @Override
    public final void done(OpenIssue data, ParseException error) {
        // The compiler-made bridge method's cast throws ClassCastException for any non-OpenIssue
        // result. A null result passes through to the handler, which must allow for it.
        this.activity.onOpenIssueUpdated(data, error);
    }
}
