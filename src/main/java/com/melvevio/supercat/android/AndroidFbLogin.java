/*
 * Signs in with Facebook through LoginManager and hands the access token string to the game. login
 * stores a single pending listener and starts the SDK flow on the Android UI thread. The activity
 * must route its results into onActivityResult so the registered callback fires. Each outcome is
 * posted to the render thread, where take hands it to the stored listener and clears the field, so
 * a listener gets at most one result.
 */
package com.melvevio.supercat.android;

import android.content.Intent;

import com.badlogic.gdx.Gdx;
import com.melvevio.supercat.FbLogin;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook login through the Facebook SDK's LoginManager. Results are
 * delivered once to the pending listener on the render thread.
 */
public class AndroidFbLogin implements FbLogin {

    private AndroidLauncher app;
    private Listener listener;
    /**
     * Shared by the callback registration and onActivityResult; without that forwarding, no
     * outcome arrives.
     */
    private final CallbackManager callbacks = CallbackManager.Factory.create ();

    public AndroidFbLogin (AndroidLauncher app) {
        this.app = app;

        LoginManager.getInstance ().registerCallback (callbacks, new FacebookCallback<LoginResult> () {
            @Override
            public void onSuccess (LoginResult result) {
                // Only the token string is passed on, read here on the SDK's callback thread.
                final String token = result.getAccessToken ().getToken ();
                post (new Runnable () {
                    public void run () {
                        Listener l = take ();
                        if (l != null) l.onToken (token);
                    }
                });
            }

            @Override
            public void onCancel () {
                post (new Runnable () {
                    public void run () {
                        Listener l = take ();
                        if (l != null) l.onCancel ();
                    }
                });
            }

            @Override
            public void onError (final FacebookException e) {
                post (new Runnable () {
                    public void run () {
                        Listener l = take ();
                        // A null exception message falls back to a fixed text.
                        if (l != null) l.onError (e.getMessage () == null ? "Facebook sign-in failed" : e.getMessage ());
                    }
                });
            }
        });
    }

    private void post (Runnable r) {
        Gdx.app.postRunnable (r);
    }

    /**
     * Synchronized with login so storing and taking the listener cannot interleave. Returns null
     * when none is pending, and the outcome is then dropped.
     */
    private synchronized Listener take () {
        Listener l = listener;
        listener = null;
        return l;
    }

    /** Forwards an activity result to the Facebook callback manager. */
    public boolean onActivityResult (int requestCode, int resultCode, Intent data) {
        return callbacks.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public synchronized void login (Listener listener) {
        // A second login replaces a listener still waiting, and the earlier one gets no result.
        this.listener = listener;
        app.runOnUiThread (new Runnable () {
            public void run () {
                // Logging out first clears any earlier session before public_profile and email are
                // requested.
                LoginManager.getInstance ().logOut ();
                LoginManager.getInstance ().logInWithReadPermissions (app,
                    Arrays.asList ("public_profile", "email"));
            }
        });
    }

    @Override
    public void logout () {
        app.runOnUiThread (new Runnable () {
            public void run () {
                LoginManager.getInstance ().logOut ();
            }
        });
    }

    @Override
    public boolean available () {
        // Always true on this platform.
        return true;
    }
}
