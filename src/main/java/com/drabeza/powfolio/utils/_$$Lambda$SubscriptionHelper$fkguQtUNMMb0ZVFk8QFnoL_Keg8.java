/*
 * Keeps a Context and a Runnable until a Parse query returns. It then forwards both, with the
 * result list and any ParseException, to SubscriptionHelper._lambda$getSubscriptionStatus$0. The
 * untyped overload is served by FindCallback$_CC's default.
 */
package com.drabeza.powfolio.utils;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.FindCallback$_CC;
import com.parse.ParseException;

import java.util.List;

public final class _$$Lambda$SubscriptionHelper$fkguQtUNMMb0ZVFk8QFnoL_Keg8 implements FindCallback {
    public final Context f$0;
    public final Runnable f$1;

    public _$$Lambda$SubscriptionHelper$fkguQtUNMMb0ZVFk8QFnoL_Keg8(Context context, Runnable runnable) {
        this.f$0 = context;
        this.f$1 = runnable;
    }

    @Override
    public void done(Object obj, Throwable throwable) {
        FindCallback$_CC.$default$done(this, obj, throwable);
    }

    @Override
    public final void done(List list, ParseException parseException) {
        SubscriptionHelper._lambda$getSubscriptionStatus$0(this.f$0, this.f$1, list, parseException);
    }
}
