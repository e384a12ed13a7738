/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials.exceptions;

/** Clearing failed; the stand-in's clearing never does. */
public abstract class ClearCredentialException extends Exception {
}
