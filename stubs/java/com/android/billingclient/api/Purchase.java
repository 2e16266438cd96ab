// Local stand-in for com.android.billingclient.api.Purchase (Google Play Billing 1.x API), which
// the registry does not serve here. The billing stand-in never creates one itself; only a test
// does, and hands it to BillingClient.setTestPurchase(Purchase).
package com.android.billingclient.api;

import java.util.List;

/**
 * One purchase of a SKU.
 */
public class Purchase {

    private final String mSku;
    private final String mPurchaseToken;
    private final long mPurchaseTime;

    /**
     * Creates a purchase of the SKU with its token and time in epoch milliseconds.
     */
    public Purchase(String sku, String purchaseToken, long purchaseTime) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mPurchaseTime = purchaseTime;
    }

    /**
     * Returns the SKU bought.
     */
    public String getSku() {
        return mSku;
    }

    /**
     * Returns the token that identifies the purchase.
     */
    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * Returns the purchase time in epoch milliseconds.
     */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /**
     * The answer to {@link BillingClient#queryPurchases(String)}.
     */
    public static class PurchasesResult {

        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        /**
         * Returns the {@link BillingClient.BillingResponse} code.
         */
        public int getResponseCode() {
            return mResponseCode;
        }

        /**
         * Returns the purchases held.
         */
        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
