/* Stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which needs the Facebook app: only the members the game calls. */
package com.facebook;

public interface FacebookCallback<R> {
    void onSuccess(R result);

    void onCancel();

    void onError(FacebookException error);
}
