/*
 * Hands the outcome of a Parse login, meaning the user and any error, to LoginActivity.onLoggedIn.
 */
package com.drabeza.powfolio.screens;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public final class LoginActivityLogInCallback implements LogInCallback {
    public final LoginActivity activity;

    public LoginActivityLogInCallback(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void done(ParseUser parseUser, ParseException e) {
        // No check is made here, so a null user reaches onLoggedIn exactly as the login delivered
        // it.
        this.activity.onLoggedIn(parseUser, e);
    }
}
