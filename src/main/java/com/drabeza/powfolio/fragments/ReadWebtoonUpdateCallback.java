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
        // The compiler-made bridge method's cast throws ClassCastException for a cloud function
        // result that is not an OpenIssue.
        this.fragment.updateOpenIssue(obj, parseException);
    }
}
