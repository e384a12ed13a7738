/*
 * Keeps one static WebSocket to the game backend, turns game actions into small hand-built JSON
 * text messages, and dispatches incoming text by its "t" field to a single registered Listener.
 * Binary frames carry voice: voiceStart's sink sends mic frames, and received frames are played on
 * the socket thread. Static fields such as own uid, mate details, room meta, race map and clock
 * offset are written by the message handler and read by screens. connect must succeed and finish
 * its handshake before any send has effect, because messages to a missing or unopened socket are
 * dropped without notice.
 */
package com.melvevio.supercat.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.VoiceChat;
import com.melvevio.supercat.screens.LobbyScreen;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The game-side socket. All listener callbacks arrive marshalled onto the
 * libGDX render thread, so screens can touch Scene2D directly.
 */
public class Lobby 
{
    /**
     * Receives every decoded server message except hello and pong. Only one listener is held at a
     * time, so setListener replaces the previous screen's.
     */
    public interface Listener
    {
        void onRoom(ArrayList<PlayerInfo> players, boolean started, String code);
        void onChat(int uid, String nick, String avatar, String avatarUrl, String text);
        void onMatching(int waiting);
        /**
         * at is a time on the backend clock in seconds; secondsUntil turns it into the local
         * countdown.
         */
        void onStart(int level, double at);

        /** Another cat's transform. */
        void onState(int uid, int seq, float x, float y, int anim, boolean faceRight, int coins);
        void onDied(int uid);
        void onCoinTaken(int uid, int ci);
        /**
         * Positions arrive as floats and default to 0 when absent, as in onRevive.
         */
        void onDown(int uid, float x, float y);
        void onRevive(int uid, float x, float y);
        void onFinished(int uid, int ms);
        void onResult(int winner);
        void onRooms(ArrayList<RoomInfo> rooms, int online);
        void onClosed(String reason);
    }

    /**
     * Set true only when the handshake completes, and false on close, error, a failed connect or
     * close().
     */
    public static boolean connected;
    /**
     * Filled from the hello message; room handling compares player uids against it to tell the
     * mate from ourselves.
     */
    public static int myUid;
    /**
     * The mate fields are taken from the last player in a room message whose uid is not myUid.
     * They keep their old values when only we are listed.
     */
    public static int mateUid;
    public static String mateSkin = "cat";
    public static String mateNick = "";
    /** backend clock minus local clock, in seconds */
    public static double clockOffset;

    /** name / code / locked of the room we are in, for the lobby screen */
    public static String roomName = "";
    public static String roomCode = "";
    public static boolean roomLocked;

    /** map of the race, filled from the start message */
    public static String raceMap = "";

    /**
     * Written by setListener and read inside runnables on the render thread, so the screen current
     * at run time gets the message.
     */
    private static Listener listener;
    /**
     * The current client. onClose of a client that has been replaced compares itself to this field
     * and stays silent.
     */
    private static WebSocketClient sock;
    private static final JsonReader READER = new JsonReader();

    /**
     * Null is accepted; posted messages are then dropped when they run.
     */
    public static void setListener(Listener l) { listener = l; }

    // ---------------------------------------------------------------- connection

    public static void connect()
    {
        // An open socket is kept as is. Otherwise a new client replaces the old one, which is
        // closed first in case its handshake is still running.
        if (sock != null && sock.isOpen()) return;
        if (sock != null) try { sock.close(); } catch (Exception ignore) {}
        try
        {
            // The session token rides as a query parameter on the Net.WS address, so Session.token
            // must be set before connecting.
            URI uri = new URI(Net.WS + "?token=" + Session.token);
            sock = new WebSocketClient(uri)
            {
                // Until this runs, isOpen is false and send drops every message, including ones
                // issued right after connect().
                @Override public void onOpen(ServerHandshake h) { connected = true; }

                // Text frames are parsed on the socket thread; handle decides what to post to the
                // render thread.
                @Override public void onMessage(String msg) { handle(msg); }

                /** voice frames arrive as binary */
                @Override public void onMessage(ByteBuffer buf)
                {
                    // An empty frame is ignored. Otherwise the remaining bytes are copied into an
                    // array of exactly that length and played at once, without being posted to the
                    // render thread.
                    if (buf == null || !buf.hasRemaining()) return;
                    int n = buf.remaining();
                    byte[] f = new byte[n];
                    buf.get(f);
                    SuperCat.voice.play(f, 0, n);
                }

                @Override public void onClose(int code, String reason, boolean remote)
                {
                    // A client that a newer one replaced has nothing more to say.
                    if (sock != null && sock != this) return;
                    // Clearing the flag happens on the socket thread, while the listener hears of
                    // the close later on the render thread.
                    connected = false;
                    post(new Runnable() { @Override public void run()
                    {
                        if (listener != null) listener.onClosed(reason);
                    }});
                }

                // Only the flag is cleared; the listener is told nothing here.
                @Override public void onError(Exception ex) { connected = false; }
            };
            /* treat the connection as lost after 30 seconds without a pong */
            sock.setConnectionLostTimeout(30);
            // Returns at once; the handshake and all later callbacks run on the client's own
            // thread.
            sock.connect();
        }
        catch (Exception e)
        {
            // A bad address or a failure to start ends here, with no listener callback.
            connected = false;
        }
    }

    /**
     * Voice is stopped before the socket so no further mic frames are sent to it. Because sock is
     * cleared, if the closed client's onClose runs after this, its guard lets it through and
     * onClosed is posted.
     */
    public static void close()
    {
        /* always stop the voice first */
        try { SuperCat.voice.stop(); } catch (Exception ignore) {}
        connected = false;
        if (sock != null)
        {
            try { sock.close(); } catch (Exception ignore) {}
        }
        sock = null;
    }

    // Always hand work to the render thread.
    private static void post(Runnable r) { Gdx.app.postRunnable(r); }

    /**
     * Every outgoing message passes here; with no open socket it is dropped, nothing is queued,
     * and send errors are swallowed.
     */
    private static void send(String json)
    {
        try { if (sock != null && sock.isOpen()) sock.send(json); } catch (Exception ignore) {}
    }

    // ---------------------------------------------------------------- outgoing

    public static void join(String code, String skin)
    {
        // Same message as joinRoom but without a pw field.
        send("{\"t\":\"join\",\"code\":\"" + esc(code)
                + "\",\"skin\":\"" + esc(skin) + "\"}");
    }

    /**
     * Booleans are appended as the literals true or false, which are valid JSON.
     */
    public static void ready(boolean ready)        { send("{\"t\":\"ready\",\"v\":" + ready + "}"); }
    public static void chat(String text)           { send("{\"t\":\"chat\",\"m\":\"" + esc(text) + "\"}"); }
    /**
     * Voice is stopped before the leave message so no frames follow it.
     */
    public static void leave()                     { voiceStop(); send("{\"t\":\"leave\"}"); }
    /**
     * The server's pong reply refreshes clockOffset in handle.
     */
    public static void ping()                      { send("{\"t\":\"ping\"}"); }
    public static void died()                      { send("{\"t\":\"died\"}"); }

    /** start streaming our mic and tell the mate we are on air */
    public static void voiceStart()
    {
        // Without voice support nothing is sent, so the mate is not told we are on air.
        if (!SuperCat.voice.available()) return;
        send("{\"t\":\"voice\",\"on\":true}");
        /* each mic frame is sent as a binary message */
        SuperCat.voice.start(new VoiceChat.Sink()
        {
            // The sink's buffer can be longer than the frame, so only its first len bytes are
            // copied and sent.
            @Override public void onFrame(byte[] buf, int len)
            {
                try
                {
                    // Checked per frame, so frames produced after the socket closes are dropped.
                    if (sock != null && sock.isOpen())
                        sock.send(Arrays.copyOf(buf, len));
                }
                catch (Exception ignore) {}
            }
        });
    }

    /** stop streaming and tell the mate */
    public static void voiceStop()
    {
        SuperCat.voice.stop();
        send("{\"t\":\"voice\",\"on\":false}");
    }

    /** mute our own mic and tell the server */
    public static void micMuted(boolean muted)
    {
        SuperCat.voice.setMicMuted(muted);
        send("{\"t\":\"micoff\",\"v\":" + muted + "}");
    }

    /** mute the mate's voice on our end and tell the server */
    public static void deaf(boolean deaf)
    {
        SuperCat.voice.setDeaf(deaf);
        send("{\"t\":\"deaf\",\"v\":" + deaf + "}");
    }

    /** convert the backend clock to seconds away */
    public static double secondsUntil(double at)
    {
        // Example: clockOffset 2.5, local time 1000.0 s, at 1005.0 gives now 1002.5 and returns
        // 2.5 s; the value turns negative once the moment has passed.
        double now = System.currentTimeMillis() / 1000.0 + clockOffset;
        return at - now;
    }

    public static void createRoom(String name, String pw, String skin)
    {
        send("{\"t\":\"create\",\"name\":\"" + esc(name)
                + "\",\"pw\":\"" + esc(pw)
                + "\",\"skin\":\"" + esc(skin) + "\"}");
    }

    public static void joinRoom(String code, String pw, String skin)
    {
        send("{\"t\":\"join\",\"code\":\"" + esc(code)
                + "\",\"pw\":\"" + esc(pw)
                + "\",\"skin\":\"" + esc(skin) + "\"}");
    }

    public static void quickJoin(String skin)         { send("{\"t\":\"quick\",\"skin\":\"" + esc(skin) + "\"}"); }
    public static void askRooms()                    { send("{\"t\":\"rooms\"}"); }
    public static void findMatch(String skin, int lvl){ send("{\"t\":\"match\",\"skin\":\"" + esc(skin) + "\",\"lvl\":" + lvl + "}"); }
    public static void cancelMatch()                 { send("{\"t\":\"unmatch\"}"); }
    public static void finish(int ms)                 { send("{\"t\":\"finish\",\"ms\":" + ms + "}"); }

    public static void state(float x, float y, int anim, boolean faceRight, int coins)
    {
        // Facing is sent as 1 or 0 to match the incoming decode, where f == 1 means facing right.
        send("{\"t\":\"state\",\"x\":" + x + ",\"y\":" + y +
                ",\"a\":" + anim + ",\"f\":" + (faceRight ? 1 : 0) +
                ",\"c\":" + coins + "}");
    }

    public static void coinTaken(int index)
    {
        // Incoming coin messages default the index to -1 when i is missing.
        send("{\"t\":\"coin\",\"i\":" + index + "}");
    }

    public static void down(float x, float y, int air)
    {
        // The air value goes out as s; incoming down messages pass only uid and position to the
        // listener.
        send("{\"t\":\"down\",\"x\":" + x + ",\"y\":" + y + ",\"s\":" + air + "}");
    }

    public static void revive(float x, float y)
    {
        send("{\"t\":\"revive\",\"x\":" + x + ",\"y\":" + y + "}");
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled. Line
     * breaks become spaces and null becomes empty; a"b becomes a\"b.
     */
    private static String esc(String s)
    {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ");
    }

    // ---------------------------------------------------------------- incoming

    private static void handle(String json)
    {
        final JsonValue msg;
        // Text that does not parse is ignored.
        try { msg = READER.parse(json); }
        catch (Exception e) { return; }

        // A missing type gives "", which matches no branch, so the message is posted but does
        // nothing.
        final String t = msg.getString("t", "");

        // hello and pong are handled on the socket thread, not posted, because they only set
        // statics that no listener needs.
        if ("hello".equals(t))
        {
            JsonValue you = msg.get("you");
            if (you != null) myUid = you.getInt("uid", 0);
            // Offset is backend time minus local time at receipt: backend 1000.0 and local 998.0
            // give 2.0.
            clockOffset = msg.getDouble("now", 0) - System.currentTimeMillis() / 1000.0;
            return;
        }
        if ("pong".equals(t))
        {
            clockOffset = msg.getDouble("now", 0) - System.currentTimeMillis() / 1000.0;
            return;
        }

        // Everything else runs on the render thread; msg and t are final so the runnable can
        // capture them.
        post(new Runnable() { @Override public void run()
        {
            if (listener == null) return;

            if ("room".equals(t))
            {
                ArrayList<PlayerInfo> list = new ArrayList<PlayerInfo>();
                JsonValue ps = msg.get("players");
                if (ps != null)
                {
                    for (JsonValue p = ps.child; p != null; p = p.next)
                    {
                        PlayerInfo pi = new PlayerInfo();
                        pi.uid = p.getInt("uid", 0);
                        pi.nick = p.getString("nick", "");
                        pi.avatar = p.getString("avatar", "cat");
                        pi.country = p.getString("country", "");
                        pi.avatarUrl = p.getString("avatarUrl", "");
                        pi.skin = p.getString("skin", "cat");
                        pi.ready = p.getBoolean("ready", false);
                        list.add(pi);

                        // With more than two players, the last non-self entry decides the mate.
                        if (pi.uid != myUid)
                        {
                            mateSkin = pi.skin;
                            mateNick = pi.nick;
                            mateUid = pi.uid;
                        }
                    }
                }
                roomName = msg.getString("name", "");
                roomCode = msg.getString("code", "");
                roomLocked = msg.getBoolean("locked", false);
                // A LobbyScreen gets the room name and lock state before onRoom, so both are set
                // when it redraws.
                if (listener instanceof LobbyScreen)
                    ((LobbyScreen) listener).setRoomMeta(roomName, roomLocked);
                listener.onRoom(list, msg.getBoolean("started", false), roomCode);
            }
            else if ("chat".equals(t))
            {
                listener.onChat(msg.getInt("uid", 0), msg.getString("nick", ""),
                        msg.getString("avatar", "cat"), msg.getString("avatarUrl", ""),
                        msg.getString("m", ""));
            }
            else if ("matching".equals(t))
            {
                listener.onMatching(msg.getInt("n", 0));
            }
            else if ("start".equals(t))
            {
                raceMap = msg.getString("map", "");
                // raceMap is stored before onStart so the listener can read it there. level
                // defaults to 1 and at to 0.
                listener.onStart(msg.getInt("level", 1), msg.getDouble("at", 0));
            }
            else if ("state".equals(t))
            {
                // The n field carries the sender's sequence number.
                listener.onState(msg.getInt("uid", 0),
                        msg.getInt("n", 0),
                        msg.getFloat("x", 0), msg.getFloat("y", 0),
                        msg.getInt("a", 0), msg.getInt("f", 0) == 1,
                        msg.getInt("c", 0));
            }
            else if ("died".equals(t))
            {
                listener.onDied(msg.getInt("uid", 0));
            }
            else if ("coin".equals(t))
            {
                listener.onCoinTaken(msg.getInt("uid", 0), msg.getInt("i", -1));
            }
            else if ("down".equals(t))
            {
                listener.onDown(msg.getInt("uid", 0), msg.getFloat("x", 0), msg.getFloat("y", 0));
            }
            else if ("revive".equals(t))
            {
                listener.onRevive(msg.getInt("uid", 0), msg.getFloat("x", 0), msg.getFloat("y", 0));
            }
            else if ("finished".equals(t))
            {
                listener.onFinished(msg.getInt("uid", 0), msg.getInt("ms", 0));
            }
            else if ("result".equals(t))
            {
                listener.onResult(msg.getInt("winner", 0));
            }
            else if ("rooms".equals(t))
            {
                ArrayList<RoomInfo> list = new ArrayList<RoomInfo>();
                JsonValue rs = msg.get("rooms");
                if (rs != null)
                {
                    for (JsonValue r = rs.child; r != null; r = r.next)
                    {
                        RoomInfo ri = new RoomInfo();
                        ri.code = r.getString("code", "");
                        ri.name = r.getString("name", "");
                        ri.locked = r.getBoolean("locked", false);
                        ri.started = r.getBoolean("started", false);
                        ri.players = r.getInt("players", 0);
                        // A room without a size field counts as 2 seats.
                        ri.size = r.getInt("size", 2);
                        JsonValue w = r.get("who");
                        StringBuilder sb = new StringBuilder();
                        if (w != null)
                        {
                            // Names are joined with ", ": ["A","B"] gives "A, B", and a missing or
                            // empty list gives "".
                            for (JsonValue n = w.child; n != null; n = n.next)
                            {
                                if (sb.length() > 0) sb.append(", ");
                                sb.append(n.asString());
                            }
                        }
                        ri.who = sb.toString();
                        list.add(ri);
                    }
                }
                listener.onRooms(list, msg.getInt("online", 0));
            }
            else if ("error".equals(t))
            {
                // Server errors and a departed mate both reach the listener through onClosed, with
                // the text m or "Error" for errors.
                listener.onClosed(msg.getString("m", "Error"));
            }
            else if ("left".equals(t))
            {
                listener.onClosed("The other player left");
            }
        }});
    }

    // ---------------------------------------------------------------- models

    public static class PlayerInfo
    {
        /**
         * Field defaults match the fallbacks used when decoding a room message.
         */
        public int uid;
        public String nick = "";
        public String avatar = "cat";
        public String avatarUrl = "";
        public String skin = "cat";
        public String country = "";
        public boolean ready;
    }

    public static class RoomInfo
    {
        public String code = "";
        public String name = "";
        public boolean locked;
        public boolean started;
        public int players;
        /**
         * Decoding fills in 2 when absent, while a bare RoomInfo starts at 0.
         */
        public int size;
        public String who = "";
    }
}
