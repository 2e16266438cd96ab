package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Sixth step of the short-link lookup chain. Results are forwarded unchanged to onSixthLookupDone.
 */
public final class ShortLinkHandlingActivityFindCallback5 implements FindCallback<Issue> {
    public final ShortLinkHandlingActivity activity;

    public ShortLinkHandlingActivityFindCallback5(ShortLinkHandlingActivity shortLinkHandlingActivity) {
        this.activity = shortLinkHandlingActivity;
    }

    @Override
    public final void done(List<Issue> objects, ParseException e) {
        this.activity.onSixthLookupDone(objects, e);
    }
}
