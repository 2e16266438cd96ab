// Local stand-in for com.android.billingclient.api.SkuDetailsParams (Google Play Billing 1.x
// API), which the registry does not serve here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Parameters of {@link BillingClient#querySkuDetailsAsync}: the SKUs asked.
 */
public class SkuDetailsParams {

    private final List<String> mSkusList;

    private SkuDetailsParams(List<String> skusList) {
        mSkusList = skusList;
    }

    /**
     * Starts building the parameters.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the SKUs asked.
     */
    List<String> getSkusList() {
        return mSkusList;
    }

    /**
     * Builds {@link SkuDetailsParams}.
     */
    public static class Builder {

        private List<String> mSkusList;

        private Builder() {
        }

        /**
         * Sets the SKUs to ask for.
         */
        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList;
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
        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList);
        }
    }
}
