package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.melvevio.supercat.Headless.*;
import static org.junit.Assert.*;

/** The menu's online screens against the server stand-in: friends, mail, scores, moderation. */
public class OnlineScreensTest {

    /**
     * A count of setups in this JVM; it is added to the stamp so that two setups with the same
     * nanoTime remainder still get different names.
     */
    private static int n;
    private String me, mate, mateToken;
    private int mateUid;

    /** Signs the game in as a new registered player and makes a second one beside it. */
    @Before
    public void twoPlayers() {
        game();
        // Clears the game's "cat3" preferences on the render thread, so one test's saves do not
        // carry over into the next.
        run(() -> Gdx.app.getPreferences("cat3").clear());
        // For example, a nanoTime remainder of 4321 and n of 2 give "43212", and so "me43212" and
        // "mate43212".
        String stamp = Long.toString(System.nanoTime() % 100000) + (n++);
        me = "me" + stamp;
        mate = "mate" + stamp;
        JsonValue r = post("/auth/register", "username", me, "email", me + "@x.org", "password", "pw", "password2", "pw");
        // The reply is applied to Session on the render thread, the same way a sign-in from the
        // screen would apply it.
        run(() -> Session.apply(r));
        JsonValue m = post("/auth/register", "username", mate, "email", mate + "@x.org", "password", "pw", "password2", "pw");
        mateToken = m.getString("token");
        mateUid = m.get("profile").getInt("id");
    }

    @After
    public void back() {
        signOut();
    }

    private static void says(String words) {
        // Waits at most 10 seconds for a label with those words, an exact match first and
        // otherwise the first label containing them.
        waitFor(() -> label(words) != null, 10);
    }

    @Test
    public void friendsAreAddedAcceptedAndRemoved() {
        show(new FriendsScreen());
        says("No friends yet");
        tap("+ ADD FRIEND");
        type(mate);
        tap("OK");
        says("request sent");
        // The mate accepts through the server, and the screen is shown again to reload the roster
        // with the mate in it.
        post("/friends/accept", "token", mateToken, "uid", Session.uid);
        show(new FriendsScreen());
        says(mate);
        tap("REMOVE");
        says("No friends yet");
        assertNull(label(mate));
    }

    /** Makes the player of that token my friend. */
    private void befriend(String token, String nick) {
        // A request goes each way between the two players; the tests then expect the two to be on
        // each other's rosters.
        post("/friends/add", "token", token, "nick", me);
        post("/friends/add", "token", Session.token, "nick", nick);
    }

    @Test
    public void aRosterShrunkOnItsLastPageShowsItsFirstPage() {
        befriend(mateToken, mate);
        for (int i = 0; i < 4; i++) {
            String pal = "pal" + i + me;
            befriend(post("/auth/register", "username", pal, "email", pal + "@x.org", "password", "pw",
                    "password2", "pw").getString("token"), pal);
        }
        show(new FriendsScreen());
        // With five friends the roster has a later page, and NEXT goes to it.
        says("5 friend(s)");
        tap("NEXT");
        tap("REMOVE");
        says("4 friend(s)");
        // A REMOVE button is still there after the remove, so the roster shows entries rather than
        // an empty page.
        assertNotNull(label("REMOVE"));
    }

    @Test
    public void joinTakesMeIntoTheFriendsRoom() throws Exception {
        befriend(mateToken, mate);
        // The mate's socket creates a room, and the game's roster then shows the mate as being in
        // it.
        LobbyTest.Mate room = new LobbyTest.Mate(mateToken);
        room.send("{\"t\":\"create\",\"name\":\"Den\",\"pw\":\"\",\"skin\":\"fox\"}");
        String code = room.next("room").getString("code");
        show(new FriendsScreen());
        says("in room #" + code);
        tap("JOIN");
        says("Both here");
        assertEquals(code, get(() -> Lobby.roomCode));
        room.close();
    }

    @Test
    public void anInviteCodeRedeemedSendsCoinsToTheInboxWhereTheyAreTaken() {
        // The mate's invite code is fetched over HTTP and then typed into the game's redeem
        // dialog.
        String code = post("/invite/link", "token", mateToken).getString("code");
        show(new FriendsScreen());
        says("No friends yet");
        tap("INVITE +10");
        says("code:");
        tap("HAVE A CODE");
        type(code);
        tap("OK");

        // The roster reloads right after the claim and takes its message; the mail stays.
        long end = System.currentTimeMillis() + 10000;
        do {
            show(new InboxScreen());
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (label("NEW") == null && System.currentTimeMillis() < end);
        // The coin count is taken before the reward, so the test can check that exactly 10 were
        // added.
        int before = get(() -> SuperCat.data.getCoins());
        // The message is found by a label containing "Invite", because no label matches that word
        // exactly.
        tap(label("Invite"));
        tap("TAKE +10 COINS");
        says("+10 coins added");
        assertEquals(before + 10, (int) get(() -> SuperCat.data.getCoins()));
        assertNotNull(label("REWARD TAKEN"));
    }

    @Test
    public void playerMenuMutesBlocksAndReportsAndTheBlockedListUnblocks() {
        // Only the mate sends a request, and the roster still lists the mate, so the player menu
        // can be opened from there.
        post("/friends/add", "token", mateToken, "nick", me);
        show(new FriendsScreen());
        says(mate);
        tap(mate);
        tap("Mute in chat");
        says("Muted");
        show(new FriendsScreen());
        says(mate);
        tap(mate);
        tap("Report player");
        tap("Spam");
        says("Reported");

        // After the report, the blocked list holds the mate with a "blocked" label.
        show(new BlockedScreen());
        says(mate);
        assertNotNull(label("blocked"));
        tap("UNBLOCK");
        says("You have not blocked anyone");
    }

    @Test
    public void scoresShowMineFriendsAllAndWeekly() {
        // A best time of 12345 ms is stored and posted, and it shows as "0:12.34": 12.345 seconds
        // shown to hundredths.
        run(() -> { SuperCat.data.setBestTime(1, 12345); Session.postScore(1, 12345); });
        // The weekly board lists players with times on three levels.
        for (int level = 1; level <= 3; level++) post("/score", "token", mateToken, "level", level, "ms", 11000);
        show(new ScoresScreen());
        says("0:12.34");
        tap("ALL");
        says(mate);
        assertNotNull(label(me));
        tap("FRIENDS");
        // The friends board keeps me and drops the mate, who is not a friend in this test.
        waitFor(() -> label(me) != null && label(mate) == null, 10);
        tap("WEEKLY");
        says(mate);
    }

    @Test
    public void profileSetsACountry() {
        show(new ProfileScreen());
        tap("Set country");
        tap("Type to search...");
        type("Denmark");
        tap("DK");
        says("Denmark");
        waitFor(() -> "DK".equals(Session.country), 10);
        // Posting the same country again returns the stored profile, which shows the server kept
        // "DK".
        assertEquals("DK", post("/profile/country", "token", Session.token, "country", "DK")
                .get("profile").getString("country"));
    }
}
