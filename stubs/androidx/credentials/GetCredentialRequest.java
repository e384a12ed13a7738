/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials;

public class GetCredentialRequest {
    public static class Builder {
        public Builder addCredentialOption(CredentialOption option) { return this; }

        public GetCredentialRequest build() { return new GetCredentialRequest(); }
    }
}
