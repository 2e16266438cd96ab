/*
 * A Parse find callback that stores one GraphiteCallback. When the query returns, it passes that
 * callback, the found list and any ParseException to PowFolioHelper._lambda$followPlaylist$2. The
 * untyped overload defers to the default in FindCallback$_CC, so the logic lives only in the
 * helper.
 */
package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.platform.GraphiteCallback;
import com.parse.FindCallback;
import com.parse.FindCallback$_CC;
import com.parse.ParseException;

import java.util.List;

public final class _$$Lambda$PowFolioHelper$zySw8JWIjz4jC_CXthJZsM0YW8k implements FindCallback {
    public final GraphiteCallback f$0;

    public _$$Lambda$PowFolioHelper$zySw8JWIjz4jC_CXthJZsM0YW8k(GraphiteCallback graphiteCallback) {
        this.f$0 = graphiteCallback;
    }

    @Override
    public void done(Object obj, Throwable throwable) {
        FindCallback$_CC.$default$done(this, obj, throwable);
    }

    @Override
    public final void done(List list, ParseException parseException) {
        PowFolioHelper._lambda$followPlaylist$2(this.f$0, list, parseException);
    }
}
