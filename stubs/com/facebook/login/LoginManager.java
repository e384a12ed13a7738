/* Stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which needs the Facebook app: only the members the game calls. */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/** Without the Facebook app no one can log in: every login answers with an error. */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() { return instance; }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback != null) callback.onError(new FacebookException("Facebook is not available on this device"));
    }

    /** Nobody is logged in, so there is nothing to forget. */
    public void logOut() { }
}
