/*
 * Drives the sign-in screen through a LoginUI that records what it is given. Each test starts
 * signed out on a new AuthScreen and calls the Host the form received. It then waits for either
 * the menu or an error text. Session state is read through Headless.get.
 */
package com.melvevio.supercat;

import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.AuthScreen;
import com.melvevio.supercat.screens.Intro;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Accounts through the platform's login form, which a phone has and the desktop lacks. */
public class AuthTest {

    /** A login form that records what the game tells it. */
    static class Form implements LoginUI {
        /**
         * These fields are volatile so that writes made on another thread are seen when the test
         * reads or polls them.
         */
        volatile Host host;
        volatile String error;
        @Override public void show(Host host) { this.host = host; }
        @Override public void hide() { }
        @Override public void error(String text) { error = text; }
        @Override public void busy(String text) { }
        @Override public boolean available() { return true; }
    }

    private final Form form = new Form();

    @Before
    public void signInScreenWithForm() {
        Headless.game();
        Headless.signOut();
        // The form is installed before the screen is shown, since form.host is filled in only by
        // show.
        SuperCat.loginUI = form;
        Headless.show(new AuthScreen());
    }

    @After
    public void back() {
        Headless.signOut();
    }

    @Test
    public void aRegisteredAccountSignsInWithLoginAndPasswordOnALaterStart() {
        Headless.run(() -> form.host.register("Rita_7", "rita@cats.test", "meow12", "meow12"));
        // A registered name needs no nickname screen.
        Headless.waitFor(() -> Headless.screen() instanceof Intro, 20);
        int uid = Headless.get(() -> Session.uid);

        Headless.signOut();
        SuperCat.loginUI = form;
        Headless.show(new AuthScreen());
        // The email is typed with different letter case from the one registered, and the test
        // expects the same uid and nickname back.
        Headless.run(() -> form.host.signIn("RITA@cats.test", "meow12"));
        Headless.waitFor(() -> Headless.screen() instanceof Intro, 20);
        assertEquals(uid, (int) Headless.get(() -> Session.uid));
        assertEquals("Rita_7", Headless.get(() -> Session.nick));
        assertTrue(Headless.get(() -> Session.nickSet && !Session.guest));
    }

    @Test
    public void aWrongPasswordIsRefusedInTheServersWords() {
        // The account is created directly on the server, so the form takes part only in the
        // failing sign-in.
        Headless.post("/auth/register", "username", "Otto_3", "email", "otto@cats.test",
                "password", "purr99", "password2", "purr99");
        Headless.run(() -> form.host.signIn("Otto_3", "purr98"));
        Headless.waitFor(() -> form.error != null, 20);
        // The server's message reaches the form unchanged, the screen stays on AuthScreen, and no
        // session is opened.
        assertEquals("Wrong login or password", form.error);
        assertTrue(Headless.screen() instanceof AuthScreen);
        assertTrue(Headless.get(() -> !Session.loggedIn()));
    }
}
