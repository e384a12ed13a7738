/*
 * Checks Google sign-in through the Android launcher. With no account on CredentialManager, the
 * listener must get an error message. Once a custom credential carrying an ID token is set, the
 * same login call must hand that token to onToken. Every listener call is recorded in order in
 * said.
 */
package com.melvevio.supercat.android;

import android.os.Bundle;

import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.melvevio.supercat.GoogleLogin;
import com.melvevio.supercat.SuperCat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    private final List<String> said = new ArrayList<>();

    /**
     * The account is static, so it is cleared after the test and later tests start with no account
     * on the phone.
     */
    @After
    public void noAccount() { CredentialManager.account = null; }

    private void login() {
        SuperCat.googleLogin.login(new GoogleLogin.Listener() {
            public void onToken(String idToken) { said.add("token " + idToken); }
            public void onCancel() { said.add("cancel"); }
            public void onError(String message) { said.add(message); }
        });
        // Runs posted work, so the listener's call is recorded before the next step or assertion.
        Launch.render();
    }

    @Test
    public void signsInWithTheAccountOnThePhone() {
        Launch.start();
        login();
        Bundle data = new Bundle();
        // The token is stored under the ID-token bundle key, so the custom credential carries it
        // as a Google ID token credential.
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", "ann-id-token");
        CredentialManager.account = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        login();
        assertEquals(Arrays.asList("No Google account on this phone", "token ann-id-token"), said);
    }
}
