package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Title;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public final class ReadSwipeableWebtoonActivityGetCallback implements GetCallback {
    public final ReadSwipeableWebtoonActivity activity;

    public ReadSwipeableWebtoonActivityGetCallback(ReadSwipeableWebtoonActivity readSwipeableWebtoonActivity) {
        this.activity = readSwipeableWebtoonActivity;
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        // The cast throws ClassCastException unless Parse returns a Title object. A null object,
        // which is typical when fetching fails, passes through.
        this.activity.onViewsLoaded((Title) object, e);
    }
}
