/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

/** A product the store did not list; the stand-in lists them all, so none is ever made. */
public abstract class UnfetchedProduct {
    public abstract String getProductId();

    public abstract int getStatusCode();
}
