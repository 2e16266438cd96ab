/*
 * Relays a finished Parse query for OpenIssue objects to MyWorldFragment.loadOpenIssues, passing
 * the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MyWorldOpenIssuesCallback implements FindCallback<OpenIssue> {
    public final MyWorldFragment fragment;

    public MyWorldOpenIssuesCallback(MyWorldFragment myWorldFragment) {
        this.fragment = myWorldFragment;
    }

    @Override
    public final void done(List<OpenIssue> list, ParseException parseException) {
        // No null or error check happens here; that is left to loadOpenIssues.
        this.fragment.loadOpenIssues(list, parseException);
    }
}
