/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    QueryProductDetailsResult(List<ProductDetails> details) { this.details = details; }

    public List<ProductDetails> getProductDetailsList() { return details; }

    /** The stand-in lists every product asked for. */
    public List<UnfetchedProduct> getUnfetchedProductList() { return new ArrayList<>(); }
}
