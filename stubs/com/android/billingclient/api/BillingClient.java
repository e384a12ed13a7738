/* Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store: only the members the game calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A store that is always reachable and lists every product asked for at one price. Nobody pays
 * it: each purchase stays unpaid (pending) unless a test puts in a payment that goes through.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** Whether the player's money for a purchase came in. */
    public interface Payment {
        boolean paid(String productId);
    }

    /** No money ever comes in here; only tests put in a payment that does. */
    public static Payment payment = new Payment() {
        public boolean paid(String productId) { return false; }
    };

    private final PurchasesUpdatedListener listener;
    /** Purchases not yet consumed. */
    private final List<Purchase> owned = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener l) {
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) list.add(new ProductDetails(p.id, "$0.99"));
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String id = params.products.get(0).details.getProductId();
        Purchase p = new Purchase(id, UUID.randomUUID().toString(),
                payment.paid(id) ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING);
        List<Purchase> bought = new ArrayList<>();
        bought.add(p);
        synchronized (owned) { owned.add(p); }
        BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
        listener.onPurchasesUpdated(ok, bought);
        return ok;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list;
        synchronized (owned) { list = new ArrayList<>(owned); }
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        synchronized (owned) { owned.removeIf(p -> p.getPurchaseToken().equals(params.token)); }
        l.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.token);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener l) {
            listener = l;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
