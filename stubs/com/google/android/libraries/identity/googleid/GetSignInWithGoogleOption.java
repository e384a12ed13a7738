/* Stand-in for Google ID (com.google.android.libraries.identity.googleid), which needs Google Play services: only the members the game calls. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    public static class Builder {
        public Builder(String serverClientId) { }

        public Builder setNonce(String nonce) { return this; }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(); }
    }
}
