/* Stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which needs the Facebook app: only the members the game calls. */
package com.facebook.login;

import com.facebook.AccessToken;

/** A finished login; the stand-in never finishes one. */
public class LoginResult {
    private final AccessToken token;

    LoginResult(AccessToken token) { this.token = token; }

    public AccessToken getAccessToken() { return token; }
}
