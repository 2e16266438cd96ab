/*
 * Holds the GraphiteCallback passed at construction until a Parse save finishes. It then forwards
 * that callback and the save's ParseException to PowFolioHelper._lambda$followPlaylist$0. The
 * Throwable overload is left to SaveCallback$_CC's default.
 */
package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.platform.GraphiteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.parse.SaveCallback$_CC;

public final class _$$Lambda$PowFolioHelper$Rk2kas13ErDdFeCLdz4KP0ifHQc implements SaveCallback {
    public final GraphiteCallback f$0;

    public _$$Lambda$PowFolioHelper$Rk2kas13ErDdFeCLdz4KP0ifHQc(GraphiteCallback graphiteCallback) {
        this.f$0 = graphiteCallback;
    }

    @Override
    public final void done(ParseException parseException) {
        PowFolioHelper._lambda$followPlaylist$0(this.f$0, parseException);
    }

    @Override
    public void done(Throwable throwable) {
        SaveCallback$_CC.$default$done(this, throwable);
    }
}
