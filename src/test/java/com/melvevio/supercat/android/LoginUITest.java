/*
 * Drives the Android login overlay by finding its shown views by text or hint, typing into them
 * and clicking them. It checks the Host calls in order: sign in, register, and guest. Register is
 * only called once both passwords match. Errors pushed through loginUI.error must appear on screen
 * and leave the Sign in button enabled.
 */
package com.melvevio.supercat.android;

import android.view.View;

import com.melvevio.supercat.LoginUI;
import com.melvevio.supercat.SuperCat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginUITest {

    private final List<String> asked = new ArrayList<>();
    private View screen;

    /**
     * Launch.view matches a hint as well as text, so an empty field is found by its hint; a name
     * that matches nothing returns null and fails here.
     */
    private void type(String field, String text) { Launch.view(screen, field).setText(text); }

    private void tap(String button) {
        Launch.view(screen, button).performClick();
        // Rendering after each click runs posted work, so the next lookup sees the updated
        // overlay.
        Launch.render();
    }

    @Test
    public void signsInRegistersPlaysAsGuestAndShowsErrors() {
        screen = Launch.start().get().getWindow().getDecorView();
        SuperCat.loginUI.show(new LoginUI.Host() {
            public void signIn(String nick, String password) { asked.add("sign in " + nick + " " + password); }
            public void register(String nick, String email, String password, String password2) {
                asked.add("register " + nick + " " + email + " " + password + " " + password2);
            }
            public void google() { asked.add("google"); }
            public void guest() { asked.add("guest"); }
        });
        type("Username or email", "bob");
        type("Password", "pw");
        tap("Sign in");
        // Reported as the Host would after a failed sign-in; the render lets the message reach the
        // screen.
        SuperCat.loginUI.error("Wrong password");
        Launch.render();
        assertTrue(Launch.view(screen, "Wrong password") != null && Launch.view(screen, "Sign in").isEnabled());

        // The first "Create account" switches to the register form; later taps of the same text
        // submit it.
        tap("Create account");
        type("Username", "ann");
        type("Email", "ann@mail.test");
        type("Password", "pw2");
        type("Repeat password", "pw3");
        tap("Create account");
        // The mismatch is caught on the form: no register call with pw2 and pw3 appears in the
        // final list.
        assertTrue(Launch.view(screen, "Passwords do not match") != null);
        type("Repeat password", "pw2");
        tap("Create account");
        SuperCat.loginUI.error("Name taken");
        Launch.render();
        tap("Back to sign in");
        // By now the Host must have seen only the matching registration, and guest must come last.
        tap("Play as Guest");
        assertEquals(Arrays.asList("sign in bob pw", "register ann ann@mail.test pw2 pw2", "guest"), asked);
    }
}
