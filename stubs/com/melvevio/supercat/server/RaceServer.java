package com.melvevio.supercat.server;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.melvevio.supercat.server.GameServer.Player;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the game server's race socket, which can't be had here: the room list, rooms with
 * an optional password, matching, chat, ready and start, the relay of race messages and voice,
 * on 127.0.0.1, all state in memory. GameServer starts it and holds the accounts.
 */
class RaceServer extends WebSocketServer {

    /** One open socket: its player and where it is. */
    static class Seat {
        Player p;
        Room room;
        String skin = "cat";
        boolean ready, voice, micOff, deaf, finished;
        int lvl = 1, n;
    }

    static class Room {
        String code, name, pw;
        int level = 1;
        boolean started, won;
        final List<WebSocket> in = new ArrayList<>();
    }

    final int port;
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final List<WebSocket> queue = new ArrayList<>();

    /** Binds 127.0.0.1:port at once (0 takes a free one), so a taken port fails here. */
    static RaceServer open(int port) throws IOException {
        ServerSocketChannel ch = ServerSocketChannel.open();
        ch.bind(new InetSocketAddress("127.0.0.1", port));
        return new RaceServer(ch, ch.socket().getLocalPort());
    }

    private RaceServer(ServerSocketChannel ch, int port) {
        super(ch);
        this.port = port;
        setDaemon(true);
    }

    static double now() { return System.currentTimeMillis() / 1000.0; }

    @Override public void onStart() { }

    @Override public void onError(WebSocket conn, Exception ex) { }

    @Override public void onOpen(WebSocket conn, ClientHandshake h) {
        String d = h.getResourceDescriptor();
        int i = d.indexOf("token=");
        synchronized (GameServer.class) {
            Player p = i < 0 ? null : GameServer.tokens.get(d.substring(i + 6));
            if (p == null) { conn.close(1008, "Please sign in again"); return; }
            Seat s = new Seat();
            s.p = p;
            conn.setAttachment(s);
            send(conn, "hello", "you", GameServer.map("uid", p.uid), "now", now());
        }
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (GameServer.class) {
            queue.remove(conn);
            leave(conn);
        }
    }

    @Override public void onMessage(WebSocket conn, String text) {
        JsonValue m;
        try { m = new JsonReader().parse(text); } catch (Exception e) { return; }
        Seat s = conn.getAttachment();
        if (m == null || s == null) return;
        synchronized (GameServer.class) {
            String t = m.getString("t", "");
            switch (t) {
                case "ping": send(conn, "pong", "now", now()); break;
                case "rooms": rooms(conn); break;
                case "create": {
                    leave(conn);
                    String name = m.getString("name", "").trim();
                    enter(conn, newRoom(name.isEmpty() ? s.p.nick + "'s room" : name, m.getString("pw", "")), m);
                    break;
                }
                case "join": {
                    Room r = rooms.get(m.getString("code", ""));
                    if (r == null) error(conn, "That room is gone");
                    else if (r.in.contains(conn)) sendRoom(r);
                    else if (r.started || r.in.size() >= 2) error(conn, "That room is full");
                    else if (!r.pw.equals(m.getString("pw", ""))) error(conn, "Wrong password");
                    else { leave(conn); enter(conn, r, m); }
                    break;
                }
                case "quick": {
                    leave(conn);
                    Room free = null;
                    for (Room r : rooms.values()) if (free == null && r.pw.isEmpty() && !r.started && r.in.size() < 2) free = r;
                    enter(conn, free != null ? free : newRoom(s.p.nick + "'s room", ""), m);
                    break;
                }
                case "match": {
                    leave(conn);
                    s.skin = m.getString("skin", s.skin);
                    s.lvl = Math.max(1, m.getInt("lvl", 1));
                    if (!queue.contains(conn)) queue.add(conn);
                    if (queue.size() >= 2) {
                        WebSocket a = queue.remove(0), b = queue.remove(0);
                        Room r = newRoom("Race", "");
                        r.level = Math.min(12, Math.min(seat(a).lvl, seat(b).lvl));
                        for (WebSocket c : new WebSocket[]{a, b}) {
                            send(c, "matching", "n", -1);
                            seat(c).room = r;
                            seat(c).ready = false;
                            r.in.add(c);
                        }
                        sendRoom(r);
                    }
                    for (WebSocket c : queue) send(c, "matching", "n", queue.size());
                    break;
                }
                case "unmatch": queue.remove(conn); send(conn, "matching", "n", -1); break;
                case "leave": leave(conn); break;
                case "ready": {
                    s.ready = m.getBoolean("v", false);
                    Room r = s.room;
                    if (r == null) break;
                    sendRoom(r);
                    boolean all = r.in.size() == 2 && !r.started;
                    for (WebSocket c : r.in) all &= seat(c).ready;
                    if (!all) break;
                    r.started = true;
                    r.won = false;
                    for (WebSocket c : r.in) { seat(c).finished = false; seat(c).n = 0; }
                    for (WebSocket c : r.in) send(c, "start", "level", r.level, "at", now() + 3, "map", "");
                    break;
                }
                case "chat": {
                    String text2 = m.getString("m", "").trim();
                    if (s.room == null || text2.isEmpty()) break;
                    if (text2.length() > 120) text2 = text2.substring(0, 120);
                    // Players who muted or blocked the sender don't get the line.
                    for (WebSocket c : s.room.in)
                        if (!seat(c).p.mod.containsKey(s.p.uid))
                            send(c, "chat", "uid", s.p.uid, "nick", s.p.nick, "avatar", s.p.avatar, "m", text2);
                    break;
                }
                case "voice": s.voice = m.getBoolean("on", false); break;
                case "micoff": s.micOff = m.getBoolean("v", false); break;
                case "deaf": s.deaf = m.getBoolean("v", false); break;
                case "state": m.remove("n"); m.addChild("n", new JsonValue(++s.n)); relay(conn, m); break;
                case "coin": case "down": case "revive": relay(conn, m); break;
                case "died": case "finish": {
                    Room r = s.room;
                    if (r == null || s.finished) break;
                    s.finished = true;
                    // The first one over the line wins; one out of lives leaves the win to the mate.
                    boolean died = t.equals("died");
                    int winner = died ? 0 : s.p.uid;
                    if (died) {
                        relay(conn, m);
                        for (WebSocket c : r.in) if (c != conn) winner = seat(c).p.uid;
                    } else for (WebSocket c : r.in) send(c, "finished", "uid", s.p.uid, "ms", m.getInt("ms", 0));
                    if (!r.won) for (WebSocket c : r.in) send(c, "result", "winner", winner);
                    r.won = true;
                    boolean all = true;
                    for (WebSocket c : r.in) all &= seat(c).finished;
                    if (all) {
                        r.started = false;
                        for (WebSocket c : r.in) seat(c).ready = false;
                    }
                    break;
                }
            }
        }
    }

    /** Voice: to the mate, unless the sender is off the air or the mate is deaf. */
    @Override public void onMessage(WebSocket conn, ByteBuffer buf) {
        synchronized (GameServer.class) {
            Seat s = conn.getAttachment();
            if (s == null || s.room == null || !s.voice || s.micOff) return;
            for (WebSocket c : s.room.in)
                if (c != conn && !seat(c).deaf && c.isOpen()) c.send(buf.duplicate());
        }
    }

    static Seat seat(WebSocket c) { return c.getAttachment(); }

    private Room newRoom(String name, String pw) {
        Room r = new Room();
        do r.code = String.valueOf(1000 + GameServer.random.nextInt(9000)); while (rooms.containsKey(r.code));
        r.name = name.length() > 32 ? name.substring(0, 32) : name;
        r.pw = pw;
        rooms.put(r.code, r);
        return r;
    }

    private void enter(WebSocket conn, Room r, JsonValue m) {
        Seat s = seat(conn);
        queue.remove(conn);
        s.skin = m.getString("skin", s.skin);
        s.ready = false;
        s.room = r;
        r.in.add(conn);
        sendRoom(r);
    }

    private void leave(WebSocket conn) {
        Seat s = seat(conn);
        if (s == null || s.room == null) return;
        Room r = s.room;
        r.in.remove(conn);
        s.room = null;
        s.ready = false;
        if (r.in.isEmpty()) { rooms.remove(r.code); return; }
        r.started = false;
        for (WebSocket c : r.in) {
            seat(c).ready = false;
            send(c, "left");
        }
        sendRoom(r);
    }

    private void relay(WebSocket conn, JsonValue m) {
        Seat s = seat(conn);
        if (s.room == null) return;
        m.remove("uid");
        m.addChild("uid", new JsonValue(s.p.uid));
        String out = m.toJson(JsonWriter.OutputType.json);
        for (WebSocket c : s.room.in) if (c != conn && c.isOpen()) c.send(out);
    }

    private void rooms(WebSocket conn) {
        List<Object> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            List<Object> who = new ArrayList<>();
            for (WebSocket c : r.in) who.add(seat(c).p.nick);
            list.add(GameServer.map("code", r.code, "name", r.name, "locked", !r.pw.isEmpty(),
                    "started", r.started, "players", r.in.size(), "size", 2, "who", who));
        }
        send(conn, "rooms", "rooms", list, "online", onlineCount());
    }

    private void sendRoom(Room r) {
        List<Object> ps = new ArrayList<>();
        for (WebSocket c : r.in) {
            Seat s = seat(c);
            ps.add(GameServer.map("uid", s.p.uid, "nick", s.p.nick, "avatar", s.p.avatar,
                    "country", s.p.country, "skin", s.skin, "ready", s.ready));
        }
        for (WebSocket c : r.in)
            send(c, "room", "players", ps, "name", r.name, "code", r.code, "locked", !r.pw.isEmpty(), "started", r.started);
    }

    private void error(WebSocket conn, String m) { send(conn, "error", "m", m); }

    private static void send(WebSocket c, String t, Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "t";
        all[1] = t;
        System.arraycopy(kv, 0, all, 2, kv.length);
        if (c.isOpen()) c.send(GameServer.json(GameServer.map(all)));
    }

    int onlineCount() {
        Set<Integer> uids = new HashSet<>();
        for (WebSocket c : getConnections()) if (seat(c) != null) uids.add(seat(c).p.uid);
        return uids.size();
    }

    boolean online(int uid) {
        for (WebSocket c : getConnections()) if (seat(c) != null && seat(c).p.uid == uid) return true;
        return false;
    }

    /** Code of the room the player sits in, "" when none. */
    String roomOf(int uid) {
        for (WebSocket c : getConnections())
            if (seat(c) != null && seat(c).p.uid == uid && seat(c).room != null) return seat(c).room.code;
        return "";
    }
}
