/*
 * Adapter callback that forwards a title's "read now" tap to the owning PublisherDetailsActivity,
 * which loads and opens that title's issue.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Title;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class ReadNowCallback implements Function1<Title, Unit> {
    final PublisherDetailsActivity activity;

    ReadNowCallback(PublisherDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public kotlin.Unit invoke(Title title) {
        activity.readNowClicked(title);
        return null;
    }
}
