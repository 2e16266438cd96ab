/*
 * Shows the user's monthly subscription state and lets them buy the subscription through Google
 * Play Billing. onResume calls checkSubscriptionStatus, which uses the locally cached status to
 * choose between the subscribed layout (expiry date, link to manage) and the subscribe layout.
 * When the cache says the user is not subscribed, onCreate connects a BillingClient and queries
 * the monthly product's id and price. A tap then launches the purchase flow. onPurchasesUpdated
 * receives the result and sends the purchase token to a Parse cloud function. The status is then
 * fetched again and the layouts redrawn.
 */
package com.drabeza.powfolio.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.amplitude.api.Amplitude;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchasesActivity extends BaseActivity implements PurchasesUpdatedListener {

    private TextView mMonthlySubscriptionTextView;
    private Button mSubscribeButton;
    private ConstraintLayout mSubscribeLayout, mSubscribedLayout;
    private TextView mExpirationTextView, mManageSubscriptionTextView;
    /**
     * Built only in onCreate, and only when the cache says the user is not subscribed, so it stays
     * null for subscribed users; onDestroy checks for that.
     */
    private BillingClient mBillingClient;
    /**
     * Product id returned by the SKU query; it stays null until that query succeeds, and
     * purchaseSubscription refuses to start a flow while it is null or empty.
     */
    private String mSkuId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        setToolbar();
        this.toolbar.setTitle(R.string.manage_subscription);

        findViews();
        loadViews();

        // A cached subscription skips the Play Billing connection entirely, since
        // checkSubscriptionStatus hides the subscribe layout in that case.
        if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                    // The price is queried only after a successful setup; on any other code, or on
                    // a disconnect, nothing is retried and mSkuId stays unset.
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        // The billing client is ready. You can query purchases here.
                        List<String> skuList = new ArrayList<> ();
                        skuList.add(getString(R.string.monthly_subscription_id));
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        mBillingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
                            if (responseCode == BillingClient.BillingResponse.OK
                                    && skuDetailsList != null && skuDetailsList.size() > 0) {
                                // The query names only the monthly id, so the first entry is
                                // taken; its sku goes to mSkuId and its localized price fills the
                                // auto-renew label.
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                mSkuId = skuDetails.getSku();
                                mMonthlySubscriptionTextView.setText(getString(R.string.auto_renew_price, skuDetails.getPrice()));
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

        // Logged on every creation, whether or not the user is already subscribed.
        Amplitude.getInstance().logEvent("viewed_subscription_offer");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the layouts follow the cached status, for example after
        // returning from the Play Store subscriptions page.
        checkSubscriptionStatus();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Any other item returns false without calling super.
        return false;
    }

    private void findViews() {
        mSubscribeLayout = findViewById(R.id.subscribeLayout);
        mSubscribedLayout = findViewById(R.id.subscribedLayout);

        mMonthlySubscriptionTextView = findViewById(R.id.autoRenewPriceTextView);
        // The button's id comes from a different R class than the other views.
        mSubscribeButton = findViewById(com.graphite.graphitecomics.R.id.getPremiumButton);
        mExpirationTextView = findViewById(R.id.expirationTextView);
        mManageSubscriptionTextView = findViewById(R.id.manageSubscriptionTextView);
    }

    private void loadViews() {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mSubscribeButton.setOnClickListener(view -> purchaseSubscription());
    }

    // Listener for purchase subscription
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // On success, each purchase of the monthly id is forwarded to the server; purchases of
        // other skus are passed over.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(getString(R.string.monthly_subscription_id))) {
                    updateSubscription(purchase);
                }
            }
        } else if (responseCode != BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            Snackbar.make(mSubscribeButton, R.string.subscription_cannot_temp, Snackbar.LENGTH_LONG).show();
        }
    }

    private void updateSubscription(Purchase purchase) {
        Map<String, Object> params = new HashMap<>();
        // Requires a logged-in Parse user, because getObjectId is called on the current user
        // directly.
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("subscription_duration", "monthly");
        params.put("subscription_source", "google_play");
        params.put("subscription_receipt_token", purchase.getPurchaseToken());
        // Purchase time is epoch milliseconds, wrapped in a Date so the cloud function receives a
        // date value.
        params.put("subscription_purchase_date", new Date(purchase.getPurchaseTime()));
        // The call runs in the background, and its outcome goes to a callback object that holds
        // this activity.
        ParseCloud.callFunctionInBackground("UpdateSubscription", params, new PurchasesActivityFunctionCallback(this));
    }

    /**
     * Shows the cloud result, then refreshes the subscription status and the layouts.
     */
    public void onSubscriptionUpdated(Object result, ParseException exception) {
        try {
            if (result != null) {
                Snackbar.make(mSubscribeButton, result.toString(), Snackbar.LENGTH_LONG).show();
            }
        } catch (ClassCastException e) {
        }
        // The status refresh happens whether or not the cloud call failed; checkSubscriptionStatus
        // is passed as the callback so the layouts can be redrawn afterwards.
        SubscriptionHelper.getSubscriptionStatus(this, this::checkSubscriptionStatus);
    }

    private void checkSubscriptionStatus() {
        if (SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
            mSubscribedLayout.setVisibility(View.VISIBLE);
            mSubscribeLayout.setVisibility(View.GONE);
            mMonthlySubscriptionTextView.setVisibility(View.GONE);
            // The subscriptions preference file name is built through Constants, and the entries
            // in it are keyed per user.
            SharedPreferences sharedPrefs = getSharedPreferences(
                    Constants.getSharedPreferences("GraphiteSubscriptions"), Context.MODE_PRIVATE);
            // The key is the username followed by subscription_validUntilDate; a missing entry
            // reads as 0, which formats as the epoch date.
            long validUntil = sharedPrefs.getLong(ParseUser.getCurrentUser().getUsername() + "subscription_validUntilDate", 0);
            // Month/day/year in the default locale, so for example a stored time in early March
            // 2030 shows as 03/0x/2030.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            mExpirationTextView.setText(formatter.format(new Date(validUntil)));
            // Opens the Play Store subscriptions page filtered to the monthly id and this app's
            // package, where the user can cancel or change the plan.
            mManageSubscriptionTextView.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + getString(R.string.monthly_subscription_id) + "&package=" + getPackageName()));
                startActivity(intent);
            });
        } else {
            mSubscribedLayout.setVisibility(View.GONE);
            mSubscribeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void purchaseSubscription() {
        // mSkuId is set only by a successful SKU query, so a tap before that query finishes, or
        // after it fails, shows the error snackbar.
        if (!StringUtil.isNullOrEmpty(mSkuId)) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(mSkuId)
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            // The return value only says whether the flow could start; the purchase result itself
            // arrives later in onPurchasesUpdated.
            int responseCode = mBillingClient.launchBillingFlow(this, flowParams);
            if (responseCode != BillingClient.BillingResponse.OK) {
                Snackbar.make(mSubscribeButton, R.string.subscription_cannot_temp, Snackbar.LENGTH_LONG).show();
            } else {
                // Logged when the Play flow launches, before the outcome is known.
                Amplitude.getInstance().logEvent("completed_subscribe");
            }
        } else {
            Snackbar.make(mSubscribeButton, R.string.subscription_cannot_temp, Snackbar.LENGTH_LONG).show();
        }
        // Logged on every tap, after either the success event or the error snackbar.
        Amplitude.getInstance().logEvent("attempted_subscribe");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only for unsubscribed users, and endConnection is called only when it
        // reports ready.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }
}
