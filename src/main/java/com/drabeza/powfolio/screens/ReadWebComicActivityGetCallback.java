/*
 * Hands the object fetched by a Parse get request, together with its error, to
 * ReadWebComicActivity.onViewsLoaded.
 */
package com.drabeza.powfolio.screens;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public final class ReadWebComicActivityGetCallback implements GetCallback<ParseObject> {
    public final ReadWebComicActivity activity;

    public ReadWebComicActivityGetCallback(ReadWebComicActivity readWebComicActivity) {
        this.activity = readWebComicActivity;
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        // The object stays a plain ParseObject, since no cast to a model class is made before it
        // reaches the handler.
        this.activity.onViewsLoaded(object, e);
    }
}
