/*
 * A save callback with no state, exposed as the one shared INSTANCE, since its constructor is
 * private. When a Parse save finishes, the ParseException is handed to
 * PlaylistHelper._lambda$addItemToPlaylist$1. The Throwable overload uses SaveCallback$_CC's
 * default.
 */
package com.drabeza.powfolio.utils;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.parse.SaveCallback$_CC;

public final class _$$Lambda$PlaylistHelper$f5LUvwZUiUcb9I_O3sG23NS2A9s implements SaveCallback {
    public static final _$$Lambda$PlaylistHelper$f5LUvwZUiUcb9I_O3sG23NS2A9s INSTANCE = new _$$Lambda$PlaylistHelper$f5LUvwZUiUcb9I_O3sG23NS2A9s();

    private _$$Lambda$PlaylistHelper$f5LUvwZUiUcb9I_O3sG23NS2A9s() {
    }

    @Override
    public final void done(ParseException parseException) {
        PlaylistHelper._lambda$addItemToPlaylist$1(parseException);
    }

    @Override
    public void done(Throwable throwable) {
        SaveCallback$_CC.$default$done(this, throwable);
    }
}
