/*
 * Hands the Genre objects found by a Parse query, together with the query's error, to
 * GenreListActivity.onGenresLoaded.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Genre;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class GenreListActivityFindCallback implements FindCallback<Genre> {
    public final GenreListActivity activity;

    public GenreListActivityFindCallback(GenreListActivity genreListActivity) {
        this.activity = genreListActivity;
    }

    @Override
    public final void done(List<Genre> objects, ParseException e) {
        // Neither argument is inspected, so empty or null values from the query reach the handler
        // exactly as delivered.
        this.activity.onGenresLoaded(objects, e);
    }
}
