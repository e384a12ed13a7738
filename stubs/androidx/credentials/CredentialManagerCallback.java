/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
