/*
 * Hands the outcome of a Parse sign-up to SignupFragment.onUserSignedUp, along with the ParseUser
 * given at construction.
 */
package com.drabeza.powfolio.fragments;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public final class SignupUserCallback implements SignUpCallback {
    public final SignupFragment fragment;
    /**
     * Passed back so the fragment knows which user the sign-up result belongs to.
     */
    public final ParseUser user;

    public SignupUserCallback(SignupFragment signupFragment, ParseUser parseUser) {
        this.fragment = signupFragment;
        this.user = parseUser;
    }

    @Override
    public final void done(ParseException parseException) {
        this.fragment.onUserSignedUp(this.user, parseException);
    }
}
