/*
 * Hands the Language objects found by a Parse query, together with the query's error, to
 * LoginActivity.onLoginLookupDone.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Language;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class LoginActivityFindCallback implements FindCallback<Language> {
    public final LoginActivity activity;

    public LoginActivityFindCallback(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final void done(List<Language> objects, ParseException e) {
        // The list and error pass through unchecked, so the handler must deal with empty or null
        // input.
        this.activity.onLoginLookupDone(objects, e);
    }
}
