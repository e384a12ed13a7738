/*
 * Keeps the signed-in player's state in static fields mirrored to a libGDX Preferences store: load
 * reads it, save writes and flushes it, and clear resets both. A login reply goes through apply,
 * which merges the token and profile and saves. Then pull fetches the server copy of the game
 * data, grants any gifted skin, refreshes entitlements and finally runs the caller's callback.
 * Calls that need a token return early, or fail through the callback, when loggedIn is false.
 * freeSkin and playReady live only in memory and are never written to or read from the store.
 */
package com.melvevio.supercat.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.SuperCat;

import java.util.HashMap;

/**
 * Състояние на логнатия играч с локално кеширане (Preferences).
 */
public class Session {

    /**
     * Created in the static initializer, so Gdx.app must already exist the first time any Session
     * member is touched.
     */
    private static final Preferences prefs = Gdx.app.getPreferences("wildhop_session");

    public static String token = "";
    public static int uid = 0;
    public static String nick = "";
    public static String avatar = "cat";
    public static String avatarUrl = "";
    public static String country = "";
    public static boolean guest = false;
    public static boolean nickSet = false;
    public static String freeSkin = "";       // подаръчен герой от профила на сървъра
    public static boolean playReady = false;  // от /shop/config

    public static boolean loggedIn() {
        return token != null && token.length() > 0;
    }



    public static void load() {
        token = prefs.getString("token", "");
        uid = prefs.getInteger("uid", 0);
        nick = prefs.getString("nick", "");
        avatar = prefs.getString("avatar", "cat");
        avatarUrl = prefs.getString("avatarUrl", "");
        country = prefs.getString("country", "");
        guest = prefs.getBoolean("guest", false);
        nickSet = prefs.getBoolean("nickSet", false);
    }

    public static void save() {
        prefs.putString("token", token)
                .putInteger("uid", uid)
                .putString("nick", nick)
                .putString("avatar", avatar)
                .putString("avatarUrl", avatarUrl)
                .putString("country", country)
                .putBoolean("guest", guest)
                .putBoolean("nickSet", nickSet)
                .flush();
    }

    /**
     * prefs.clear removes every key in this store, not only the ones save writes; flush makes the
     * removal persistent.
     */
    public static void clear() {
        token = "";
        uid = 0;
        nick = "";
        avatar = "cat";
        avatarUrl = "";
        country = "";
        guest = false;
        nickSet = false;
        prefs.clear();
        prefs.flush();
    }

    /** Приема отговор от сървъра с токен и профил. */
    public static void apply(JsonValue resp) {
        // Fields missing from the profile keep their current values, except avatarUrl and
        // freeSkin, which drop to an empty string; a profile without avatarUrl wipes the cached
        // URL. The token is replaced only when the reply carries one, and save runs even when no
        // profile was sent.
        if (resp == null) return;
        if (resp.has("token")) token = resp.getString("token");
        JsonValue p = resp.get("profile");
        if (p != null) {
            uid = p.getInt("id", uid);
            nick = p.getString("nick", nick == null ? "" : nick);
            avatar = p.getString("avatar", avatar);
            avatarUrl = p.getString("avatarUrl", "");
            country = p.getString("country", country);
            guest = p.getBoolean("guest", guest);
            nickSet = p.getBoolean("nickSet", nickSet);
            freeSkin = p.getString("freeSkin", "");
        }
        save();
    }

    /** Качва локалните данни на сървъра. */
    public static void push() {
        if (!loggedIn()) return;
        // The whole local snapshot is sent with the token, and the reply is ignored.
        HashMap<String, Object> data = SuperCat.data.snapshot();
        Net.post("/save", Net.map("token", token, "data", data), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
            }
        });
    }

    /** Праща резултат за класацията. */
    public static void postScore(int level, int millis) {
        if (!loggedIn()) return;
        // времена под 1 сек не се пращат
        if (millis < 1000) return;
        Net.post("/score", Net.map("token", token, "level", level, "ms", millis), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {}
        });
    }

    /** Издърпва данните от сървъра (след логин). */
    public static void pull(final Runnable then) {
        // When logged out the callback still runs at once, so callers can always continue through
        // then.
        if (!loggedIn()) { if (then != null) then.run(); return; }
        Net.get("/save", Net.map("token", token), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                // The follow-up steps below run whether the fetch succeeded or not; only restore
                // depends on it. Restoring first means the gift unlock, the entitlements and the
                // expiry check act on the server's data.
                if (ok && r != null && r.get("data") != null) {
                    SuperCat.data.restore(r.get("data"));
                }
                grantFreeSkin();
                pullEntitlements();
                SuperCat.data.dropExpiredSkin();
                SuperCat.data.markFirstRun();
                if (then != null) then.run();
            }
        });
    }

    /** Настройки на магазина от сървъра. */
    public static void shopConfig() {
        Net.get("/shop/config", Net.map(), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                playReady = ok && r != null && r.getBoolean("play", false);
            }
        });
    }

    public interface Done {
        void ok();

        void fail(String err);
    }

    /** Сървърът проверява покупката. */
    public static void verifyPurchase(String sku, String token2, final Done cb) {
        if (!loggedIn()) {
            if (cb != null) cb.fail("Log in first");
            return;
        }
        Net.post("/shop/verify", Net.map("token", token, "product", sku, "purchase", token2), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                if (cb == null) return;
                if (ok && r != null && r.getBoolean("ok", false)) {
                    Session.pull(null);      // свежите данни — на място
                    // cb.ok is called right after the refresh starts; pull was given no callback,
                    // so nothing here waits for the new data.
                    cb.ok();
                } else if (ok && r != null && r.getBoolean("pending", false)) {
                    // плащането още не е потвърдено
                    cb.fail("Payment is still pending");
                } else {
                    Gdx.app.error("WildHop", "проверката на покупката пропадна: " + err);
                    cb.fail("Could not confirm the purchase - try again later");
                }
            }
        });
    }

    /** Тегли от сървъра активните покупки и постоянните герои. */
    public static void pullEntitlements() {
        if (!loggedIn()) return;
        Net.get("/entitlements", Net.map("token", token), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                // A failed request returns before touching anything, so the stored season-pass
                // flag keeps its old value.
                if (!ok || r == null) return;
                boolean sp = false;
                // The pass flag is true only if the skus list contains season_pass_1; a missing
                // list sets it false.
                for (JsonValue s = r.get("skus") != null ? r.get("skus").child : null; s != null; s = s.next)
                    if ("season_pass_1".equals(s.asString())) sp = true;
                SuperCat.data.setEntitlement("season_pass_1", sp);
                if (r.get("skins") == null) return;
                int back = 0;
                // Each listed skin not already owned forever is unlocked and counted. With skins
                // [a, b] and a owned forever, back ends at 1 and achievements are refreshed once.
                for (JsonValue j = r.get("skins").child; j != null; j = j.next) {
                    String id = j.asString();
                    if (id != null && !SuperCat.data.ownsSkinForever(id)) {
                        SuperCat.data.unlockSkin(id);
                        back++;
                    }
                }
                if (back > 0) {
                    Gdx.app.log("WildHop", "постоянни герои от сървъра: " + back);
                    SuperCat.data.refreshAchievements();
                }
            }
        });
    }

    /** Отключва и слага подаръчния герой, после качва данните. */
    public static void grantFreeSkin() {
        // An empty value means no pending gift, so repeated calls after the first do nothing.
        if (freeSkin == null || freeSkin.length() == 0) return;
        if (!SuperCat.data.ownsSkin(freeSkin)) {
            SuperCat.data.unlockSkin(freeSkin);
            SuperCat.data.refreshAchievements();
        }
        // The gift is equipped even if it was already owned. Clearing freeSkin before push keeps
        // it from being granted twice, and push uploads the changed data.
        SuperCat.data.setSkin(freeSkin);
        freeSkin = "";
        push();
    }
}
