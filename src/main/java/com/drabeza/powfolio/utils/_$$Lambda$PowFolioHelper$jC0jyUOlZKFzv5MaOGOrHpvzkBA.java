/*
 * A Parse delete callback that remembers one GraphiteCallback. When the delete finishes, it hands
 * that callback and the resulting ParseException to PowFolioHelper._lambda$null$1. The generic
 * Throwable overload goes to DeleteCallback$_CC's default.
 */
package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.platform.GraphiteCallback;
import com.parse.DeleteCallback;
import com.parse.DeleteCallback$_CC;
import com.parse.ParseException;

public final class _$$Lambda$PowFolioHelper$jC0jyUOlZKFzv5MaOGOrHpvzkBA implements DeleteCallback {
    public final GraphiteCallback f$0;

    public _$$Lambda$PowFolioHelper$jC0jyUOlZKFzv5MaOGOrHpvzkBA(GraphiteCallback graphiteCallback) {
        this.f$0 = graphiteCallback;
    }

    @Override
    public final void done(ParseException parseException) {
        PowFolioHelper._lambda$null$1(this.f$0, parseException);
    }

    @Override
    public void done(Throwable throwable) {
        DeleteCallback$_CC.$default$done(this, throwable);
    }
}
