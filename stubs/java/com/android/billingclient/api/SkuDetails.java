// Local stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing 1.x API),
// which the registry does not serve here.
package com.android.billingclient.api;

/**
 * Details of one SKU.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    /**
     * Returns the SKU id.
     */
    public String getSku() {
        return mSku;
    }

    /**
     * Returns the price text as shown to the user.
     */
    public String getPrice() {
        return mPrice;
    }
}
