package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.OpenIssue;
import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Cloud function callback; the raw result must be an OpenIssue or null.
 */
public final class ReadWebtoonUpdateCallback implements FunctionCallback<OpenIssue> {
    public final ReadWebtoonFragment fragment;

    public ReadWebtoonUpdateCallback(ReadWebtoonFragment readWebtoonFragment) {
        this.fragment = readWebtoonFragment;
    }

    @Override
    public final void done(OpenIssue obj, ParseException parseException) {
        // Unchecked cast: a cloud function result that is not an OpenIssue throws
        // ClassCastException here.
        this.fragment.updateOpenIssue((OpenIssue) obj, parseException);
    }
}
