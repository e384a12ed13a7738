/*
 * Signs the player in with Google through Android's Credential Manager and hands the resulting ID
 * token, an error message or a cancellation to a listener on the libGDX thread. login builds a
 * request carrying a fresh random nonce, starts the Credential Manager call on the Android main
 * thread, and gets its callbacks back there through uiExecutor. handle pulls the token out of the
 * response, and say routes errors and cancellations; both re-post to Gdx.app before calling the
 * listener. available gates login on a non-empty web client id, and logout clears stored
 * credential state without reporting the outcome.
 */
package com.melvevio.supercat.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.badlogic.gdx.Gdx;
import com.melvevio.supercat.GoogleLogin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.SecureRandom;
import java.util.concurrent.Executor;

/**
 * Вход с Google през Credential Manager. Връща ID token-а на слушателя
 * на Gdx нишката.
 */
public class AndroidGoogleLogin implements GoogleLogin {

    /**
     * Log tag shared by every warning this class writes.
     */
    private static final String TAG = "WildHop";

    private final Activity activity;
    private final CredentialManager cm;
    /**
     * Trimmed client id, never null; when it is empty, available returns false and login refuses
     * to run.
     */
    private final String webClientId;

    /** Главната нишка на Android. */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Executor за колбеците на Credential Manager — на главната нишка. */
    private final Executor uiExecutor = new Executor() {
        @Override
        public void execute(Runnable r) {
            // Posting rather than running inline means Credential Manager callbacks always run
            // later on the main looper, even when execute is called from the main thread.
            ui.post(r);
        }
    };

    public AndroidGoogleLogin(Activity activity, String webClientId) {
        this.activity = activity;
        // A null id becomes an empty string, and trimming makes an all-whitespace id count as
        // missing too.
        this.webClientId = webClientId == null ? "" : webClientId.trim();
        this.cm = CredentialManager.create(activity);
        if (this.webClientId.isEmpty()) {
            Log.w(TAG, "Google вход: липсва WEB client id — копчето ще е изключено");
        }
    }

    @Override
    public boolean available() {
        return !webClientId.isEmpty();
    }

    /**
     * The nonce is 32 random bytes in URL-safe Base64 with no padding or line breaks, which gives
     * 43 characters; a new one is made on each login call.
     */
    private static String nonce() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void login(final Listener listener) {
        // This is the one path where the listener is called directly on the caller's thread
        // instead of being posted to the Gdx thread.
        if (!available()) {
            if (listener != null) listener.onError("Google sign-in is not set up yet");
            return;
        }
        GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption.Builder(webClientId)
                .setNonce(nonce())
                .build();
        final GetCredentialRequest req = new GetCredentialRequest.Builder()
                .addCredentialOption(opt)
                .build();

        // Заявката се пуска от главната нишка.
        ui.post(new Runnable() {
            @Override
            public void run() {
                // The null argument is the cancellation signal, and uiExecutor makes onResult and
                // onError run on the main thread.
                cm.getCredentialAsync(activity, req, null, uiExecutor,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                handle(result, listener);
                            }

                            @Override
                            public void onError(GetCredentialException e) {
                                // Отказ от потребителя — не е грешка.
                                if (e instanceof GetCredentialCancellationException) {
                                    say(listener, null, true);
                                    return;
                                }
                                Log.w(TAG, "Google вход отказан: " + e.getClass().getSimpleName()
                                        + " · " + e.getMessage());
                                // Only a missing credential gets its own message; every other
                                // failure gets the generic one, and the exception details go only
                                // to the log.
                                String why = (e instanceof NoCredentialException)
                                        ? "No Google account on this phone"
                                        : "Google sign-in did not work";
                                say(listener, why, false);
                            }
                        });
            }
        });
    }

    /**
     * Accepts only a CustomCredential of the Google ID token type and reports anything else as
     * unexpected; an exception thrown while parsing the credential data becomes a generic read
     * error.
     */
    private void handle(GetCredentialResponse result, Listener listener) {
        try {
            Credential c = result.getCredential();
            if (c instanceof CustomCredential
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                final String token = GoogleIdTokenCredential
                        .createFrom(((CustomCredential) c).getData()).getIdToken();
                // An empty token is treated the same as a missing one.
                if (token == null || token.isEmpty()) {
                    say(listener, "Google returned no token", false);
                    return;
                }
                if (listener != null) {
                    // The token reaches the game through Gdx.app.postRunnable, so onToken runs on
                    // the libGDX thread; with no listener, the token is dropped.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override public void run() { listener.onToken(token); }
                    });
                }
            } else {
                Log.w(TAG, "Google вход: непознат вид знак " + c.getType());
                say(listener, "Unexpected credential from Google", false);
            }
        } catch (Exception e) {
            Log.w(TAG, "Google вход: не се чете знакът", e);
            say(listener, "Could not read the Google account", false);
        }
    }

    /**
     * All error and cancel reports pass through here; a null listener drops them, and when
     * cancelled is true, onCancel is called and err is ignored.
     */
    private void say(final Listener listener, final String err, final boolean cancelled) {
        if (listener == null) return;
        Gdx.app.postRunnable(new Runnable() {
            @Override public void run() {
                if (cancelled) listener.onCancel();
                else listener.onError(err);
            }
        });
    }

    @Override
    public void logout() {
        try {
            // Fire-and-forget: both callbacks are empty, and only an exception thrown
            // synchronously by the call is logged.
            cm.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, uiExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void r) {}

                        @Override public void onError(ClearCredentialException e) {}
                    });
        } catch (Exception e) {
            Log.w(TAG, "Google изход: " + e.getMessage());
        }
    }
}
