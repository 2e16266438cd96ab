package com.drabeza.powfolio.fragments;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * Parse query callback forwarding liked issue results and any error unchanged to the My World
 * fragment.
 */
public final class MyWorldLikedIssuesCallback implements FindCallback {
    public final MyWorldFragment fragment;

    public MyWorldLikedIssuesCallback(MyWorldFragment myWorldFragment) {
        this.fragment = myWorldFragment;
    }

    @Override
    public final void done(List list, ParseException parseException) {
        this.fragment.loadLikedIssues(list, parseException);
    }
}
