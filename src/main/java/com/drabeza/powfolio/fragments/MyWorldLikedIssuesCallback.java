/*
 * Relays a finished Parse query for IssueLike objects to MyWorldFragment.loadLikedIssues, passing
 * the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.IssueLike;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MyWorldLikedIssuesCallback implements FindCallback<IssueLike> {
    public final MyWorldFragment fragment;

    public MyWorldLikedIssuesCallback(MyWorldFragment myWorldFragment) {
        this.fragment = myWorldFragment;
    }

    @Override
    public final void done(List<IssueLike> list, ParseException parseException) {
        // No null or error check happens here; that is left to loadLikedIssues.
        this.fragment.loadLikedIssues(list, parseException);
    }
}
