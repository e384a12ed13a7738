/*
 * Plays whole levels through Headless with keyboard and touch input, and checks save data, result
 * panels and pause. openLevel1 reaches level 1 through the level list, while show opens any level
 * directly. run holds the right arrow for a number of 1/60 s frames, jumps before holes when asked
 * and stops early at a label. finish builds on run to reach the exit and measure the coins paid,
 * and mission reads daily mission progress. Tests share SuperCat.data, so expectations are written
 * against values read just before.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Data;
import com.melvevio.supercat.Headless;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.screens.LevelList;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LevelTest {

    /** Taps the level list's card of level 1, at its place on the 1280x720 screen. */
    static Level openLevel1() {
        Headless.game();
        Headless.show(new LevelList());
        Headless.run(() -> {
            StageGame s = Headless.screen();
            // The resize sets the viewport before the stage-to-screen conversion, so the tap lands
            // where the card is.
            s.resize(1280, 720);
            Vector2 p = s.getStage().stageToScreenCoordinates(new Vector2(354, 583));
            s.touchDown((int) p.x, (int) p.y, 0, 0);
            s.touchUp((int) p.x, (int) p.y, 0, 0);
        });
        // Waits, with a limit of 5, until the tap has switched the screen to a Level.
        Headless.waitFor(() -> Headless.screen() instanceof Level, 5);
        return (Level) Headless.screen();
    }

    static Level show(int id) {
        Headless.game();
        return Headless.show(new Level(id));
    }

    /**
     * Frames of 1/60 s on the render thread, the right arrow held, jumping before each hole; stops
     * early at a label with the given words.
     */
    public static void run(Level l, int frames, boolean jump, String until) {
        Headless.run(() -> {
            l.keyDown(Input.Keys.RIGHT);
            // With until null all frames run; otherwise the label is looked up before every frame.
            for (int i = 0; i < frames && (until == null || Headless.label(until) == null); i++) {
                Hero h = l.getHero();
                // Jumps only from the ground, when the point 90 ahead of the cat and 8 below its
                // bottom is a hole; SPACE is pressed and released before the frame renders.
                if (jump && !h.isInAir() && l.isHole(h.getX() + 90, h.getBottom() - 8)) {
                    l.keyDown(Input.Keys.SPACE);
                    l.keyUp(Input.Keys.SPACE);
                }
                l.render(1 / 60f);
            }
            // Releases right after the loop, so the arrow is not left held for later input.
            l.keyUp(Input.Keys.RIGHT);
        });
    }

    /** Plays to the exit with the keyboard; returns the coins the result paid. */
    static int finish(Level l) {
        int before = Headless.get(SuperCat.data::getCoins);
        // At most 3600 frames, one simulated minute, stopping at LEVEL COMPLETE.
        run(l, 3600, true, "LEVEL COMPLETE");
        assertNotNull(Headless.label("LEVEL COMPLETE"));
        return Headless.get(SuperCat.data::getCoins) - before;
    }

    static int coinsTaken() {
        // The first word of the label containing " / ": "12 / 30" gives 12.
        return Integer.parseInt(Headless.label(" / ").getText().toString().split(" ")[0]);
    }

    @Test
    public void finishingSavesTheResultOnceAndAReplayPaysLess() {
        Level l = openLevel1();
        assertEquals(1, l.id);
        Data d = SuperCat.data;
        // Progress after finishing level 1 is expected to be at least 2: before 1 gives 2, before
        // 5 stays 5.
        int levelsDone = mission(d, "m_level"), progress = Math.max(2, Headless.get(d::getProgress));
        int paid = finish(l);
        int taken = coinsTaken(), stars = Headless.get(() -> d.getStars(1));
        assertTrue(taken > 0);
        assertTrue(stars >= 100);
        // Base 2, plus 3 when the tens digit of stars is set, plus 5 when the units digit is: 110
        // gives 5, 111 gives 10.
        int bonus = 2 + (stars % 100 >= 10 ? 3 : 0) + (stars % 10 > 0 ? 5 : 0);
        assertEquals(taken + bonus, paid);
        int best = Headless.get(() -> d.getBestTime(1));
        assertTrue(best > 1000);
        assertEquals(progress, (int) Headless.get(d::getProgress));
        assertTrue(Headless.get(() -> d.levelRewardTaken(1)));
        if (levelsDone >= 0) assertEquals(levelsDone + 1, mission(d, "m_level"));
        Headless.tap("OK");
        Headless.waitFor(() -> Headless.screen() instanceof LevelList, 5);

        // The same run again: no new stars, a tenth of the coins (at least 5), the best time kept.
        int again = finish(openLevel1());
        assertEquals(taken, coinsTaken());
        // A replay pays a tenth, at least 5: taken 23 gives 5, taken 80 gives 8.
        assertEquals(Math.max(5, taken / 10), again);
        assertTrue(Headless.get(() -> d.getBestTime(1)) <= best);
        assertEquals(progress, (int) Headless.get(d::getProgress));
    }

    /** Today's progress of that mission, or -1 when it is not one of today's. */
    public static int mission(Data d, String id) {
        return Headless.get(() -> {
            // Returns the progress of the first of today's mission indices whose id matches.
            for (int i : d.todayMissions()) if (Data.MISSION_ID[i].equals(id)) return d.missionProgress(i);
            return -1;
        });
    }

    @Test
    public void aHoleKillsTheCatAndTheFailPanelLeadsBack() {
        Level l = show(2);
        int progress = Headless.get(SuperCat.data::getProgress);
        run(l, 240, false, null);
        assertTrue(l.getHero().hasDied());
        // The cat died above a hole.
        assertTrue(l.isHole(l.getHero().getX(), 64));
        assertNotNull(Headless.label("LEVEL FAILED"));
        // A failed run saves no best time for level 2 and leaves progress as it was.
        assertEquals(0, (int) Headless.get(() -> SuperCat.data.getBestTime(2)));
        assertEquals(progress, (int) Headless.get(SuperCat.data::getProgress));
        Headless.tap("OK");
        Headless.waitFor(() -> Headless.screen() instanceof LevelList, 5);
    }

    @Test
    public void pauseStopsTheWorldUntilResumeAndQuitLeaves() {
        Level l = show(3);
        run(l, 20, false, null);
        Headless.key(Input.Keys.ESCAPE);
        assertNotNull(Headless.label("PAUSED"));
        float x = Headless.get(() -> l.getHero().getX());
        // The clock label, found by its colon, shows whether time stopped.
        String time = Headless.label(":").getText().toString();
        run(l, 120, false, null);
        // 120 paused frames leave the cat's x and the clock unchanged.
        assertEquals(x, Headless.get(() -> l.getHero().getX()), 0);
        assertEquals(time, Headless.label(":").getText().toString());
        Headless.tap("RESUME");
        assertNull(Headless.label("PAUSED"));
        run(l, 20, false, null);
        assertTrue(Headless.get(() -> l.getHero().getX()) > x);
        Headless.key(Input.Keys.ESCAPE);
        Headless.tap("QUIT");
        Headless.waitFor(() -> Headless.screen() instanceof LevelList, 5);
        // Quitting leaves the level without killing the cat.
        assertFalse(l.getHero().hasDied());
    }
}
