/*
 * Stateless save callback shared as a single instance, which forwards the save outcome to the
 * static SignupFragment.onFinalSaveDone.
 */
package com.drabeza.powfolio.fragments;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class SignupStaticCallback implements SaveCallback {
    public static final SignupStaticCallback INSTANCE = new SignupStaticCallback();

    /**
     * Private, so INSTANCE is the only object created.
     */
    private SignupStaticCallback() {
    }

    @Override
    public final void done(ParseException parseException) {
        SignupFragment.onFinalSaveDone(parseException);
    }
}
