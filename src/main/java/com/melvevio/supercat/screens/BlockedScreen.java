/*
 * Shows the player's blocked and muted chat users, fetched from the server and split into pages
 * inside a fixed-height panel, with an UNBLOCK button on each row. create lays out the fixed
 * header, back button and message label, then load requests /mod/list with the session token. Its
 * callback refills list and calls build, which removes every actor recorded in body before drawing
 * the current page. unblock posts the nick to /mod/unblock, shows a short message through say and
 * reloads the list. update counts msgLeft down to clear that message.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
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
 * Everyone you blocked or muted in chat. Tapping UNBLOCK removes them from the
 * server's list again.
 */
public class BlockedScreen extends StageGame {

    /**
     * Passed to call by the back button and by the BACK or ESCAPE key.
     */
    public static final int ON_BACK = 1;

    /**
     * Entries from the latest /mod/list reply, in the order the server sent them.
     */
    private final ArrayList<Row> list = new ArrayList<Row>();
    /**
     * Every actor that build and btn add, so the next build can remove them; the header, back
     * button and msg are not in it and stay.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();

    private Label msg;
    /**
     * Zero-based page index; it is kept across rebuilds so an unblock reload stays on the same
     * page when it still exists.
     */
    private int page = 0;

    private float contentWidth;
    private float contentLeft;
    private float boxOriginY;

    @Override
    protected void create() {
        boxOriginY = WildUI.boxY(getHeight());
        // Content is at most 1040 * 0.96 = 998.4 wide; on a 1280 screen contentLeft is (1280 -
        // 998.4) / 2 = 140.8.
        contentWidth = Math.min(getWidth(), 1040f) * 0.96f;
        contentLeft = (getWidth() - contentWidth) / 2f;

        Image bg = WildUI.background(getWidth(), getHeight());
        if (bg != null) addBackground(bg, false, false);

        Label title = WildUI.heading("BLOCKED");
        title.setFontScale(0.62f);
        title.pack();
        addChild(title);
        title.setPosition(contentLeft + contentWidth / 2f - title.getWidth() / 2f,
                boxOriginY + WildUI.BH - title.getHeight() - 2);
        Image board = WildUI.board(title);
        // The board is added after the title, so toFront puts the title back above it.
        if (board != null) { addChild(board); title.toFront(); }

        Group back = WildUI.backButton(new Runnable() { public void run() { call(ON_BACK); } });
        back.setPosition(contentLeft + 4, boxOriginY + WildUI.BH - 58);
        addChild(back);

        msg = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        msg.setFontScale(0.6f);
        // Not touchable, so the message never catches taps.
        msg.setTouchable(Touchable.disabled);
        addChild(msg);

        // The fetch is asynchronous, so until its reply arrives only the header is shown.
        load();
    }

    private void load() {
        Net.get("/mod/list", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue j, String err) {
                // The list is cleared on every reply, so a failed request leaves it empty and
                // build shows the empty message.
                list.clear();
                if (ok && j != null && j.get("list") != null) {
                    // Walks the JSON array through child and next; missing fields fall back to
                    // "?", "block" and "cat".
                    for (JsonValue r = j.get("list").child; r != null; r = r.next) {
                        Row row = new Row();
                        row.nick = r.getString("nick", "?");
                        row.kind = r.getString("kind", "block");
                        row.avatar = r.getString("avatar", "cat");
                        list.add(row);
                    }
                }
                build();
            }
        });
    }

    private void build() {
        // Without this removal, each rebuild would stack the new page on top of the old one.
        for (Actor a : body) removeChild(a);
        body.clear();

        float rowW = contentWidth - 8f;
        float rowH = 62f;
        float rowGap = 8f;
        float pad = 12f;
        float panelX = contentLeft + 4;
        float panelY = boxOriginY + 58;
        float panelH = 360;

        Image panel = WildUI.panel(rowW, panelH);
        if (panel != null) { panel.setPosition(panelX, panelY); addChild(panel); body.add(panel); }

        if (list.isEmpty()) {
            Label none = WildUI.label("You have not blocked anyone", SuperCat.fontUI, WildUI.MUTED);
            none.setFontScale(0.68f);
            none.setTouchable(Touchable.disabled);
            // 180 is half of the 360 panel height, so the text sits mid-panel; the early return
            // skips paging.
            none.setPosition(panelX + (rowW - none.getWidth()) / 2f, panelY + 180);
            addChild(none);
            body.add(none);
            return;
        }

        // (360 - 24) / (62 + 8) = 4.8, truncated to 4 rows per page.
        int perPage = (int) ((panelH - pad * 2) / (rowH + rowGap));
        if (perPage < 1) perPage = 1;
        // Ceiling division: 9 entries at 4 per page gives (9 + 3) / 4 = 3 pages.
        int pages = (list.size() + perPage - 1) / perPage;
        // If an unblock shrinks the list so the current page no longer exists, this goes back to
        // the first page rather than the last.
        if (page >= pages) page = 0;

        for (int row = 0; row < perPage; row++) {
            int idx = page * perPage + row;
            if (idx >= list.size()) break;
            final Row r = list.get(idx);
            float rx = panelX + pad;
            // Rows stack down from the panel top: row 0 at panelY + 286, row 1 at panelY + 216,
            // each 70 lower.
            float ry = panelY + panelH - pad - (row + 1) * rowH - row * rowGap;

            Image card = WildUI.patchFile("images/ui/card_empty.png", 16, rowW - pad * 2, rowH);
            if (card != null) { card.setPosition(rx, ry); addChild(card); body.add(card); }

            float av = 40f;
            Image portrait = WildUI.portrait(r.avatar, av);
            if (portrait != null) {
                portrait.setPosition(rx + 12, ry + (rowH - av) / 2f);
                addChild(portrait);
                body.add(portrait);
            }

            Label nm = WildUI.label(r.nick, SuperCat.fontUI, WildUI.INK);
            nm.setFontScale(0.72f);
            nm.pack();
            nm.setPosition(rx + 12 + av + 10, ry + rowH - nm.getHeight() - 8);
            nm.setTouchable(Touchable.disabled);
            addChild(nm);
            body.add(nm);

            // Any kind other than "block" is shown as muted.
            Label kind = WildUI.label("block".equals(r.kind) ? "blocked" : "muted in chat",
                    SuperCat.fontUI, WildUI.MUTED);
            kind.setFontScale(0.54f);
            kind.pack();
            kind.setPosition(rx + 12 + av + 10, ry + 8);
            kind.setTouchable(Touchable.disabled);
            addChild(kind);
            body.add(kind);

            // 168 wide, with its right edge 14 inside the card, and centred in the 62-high row.
            btn("UNBLOCK", 168, rx + (rowW - pad * 2) - 182, ry + (rowH - 40) / 2f, new Runnable() {
                public void run() { unblock(r.nick); }
            });
        }

        // A single button steps forward through the pages, wrapping from the last page to the
        // first.
        if (pages > 1) {
            float pw = 132, ph = 40, py = panelY - ph - 4;
            float px = panelX + rowW - pw - 10;
            Image pnext = WildUI.btnGreen(pw, ph);
            if (pnext != null) { pnext.setPosition(px, py); addChild(pnext); body.add(pnext); }
            // One-based text, for example "2 / 3  >".
            Label pl = WildUI.label((page + 1) + " / " + pages + "  >", SuperCat.fontOut, WildUI.WHITE);
            pl.setFontScale(0.6f);
            pl.setPosition(px + (pw - pl.getWidth()) / 2f, py + (ph - pl.getHeight()) / 2f - 1);
            addChild(pl);
            body.add(pl);
            ClickListener pg = new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    SuperCat.media.playSound("button.mp3");
                    // pages is the count captured by this build, so with 3 pages, page 2 wraps to
                    // 0.
                    page = (page + 1) % pages;
                    build();
                }
            };
            // The listener goes on both the image and the label so that a tap on the text also
            // works; the image may be null.
            if (pnext != null) pnext.addListener(pg);
            pl.addListener(pg);
        }
    }

    /**
     * Draws a green 40-high button with centred text and adds both actors to body; run is called
     * after the click sound.
     */
    private void btn(String text, float w, float bx, float by, final Runnable run) {
        float bh = 40;
        Image im = WildUI.patchFile("images/ui/btn_green.png", 22, w, bh);
        if (im != null) { im.setPosition(bx, by); addChild(im); body.add(im); }
        Label lb = WildUI.label(text, SuperCat.fontOut, WildUI.WHITE);
        lb.setFontScale(0.6f);
        WildUI.fit(lb, w - 18);
        lb.setPosition(bx + (w - lb.getWidth()) / 2f, by + (bh - lb.getHeight()) / 2f - 1);
        addChild(lb);
        body.add(lb);
        ClickListener cl = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                SuperCat.media.playSound("button.mp3");
                run.run();
            }
        };
        if (im != null) im.addListener(cl);
        lb.addListener(cl);
    }

    private void unblock(final String nick) {
        Net.post("/mod/unblock", Net.map("token", Session.token, "nick", nick), new Net.Cb() {
            public void done(boolean ok, JsonValue j, String err) {
                // The message reflects ok, but the list is reloaded either way, so a row
                // disappears only if the server dropped it.
                say(ok ? nick + " is no longer blocked" : "Could not unblock");
                load();
            }
        });
    }

    private void say(String t) {
        WildUI.setText(msg, t);
        WildUI.fit(msg, contentWidth - 60);
        msg.setPosition(contentLeft + (contentWidth - msg.getWidth()) / 2f, boxOriginY + 22);
        // Each new message restarts the full 2.4 s display.
        msgLeft = 2.4f;
    }

    /**
     * Seconds left before msg is cleared; zero or below means no countdown is running.
     */
    private float msgLeft;

    @Override
    protected void update(float dt) {
        super.update(dt);
        // The text is cleared once, on the frame the countdown crosses zero; after that msgLeft
        // stays at or below zero.
        if (msgLeft > 0 && (msgLeft -= dt) <= 0) WildUI.setText(msg, "");
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            call(ON_BACK);
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) { return false; }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled as if the finger were lifted.
        return touchUp(screenX, screenY, pointer, button);
    }

    /**
     * One parsed entry; nick is also the key sent to /mod/unblock.
     */
    private static class Row {
        String nick, kind, avatar;
    }
}
