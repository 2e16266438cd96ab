/*
 * Hands the result of a Parse cloud function call, with its error, to
 * PurchasesActivity.onSubscriptionUpdated.
 */
package com.drabeza.powfolio.screens;

import com.parse.FunctionCallback;
import com.parse.ParseException;

/**
 * Typed as Object, so a function result of any type is accepted and the handler has to work out
 * what it received.
 */
public final class PurchasesActivityFunctionCallback implements FunctionCallback<Object> {
    public final PurchasesActivity activity;

    public PurchasesActivityFunctionCallback(PurchasesActivity purchasesActivity) {
        this.activity = purchasesActivity;
    }

    @Override
    public final void done(Object data, ParseException error) {
        this.activity.onSubscriptionUpdated(data, error);
    }
}
