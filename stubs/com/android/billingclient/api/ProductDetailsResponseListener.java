/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
