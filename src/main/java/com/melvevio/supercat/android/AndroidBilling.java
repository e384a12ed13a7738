/*
 * Sells one-time in-app products through the Play Billing client. The constructor builds the
 * client and connects. Once setup succeeds, prices for every id in Billing.PRODUCTS are loaded
 * into the details map, and owned purchases are replayed through handle. Purchases reach handle
 * either from the update listener (after buy) or from resume. handle sends each completed one to
 * Session.verifyPurchase and consumes it only after the server accepts it. Messages and price
 * readiness reach the listener on the render thread through Gdx.app.postRunnable.
 */
package com.melvevio.supercat.android;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.badlogic.gdx.Gdx;
import com.melvevio.supercat.Billing;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play implementation of Billing. A purchase is consumed right after
 * the server has verified it.
 */
public class AndroidBilling implements Billing {

    /**
     * Kept so the purchase flow can be launched on this activity's UI thread.
     */
    private Activity activity;
    private BillingClient client;
    private Listener listener;
    /**
     * Set by the setup callback and cleared on disconnect; it gates resume and, together with
     * details, ready.
     */
    private boolean connected;
    /** Product details by product id. */
    private final Map<String, ProductDetails> details = new HashMap<> ();

    public AndroidBilling (Activity activity) {
        this.activity = activity;

        // Receives the outcome of launched flows. With an OK code and a list, each purchase goes
        // to handle; a cancel gets its own message; any other code is reported with its numeric
        // value in the text.
        PurchasesUpdatedListener updates = new PurchasesUpdatedListener () {
            @Override
            public void onPurchasesUpdated (BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode () == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase p : purchases) handle (p);
                } else if (result.getResponseCode () == BillingClient.BillingResponseCode.USER_CANCELED) {
                    say (false, "Purchase cancelled");
                } else {
                    say (false, "Purchase failed (" + result.getResponseCode () + ")");
                }
            }
        };

        // Pending purchases are enabled for one-time products, so handle can see the PENDING
        // state; auto reconnection lets the client restore a dropped service link.
        client = BillingClient.newBuilder (activity)
            .setListener (updates)
            .enablePendingPurchases (PendingPurchasesParams.newBuilder ().enableOneTimeProducts ().build ())
            .enableAutoServiceReconnection ()
            .build ();

        // Until setup finishes and prices arrive, details is empty, so ready is false and buy
        // reports every pack as unavailable.
        connect ();
    }

    private void connect () {
        client.startConnection (new BillingClientStateListener () {
            @Override
            public void onBillingSetupFinished (BillingResult result) {
                connected = result.getResponseCode () == BillingClient.BillingResponseCode.OK;
                if (connected) {
                    // Prices first, then resume, which retries purchases still owned and
                    // unconsumed, for example one whose verification failed earlier.
                    queryPrices ();
                    resume ();
                } else {
                    Log.w ("WildHop", "Play Billing не е налично: " + result.getDebugMessage ());
                }
            }

            @Override
            public void onBillingServiceDisconnected () {
                connected = false;
            }
        });
    }

    private void queryPrices () {
        List<QueryProductDetailsParams.Product> list = new ArrayList<> ();
        // All ids go into one request, each typed as INAPP.
        for (String id : Billing.PRODUCTS)
            list.add (QueryProductDetailsParams.Product.newBuilder ()
                .setProductId (id).setProductType (BillingClient.ProductType.INAPP).build ());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder ()
            .setProductList (list).build ();
        client.queryProductDetailsAsync (params, (r, res) -> {
            if (r.getResponseCode () != BillingClient.BillingResponseCode.OK) {
                Log.w ("WildHop", "цените не дойдоха: " + r.getDebugMessage ());
                return;
            }
            // The map is rebuilt only on an OK response; a failed query returns early and leaves
            // the previous entries in place.
            details.clear ();
            for (ProductDetails d : res.getProductDetailsList ())
                details.put (d.getProductId (), d);
            // Products Play did not return stay absent from the map, so priceOf gives "" and buy
            // says the pack is not available.
            for (UnfetchedProduct u : res.getUnfetchedProductList ())
                Log.w ("WildHop", "продуктът липсва в Play Console: " + u.getProductId ()
                    + " (" + u.getStatusCode () + ")");
            // Only a listener set by the time the prices arrive is told.
            if (listener != null) Gdx.app.postRunnable (() -> listener.onPricesReady ());
        });
    }

    @Override
    public void setListener (Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean ready () {
        // Needs both a live connection and at least one loaded product.
        return connected && !details.isEmpty ();
    }

    @Override
    public String priceOf (String productId) {
        ProductDetails d = details.get (productId);
        if (d == null) return "";
        ProductDetails.OneTimePurchaseOfferDetails offer = d.getOneTimePurchaseOfferDetails ();
        // "" when the product is unknown or has no one-time offer.
        return offer != null ? offer.getFormattedPrice () : "";
    }

    @Override
    public void buy (String productId) {
        final ProductDetails d = details.get (productId);
        if (d == null) {
            say (false, "This pack is not available");
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<> ();
        list.add (BillingFlowParams.ProductDetailsParams.newBuilder ().setProductDetails (d).build ());

        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder ().setProductDetailsParamsList (list);
        // A positive session uid is attached as the account id, tying the purchase to the
        // signed-in player.
        if (Session.uid > 0) flow.setObfuscatedAccountId (String.valueOf (Session.uid));

        final BillingFlowParams params = flow.build ();
        // The result comes back through the update listener, not from this call.
        activity.runOnUiThread (() -> client.launchBillingFlow (activity, params));
    }

    @Override
    public void resume () {
        // No-op while disconnected; connect calls it again after each successful setup.
        if (!connected) return;
        client.queryPurchasesAsync (QueryPurchasesParams.newBuilder ()
            .setProductType (BillingClient.ProductType.INAPP).build (), (r, purchases) -> {
            if (r.getResponseCode () != BillingClient.BillingResponseCode.OK) return;
            for (Purchase p : purchases) handle (p);
        });
    }

    private void handle (final Purchase p) {
        // Only PURCHASED continues; PENDING gets a notice, and any other state is dropped without
        // a message.
        if (p.getPurchaseState () != Purchase.PurchaseState.PURCHASED) {
            if (p.getPurchaseState () == Purchase.PurchaseState.PENDING)
                say (false, "Payment is pending - coins arrive when it clears");
            return;
        }

        List<String> products = p.getProducts ();
        if (products.isEmpty ()) return;
        // Only the first product id is used; buy always sends a single-product list.
        final String productId = products.get (0);

        Session.verifyPurchase (productId, p.getPurchaseToken (), new Session.Done () {
            @Override
            public void ok () {
                // Verified: consume it so the pack can be bought again.
                client.consumeAsync (ConsumeParams.newBuilder ()
                    .setPurchaseToken (p.getPurchaseToken ()).build (), (r, token) -> {});
                say (true, Billing.nameOf (productId) + " is in your Inbox!");
            }

            @Override
            public void fail (String error) {
                // Not verified, so it is not consumed.
                say (false, error == null ? "Could not confirm the purchase" : error);
            }
        });
    }

    /**
     * Messages are dropped when no listener is set; otherwise they are posted to the render thread
     * with their success flag.
     */
    private void say (final boolean ok, final String message) {
        if (listener == null) return;
        Gdx.app.postRunnable (() -> listener.onPurchase (ok, message));
    }
}
