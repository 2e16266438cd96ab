/*
 * Adapter callback for publisher taps in the publisher details grid; it keeps a reference to the
 * activity, and invoke returns null without calling it.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Publisher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PublisherSelectedCallback implements Function1<Publisher, Unit> {
    final PublisherDetailsActivity activity;

    PublisherSelectedCallback(PublisherDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public kotlin.Unit invoke(Publisher publisher) {
        return null;
    }
}
