/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials.exceptions;

/** The player closed the account picker; the stand-in has none to close. */
public class GetCredentialCancellationException extends GetCredentialException {
    GetCredentialCancellationException(String message) { super(message); }
}
