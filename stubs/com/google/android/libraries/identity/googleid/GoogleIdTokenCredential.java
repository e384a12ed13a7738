/* Stand-in for Google ID (com.google.android.libraries.identity.googleid), which needs Google Play services: only the members the game calls. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/** Reads the ID token out of a Google credential's data. */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    /** Where the token lies in the data. */
    private static final String BUNDLE_KEY_ID_TOKEN =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String t = data.getString(BUNDLE_KEY_ID_TOKEN);
        if (t == null) throw new IllegalArgumentException("no ID token in the credential");
        return new GoogleIdTokenCredential(t);
    }

    public String getIdToken() { return idToken; }
}
