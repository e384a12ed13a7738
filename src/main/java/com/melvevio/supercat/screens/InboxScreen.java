/*
 * Fetches the player's mail from the server and shows it either as a paged list of five rows or as
 * one opened message with an optional coin claim button. The `open` field picks the view: null
 * means the list, otherwise the detail view of that message. Each redraw goes through `build`,
 * which first removes every actor recorded in `body`, so all list, detail and button helpers must
 * register what they add. Control runs from `create` to `load` (GET /mail), then `build`; tapping
 * a row calls `openMsg` (POST /mail/read), and the claim button calls `claim` (POST /mail/claim),
 * which credits coins and redraws.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * The Inbox - mail from the admin or the game.  Mail can carry a coin
 * reward that is claimed from the message view.
 */
public class InboxScreen extends StageGame {

    /**
     * Code handed to `call` when the player leaves from the list view.
     */
    public static final int ON_BACK = 1;

    /**
     * One mail entry parsed from the server JSON; `read` and `taken` are also set locally when a
     * message is opened or its reward claimed.
     */
    private static class Msg {
        int id;
        String sender = "", title = "", body = "";
        int reward;
        boolean read, taken;
    }

    /**
     * Messages in the order the server sent them; list rows index into it by page.
     */
    private final ArrayList<Msg> mail = new ArrayList<Msg>();
    /**
     * Every actor a view added, so `build` can strip the old view before drawing the next one.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    /**
     * Lower-left corner of the UI box; every position on this screen is an offset from it, so
     * `create` sets it before any layout.
     */
    private float boxLeft, boxBottom;
    private Label status;
    private int page = 0;
    private Msg open;
    /**
     * Seconds left before the status line falls back from a claim notice to the message count.
     */
    private float msgLeft;

    /**
     * Adds an "s" unless n is exactly 1, so `plural(1, "message")` gives "1 message" and
     * `plural(0, "message")` gives "0 messages".
     */
    private static String plural(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    @Override protected void create() {
        boxLeft = WildUI.boxX(getWidth());
        boxBottom = WildUI.boxY(getHeight());

        Image bg = WildUI.background(getWidth(), getHeight(), "images/ui/bg_inbox.jpg");
        if (bg != null) addBackground(bg, false, false);
        Label heading = WildUI.heading("INBOX");
        addChild(heading);
        heading.setPosition(boxLeft + (WildUI.BW - heading.getWidth()) / 2,
                boxBottom + WildUI.BH - heading.getHeight() - 4);
        Image board = WildUI.board(heading);
        // The board is added after the heading, so the heading is raised again to stay drawn on
        // top of it.
        if (board != null) { addChild(board); heading.toFront(); }

        status = WildUI.label("Loading...", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);
        // Back first closes an open message and returns to the list; only from the list does it
        // leave the screen.
        Group back = WildUI.backButton(new Runnable() { public void run() {
            if (open != null) { open = null; build(); } else call(ON_BACK);
        } });
        back.setPosition(boxLeft + 10, boxBottom + WildUI.BH - 60);
        addChild(back);
        // Runs last so that `status` already exists when the request callback calls `say`.
        load();
    }

    /**
     * Sets the text and colour, shrinks the label to fit 340 units less than the box width, then
     * centres it along the bottom edge.
     */
    private void say(String s, Color c) {
        WildUI.setText(status, s);
        status.setColor(c);
        status.setFontScale(0.8f);
        WildUI.fit(status, WildUI.BW - 340);
        status.setPosition(boxLeft + (WildUI.BW - status.getWidth()) / 2,
                boxBottom + 8);
    }

    private void load() {
        Net.get("/mail", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue d, String err) {
                // On failure the old `mail` contents stay as they were; a null error string shows
                // "No connection".
                if (!ok || d == null) { say(err == null ? "No connection" : err, WildUI.GOLD); return; }
                // Cleared so that a second load does not append duplicate rows.
                mail.clear();
                JsonValue arr = d.get("mail");
                if (arr != null) for (JsonValue m = arr.child; m != null; m = m.next) {
                    Msg msg = new Msg();
                    msg.id = m.getInt("id", 0);
                    // A message with no sender counts as "game", so it gets the GAME tag and not
                    // ADMIN.
                    msg.sender = m.getString("sender", "game");
                    msg.title = m.getString("title", "");
                    msg.body = m.getString("body", "");
                    msg.reward = m.getInt("reward", 0);
                    msg.read = m.getBoolean("read", false);
                    msg.taken = m.getBoolean("taken", false);
                    mail.add(msg);
                }
                // Shared unread counter taken from the server's count, not from the parsed `read`
                // flags.
                Intro.unreadMail = d.getInt("unread", 0);
                say(mail.isEmpty() ? "No messages yet"
                        : plural(mail.size(), "message") + ", " + Intro.unreadMail + " unread",
                        WildUI.CREAM);
                build();
            }
        });
    }

    private void build() {
        for (Actor a : body) removeChild(a);
        body.clear();
        // A null `open` selects the list view; anything else draws that message.
        if (open == null) { buildList(); return; }
        buildOne();
    }

    private void buildList() {
        final int perPage = 5;
        float top = boxBottom + WildUI.BH - 78;
        float rowW = WildUI.BW - 44, rowH = 54, rowX = boxLeft + 22, gap = 6;

        // With no mail, one placeholder panel with a hint is drawn in the first row slot and no
        // paging button appears.
        if (mail.isEmpty()) {
            Image panel = WildUI.panel(rowW, rowH);
            if (panel != null) { panel.setPosition(rowX, top - rowH); addChild(panel); body.add(panel); }
            Label none = WildUI.label("Nothing here yet - gifts and news arrive here",
                    SuperCat.fontUI, WildUI.MUTED);
            none.setFontScale(0.75f);
            none.pack();
            none.setPosition(rowX + (rowW - none.getWidth()) / 2, top - rowH + 16);
            addChild(none); body.add(none);
            return;
        }
        // Page 1 with five per page shows entries 5 to 9; the loop stops early at the end of the
        // list.
        int start = page * perPage;
        for (int i = 0; i < perPage && start + i < mail.size(); i++) {
            final Msg msg = mail.get(start + i);
            // Rows stack down from `top` in steps of 60 (54 tall plus a 6 gap), so row 0 sits at
            // top-60 and row 4 at top-300.
            float ry = top - (i + 1) * (rowH + gap);
            Image panel = WildUI.panel(rowW, rowH);
            if (panel != null) {
                panel.setPosition(rowX, ry);
                // Unread rows get a warm tint so they stand out from read ones.
                if (!msg.read) panel.setColor(new Color(1, 0.97f, 0.80f, 1));
                addChild(panel); body.add(panel);
            }
            Label tag = WildUI.label("admin".equals(msg.sender) ? "ADMIN" : "GAME",
                    SuperCat.fontUI, "admin".equals(msg.sender)
                            ? new Color(0xC0392BFF) : new Color(0x2F7A32FF));
            tag.setFontScale(0.52f);
            tag.pack();
            tag.setPosition(rowX + 16, ry + (rowH - tag.getHeight()) / 2);
            addChild(tag); body.add(tag);
            Label title = WildUI.label(msg.title, SuperCat.fontUI, WildUI.INK);
            title.setFontScale(0.78f);
            WildUI.fit(title, rowW - 300);
            title.setPosition(rowX + 92, ry + (rowH - title.getHeight()) / 2);
            addChild(title); body.add(title);

            // Builds "NEW  GIFT", "NEW  ", "GIFT" or "", and the trim below drops the spare
            // spaces, so an empty result adds no label.
            String tags = (msg.read ? "" : "NEW  ") + (msg.reward > 0 && !msg.taken ? "GIFT" : "");
            if (tags.trim().length() > 0) {
                Label tg = WildUI.label(tags.trim(), SuperCat.fontUI,
                        msg.reward > 0 && !msg.taken ? new Color(0xD08800FF) : WildUI.MUTED);
                tg.setFontScale(0.55f);
                tg.pack();
                tg.setPosition(rowX + rowW - tg.getWidth() - 92, ry + (rowH - tg.getHeight()) / 2);
                addChild(tg); body.add(tg);
            }
            Label readLabel = WildUI.label("READ", SuperCat.fontUI, new Color(0x2F7A32FF));
            readLabel.setFontScale(0.6f);
            readLabel.pack();
            readLabel.setPosition(rowX + rowW - readLabel.getWidth() - 20, ry + (rowH - readLabel.getHeight()) / 2);
            addChild(readLabel); body.add(readLabel);
            // One listener is shared by the panel, title and READ label; the sender tag and the
            // NEW/GIFT label do not respond to taps.
            ClickListener lst = new ClickListener() { public void clicked(InputEvent e, float tx, float ty) {
                SuperCat.media.playSound("button.mp3"); openMsg(msg);
            } };
            if (panel != null) panel.addListener(lst);
            title.addListener(lst);
            readLabel.addListener(lst);
        }
        // The NEXT button appears only when there is more than one page.
        if (mail.size() > perPage) {
            btn("NEXT", 130, boxLeft + WildUI.BW - 142, boxBottom + 8, "btn_green",
                    WildUI.WHITE, new Runnable() { public void run() {
                // Advances and wraps; 12 messages make (12+4)/5 = 3 pages, so from page 2 it goes
                // back to 0.
                page = (page + 1) % Math.max(1, (mail.size() + perPage - 1) / perPage); build();
            } }).setSize(130, 44);
        }
    }

    private void buildOne() {
        final Msg msg = open;
        // The detail panel is 330 tall and starts 80 above the box bottom; the labels are placed
        // downward from its top edge at top+330.
        float w = WildUI.BW - 60, lx = boxLeft + 30, top = boxBottom + 80;
        Image panel = WildUI.panel(w, 330);
        if (panel != null) { panel.setPosition(lx, top); addChild(panel); body.add(panel); }
        Label who = WildUI.label("admin".equals(msg.sender) ? "FROM THE ADMIN" : "FROM THE GAME",
                SuperCat.fontUI, "admin".equals(msg.sender) ? new Color(0xC0392BFF)
                        : new Color(0x2F7A32FF));
        who.setFontScale(0.55f);
        who.pack();
        who.setPosition(lx + 24, top + 330 - 32);
        addChild(who); body.add(who);
        Label title = WildUI.label(msg.title, SuperCat.fontUI, WildUI.INK);
        title.setFontScale(0.95f);
        WildUI.fit(title, w - 48);
        title.setPosition(lx + 24, top + 330 - 70);
        addChild(title); body.add(title);
        // The body is split into lines of about 58 characters before layout, since the label is
        // only packed and not given a width.
        Label text = WildUI.label(wrap(msg.body, 58), SuperCat.fontUI, WildUI.MUTED);
        text.setFontScale(0.66f);
        text.pack();
        // The text hangs down from 90 below the panel top, so its height decides where its first
        // line lands.
        text.setPosition(lx + 24, top + 330 - 90 - text.getHeight());
        addChild(text); body.add(text);

        if (msg.reward > 0) {
            // `can` is fixed when the view is built; after a claim `build` runs again and draws
            // the grey "REWARD TAKEN" button, whose action does nothing.
            final boolean can = !msg.taken;
            btn(can ? "TAKE +" + msg.reward + " COINS" : "REWARD TAKEN", 290,
                    lx + (w - 290) / 2, top + 16, can ? "btn_gold" : "btn_grey",
                    can ? WildUI.INK : WildUI.WHITE, new Runnable() { public void run() {
                if (can) claim(msg);
            } }).setSize(290, 52);
        }
    }

    private Group btn(String label, float width, float x, float y, String sheet,
            Color color, final Runnable action) {
        Group g = new Group();
        // Transform is turned off, so the group is not given its own transform when drawn.
        g.setTransform(false);
        g.setSize(width, 52);
        Image face = WildUI.patchFile("images/ui/" + sheet + ".png", 16, width, 52);
        if (face != null) g.addActor(face);
        // The ink colour is compared by reference to pick the plain font for dark text; any other
        // colour uses the outlined font.
        Label l = WildUI.label(label, color == WildUI.INK ? SuperCat.fontUI : SuperCat.fontOut,
                color);
        l.setFontScale(0.8f);
        WildUI.fit(l, width - 20);
        // Centred in the 52-tall face, then shifted down by one unit.
        l.setPosition((width - l.getWidth()) / 2, (52 - l.getHeight()) / 2 - 1);
        g.addActor(l);
        g.setPosition(x, y);
        g.addListener(new ClickListener() { public void clicked(InputEvent e, float tx, float ty) {
            SuperCat.media.playSound("button.mp3"); action.run();
        } });
        addChild(g);
        body.add(g);
        return g;
    }

    private void openMsg(Msg msg) {
        open = msg;
        // A message is marked read only once; the local flag and counter change at once, and the
        // server's reply is ignored.
        if (!msg.read) {
            msg.read = true;
            // The guard keeps the shared counter from going below zero.
            if (Intro.unreadMail > 0) Intro.unreadMail--;
            Net.post("/mail/read", Net.map("token", Session.token, "id", msg.id),
                    new Net.Cb() { public void done(boolean ok, JsonValue d, String err) {} });
        }
        say("Tap Back to return to the list", WildUI.CREAM);
        build();
    }

    /**
     * Greedy word wrap; a word moves to a new line when it would push the running length past `w`,
     * with each word counting its trailing space.
     */
    private static String wrap(String s, int w) {
        StringBuilder out = new StringBuilder();
        int line = 0;
        for (String word : s.split(" ")) {
            // With w = 10, "hello big world" runs 6 after "hello" and 10 after "big", so "world"
            // (10+5 > 10) starts a new line.
            if (line + word.length() > w) { out.append('\n'); line = 0; }
            out.append(word).append(' ');
            line += word.length() + 1;
        }
        // The trim removes the last trailing space and the newline that a first word longer than
        // `w` would add at the start.
        return out.toString().trim();
    }

    private void claim(final Msg msg) {
        Net.post("/mail/claim", Net.map("token", Session.token, "id", msg.id), new Net.Cb() {
            public void done(boolean ok, JsonValue d, String err) {
                // On failure nothing changes locally, so the button stays available for another
                // try.
                if (!ok) { say(err == null ? "No connection" : err, WildUI.GOLD); return; }
                // The server's reward value wins when present; otherwise the amount stored on the
                // message is used.
                int amount = d != null ? d.getInt("reward", msg.reward) : msg.reward;
                SuperCat.media.playSound("coin.mp3");
                SuperCat.data.addCoins(amount);
                // Pushes the session after the coins are added locally, so the new balance is sent
                // along.
                Session.push();
                msg.taken = true;
                say("+" + amount + " coins added", WildUI.GOLD);
                // Shows the coin notice for 2.5 seconds before `update` restores the count.
                msgLeft = 2.5f;
                build();
            }
        });
    }

    @Override
    protected void update(float delta) {
        super.update(delta);
        // Counts down only while positive, and when it crosses zero it replaces the notice once
        // with the message count.
        if (msgLeft > 0 && (msgLeft -= delta) <= 0) say(plural(mail.size(), "message"), WildUI.CREAM);
    }

    @Override
    public boolean keyDown(int keyCode) {
        if (keyCode == com.badlogic.gdx.Input.Keys.BACK
                || keyCode == com.badlogic.gdx.Input.Keys.ESCAPE) {
            // Same rule as the on-screen Back button: close the open message first, leave only
            // from the list.
            if (open != null) { open = null; build(); } else call(ON_BACK);
            return true;
        }
        return super.keyDown(keyCode);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled like a release, so a press that the system cancels still
        // ends.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Scroll input is left unhandled on this screen.
        return false;
    }
}
