/*
 * Checks that progress survives a wiped local save. A guest's coins and stars are changed and left
 * long enough to be pushed. The "cat3" preferences are then cleared and the session is pulled.
 * Afterwards the pushed coins and level 1 stars must be back, and the level 2 stars set after the
 * wipe must still stand.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.melvevio.supercat.net.Session;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveTest {

    /**
     * Signs the session out after each test, so the guest sign-in made here does not carry into
     * the next test.
     */
    @After
    public void back() {
        Headless.signOut();
    }

    @Test
    public void progressPushedAfterAChangeComesBackOnAFreshSave() throws InterruptedException {
        Headless.game();
        Headless.guest();
        Headless.run(() -> {
            SuperCat.data.addCoins(250);
            SuperCat.data.setStars(1, 110);
        });
        // Read after both changes, so the later wait compares against the full total that was
        // pushed, whatever the save held before.
        int coins = Headless.get(SuperCat.data::getCoins);
        // Data pushes 1.5 s after the last change, from the game's frames.
        Thread.sleep(3000);

        Headless.run(() -> {
            // Clearing "cat3" wipes the local save before the pull; the star set right after it is
            // a local change that the assertions expect to survive the pull.
            Gdx.app.getPreferences("cat3").clear();
            SuperCat.data.setStars(2, 100);
            Session.pull(null);
        });
        // Waits until the pulled coins equal the total read before the wipe, then checks both
        // levels' stars.
        Headless.waitFor(() -> SuperCat.data.getCoins() == coins, 20);
        assertEquals(110, (int) Headless.get(() -> SuperCat.data.getStars(1)));
        assertEquals(100, (int) Headless.get(() -> SuperCat.data.getStars(2)));
    }
}
