/* Stand-in for androidx.credentials (Credential Manager), which needs Google Play services: only the members the game calls. */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

/** Answers with the phone's account, and with "no credential" while it has none. */
public class CredentialManager {

    /** The account on this phone: none here; only a test gives one. */
    public static Credential account;

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancel,
                                   Executor executor,
                                   final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final Credential c = account;
        executor.execute(new Runnable() {
            public void run() {
                if (c == null) callback.onError(new NoCredentialException("No credentials available"));
                else callback.onResult(new GetCredentialResponse(c));
            }
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancel,
                                          Executor executor,
                                          final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(new Runnable() {
            public void run() { callback.onResult(null); }
        });
    }
}
