// Stand-in for Play Billing 1.x's BillingClientStateListener: told when BillingClient has connected.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
