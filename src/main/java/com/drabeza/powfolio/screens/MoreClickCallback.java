/*
 * Adapter callback that forwards a title's "more" tap to the owning PublisherDetailsActivity,
 * which opens that title's overflow dialog.
 */
package com.drabeza.powfolio.screens;

import com.drabeza.powfolio.models.parse.Title;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class MoreClickCallback implements Function1<Title, Unit> {
    final PublisherDetailsActivity activity;

    MoreClickCallback(PublisherDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Title title) {
        activity.moreClicked(title);
        return null;
    }
}
