package com.melvevio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Key/value store on libGDX Preferences. Each int is saved with the time it was written and the
 * Encryptor's signature of both; a stored int whose signature does not match reports tampering.
 */
public class DataManager {

    public interface Listener {
        void onTampered();
    }

    private final Preferences prefs;
    private final boolean debug;
    private Encryptor encryptor;
    private Listener listener;

    /** name is the store; debug logs what fails its check. */
    public DataManager(String name, boolean debug) {
        prefs = Gdx.app.getPreferences(name);
        this.debug = debug;
    }

    public void setEncryptor(Encryptor e) { encryptor = e; }

    public void setListener(Listener l) { listener = l; }

    public int getInt(String key, int def) {
        if (!prefs.contains(key)) return def;
        int value = prefs.getInteger(key, def);
        if (encryptor != null) {
            String sign = encryptor.encrypt(value, prefs.getLong(key + "#t", 0));
            if (!sign.equals(prefs.getString(key + "#s", ""))) {
                if (debug) Gdx.app.error("DataManager", "tampered: " + key);
                if (listener != null) listener.onTampered();
                return def;
            }
        }
        return value;
    }

    public void saveInt(String key, int value) {
        long time = System.currentTimeMillis();
        prefs.putInteger(key, value);
        prefs.putLong(key + "#t", time);
        if (encryptor != null) prefs.putString(key + "#s", encryptor.encrypt(value, time));
    }

    public String getString(String key, String def) { return prefs.getString(key, def); }

    public void saveString(String key, String value) { prefs.putString(key, value); }

    public boolean getBoolean(String key, boolean def) { return prefs.getBoolean(key, def); }

    public void setBoolean(String key, boolean value) { prefs.putBoolean(key, value); }

    public void flush() { prefs.flush(); }

    public void clear() {
        prefs.clear();
        prefs.flush();
    }

    /** Hex MD5 digest of the string. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
