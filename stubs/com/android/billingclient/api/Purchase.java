/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String product, token;
    private final int state;

    Purchase(String product, String token, int state) {
        this.product = product;
        this.token = token;
        this.state = state;
    }

    public int getPurchaseState() { return state; }

    public List<String> getProducts() { return Collections.singletonList(product); }

    public String getPurchaseToken() { return token; }
}
