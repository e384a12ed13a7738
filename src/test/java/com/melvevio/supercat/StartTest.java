/*
 * Checks the first launch: a new game opens on AuthScreen, and "Play as Guest" must lead to
 * NickScreen with a logged-in guest session whose nickname is not yet set.
 */
package com.melvevio.supercat;

import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.AuthScreen;
import com.melvevio.supercat.screens.NickScreen;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void startsAtSignInAndAGuestGoesOnToChooseANickname() {
        Headless.game();
        assertTrue(Headless.screen() instanceof AuthScreen);
        Headless.tap("Play as Guest");
        Headless.waitFor(() -> Headless.screen() instanceof NickScreen, 20);
        assertTrue(Session.loggedIn() && Session.guest && !Session.nickSet);
    }
}
