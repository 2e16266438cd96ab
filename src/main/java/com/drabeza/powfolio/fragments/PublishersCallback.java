/*
 * Relays a finished Parse query for Publisher objects to PublishersFragment.getPublishers, passing
 * the list and exception through unchanged.
 */
package com.drabeza.powfolio.fragments;

import com.drabeza.powfolio.models.parse.Publisher;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public final class PublishersCallback implements FindCallback<Publisher> {
    public final PublishersFragment fragment;

    public PublishersCallback(PublishersFragment publishersFragment) {
        this.fragment = publishersFragment;
    }

    @Override
    public final void done(List<Publisher> list, ParseException parseException) {
        // No null or error check happens here; that is left to getPublishers.
        this.fragment.getPublishers(list, parseException);
    }
}
