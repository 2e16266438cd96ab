// Local stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play
// Billing 1.x API), which the registry does not serve here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the results of purchase flows.
 */
public interface PurchasesUpdatedListener {

    /**
     * Called with a {@link BillingClient.BillingResponse} code and the purchases, or null when
     * nothing was bought.
     */
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
