/*
 * Plays a race between the game and a socket mate. Before each test both players join a room and
 * ready up, the server's start opens level 1 in race mode, and the test keeps that Level. Tests
 * step the level with LevelTest.run and read its RaceHud and RemoteHero, which find picks out of
 * the stage. They check the server's state, finish, result and left messages, the win or loss
 * panels and the rank points. After each test the mate closes its socket and the game signs out.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.level.Level;
import com.melvevio.supercat.level.LevelTest;
import com.melvevio.supercat.level.RaceHud;
import com.melvevio.supercat.level.RemoteHero;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.screens.LobbyScreen;
import com.melvevio.supercat.screens.ProfileScreen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A race between the game and a second player on a plain socket, through the lobby and the stand-in. */
public class RaceTest {

    private LobbyTest.Mate mate;
    private int mateUid;
    private Level level;

    /** Both in a room, both ready: the server's start opens its level in race mode. */
    @Before
    public void raceStarts() throws Exception {
        Headless.game();
        Headless.guest();
        mate = new LobbyTest.Mate(Headless.post("/auth/guest").getString("token"));
        // The server's hello gives the mate's uid, which the tests compare with the winner in
        // result.
        mateUid = mate.next("hello").get("you").getInt("uid");
        Headless.show(new LobbyScreen());
        Headless.waitFor(() -> Headless.label("players online") != null, 20);
        Headless.run(() -> Lobby.createRoom("Track", "", "cat"));
        Headless.waitFor(() -> Headless.label("Waiting for a second player") != null, 20);
        mate.send("{\"t\":\"join\",\"code\":\"" + Headless.get(() -> Lobby.roomCode) + "\",\"pw\":\"\",\"skin\":\"fox\"}");
        // The room is full before START GAME is tapped; the game's ready and then the mate's lead
        // to the server's start.
        Headless.waitFor(() -> Headless.label("Both here") != null, 20);
        Headless.tap("START GAME");
        mate.send("{\"t\":\"ready\",\"v\":true}");
        assertEquals(1, mate.next("start").getInt("level"));
        Headless.waitFor(() -> Headless.screen() instanceof Level, 10);
        level = (Level) Headless.screen();
    }

    @After
    public void back() {
        mate.close();
        Headless.signOut();
    }

    /** The first actor of that type on the screen. */
    @SuppressWarnings("unchecked")
    static <T extends Actor> T find(Group g, Class<T> type) {
        for (Actor a : g.getChildren()) {
            if (type.isInstance(a)) return (T) a;
            if (a instanceof Group && find((Group) a, type) != null) return find((Group) a, type);
        }
        return null;
    }

    private RaceHud hud() {
        return Headless.get(() -> find(level.getStage().getRoot(), RaceHud.class));
    }

    private void untilGo() {
        // The HUD is looked up once, and then polled until its countdown lets go.
        RaceHud hud = hud();
        Headless.waitFor(() -> !hud.frozen(), 10);
    }

    @Test
    public void theCountdownHoldsTheCatAndStatesGoBothWays() throws Exception {
        assertEquals(1, level.id);
        assertTrue(level.race);
        RaceHud hud = hud();
        float x = Headless.get(() -> level.getHero().getX());
        // 30 frames during the countdown leave the hero's x exactly where it was.
        LevelTest.run(level, 30, false, null);
        assertTrue(Headless.get(hud::frozen));
        assertEquals(x, Headless.get(() -> level.getHero().getX()), 0);

        // Ours reach the mate, numbered by the server.
        JsonValue s = mate.next("state");
        assertEquals((int) Headless.get(() -> Lobby.myUid), s.getInt("uid"));
        // The server adds n, and x comes within 1 of the hero's still position, with "a" at 0.
        assertTrue(s.getInt("n") > 0);
        assertEquals(x, s.getFloat("x"), 1);
        assertEquals(0, s.getInt("a"));

        // The mate's move its ghost.
        RemoteHero ghost = Headless.get(() -> find(level.getStage().getRoot(), RemoteHero.class));
        // The ghost stays hidden until the first state from the mate arrives.
        assertFalse(Headless.get(ghost::isVisible));
        mate.send("{\"t\":\"state\",\"x\":900,\"y\":300,\"a\":1,\"f\":1,\"c\":2}");
        // The mate's first state shows the ghost at that exact spot, even during the countdown.
        Headless.waitFor(() -> ghost.isVisible() && ghost.getX() == 900 && ghost.getY() == 300, 10);
        untilGo();
        // After the go, a further state moves the ghost on to the new x.
        mate.send("{\"t\":\"state\",\"x\":1000,\"y\":300,\"a\":1,\"f\":1,\"c\":2}");
        Headless.waitFor(() -> ghost.getX() == 1000, 10);
    }

    @Test
    public void theFirstAtTheExitWinsRankPoints() throws Exception {
        Data d = SuperCat.data;
        // The duo mission count is read before the race; it is compared afterwards only if it is
        // not negative.
        int points = Headless.get(d::getRankPoints), duo = LevelTest.mission(d, "m_duo");
        untilGo();
        // To the exit in one go, as LevelTest does; the socket's news reaches the level afterwards.
        LevelTest.run(level, 3600, true, null);
        JsonValue fin = mate.next("finished");
        assertEquals((int) Headless.get(() -> Lobby.myUid), fin.getInt("uid"));
        // The finish carries the game's uid and a time over 1000 ms, and the result that follows
        // names the same uid as the winner.
        assertTrue(fin.getInt("ms") > 1000);
        assertEquals(fin.getInt("uid"), mate.next("result").getInt("winner"));
        Headless.waitFor(() -> Headless.label("VICTORY") != null, 10);
        // A win adds Rank.WIN to the rank points the game had before the race.
        assertEquals(points + Rank.WIN, (int) Headless.get(d::getRankPoints));
        if (duo >= 0) assertEquals(duo + 1, LevelTest.mission(d, "m_duo"));

        // OK leaves the room for the lobby's list.
        Headless.tap("OK");
        mate.next("left");
        Headless.waitFor(() -> Headless.label("+ CREATE ROOM") != null, 20);
        // The profile shows the new rank.
        Headless.show(new ProfileScreen());
        // The profile shows the tier name for the new total, two spaces, and then the number.
        assertNotNull(Headless.label(Rank.NAMES[Rank.tier(points + Rank.WIN)] + "  " + (points + Rank.WIN)));
    }

    @Test
    public void theMateFirstAtTheExitIsADefeat() throws Exception {
        // A start of 30 points lets the test check the total after a loss as 30 minus Rank.LOSS.
        Headless.run(() -> SuperCat.data.setRankPoints(30));
        untilGo();
        mate.send("{\"t\":\"finish\",\"ms\":20000}");
        assertEquals(mateUid, mate.next("result").getInt("winner"));
        Headless.waitFor(() -> Headless.label("DEFEAT") != null, 10);
        assertTrue(Headless.get(hud()::isOver));
        assertEquals(30 - Rank.LOSS, (int) Headless.get(SuperCat.data::getRankPoints));
    }

    @Test
    public void outOfLivesTheMateWinsWithOnePanel() throws Exception {
        Headless.run(() -> {
            SuperCat.data.setRankPoints(30);
            // useItem is repeated until it returns false, so no life is left.
            while (SuperCat.data.useItem(Items.LIFE)) { }
        });
        untilGo();
        // Into the first hole with no life left.
        LevelTest.run(level, 300, false, null);
        assertEquals(mateUid, mate.next("result").getInt("winner"));
        Headless.waitFor(() -> Headless.label("DEFEAT") != null, 10);
        // Only the race's DEFEAT panel shows, not the single-player "LEVEL FAILED" one.
        assertNull(Headless.label("LEVEL FAILED"));
        assertEquals(30 - Rank.LOSS, (int) Headless.get(SuperCat.data::getRankPoints));
    }

    @Test
    public void theMateLeavingEndsTheRace() throws Exception {
        untilGo();
        // The mate leaves mid-race, the game shows a notice, and its OK goes back to the lobby.
        mate.send("{\"t\":\"leave\"}");
        Headless.waitFor(() -> Headless.label("The other player left") != null, 10);
        Headless.tap("OK");
        Headless.waitFor(() -> Headless.screen() instanceof LobbyScreen, 10);
    }
}
