// Local stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing 1.x
// API), which the registry does not serve here.
package com.android.billingclient.api;

/**
 * Parameters of {@link BillingClient#launchBillingFlow}: the SKU to buy.
 */
public class BillingFlowParams {

    private final String mSku;

    private BillingFlowParams(String sku) {
        mSku = sku;
    }

    /**
     * Starts building the parameters.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the SKU to buy.
     */
    String getSku() {
        return mSku;
    }

    /**
     * Builds {@link BillingFlowParams}.
     */
    public static class Builder {

        private String mSku;

        private Builder() {
        }

        /**
         * Sets the SKU to buy.
         */
        public Builder setSku(String sku) {
            mSku = sku;
            return this;
        }

        /**
         * Sets the SKU type, one of {@link BillingClient.SkuType}; the store stand-in answers
         * every type alike, so it is not kept.
         */
        public Builder setType(String type) {
            return this;
        }

        /**
         * Returns the parameters.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(mSku);
        }
    }
}
