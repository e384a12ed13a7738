/*
 * Tests the race lobby screen with the game on one side and a second guest on a raw WebSocket on
 * the other. Before each test the game signs in as a guest, the mate signs up as another guest and
 * connects, and LobbyScreen is shown and waited on until "players online" appears. After each test
 * the mate's socket is closed and the game is signed out back to AuthScreen. The game side is
 * checked by waiting for labels on its render thread through Headless. The mate side is checked by
 * reading its typed messages in the order the server sent them.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.LobbyScreen;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The race lobby screen against a second player, who is a plain socket client (Lobby is one per game). */
public class LobbyTest {

    /**
     * The second player: it connects in its constructor and queues every text frame it receives,
     * parsed as JSON, for next() or direct polls to read.
     */
    static class Mate extends WebSocketClient {
        /**
         * The socket's own thread fills this queue while the test thread drains it, which is why
         * it is a blocking queue.
         */
        final BlockingQueue<JsonValue> got = new LinkedBlockingQueue<>();

        /**
         * Blocks for up to 10 seconds until the handshake is done, so a failed connection fails
         * the test here and not at the first send.
         */
        Mate(String token) throws Exception {
            super(new URI(Net.WS + "?token=" + token));
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onMessage(String m) { got.add(new JsonReader().parse(m)); }
        /** Voice frames come in as {"t":"voice"}. */
        @Override public void onMessage(ByteBuffer b) { onMessage("{\"t\":\"voice\"}"); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception e) { }

        /** The next message of this kind; others before it are passed over. */
        JsonValue next(String t) throws InterruptedException {
            // One 20-second deadline covers the whole search, so skipping many messages does not
            // stretch the wait. Once the time is gone the remaining timeout is zero or negative,
            // poll returns null, and the loop ends.
            long end = System.currentTimeMillis() + 20000;
            // Messages passed over are taken off the queue, so a later next() cannot find them.
            // For example, asking for "room" while "left" is waiting in front of it drops the
            // "left".
            for (JsonValue m; (m = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (t.equals(m.getString("t", ""))) return m;
            throw new AssertionError("no " + t);
        }
    }

    private Mate mate;

    @Before
    public void inTheLobby() throws Exception {
        // Only the first call starts the game; later tests reuse the same running game.
        Headless.game();
        Headless.guest();
        // A second guest signup gives the mate its own account and token, separate from the
        // game's.
        mate = new Mate(Headless.post("/auth/guest").getString("token"));
        Headless.show(new LobbyScreen());
        // The label shows the lobby has drawn its online count, so the tests' taps find a ready
        // screen.
        Headless.waitFor(() -> Headless.label("players online") != null, 20);
    }

    @After
    public void back() {
        mate.close();
        Headless.signOut();
    }

    /** A room made through the lobby's own call, with the mate in it. */
    private void together() throws Exception {
        // Goes straight through Lobby on the render thread, with no password and the "cat" skin,
        // so the tests do not need the create dialog.
        Headless.run(() -> Lobby.createRoom("Den", "", "cat"));
        Headless.waitFor(() -> Headless.label("Waiting for a second player") != null, 20);
        // The room code is read only after the waiting label shows, because Lobby has set it by
        // then. The empty "pw" matches the room's empty password.
        mate.send("{\"t\":\"join\",\"code\":\"" + Headless.get(() -> Lobby.roomCode) + "\",\"pw\":\"\",\"skin\":\"fox\"}");
        // The mate's own copy of the room update is consumed here, so the tests' later next()
        // calls see only newer messages.
        mate.next("room");
        Headless.waitFor(() -> Headless.label("Both here") != null, 20);
    }

    @Test
    public void aRoomWithAPasswordLetsInOnlyWhoKnowsIt() throws Exception {
        Headless.tap("+ CREATE ROOM");
        Headless.tap("OK");
        Headless.type("secret");
        Headless.tap("OK");
        Headless.waitFor(() -> Headless.label("Waiting for a second player") != null, 20);
        String code = Headless.get(() -> Lobby.roomCode);

        mate.send("{\"t\":\"rooms\"}");
        JsonValue room = null;
        // The mate's room list may hold other rooms, so this test's room is picked out by its
        // code.
        for (JsonValue r : mate.next("rooms").get("rooms")) if (r.getString("code").equals(code)) room = r;
        assertEquals(Headless.get(() -> Session.nick) + "'s room", room.getString("name"));
        assertTrue(room.getBoolean("locked"));

        // A wrong password only gets an error back; the join is repeated with the right one, and
        // the room then lists two players.
        mate.send("{\"t\":\"join\",\"code\":\"" + code + "\",\"pw\":\"guess\",\"skin\":\"fox\"}");
        assertEquals("Wrong password", mate.next("error").getString("m"));
        mate.send("{\"t\":\"join\",\"code\":\"" + code + "\",\"pw\":\"secret\",\"skin\":\"fox\"}");
        assertEquals(2, mate.next("room").get("players").size);
        Headless.waitFor(() -> Headless.label("Both here") != null, 20);
        // The skin the mate sent when it joined reaches the game's Lobby.
        assertEquals("fox", Lobby.mateSkin);
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        together();
        // Tapping the field's hint text focuses it, and the "\n" typed next sends the line.
        Headless.tap("Type a message...");
        Headless.type("hi mate\n");
        JsonValue said = mate.next("chat");
        assertEquals("hi mate", said.getString("m"));
        // The server stamps each chat with the sender's nick, so the mate sees the game's Session
        // nick.
        assertEquals(Headless.get(() -> Session.nick), said.getString("nick"));

        mate.send("{\"t\":\"chat\",\"m\":\"hello cat\"}");
        Headless.waitFor(() -> Headless.label("hello cat") != null, 20);
    }

    @Test
    public void whenBothAreReadyTheRaceStarts() throws Exception {
        together();
        // Only the game readies here, so in the room broadcast exactly the player whose uid is the
        // game's own is marked ready.
        Headless.tap("START GAME");
        JsonValue room = mate.next("room");
        for (JsonValue p : room.get("players"))
            assertEquals(p.getInt("uid") == Headless.get(() -> Lobby.myUid), p.getBoolean("ready"));
        // Once the mate is ready too, the server sends start, here with level 1.
        mate.send("{\"t\":\"ready\",\"v\":true}");
        assertEquals(1, mate.next("start").getInt("level"));
        Headless.waitFor(() -> Headless.label("Starting...") != null, 20);
    }

    @Test
    public void findRacePairsTwoSearchingPlayers() throws Exception {
        Headless.tap("FIND RACE");
        // The cancel label counts the searching players, so "(1)" shows the game is queued alone
        // before the mate asks for a match.
        Headless.waitFor(() -> Headless.label("CANCEL  (1)") != null, 20);
        mate.send("{\"t\":\"match\",\"skin\":\"fox\",\"lvl\":3}");
        assertEquals(-1, mate.next("matching").getInt("n"));
        assertEquals(2, mate.next("room").get("players").size);
        Headless.waitFor(() -> Headless.label("Both here") != null, 20);
    }

    @Test
    public void leavingARoomTellsTheMate() throws Exception {
        together();
        Headless.key(Input.Keys.ESCAPE);
        // The mate first hears that the game left, and then gets a room update that lists only
        // itself.
        mate.next("left");
        assertEquals(1, mate.next("room").get("players").size);
        Headless.waitFor(() -> Headless.label("+ CREATE ROOM") != null, 20);
    }

    @Test
    public void leavingARoomStopsTheMic() throws Exception {
        // One-element arrays let the anonymous voice stub write state that the test reads
        // afterwards.
        boolean[] on = {false};
        VoiceChat.Sink[] mic = {null};
        SuperCat.voice = new VoiceChat.None() {
            @Override public boolean available() { return true; }
            @Override public void start(Sink sink) { mic[0] = sink; on[0] = true; }
            @Override public void stop() { on[0] = false; }
        };
        try {
            together();
            // voiceStart hands the stub a sink, and each frame pushed into that sink goes out to
            // the room.
            Headless.run(Lobby::voiceStart);
            Headless.run(() -> mic[0].onFrame(new byte[]{1, 2, 3}, 3));
            // The mate's binary handler turns the frame into a {"t":"voice"} message, so it can be
            // awaited by kind.
            mate.next("voice");
            Headless.key(Input.Keys.ESCAPE);
            mate.next("left");
            mate.next("room");
            // Leaving the room called stop on the stub.
            assertFalse(on[0]);

            // In the mate's next room the server no longer passes on what the mic would send.
            mate.send("{\"t\":\"create\",\"name\":\"Den\",\"pw\":\"\",\"skin\":\"fox\"}");
            String code = mate.next("room").getString("code");
            Headless.run(() -> Lobby.joinRoom(code, "", "cat"));
            mate.next("room");
            // A frame and a chat go out in the same render-thread task. The mate then reads until
            // the chat arrives, and any voice message before it fails the test.
            Headless.run(() -> { mic[0].onFrame(new byte[]{1, 2, 3}, 3); Lobby.chat("after"); });
            String t;
            while (!(t = mate.got.poll(20, TimeUnit.SECONDS).getString("t")).equals("chat")) assertNotEquals("voice", t);
        } finally {
            // Puts back a plain voice so later tests run without this stub.
            SuperCat.voice = new VoiceChat.None();
        }
    }
}
