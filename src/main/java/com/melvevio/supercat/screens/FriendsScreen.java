/*
 * Shows the player's friend roster as a paged list of rows with action buttons, backed by HTTP
 * calls to a game server. create lays out the fixed chrome (title, status line, back button) once
 * and then calls load. load's callback replaces the roster and calls build, which tears down and
 * redraws only the current page. Row buttons and the bottom buttons post to the server and then
 * call load again, so the same load-then-build cycle refreshes the screen after every change. The
 * shared state is list, body and page; results reach the owner through call with ON_BACK or
 * ON_JOIN.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.PlayerMenu;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.TextInput;
import com.melvevio.supercat.WildPrompt;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * The FRIENDS page - your roster. Lists friends with online status and
 * incoming requests with accept/decline, lets you add by nickname, invite a
 * player for coins, and redeem an invite code. Callbacks:
 * 1 = back, 2 = join the friend's room.
 */
public class FriendsScreen extends StageGame {

    public static final int ON_BACK = 1;
    /**
     * Before ON_JOIN is raised, joinRoom is set, so the handler can read the target room through
     * getJoinRoom.
     */
    public static final int ON_JOIN = 2;

    /**
     * Rows per page; rows are spaced 64 apart, so a full page fills 256 units below listTop.
     */
    private static final int PER_PAGE = 4;

    /**
     * One roster entry parsed from the /friends response; the field defaults match the fallbacks
     * load uses, so a missing key gives the same value either way.
     */
    private static class Friend {
        int uid;
        String nick = "";
        String avatar = "cat";
        String state = "";     // 'ok' | 'pending'
        String room = "";
        boolean incoming;
        boolean online;
    }

    /**
     * Bottom-left corner of the content box, computed once in create; every position on the screen
     * is relative to it.
     */
    private float originX;
    private float originY;
    /**
     * Replaced wholesale on each successful load; a failed load leaves the previous roster in
     * place.
     */
    private final ArrayList<Friend> list = new ArrayList<Friend>();
    /**
     * Every actor added by build and btn, kept so the next build can remove them; the chrome added
     * in create is not tracked here and survives rebuilds.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    /**
     * Zero-based index of the page shown; build resets it when it points past the roster.
     */
    private int page;
    private Label status;
    /** The room of the friend whose JOIN was tapped, for ON_JOIN. */
    private String joinRoom = "";

    /**
     * Holds the last room whose JOIN was tapped; nothing in this class clears it.
     */
    public String getJoinRoom() { return joinRoom; }

    @Override
    protected void create() {
        originX = WildUI.boxX(getWidth());
        originY = WildUI.boxY(getHeight());

        Image bg = WildUI.background(getWidth(), getHeight());
        if (bg != null) addBackground(bg, false, false);

        Label title = WildUI.heading("FRIENDS");
        addChild(title);
        title.setPosition(originX + (WildUI.BW - title.getWidth()) / 2,
                originY + WildUI.BH - title.getHeight() - 4);
        Image board = WildUI.board(title);
        if (board != null) {
            addChild(board);
            // The board is added after the title and would otherwise cover it, so the title is
            // raised again.
            title.toFront();
        }

        // Placed only when say runs, which recentres it for each new text.
        status = WildUI.label("Loading...", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);

        Group back = WildUI.backButton(new Runnable() { @Override public void run() { call(ON_BACK); } });
        back.setPosition(originX + 10, originY + WildUI.BH - 60);
        addChild(back);

        // Called last so the status label exists before any callback can reach say.
        load();
    }

    /**
     * Sets the status text and colour, shrinks it to BW-60 wide and centres it horizontally at
     * originY+66, just above the bottom button row, which spans originY+12 to originY+52.
     */
    private void say(String s, Color c) {
        WildUI.setText(status, s);
        status.setColor(c);
        WildUI.fit(status, WildUI.BW - 60);
        status.setPosition(originX + (WildUI.BW - status.getWidth()) / 2, originY + 66);
    }

    /**
     * Fetches the roster for the session token; on failure only the status line changes and the
     * rows already drawn stay.
     */
    private void load() {
        Net.get("/friends", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                if (!ok || r == null) {
                    say(err != null ? err : "No connection", WildUI.GOLD);
                    return;
                }
                list.clear();
                JsonValue arr = r.get("friends");
                if (arr != null) {
                    // Walks the JSON array through its linked child/next entries, keeping the
                    // server's order.
                    for (JsonValue f = arr.child; f != null; f = f.next) {
                        Friend fr = new Friend();
                        fr.uid = f.getInt("uid", 0);
                        fr.nick = f.getString("nick", "");
                        fr.avatar = f.getString("avatar", "cat");
                        fr.state = f.getString("state", "");
                        fr.room = f.getString("room", "");
                        fr.incoming = f.getBoolean("incoming", false);
                        fr.online = f.getBoolean("online", false);
                        list.add(fr);
                    }
                }
                int online = 0;
                // Only accepted entries count as online, while the total counts every entry: with
                // 3 entries, one accepted and online and one pending and online, the text reads "3
                // friend(s), 1 online".
                for (Friend fr : list) if (fr.online && "ok".equals(fr.state)) online++;
                say(list.isEmpty() ? "No friends yet - add someone!"
                        : list.size() + " friend(s), " + online + " online", WildUI.CREAM);
                build();
            }
        });
    }

    private void build() {
        // Clears the previous page's rows and buttons before drawing anew.
        for (Actor a : body) removeChild(a);
        body.clear();

        float listTop = originY + WildUI.BH - 80;
        float rowW = WildUI.BW - 44;
        float rowX = originX + 22;
        // A page past the end of a shrunken roster returns to the first page.
        if (page * PER_PAGE >= list.size()) page = 0;
        // With an empty roster, 0 >= 0 resets page to 0, so start is 0 and the row loop draws
        // nothing.
        int start = page * PER_PAGE;

        // A single placeholder row with a hint whose text differs for guests.
        if (list.isEmpty()) {
            Image ph = WildUI.panel(rowW, 56);
            if (ph != null) {
                ph.setPosition(rowX, listTop - 56 - 6);
                addChild(ph);
                body.add(ph);
            }
            Label msg = WildUI.label(Session.guest ? "Guests cannot add friends - create an account"
                    : "Tap ADD FRIEND and type a nickname", SuperCat.fontUI, WildUI.MUTED);
            msg.setFontScale(0.72f);
            msg.pack();
            msg.setPosition(rowX + (rowW - msg.getWidth()) / 2, listTop - 56 + 14);
            addChild(msg);
            body.add(msg);
        }

        // Draws at most PER_PAGE rows from start: with 6 entries on page 1, start is 4 and rows 0
        // and 1 are drawn.
        for (int row = 0; row < PER_PAGE && start + row < list.size(); row++) {
            final Friend fr = list.get(start + row);
            // Row 0 sits at listTop-64 and each later row 64 lower; the 56-high panel leaves an
            // 8-unit gap.
            float y = listTop - 64 - row * 64f;

            Image bar = WildUI.panel(rowW, 56);
            if (bar != null) {
                bar.setPosition(rowX, y);
                // Incoming requests get a pale yellow tint so they stand out from accepted
                // friends.
                if (fr.incoming) bar.setColor(new Color(1f, 0.97f, 0.80f, 1f));
                addChild(bar);
                body.add(bar);
            }
            Image face = WildUI.portrait(fr.avatar, 40);
            if (face != null) {
                face.setPosition(rowX + 12, y + 8);
                addChild(face);
                body.add(face);
            }

            Label name = WildUI.label(fr.nick, SuperCat.fontUI, WildUI.INK);
            name.setFontScale(0.78f);
            name.pack();
            name.setPosition(rowX + 60, y + 56 - name.getHeight() - 8);
            addChild(name);
            body.add(name);

            // Tapping the portrait or name opens the player's profile/actions.
            final String who = fr.nick;
            // One listener shared by the name and the portrait; when the player menu reports a
            // change, the roster reloads.
            ClickListener profile = new ClickListener() {
                @Override
                public void clicked(InputEvent e, float x, float yy) {
                    SuperCat.media.playSound("button.mp3");
                    addChild(new PlayerMenu(getWidth(), getHeight(), who, new PlayerMenu.Done() {
                        @Override
                        public void changed() {
                            load();
                        }
                    }));
                }
            };
            name.addListener(profile);
            if (face != null) face.addListener(profile);

            // Text precedence is incoming, then pending, then online in a room, plain online,
            // offline; the green colour follows only online, so a pending online entry reads
            // "request sent" in green.
            Label state = WildUI.label(
                    fr.incoming ? "wants to be your friend"
                            : "pending".equals(fr.state) ? "request sent"
                            : fr.online ? (fr.room.length() > 0 ? "in room #" + fr.room : "online")
                            : "offline",
                    SuperCat.fontUI, fr.online ? new Color(0x2F7A32FF) : WildUI.MUTED);
            state.setFontScale(0.58f);
            state.pack();
            state.setPosition(rowX + 60, y + 8);
            addChild(state);
            body.add(state);

            // Action buttons sit at the right edge of the row.
            if (fr.incoming) {
                // Two 130-wide buttons at right-290 and right-146 leave a 14-unit gap between them
                // and a 16-unit right margin.
                float right = rowX + rowW;
                btn("ACCEPT", 130, right - 290, y + 8, "btn_green", WildUI.WHITE, new Runnable() {
                    @Override public void run() { act("/friends/accept", fr); }
                });
                btn("DECLINE", 130, right - 146, y + 8, "btn_grey", WildUI.WHITE, new Runnable() {
                    @Override public void run() { act("/friends/remove", fr); }
                });
            } else {
                if (fr.online && fr.room.length() > 0) {
                    float right = rowX + rowW;
                    btn("JOIN", 130, right - 290, y + 8, "btn_gold", WildUI.INK, new Runnable() {
                        // joinRoom must be set before call, because the ON_JOIN handler reads it.
                        @Override public void run() { joinRoom = fr.room; call(ON_JOIN); }
                    });
                    btn("REMOVE", 130, right - 146, y + 8, "btn_grey", WildUI.WHITE, new Runnable() {
                        @Override public void run() { act("/friends/remove", fr); }
                    });
                } else {
                    // The lone REMOVE takes the same right-hand slot as in the two-button layouts.
                    btn("REMOVE", 130, rowX + rowW - 146, y + 8, "btn_grey", WildUI.WHITE,
                            new Runnable() {
                                @Override public void run() { act("/friends/remove", fr); }
                            });
                }
            }
        }

        // The bottom row occupies x offsets 22–262, 274–424 and 436–626; NEXT, when present, is
        // anchored to the right edge of the box.
        btn("+ ADD FRIEND", 240, originX + 22, originY + 12, "btn_gold", WildUI.INK, new Runnable() {
            @Override public void run() { addFriend(); }
        });
        btn("INVITE +10", 150, originX + 274, originY + 12, "btn_green", WildUI.WHITE, new Runnable() {
            @Override public void run() { inviteFriend(); }
        });
        // Redeem a friend's invite code.
        btn("HAVE A CODE", 190, originX + 436, originY + 12, "btn_grey", WildUI.WHITE, new Runnable() {
            @Override public void run() { enterCode(); }
        });
        // NEXT appears only when the roster spans more than one page.
        if (list.size() > PER_PAGE) {
            btn("NEXT", 130, originX + WildUI.BW - 152, originY + 12, "btn_green", WildUI.WHITE,
                    new Runnable() {
                @Override public void run() {
                    // Ceiling division: 9 entries give 3 pages, and from page 2 the next index is
                    // 3 % 3 = 0, wrapping to the first page; Math.max keeps the divisor at least
                    // 1.
                    int pages = (list.size() + PER_PAGE - 1) / PER_PAGE;
                    page = (page + 1) % Math.max(1, pages);
                    build();
                }
            });
        }
    }

    /** A small bordered button at a fixed position inside the box. */
    private void btn(String text, float w, float x, float y, String skin, Color col, final Runnable go) {
        Group b = new Group();
        // Without a transform the group draws its children directly in stage coordinates instead
        // of pushing its own matrix.
        b.setTransform(false);
        b.setSize(w, 40);
        Image bg = WildUI.patchFile("images/ui/" + skin + ".png", 16, w, 40);
        if (bg != null) b.addActor(bg);
        // The font is chosen by a reference comparison: INK text uses fontUI and every other
        // colour uses fontOut.
        Label t = WildUI.label(text, col == WildUI.INK ? SuperCat.fontUI : SuperCat.fontOut, col);
        WildUI.fit(t, w - 34);
        // The label is shrunk to leave 17 units per side, then centred in the 40-high button.
        t.setPosition((w - t.getWidth()) / 2, (40 - t.getHeight()) / 2 - 1);
        b.addActor(t);
        b.setPosition(x, y);
        b.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float xx, float yy) {
                SuperCat.media.playSound("button.mp3");
                go.run();
            }
        });
        addChild(b);
        // Tracked in body so the next build removes the button along with the rows.
        body.add(b);
    }

    /** ACCEPT / DECLINE / REMOVE - then re-read the roster. */
    private void act(String path, Friend fr) {
        // Posts the entry's uid and then reloads the roster whether or not the post succeeded.
        Net.post(path, Net.map("token", Session.token, "uid", fr.uid), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                if (!ok) say(err != null ? err : "No connection", WildUI.GOLD);
                load();
            }
        });
    }

    /** Fetches an invite code and shares it when sharing is available. */
    private void inviteFriend() {
        // Guests are stopped here before any request is sent.
        if (Session.guest) {
            say("Guests cannot invite - create an account", WildUI.GOLD);
            return;
        }
        say("Getting your link - you and your friend each get 10 coins", WildUI.CREAM);
        Net.post("/invite/link", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                if (!ok || r == null) {
                    say(err != null ? err : "No connection", WildUI.GOLD);
                    return;
                }
                String code = r.getString("code", "");
                String text = r.getString("text", "");
                // When a share sheet exists, the server-supplied text is shared and the code is
                // also shown; otherwise only the code is shown, for passing on by hand.
                if (SuperCat.sharer.available()) {
                    SuperCat.sharer.share("Play WildHop with me!", text);
                    say("Your code: " + code, WildUI.CREAM);
                } else {
                    say("Your invite code: " + code, WildUI.CREAM);
                }
            }
        });
    }

    /** Prompts for a friend's invite code and claims it. */
    private void enterCode() {
        if (Session.guest) {
            say("Guests cannot use codes - create an account", WildUI.GOLD);
            return;
        }
        addChild(new WildPrompt(getWidth(), getHeight(), "Invite code",
                "Type your friend's code", "", TextInput.PLAIN, 8, new WildPrompt.Ok() {
                    public void go(String text) {
                        // Trimmed and upper-cased before sending; input shorter than 4 characters
                        // is dropped without a message, and the prompt caps input at 8.
                        String code = text.trim().toUpperCase();
                        if (code.length() < 4) return;
                        Net.post("/invite/claim",
                                Net.map("token", Session.token, "code", code), new Net.Cb() {
                                    public void done(boolean ok, JsonValue r, String err) {
                                        if (!ok || r == null) {
                                            say(err != null ? err : "No connection", WildUI.GOLD);
                                        } else {
                                            say("+" + r.getInt("reward", 0)
                                                    + " coins - check your inbox!", WildUI.CREAM);
                                        }
                                        // Reloads in both outcomes so the roster reflects any
                                        // change the claim made.
                                        load();
                                    }
                                });
                    }
                }));
    }

    private void addFriend() {
        // Guests are turned away before the prompt opens.
        if (Session.guest) {
            say("Guests cannot add friends - create an account", WildUI.GOLD);
            return;
        }
        addChild(new WildPrompt(getWidth(), getHeight(), "Add friend", "Type their nickname",
                "", TextInput.PLAIN, 16, new WildPrompt.Ok() {
                    public void go(String text) {
                        final String target = text.trim();
                        // Nicknames shorter than 2 characters after trimming are ignored; the
                        // prompt caps input at 16.
                        if (target.length() < 2) return;
                        Net.post("/friends/add", Net.map("token", Session.token, "nick", target),
                                new Net.Cb() {
                                    public void done(boolean ok, JsonValue r, String err) {
                                        // On success the status names the trimmed target; on
                                        // failure it shows the server error or the fallback text.
                                        say(ok ? "Request sent to " + target
                                                : (err != null ? err : "No connection"),
                                                ok ? WildUI.CREAM : WildUI.GOLD);
                                        load();
                                    }
                                });
                    }
                }));
    }

    @Override
    public boolean keyDown(int keycode) {
        // Both the Android back key and Escape leave the screen and consume the event.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            call(ON_BACK);
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is routed through touchUp, so it ends the same way a release would.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Returning false reports scroll input as unhandled, so the screen neither scrolls nor
        // pages on it.
        return false;
    }
}
