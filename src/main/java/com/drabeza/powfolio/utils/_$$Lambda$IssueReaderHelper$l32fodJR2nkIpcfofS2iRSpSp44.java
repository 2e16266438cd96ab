/*
 * Carries a ProgressDialog, a Context, an Issue and an int index into a Parse find callback, so
 * they are still available when the query completes. The typed done passes the four stored values,
 * then the result list and any ParseException, to IssueReaderHelper._lambda$requirementsCheck$0.
 * The argument order matches the constructor order.
 */
package com.drabeza.powfolio.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.FindCallback$_CC;
import com.parse.ParseException;

import java.util.List;

public final class _$$Lambda$IssueReaderHelper$l32fodJR2nkIpcfofS2iRSpSp44 implements FindCallback {
    public final ProgressDialog f$0;
    public final Context f$1;
    public final Issue f$2;
    public final int f$3;

    public _$$Lambda$IssueReaderHelper$l32fodJR2nkIpcfofS2iRSpSp44(ProgressDialog progressDialog, Context context, Issue issue, int index) {
        this.f$0 = progressDialog;
        this.f$1 = context;
        this.f$2 = issue;
        this.f$3 = index;
    }

    /**
     * The untyped overload defers to the default held in FindCallback$_CC.
     */
    @Override
    public void done(Object obj, Throwable throwable) {
        FindCallback$_CC.$default$done(this, obj, throwable);
    }

    @Override
    public final void done(List list, ParseException parseException) {
        IssueReaderHelper._lambda$requirementsCheck$0(this.f$0, this.f$1, this.f$2, this.f$3, list, parseException);
    }
}
