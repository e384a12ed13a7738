/*
 * Runs the Android launcher under Robolectric against a GameServer started by the test, signs in
 * as a guest, and buys one coin pack twice. The first purchase runs with the store and server
 * hooks as they were, and the listener reports a pending payment. The second runs with both hooks
 * replaced to accept, and it must deliver exactly one mail with its reward. The hooks are static,
 * so their starting values are kept in fields and restored after the test.
 */
package com.melvevio.supercat.android;

import com.android.billingclient.api.BillingClient;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.Billing;
import com.melvevio.supercat.Data;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.server.GameServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Captured when the test instance is built, so unpaidAgain can restore them; otherwise the
     * always-accepting lambdas set below would carry into other tests.
     */
    private final BillingClient.Payment store = BillingClient.payment;
    private final GameServer.PurchaseCheck server = GameServer.purchaseCheck;
    private final List<String> said = new ArrayList<>();
    private JsonValue mail;

    @After
    public void unpaidAgain() {
        BillingClient.payment = store;
        GameServer.purchaseCheck = server;
    }

    @Test
    public void aCoinPackPaidForReachesTheInboxAndAnUnpaidOneDoesNot() throws Exception {
        // Net reads the server when it is first loaded, after this.
        String[] urls = GameServer.start(0, 0);
        System.setProperty("supercat.server", urls[0]);
        Launch.start();
        // Replacing SuperCat.data is needed before any server answer is applied, since create()
        // never runs here.
        SuperCat.data = new Data();   // the game's create() makes it; without GL it never runs
        Net.post("/auth/guest", Net.map(), (ok, json, err) -> Session.apply(json));
        // Keeps running posted work until the guest sign-in's answer has been applied to the
        // session.
        Launch.renderUntil(Session::loggedIn);
        SuperCat.billing.setListener(new Billing.Listener() {
            public void onPurchase(boolean ok, String message) { said.add(ok + " " + message); }
            public void onPricesReady() { }
        });
        assertEquals("$0.99", SuperCat.billing.priceOf("coins_bag_500"));

        SuperCat.billing.buy("coins_bag_500");
        // The listener adds one entry per result, so sizes 1 and 2 mark the first and second
        // purchase having answered.
        Launch.renderUntil(() -> said.size() == 1);
        BillingClient.payment = product -> true;
        GameServer.purchaseCheck = (product, purchase) -> true;
        SuperCat.billing.buy("coins_bag_500");
        Launch.renderUntil(() -> said.size() == 2);
        assertEquals(Arrays.asList("false Payment is pending - coins arrive when it clears",
                "true Bag is in your Inbox!"), said);

        Net.get("/mail", Net.map("token", Session.token), (ok, json, err) -> mail = json);
        Launch.renderUntil(() -> mail != null);
        // Only the paid purchase leaves mail: exactly one message, with a reward of 350.
        assertEquals(1, mail.get("mail").size);
        assertEquals(350, mail.get("mail").get(0).getInt("reward"));
    }
}
