/*
 * Hands the outcome of a Parse log-out to SignupFragment.onLogOutDone; under the Parse callback
 * convention the exception is null when the log-out succeeds.
 */
package com.drabeza.powfolio.fragments;

import com.parse.LogOutCallback;
import com.parse.ParseException;

public final class SignupLogOutCallback implements LogOutCallback {
    public final SignupFragment fragment;

    public SignupLogOutCallback(SignupFragment signupFragment) {
        this.fragment = signupFragment;
    }

    @Override
    public final void done(ParseException parseException) {
        this.fragment.onLogOutDone(parseException);
    }
}
