/*
 * Hands the outcome of a Parse save to SignupFragment.onStepTwoSaved, holding only the fragment
 * reference it needs to reach that method.
 */
package com.drabeza.powfolio.fragments;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class SignupStepTwoCallback implements SaveCallback {
    public final SignupFragment fragment;

    public SignupStepTwoCallback(SignupFragment signupFragment) {
        this.fragment = signupFragment;
    }

    @Override
    public final void done(ParseException parseException) {
        this.fragment.onStepTwoSaved(parseException);
    }
}
