/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

public class ProductDetails {
    private final String id;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String id, String price) {
        this.id = id;
        this.offer = new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() { return id; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static class OneTimePurchaseOfferDetails {
        private final String price;

        OneTimePurchaseOfferDetails(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }
}
