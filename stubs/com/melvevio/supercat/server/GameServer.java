package com.melvevio.supercat.server;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.melvevio.supercat.Billing;
import com.melvevio.supercat.desktop.DesktopLauncher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * STAND-IN for the game's server, which can't be had here: its HTTP calls (accounts, tokens,
 * profiles, saves, scores, friends, invites, mail, moderation, shop) on 127.0.0.1, all state in
 * memory and gone when it stops. RaceServer beside it stands in for the lobby socket.
 * main() starts both, then the desktop game pointed at them.
 */
public class GameServer {

    /** Says whether a store purchase was paid. There is no store to ask here: never. */
    public interface PurchaseCheck { boolean paid(String product, String purchase); }
    public static PurchaseCheck purchaseCheck = (product, purchase) -> false;

    static class Player {
        int uid;
        String nick, email = "", password = "", avatar = "cat", country = "", invite = "";
        boolean guest, nickSet, usedInvite;
        JsonValue save;
        final Set<Integer> friends = new HashSet<>(), asked = new HashSet<>();
        final Map<Integer, String> mod = new LinkedHashMap<>();   // uid: "block" or "mute"
        final Map<Integer, Long> reported = new HashMap<>();      // uid: day of the report
        final Map<Integer, Integer> bests = new TreeMap<>();      // level: ms
        final Set<String> skus = new TreeSet<>(), skins = new TreeSet<>();
        final List<Map<String, Object>> mail = new ArrayList<>();
    }

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String detail) { super(detail); this.code = code; }
    }

    static final String NICK = "[A-Za-z0-9_.\\-]{3,16}";
    static final List<Integer> PRIZES = Arrays.asList(10, 7, 5);
    static final int INVITE_COINS = 10;

    static final Map<Integer, Player> players = new HashMap<>();
    static final Map<String, Player> tokens = new HashMap<>();
    /** This week's best times: level to uid to ms. */
    static final Map<Integer, Map<Integer, Integer>> week = new HashMap<>();
    static final Set<String> purchases = new HashSet<>();
    static final Random random = new Random();
    static long weekNo = weekNow();
    static int mailId;

    private static HttpServer http;
    static RaceServer race;

    public static void main(String[] args) throws Exception {
        String[] urls;
        try {
            urls = start(8000, 8001);
        } catch (BindException e) {
            // A second player on this machine uses the stand-in the first one started.
            urls = new String[]{"http://127.0.0.1:8000", "ws://127.0.0.1:8001/ws"};
        }
        System.out.println("Game server stand-in: " + urls[0] + " and " + urls[1]);
        System.setProperty("supercat.server", urls[0]);
        System.setProperty("supercat.ws", urls[1]);
        DesktopLauncher.main(args);
        if (http != null) { http.stop(0); race.stop(); }
    }

    /** Starts both halves on 127.0.0.1 (port 0 takes a free one); returns the HTTP and socket URLs. */
    public static synchronized String[] start(int httpPort, int wsPort) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        h.createContext("/", GameServer::serve);
        race = RaceServer.open(wsPort);
        http = h;
        h.start();
        race.start();
        return new String[]{"http://127.0.0.1:" + h.getAddress().getPort(),
                "ws://127.0.0.1:" + race.port + "/ws"};
    }

    private static void serve(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            JsonValue q = new JsonValue(JsonValue.ValueType.object);
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.addChild(kv.substring(0, i),
                        new JsonValue(URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)));
            }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.trim().length() > 0) q = new JsonReader().parse(body);
            synchronized (GameServer.class) {
                out = answer(x.getRequestMethod() + " " + x.getRequestURI().getPath(), q);
            }
        } catch (Err e) {
            code = e.code;
            out = map("detail", e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            out = map("detail", "Bad request (400)");
        }
        byte[] b = json(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static Object answer(String call, JsonValue q) {
        rollWeek();
        switch (call) {
            case "POST /auth/guest": {
                Player p = add("", "", "");
                p.guest = true;
                p.nick = "Guest" + p.uid;
                return signIn(p);
            }
            case "POST /auth/register": {
                String name = q.getString("username", "").trim(), email = q.getString("email", "").trim();
                String pw = q.getString("password", "");
                if (!name.matches(NICK)) throw new Err(400, "Name: 3-16 letters, digits, _ - or .");
                if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Err(400, "Enter a valid e-mail");
                if (pw.length() == 0) throw new Err(400, "Enter a password");
                if (!pw.equals(q.getString("password2", ""))) throw new Err(400, "The passwords do not match");
                if (byLogin(name) != null) throw new Err(409, "That name is taken (409)");
                if (byLogin(email) != null) throw new Err(409, "That e-mail is already used (409)");
                Player p = add(name, email, pw);
                p.nickSet = true;
                return signIn(p);
            }
            case "POST /auth/login": {
                Player p = byLogin(q.getString("login", "").trim());
                if (p == null || p.guest || !p.password.equals(q.getString("password", "")))
                    throw new Err(401, "Wrong login or password");
                return signIn(p);
            }
            case "POST /auth/google":
                throw new Err(401, "Google sign-in is not available on this server");
            case "GET /shop/config":
                return map("play", true);
        }
        Player me = tokens.get(q.getString("token", ""));
        if (me == null) throw new Err(401, "Please sign in again (401)");
        switch (call) {
            case "POST /auth/logout":
                tokens.remove(q.getString("token"));
                return map();
            case "POST /profile/nick": {
                String nick = q.getString("nick", "");
                if (!nick.matches(NICK)) throw new Err(400, "Latin letters, digits and _ - . only");
                Player o = byLogin(nick);
                if (o != null && o != me) throw new Err(409, "That name is taken (409)");
                me.nick = nick;
                me.avatar = q.getString("avatar", me.avatar);
                me.nickSet = true;
                return map("profile", profile(me));
            }
            case "POST /profile/country": {
                String c = q.getString("country", "");
                if (!c.matches("([A-Z]{2})?")) throw new Err(400, "Unknown country");
                me.country = c;
                return map("profile", profile(me));
            }
            case "GET /save":
                return me.save == null ? map() : map("data", me.save);
            case "POST /save": {
                JsonValue d = q.get("data");
                if (d == null || !d.isObject()) throw new Err(400, "No data to save");
                me.save = d;
                return map();
            }
            case "POST /score": {
                int level = q.getInt("level"), ms = q.getInt("ms");
                if (level < 1 || level > 13 || ms < 1000) throw new Err(400, "Not a valid time");
                me.bests.merge(level, ms, Math::min);
                week.computeIfAbsent(level, k -> new HashMap<>()).merge(me.uid, ms, Math::min);
                return map();
            }
            case "GET /bests": {
                Map<String, Object> b = new TreeMap<>();
                me.bests.forEach((l, ms) -> b.put(String.valueOf(l), ms));
                return map("bests", b);
            }
            case "GET /leaderboard":
                return board(me, q.getInt("level"), "friends".equals(q.getString("scope", "")));
            case "GET /leaderboard/week": {
                List<Object> top = new ArrayList<>();
                for (Player p : weekTop()) top.add(map("user_id", p.uid, "nick", p.nick, "total", weekLevels(p)));
                return map("prizes", PRIZES, "top", top);
            }
            case "POST /shop/verify":
                return verify(me, q.getString("product", ""), q.getString("purchase", ""));
            case "GET /entitlements":
                return map("skus", me.skus, "skins", me.skins);
            case "GET /mail": {
                int unread = 0;
                for (Map<String, Object> m : me.mail) if (!(Boolean) m.get("read")) unread++;
                return map("mail", me.mail, "unread", unread);
            }
            case "POST /mail/read":
                mail(me, q.getInt("id")).put("read", true);
                return map();
            case "POST /mail/claim": {
                Map<String, Object> m = mail(me, q.getInt("id"));
                if ((Boolean) m.get("taken")) throw new Err(409, "Already taken (409)");
                m.put("taken", true);
                m.put("read", true);
                return map("reward", m.get("reward"));
            }
            case "GET /friends":
                return map("friends", friends(me));
            case "POST /friends/add": {
                if (me.guest) throw new Err(403, "Guests cannot add friends (403)");
                Player o = other(me, q.getString("nick", ""));
                if ("block".equals(o.mod.get(me.uid))) throw new Err(403, "Not allowed (403)");
                if (me.friends.contains(o.uid) || me.asked.contains(o.uid)) throw new Err(409, "Already done (409)");
                if (o.asked.contains(me.uid)) befriend(me, o);
                else me.asked.add(o.uid);
                return map();
            }
            case "POST /friends/accept": {
                Player o = players.get(q.getInt("uid"));
                if (o == null || !o.asked.contains(me.uid)) throw new Err(404, "No such request (404)");
                befriend(me, o);
                return map();
            }
            case "POST /friends/remove": {
                Player o = players.get(q.getInt("uid"));
                if (o == null) throw new Err(404, "Player not found (404)");
                me.friends.remove(o.uid); me.asked.remove(o.uid);
                o.friends.remove(me.uid); o.asked.remove(me.uid);
                return map();
            }
            case "POST /invite/link":
                if (me.guest) throw new Err(403, "Guests cannot invite (403)");
                while (me.invite.isEmpty()) {
                    String c = "";
                    for (int i = 0; i < 6; i++) c += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
                    if (byInvite(c) == null) me.invite = c;
                }
                return map("code", me.invite, "text", "Race me! Enter my invite code " + me.invite
                        + " under Friends and we both get " + INVITE_COINS + " coins.");
            case "POST /invite/claim": {
                if (me.guest) throw new Err(403, "Guests cannot use codes (403)");
                Player o = byInvite(q.getString("code", "").toUpperCase());
                if (o == null) throw new Err(404, "No such code (404)");
                if (o == me) throw new Err(409, "That is your own code (409)");
                if (me.usedInvite) throw new Err(409, "You already used a code (409)");
                me.usedInvite = true;
                befriend(me, o);
                send(me, "game", "Invite bonus", "Welcome, friend of " + o.nick + "!", INVITE_COINS);
                send(o, "game", "Invite bonus", me.nick + " used your invite code.", INVITE_COINS);
                return map("reward", INVITE_COINS);
            }
            case "POST /mod/block": {
                Player o = other(me, q.getString("nick", ""));
                String kind = "block".equals(q.getString("kind", "")) ? "block" : "mute";
                if (kind.equals(me.mod.get(o.uid))) throw new Err(409, "Already done (409)");
                me.mod.put(o.uid, kind);
                return map();
            }
            case "POST /mod/report": {
                Player o = other(me, q.getString("nick", ""));
                long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
                if (Long.valueOf(day).equals(me.reported.get(o.uid)))
                    throw new Err(429, "You already reported this player today (429)");
                me.reported.put(o.uid, day);
                if (q.getBoolean("block", false)) me.mod.put(o.uid, "block");
                return map();
            }
            case "GET /mod/list": {
                List<Object> list = new ArrayList<>();
                me.mod.forEach((uid, kind) -> list.add(map("nick", players.get(uid).nick, "kind", kind,
                        "avatar", players.get(uid).avatar)));
                return map("list", list);
            }
            case "POST /mod/unblock":
                if (me.mod.remove(other(me, q.getString("nick", "")).uid) == null)
                    throw new Err(404, "Not in your list (404)");
                return map();
        }
        throw new Err(404, "No such call (404)");
    }

    static Player add(String nick, String email, String password) {
        Player p = new Player();
        p.uid = players.size() + 1;
        p.nick = nick;
        p.email = email;
        p.password = password;
        players.put(p.uid, p);
        return p;
    }

    static Map<String, Object> signIn(Player p) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, p);
        return map("token", t, "profile", profile(p));
    }

    static Map<String, Object> profile(Player p) {
        return map("id", p.uid, "nick", p.nick, "avatar", p.avatar, "country", p.country,
                "guest", p.guest, "nickSet", p.nickSet);
    }

    /** The player with this nick, or with this e-mail; case does not count. */
    static Player byLogin(String login) {
        for (Player p : players.values())
            if (p.nick.equalsIgnoreCase(login) || (!p.email.isEmpty() && p.email.equalsIgnoreCase(login))) return p;
        return null;
    }

    static Player byInvite(String code) {
        for (Player p : players.values()) if (!p.invite.isEmpty() && p.invite.equals(code)) return p;
        return null;
    }

    /** Another player named by nick. */
    static Player other(Player me, String nick) {
        Player o = byLogin(nick);
        if (o == null || nick.contains("@")) throw new Err(404, "Player not found (404)");
        if (o == me) throw new Err(409, "That is you (409)");
        return o;
    }

    static void befriend(Player a, Player b) {
        a.asked.remove(b.uid);
        b.asked.remove(a.uid);
        a.friends.add(b.uid);
        b.friends.add(a.uid);
    }

    static List<Object> friends(Player me) {
        List<Object> out = new ArrayList<>();
        for (Player o : players.values()) {
            boolean ok = me.friends.contains(o.uid), incoming = !ok && o.asked.contains(me.uid);
            if (ok || incoming || me.asked.contains(o.uid))
                out.add(map("uid", o.uid, "nick", o.nick, "avatar", o.avatar, "state", ok ? "ok" : "pending",
                        "room", race.roomOf(o.uid), "incoming", incoming, "online", race.online(o.uid)));
        }
        return out;
    }

    static Map<String, Object> board(Player me, int level, boolean friendsOnly) {
        List<Map.Entry<Integer, Integer>> times = new ArrayList<>(week.getOrDefault(level, new HashMap<>()).entrySet());
        times.removeIf(e -> friendsOnly && e.getKey() != me.uid && !me.friends.contains(e.getKey()));
        times.sort(Map.Entry.<Integer, Integer>comparingByValue().thenComparing(Map.Entry.comparingByKey()));
        List<Object> rows = new ArrayList<>();
        int mine = 0;
        for (Map.Entry<Integer, Integer> e : times) {
            Player p = players.get(e.getKey());
            if (p == me) mine = rows.size() + 1;
            rows.add(map("rank", rows.size() + 1, "uid", p.uid, "ms", e.getValue(), "nick", p.nick,
                    "avatar", p.avatar, "country", p.country, "me", p == me));
        }
        return map("rows", rows, "myRank", mine, "total", rows.size(),
                "week", String.valueOf(LocalDate.now(ZoneOffset.UTC).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)));
    }

    /** Levels the player has a time on this week. */
    static int weekLevels(Player p) {
        int n = 0;
        for (Map<Integer, Integer> times : week.values()) if (times.containsKey(p.uid)) n++;
        return n;
    }

    /** The weekly board: players with times on 3 levels or more, most levels first. */
    static List<Player> weekTop() {
        List<Player> top = new ArrayList<>();
        for (Player p : players.values()) if (weekLevels(p) >= 3) top.add(p);
        top.sort(Comparator.comparingInt(GameServer::weekLevels).reversed());
        return top;
    }

    /** Weeks start on Monday, UTC. When one ends, its top three get their prizes by mail. */
    static long weekNow() {
        return (LocalDate.now(ZoneOffset.UTC).toEpochDay() + 3) / 7;
    }

    static void rollWeek() {
        if (weekNow() == weekNo) return;
        List<Player> top = weekTop();
        for (int i = 0; i < top.size() && i < PRIZES.size(); i++)
            send(top.get(i), "admin", "Weekly top " + (i + 1), "Well raced last week!", PRIZES.get(i));
        week.clear();
        weekNo = weekNow();
    }

    static Object verify(Player me, String product, String purchase) {
        int coins = Arrays.asList(Billing.COIN_PRODUCTS).indexOf(product);
        int skin = Arrays.asList(Billing.SKIN_PRODUCT).indexOf(product);
        if (coins < 0 && skin < 0 && !"season_pass_1".equals(product)) throw new Err(404, "Unknown product (404)");
        if (!purchaseCheck.paid(product, purchase)) return map("ok", false);
        // A purchase is delivered once; the client may send it again until it is consumed.
        if (purchases.add(purchase)) {
            if (coins >= 0) send(me, "game", Billing.NAMES[coins] + " of coins",
                    "Thank you for your purchase!", Billing.COINS[coins]);
            else if (skin >= 0) me.skins.add(Billing.SKIN_IDS[skin]);
            else me.skus.add(product);
        }
        return map("ok", true);
    }

    static void send(Player to, String sender, String title, String body, int reward) {
        to.mail.add(0, map("id", ++mailId, "sender", sender, "title", title, "body", body,
                "reward", reward, "read", false, "taken", false));
    }

    static Map<String, Object> mail(Player me, int id) {
        for (Map<String, Object> m : me.mail) if ((Integer) m.get("id") == id) return m;
        throw new Err(404, "No such mail (404)");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON of maps, lists, numbers, booleans, strings and parsed values. */
    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof JsonValue) return ((JsonValue) o).toJson(JsonWriter.OutputType.json);
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object e : (Collection<?>) o) j.add(json(e));
            return j.toString();
        }
        return JsonWriter.OutputType.json.quoteValue(String.valueOf(o));
    }
}
