/*
 * Passes a finished Parse query to a helper, keeping two values from when the query was started.
 * The Issue and the outer FindCallback are stored at construction. When the query completes, both
 * are forwarded with the result list and any ParseException to
 * IssuePagesHelper._lambda$fetchAllIfNeededInBackground$0.
 */
package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.models.parse.Issue;
import com.parse.FindCallback;
import com.parse.FindCallback$_CC;
import com.parse.ParseException;

import java.util.List;

public final class _$$Lambda$IssuePagesHelper$SBngkPOwdWZxO365x8pULuc_R1w implements FindCallback {
    public final Issue f$0;
    public final FindCallback f$1;

    public _$$Lambda$IssuePagesHelper$SBngkPOwdWZxO365x8pULuc_R1w(Issue issue, FindCallback findCallback) {
        this.f$0 = issue;
        this.f$1 = findCallback;
    }

    /**
     * The untyped overload is handled by the default in FindCallback$_CC and adds no logic here.
     */
    @Override
    public void done(Object obj, Throwable throwable) {
        FindCallback$_CC.$default$done(this, obj, throwable);
    }

    @Override
    public final void done(List list, ParseException parseException) {
        IssuePagesHelper._lambda$fetchAllIfNeededInBackground$0(this.f$0, this.f$1, list, parseException);
    }
}
