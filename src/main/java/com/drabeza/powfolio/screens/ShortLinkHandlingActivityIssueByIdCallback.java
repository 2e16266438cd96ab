package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class ShortLinkHandlingActivityIssueByIdCallback implements FindCallback<Issue> {
    public final ShortLinkHandlingActivity activity;
    /**
     * Carried from the earlier step into onIssueByIdLoaded, because the handler needs it together
     * with this query's results.
     */
    public final String value;

    public ShortLinkHandlingActivityIssueByIdCallback(ShortLinkHandlingActivity shortLinkHandlingActivity, String str) {
        this.activity = shortLinkHandlingActivity;
        this.value = str;

    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        this.activity.onIssueByIdLoaded(this.value, objects, e);
    }
}
