/* Stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which needs the Facebook app: only the members the game calls. */
package com.facebook;

public class AccessToken {
    private final String token;

    AccessToken(String token) { this.token = token; }

    public String getToken() { return token; }
}
