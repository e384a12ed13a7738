/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    GetCredentialException(String message) { super(message); }
}
