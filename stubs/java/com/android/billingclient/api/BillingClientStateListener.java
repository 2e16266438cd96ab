// Local stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play
// Billing 1.x API), which the registry does not serve here.
package com.android.billingclient.api;

/**
 * Hears the state of the connection to the billing service.
 */
public interface BillingClientStateListener {

    /**
     * Called when setup has finished, with a {@link BillingClient.BillingResponse} code.
     */
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    /**
     * Called when the connection to the billing service is lost.
     */
    void onBillingServiceDisconnected();
}
