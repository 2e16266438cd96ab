/*
 * Hands the Page objects found by a Parse query for one issue to
 * ShortLinkHandlingActivity.onShortLinkIssuePagesLoaded, along with a ProgressDialog, an
 * AtomicInteger and the Issue, all captured when the callback was created.
 */
package com.drabeza.powfolio.screens;

import android.app.ProgressDialog;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShortLinkHandlingActivityIssuePagesCallback implements FindCallback<Page> {
    public final ShortLinkHandlingActivity activity;
    /**
     * Shared by reference with whoever created the callback, so any increment made by the handler
     * is seen by every holder of the same AtomicInteger; this class never reads or changes it.
     */
    public final AtomicInteger counter;
    /**
     * Handed to the handler as is, since this class neither shows nor dismisses the dialog.
     */
    public final ProgressDialog progressDialog;
    public final Issue issue;

    public ShortLinkHandlingActivityIssuePagesCallback(ShortLinkHandlingActivity shortLinkHandlingActivity, ProgressDialog progressDialog, AtomicInteger atomicInteger, Issue issue) {
        this.activity = shortLinkHandlingActivity;
        this.progressDialog = progressDialog;
        this.counter = atomicInteger;
        this.issue = issue;
    }

    @Override
    public final void done(List<Page> objects, ParseException e) {
        // The captured objects come first, followed by the page list and error, all passed
        // unchanged.
        this.activity.onShortLinkIssuePagesLoaded(this.progressDialog, this.counter, this.issue, objects, e);
    }
}
