/*
 * Relays a finished Parse query for Issue objects to MyWorldFragment.handleTitleResult, together
 * with the Title supplied when the callback was built.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Title;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class MyWorldTitleResultCallback implements FindCallback<Issue> {
    public final MyWorldFragment fragment;
    /**
     * Held so that handleTitleResult receives the Title this query was made for alongside the
     * returned issues and any exception.
     */
    public final Title title;

    public MyWorldTitleResultCallback(MyWorldFragment myWorldFragment, Title title) {
        this.fragment = myWorldFragment;
        this.title = title;
    }

    @Override
    public final void done(List<Issue> list, ParseException parseException) {
        this.fragment.handleTitleResult(this.title, list, parseException);
    }
}
