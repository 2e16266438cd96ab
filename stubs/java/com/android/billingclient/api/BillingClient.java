// Local stand-in for com.android.billingclient.api.BillingClient (Google Play Billing 1.x API),
// which the registry does not serve here (only 4.0 and later). There is no store here: the client
// answers unpaid. Setup finishes OK, SKU details come back with a plain price text, a purchase flow
// ends cancelled with nothing bought and no purchases are held. Only a test's own call to
// setTestPurchase(Purchase) can make a purchase appear.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client for the billing service. Answers arrive on the main thread, as the listeners expect.
 */
public class BillingClient {

    private static final String TAG = "BillingClient";

    /**
     * Price text of every SKU: there is no store here to give a real price.
     */
    private static final String PRICE_TEXT = "n/a";

    /**
     * Response codes of the billing calls.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    /**
     * Kinds of SKU.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String SUBS = "subs";
    }

    private static Purchase sTestPurchase;

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * Starts building a client for the given context.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the purchase that the next purchase flow delivers and that
     * {@link #queryPurchases(String)} lists; null clears it.
     */
    public static void setTestPurchase(Purchase purchase) {
        sTestPurchase = purchase;
    }

    /**
     * Connects to the billing service; the listener hears that setup finished OK.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    /**
     * Returns whether the client is connected.
     */
    public boolean isReady() {
        return mReady;
    }

    /**
     * Ends the connection.
     */
    public void endConnection() {
        mReady = false;
    }

    /**
     * Answers with the details of each asked SKU, carrying a plain price text.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            skuDetailsList.add(new SkuDetails(sku, PRICE_TEXT));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, skuDetailsList));
    }

    /**
     * Launches the purchase flow. It ends cancelled with nothing bought, unless a test has set a
     * purchase; the result reaches the client's {@link PurchasesUpdatedListener}.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = sTestPurchase;
        if (null != purchase) {
            mHandler.post(() -> mListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase)));
        } else {
            Log.d(TAG, "No store here: the purchase flow for " + params.getSku() + " ends unpaid");
            mHandler.post(() -> mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        }
        return BillingResponse.OK;
    }

    /**
     * Returns the purchases held for the SKU type: none, unless a test has set a purchase.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (null != sTestPurchase) {
            purchases.add(sTestPurchase);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /**
     * Builds a {@link BillingClient}.
     */
    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        /**
         * Sets the listener that hears the results of purchase flows.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Returns the client.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
