/*
 * Receives the outcome of a Parse cloud function call. It keeps the boolean, the Publisher and the
 * Context given at construction for use afterwards. The typed done forwards those three, followed
 * by the returned object and any ParseException, to PublisherHelper._lambda$setPublisherLike$0.
 * The Throwable overload goes to FunctionCallback$_CC's default.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;

import com.drabeza.powfolio.models.parse.Publisher;
import com.parse.FunctionCallback;
import com.parse.FunctionCallback$_CC;
import com.parse.ParseException;

public final class _$$Lambda$PublisherHelper$ouYZOpBN2uXCprWJc4QJJZO_Zmg implements FunctionCallback {
    public final boolean f$0;
    public final Publisher f$1;
    public final Context f$2;

    public _$$Lambda$PublisherHelper$ouYZOpBN2uXCprWJc4QJJZO_Zmg(boolean liked, Publisher publisher, Context context) {
        this.f$0 = liked;
        this.f$1 = publisher;
        this.f$2 = context;
    }

    @Override
    public final void done(Object obj, ParseException parseException) {
        PublisherHelper._lambda$setPublisherLike$0(this.f$0, this.f$1, this.f$2, obj, parseException);
    }

    @Override
    public void done(Object obj, Throwable throwable) {
        FunctionCallback$_CC.$default$done(this, obj, throwable);
    }
}
