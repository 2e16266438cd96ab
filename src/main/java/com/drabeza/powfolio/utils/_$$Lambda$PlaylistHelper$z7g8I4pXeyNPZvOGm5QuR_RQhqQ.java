/*
 * A save callback with no state, shared through INSTANCE because the constructor is private. When
 * a Parse save completes, its ParseException goes to PlaylistHelper._lambda$addItemToPlaylist$0.
 * The Throwable overload falls back to the default in SaveCallback$_CC.
 */
package com.drabeza.powfolio.utils;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.parse.SaveCallback$_CC;

public final class _$$Lambda$PlaylistHelper$z7g8I4pXeyNPZvOGm5QuR_RQhqQ implements SaveCallback {
    public static final _$$Lambda$PlaylistHelper$z7g8I4pXeyNPZvOGm5QuR_RQhqQ INSTANCE = new _$$Lambda$PlaylistHelper$z7g8I4pXeyNPZvOGm5QuR_RQhqQ();

    private _$$Lambda$PlaylistHelper$z7g8I4pXeyNPZvOGm5QuR_RQhqQ() {
    }

    @Override
    public final void done(ParseException parseException) {
        PlaylistHelper._lambda$addItemToPlaylist$0(parseException);
    }

    @Override
    public void done(Throwable throwable) {
        SaveCallback$_CC.$default$done(this, throwable);
    }
}
