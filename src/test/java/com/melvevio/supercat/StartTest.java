package com.melvevio.supercat;

import com.melvevio.supercat.screens.AuthScreen;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void startsAtSignInAndGuestAnswersWhenTheServerIsAway() {
        Headless.game();
        assertTrue(Headless.screen() instanceof AuthScreen);
        Headless.tap("Play as Guest");
        Headless.waitFor(() -> Headless.label("Cannot reach the server") != null, 20);
    }
}
