// Local stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Google Play
// Billing 1.x API), which the registry does not serve here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the answer to {@link BillingClient#querySkuDetailsAsync}.
 */
public interface SkuDetailsResponseListener {

    /**
     * Called with a {@link BillingClient.BillingResponse} code and the details of the asked SKUs.
     */
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
