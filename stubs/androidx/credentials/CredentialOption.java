/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials;

public abstract class CredentialOption {
}
