/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
