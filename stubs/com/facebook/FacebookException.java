/* Stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which needs the Facebook app: only the members the game calls. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
