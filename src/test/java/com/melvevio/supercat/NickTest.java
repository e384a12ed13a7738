/*
 * Checks NickScreen for a guest: a nick under 3 characters is refused on the screen, a nick that a
 * registered account already uses is refused by the server, and a free one is saved to Session and
 * leads to Intro.
 */
package com.melvevio.supercat;

import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.Intro;
import com.melvevio.supercat.screens.NickScreen;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NickTest {

    @After
    public void back() {
        Headless.signOut();
    }

    @Test
    public void aTakenNicknameIsRefusedAndAFreeOneIsSaved() {
        Headless.game();
        // The registered account takes the name, which the guest then tries to use.
        Headless.post("/auth/register", "username", "Felix", "email", "felix@cats.test",
                "password", "mouse1", "password2", "mouse1");
        Headless.guest();
        Headless.show(new NickScreen());

        // Too short never reaches the server.
        Headless.tap("Your nickname");
        Headless.type("Fe\n");
        Headless.tap("START PLAYING");
        assertNotNull(Headless.label("At least 3 characters"));

        // The field is found by the text it now holds, then tapped to focus it again, and what is
        // typed is added to the end.
        Headless.tap("Fe");
        Headless.type("lix\n");
        Headless.tap("START PLAYING");
        Headless.waitFor(() -> Headless.label("That name is taken - try another") != null, 20);

        Headless.tap("Felix");
        Headless.type("_2\n");
        Headless.tap("START PLAYING");
        Headless.waitFor(() -> Headless.screen() instanceof Intro, 20);
        assertEquals("Felix_2", Headless.get(() -> Session.nick));
        assertTrue(Headless.get(() -> Session.nickSet));
    }
}
