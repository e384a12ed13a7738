/*
 * Shows a scores screen with four tabs. MINE lists per-level records from local save data; FRIENDS
 * and ALL show per-level boards fetched from a server; WEEKLY shows a weekly board with coin
 * prizes. Clicking a tab or a level sets the tab or level field and calls build, which removes
 * every actor listed in body and draws the content for the current tab. The tab row is kept in a
 * separate list, so a body wipe leaves it alone. Network tabs start a request and draw a
 * placeholder at once; the asynchronous callback refills the shared rows list and redraws only if
 * the tab it was started for is still selected. Every tab reports through the single status label
 * at the bottom, via say.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Countries;
import com.melvevio.supercat.SeasonPass;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Leaving the screen is reported to the owner through call(ON_BACK), from either the back button
 * or the Back/Escape key.
 */
public class ScoresScreen extends StageGame {
    public static final int ON_BACK = 1;

    /**
     * The tab indices double as positions in TAB, so the order of these constants must match the
     * order of the labels.
     */
    private static final int MINE = 0, FRIENDS = 1, ALL = 2, WEEKLY = 3;
    private static final String[] TAB = {"MINE", "FRIENDS", "ALL", "WEEKLY"};
    /**
     * At least 12 levels are listed, or more if SeasonPass.VULKAN_LEVEL is larger; both the MINE
     * rows and the picker buttons shrink to fit that count.
     */
    private static final int LEVELS = Math.max(12, SeasonPass.VULKAN_LEVEL);
    /**
     * Cap on the rows drawn in the weekly and per-level boards; further rows from the server stay
     * in rows but are not drawn.
     */
    private static final int VISIBLE = 6;

    /**
     * level is 1-based and only matters for the FRIENDS and ALL tabs, where it selects the picker
     * button and the board requested.
     */
    private int tab = MINE, level = 1;
    private float boxLeft, boxBottom;
    private Label status;
    /**
     * True while a per-level request is pending; buildBoard reads it to choose between the loading
     * text and the empty-board text.
     */
    private boolean loading;
    /**
     * Shared by the weekly and per-level boards; each callback clears it before refilling it from
     * its reply.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();

    /** everything the screen drew, so a tab switch can wipe it in one go */
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    /**
     * Tab buttons and labels, kept apart from body so build can wipe the content while only
     * drawTabs replaces the tab row.
     */
    private final ArrayList<Actor> tabs = new ArrayList<Actor>();

    /** weekly coin prizes for ranks 1 to 3; the server may send its own list */
    private int[] prizes = {10, 7, 5};

    /**
     * Builds the fixed parts once (background, title, back button, status label), then the tab row
     * and the first content; status must exist before build because every builder calls say.
     */
    @Override
    protected void create() {
        boxLeft = WildUI.boxX(getWidth());
        boxBottom = WildUI.boxY(getHeight());

        Image bg = WildUI.background(getWidth(), getHeight(), "images/ui/bg_scores.jpg");
        if (bg != null) addBackground(bg, false, false);

        // The title is centred across the box and sits 2 units below its top edge.
        Image title = WildUI.image("images/ui/title_scores.png", 300, 66.666664f);
        if (title != null) {
            title.setPosition(boxLeft + (WildUI.BW - 300) / 2f, boxBottom + WildUI.BH - 66.666664f - 2);
            addChild(title);
        }

        Group back = WildUI.backButton(new Runnable() { public void run() {
            call(ON_BACK);
        }});
        back.setPosition(boxLeft + 10, boxBottom + WildUI.BH - 60);
        addChild(back);

        status = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);

        // open on the level before the current progress
        level = Math.max(1, Math.min(LEVELS, SuperCat.data.getProgress() - 1));
        // With the clamp above, progress 5 opens level 4, progress 1 opens level 1, and progress
        // past LEVELS opens the last level.
        if (level < 1) level = 1;

        drawTabs();
        build();
    }

    // ────────────────────────────────────────────────────────────── weekly

    private void buildWeekly() {
        // Without a session no request is sent and no board is drawn; only the status line shows
        // the sign-in hint.
        if (!Session.loggedIn()) {
            say("Sign in to see the weekly leaderboard", WildUI.GOLD);
            return;
        }
        // The weekly board has no status of its own; the last tab's goes.
        say("", WildUI.CREAM);

        // the prize line
        Label pool = WildUI.label("This week - top 3 get coins: " + prizes[0] + " / " + prizes[1]
                + " / " + prizes[2] + "   -   " + weekLeft(), SuperCat.fontUI, WildUI.INK);
        // The prize line reads prizes at draw time; a prize list from the server only lands in the
        // callback, so this line shows it the next time the weekly tab is built.
        pool.setFontScale(0.62f);
        WildUI.fit(pool, WildUI.BW - 60);
        pool.setPosition(boxLeft + (WildUI.BW - pool.getWidth()) / 2f,
                boxBottom + WildUI.BH - 186);
        pool.setTouchable(Touchable.disabled);
        addChild(pool);
        body.add(pool);

        // If the user switched away from WEEKLY before the reply arrived, the reply is ignored, so
        // it cannot draw over another tab.
        Net.get("/leaderboard/week", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue data, String error) {
                if (tab != WEEKLY) return;
                rows.clear();

                // A non-empty server list of any length replaces the default prizes; prizeFor
                // checks rank against that length.
                JsonValue pj = data != null ? data.get("prizes") : null;
                if (pj != null && pj.size > 0) {
                    int[] serverPrizes = new int[pj.size];
                    int i = 0;
                    for (JsonValue p = pj.child; p != null; p = p.next, i++) serverPrizes[i] = p.asInt();
                    prizes = serverPrizes;
                }

                // Ranks come from the order of entries in "top", starting at 1, and the current
                // user is found by comparing user_id with Session.uid; the weekly total goes into
                // ms.
                if (ok && data != null && data.get("top") != null) {
                    int r = 1;
                    for (JsonValue j = data.get("top").child; j != null; j = j.next, r++) {
                        Row row = new Row();
                        row.rank = r;
                        row.uid = j.getInt("user_id", 0);
                        row.nick = j.getString("nick", "?");
                        row.ms = j.getInt("total", 0);
                        row.me = row.uid == Session.uid;
                        rows.add(row);
                    }
                }
                // Rows are drawn even when the request failed; rows is empty then, so the "nobody
                // yet" message appears.
                drawWeekRows();
            }
        });
    }

    /**
     * Draws up to VISIBLE cards below the prize line and records each actor in body so the next
     * build removes it.
     */
    private void drawWeekRows() {
        float x = boxLeft + 30, w = WildUI.BW - 60;
        float top = boxBottom + WildUI.BH - 214;

        if (rows.isEmpty()) {
            Label none = WildUI.label("Nobody yet this week - finish 3 levels and you are first",
                    SuperCat.fontUI, WildUI.MUTED);
            none.setFontScale(0.62f);
            WildUI.fit(none, w);
            none.setPosition(boxLeft + (WildUI.BW - none.getWidth()) / 2f, top - 60);
            none.setTouchable(Touchable.disabled);
            addChild(none);
            body.add(none);
            return;
        }

        for (int i = 0; i < rows.size() && i < VISIBLE; i++) {
            Row row = rows.get(i);
            // Cards are 52 high with a 6 gap: card 0 at top-52, card 1 at top-110, card 2 at
            // top-168.
            float y = top - (i + 1) * 52 - i * 6;

            Image bg = WildUI.patchFile("images/ui/card_empty.png", 26, w, 52);
            if (bg != null) {
                bg.setPosition(x, y);
                // The current user's card is tinted a pale yellow.
                if (row.me) bg.setColor(1f, 0.96f, 0.78f, 1f);
                addChild(bg);
                body.add(bg);
            }

            Label rank = WildUI.label("#" + row.rank, SuperCat.fontUI,
                    row.rank <= 3 ? new Color(0x2f7a32ff) : WildUI.MUTED);
            rank.setFontScale(0.66f);
            rank.setPosition(x + 14, y + (52 - rank.getHeight()) / 2f);
            addChild(rank);
            body.add(rank);

            // first place gets a cup before the nick
            float nx = x + 76;
            // The 34-wide cup sits at x+62, so for rank 1 the nick moves from x+76 to x+104 and
            // its width limit drops by 28 to keep the right side clear.
            if (row.rank == 1) {
                Image cup = WildUI.image("images/ui/cup_gold.png", 34, 34);
                if (cup != null) {
                    cup.setPosition(x + 62, y + 9);
                    addChild(cup);
                    body.add(cup);
                }
                nx = x + 104;
            }
            Label nick = WildUI.label(row.nick, SuperCat.fontUI, WildUI.INK);
            nick.setFontScale(0.66f);
            WildUI.fit(nick, w * 0.5f - (row.rank == 1 ? 28 : 0));
            nick.setPosition(nx, y + (52 - nick.getHeight()) / 2f);
            addChild(nick);
            body.add(nick);

            // what a top-3 finish is worth this week
            if (row.rank <= 3) {
                // The prize amount and coin sit 84 and 44 in from the card's right edge; a rank
                // beyond the prize list shows +0.
                Label prize = WildUI.label("+" + prizeFor(row.rank), SuperCat.fontUI, WildUI.INK);
                prize.setFontScale(0.62f);
                prize.setPosition(x + w - 84, y + (52 - prize.getHeight()) / 2f);
                addChild(prize);
                body.add(prize);

                Image coin = WildUI.coin(24);
                if (coin != null) {
                    coin.setPosition(x + w - 44, y + 14);
                    addChild(coin);
                    body.add(coin);
                }
            }
        }
    }

    /**
     * Rank 1 maps to prizes[0]; any rank outside 1..prizes.length gives 0.
     */
    private int prizeFor(int rank) {
        if (rank < 1 || rank > prizes.length) return 0;
        return prizes[rank - 1];
    }

    // ───────────────────────────────────────────────────────────────── tabs

    private void drawTabs() {
        // Called again on every tab change to recolour the selected tab, so the old tab actors are
        // removed first.
        for (Actor a : tabs) removeChild(a);
        tabs.clear();

        // Four equal widths fill the box less 20 on each side and three gaps of 10, i.e. tw = (BW
        // - 70) / 4.
        float tw = (WildUI.BW - 40 - (TAB.length - 1) * 10) / TAB.length;
        float x0 = boxLeft + 20;
        float y = boxBottom + WildUI.BH - 132;

        for (int i = 0; i < TAB.length; i++) {
            final int t = i;
            float x = x0 + i * (tw + 10);
            boolean on = tab == t;

            Image btn = on ? WildUI.btnGold(tw, 46) : WildUI.btnGreen(tw, 46);
            if (btn != null) {
                btn.setPosition(x, y);
                addChild(btn);
                tabs.add(btn);
            }

            Label lbl = WildUI.label(TAB[t], on ? SuperCat.fontUI : SuperCat.fontOut,
                    on ? WildUI.INK : WildUI.WHITE);
            lbl.setFontScale(0.78f);
            WildUI.fit(lbl, tw - 16);
            lbl.setPosition(x + (tw - lbl.getWidth()) / 2f, y + (46 - lbl.getHeight()) / 2f - 1);
            addChild(lbl);
            tabs.add(lbl);

            // One listener is shared by button and label, so a click on either switches tabs;
            // clicking the selected tab does nothing.
            ClickListener go = new ClickListener() {
                public void clicked(InputEvent event, float tx, float ty) {
                    if (tab == t) return;
                    SuperCat.media.playSound("button.mp3");
                    tab = t;
                    drawTabs();
                    build();
                }
            };
            if (btn != null) btn.addListener(go);
            lbl.addListener(go);
        }
    }

    /** days and hours left until the next Monday 00:00 UTC */
    private static String weekLeft() {
        // All fields are read and set in UTC, so the countdown targets Monday midnight UTC
        // whatever the device's zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = c.getTimeInMillis();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (9 - day) % 7 counts days to the
        // next Monday: Sunday gives 1, Tuesday 6, Saturday 2, and Monday gives 0, raised to 7 so
        // the count runs to the following Monday.
        int days = (9 - c.get(Calendar.DAY_OF_WEEK)) % 7;
        if (days == 0) days = 7;
        c.add(Calendar.DAY_OF_MONTH, days);

        // Hours are truncated: 2 days 5.5 hours left is 53h, shown as "ends in 2d 5h"; under a day
        // shows hours only.
        long h = Math.max(0, c.getTimeInMillis() - now) / 3600000;
        return h >= 24 ? "ends in " + (h / 24) + "d " + (h % 24) + "h" : "ends in " + h + "h";
    }

    /**
     * Sets the text and colour, shrinks the label to fit the box, then re-centres it at the
     * bottom, since its width changes with each text.
     */
    private void say(String s, Color c) {
        WildUI.setText(status, s);
        status.setColor(c);
        WildUI.fit(status, WildUI.BW - 60);
        status.setPosition(boxLeft + (WildUI.BW - status.getWidth()) / 2f, boxBottom + 24);
    }

    /**
     * For FRIENDS and ALL the picker is drawn, rows cleared and the status set to loading; then
     * load runs before buildBoard, so the loading flag is already set when the placeholder panel
     * picks its text.
     */
    private void build() {
        for (Actor a : body) removeChild(a);
        body.clear();
        if (tab == MINE) {
            buildMine();
            return;
        }
        if (tab == WEEKLY) {
            buildWeekly();
            return;
        }
        levelPicker();
        rows.clear();
        say("Loading...", WildUI.CREAM);
        load();
        buildBoard();
    }

    /** One row per level: name, progress bar, stars and best time. */
    private void buildMine() {
        // rows share the space between the tabs and the status line
        float top = boxBottom + WildUI.BH - 150;
        // The MINE rows share the space from 150 below the box top down to 58 above its bottom; H
        // caps each row at 30 and leaves at least 3 between rows, e.g. avail 360 over 12 levels
        // gives rowH 30 and H 27.
        float avail = top - (boxBottom + 58);
        float rowH = avail / LEVELS;
        float H = Math.min(30, rowH - 3);

        float x = boxLeft, w = WildUI.BW;
        float labelW = 130, right = 110, starsW = 112;
        float barX = x + labelW;
        // The bar takes whatever width remains after the label column, the right gap, the stars
        // column and a 30 margin.
        float barW = w - labelW - right - starsW - 30;
        float starS = H - 6;

        int done = 0, totalMs = 0;
        for (int lv = 1; lv <= LEVELS; lv++) {
            // A best time above 0 marks the level as finished; any other value shows "--:--" and
            // adds nothing to the totals.
            int best = SuperCat.data.getBestTime(lv);
            float y = top - lv * rowH;

            Label name = WildUI.label("LEVEL " + lv, SuperCat.fontOut, WildUI.CREAM);
            name.setFontScale(0.68f);
            name.pack();
            // A label taller than the row has its scale reduced in proportion, e.g. 36 high in an
            // H of 27 gives 0.68 * 0.75 = 0.51.
            if (name.getHeight() > H) {
                name.setFontScale(0.68f * H / name.getHeight());
                name.pack();
            }
            name.setPosition(x + 22, y + (H - name.getHeight()) / 2f);
            addChild(name);
            body.add(name);

            Image track = WildUI.barBgFlat(barW, H);
            if (track != null) {
                track.setPosition(barX, y);
                addChild(track);
                body.add(track);
            }
            // Every finished level gets the same fill, 62% of the bar; its length does not depend
            // on the time.
            if (best > 0) {
                Image fill = WildUI.barFillFlat(barW * 0.62f, H);
                if (fill != null) {
                    fill.setPosition(barX, y);
                    addChild(fill);
                    body.add(fill);
                }
            }

            // three small stars, lit by those the level has earned
            int got = 0;
            // Only the count of earned stars is kept, so the lit stars are always the leftmost
            // ones, whichever of the three were earned.
            for (int s = 1; s <= 3; s++) if (SuperCat.data.isStar(lv, s)) got++;
            // the stars sit right of the bar
            float sx = barX + barW + 10;
            for (int s = 0; s < 3; s++) {
                Image star = WildUI.image("images/ui/star_" + (s < got ? "on" : "off") + ".png",
                        starS, starS);
                if (star != null) {
                    star.setPosition(sx + s * (starS + 3), y + 3);
                    addChild(star);
                    body.add(star);
                }
            }

            Label time = WildUI.label(best > 0 ? fmt(best) : "--:--", SuperCat.fontOut,
                    best > 0 ? WildUI.GOLD : WildUI.CREAM);
            time.setFontScale(0.68f);
            time.pack();
            if (time.getHeight() > H) {
                time.setFontScale(0.68f * H / time.getHeight());
                time.pack();
            }
            // The time column starts past the stars, after the right gap plus 12.
            time.setPosition(barX + barW + right + 12, y + (H - time.getHeight()) / 2f);
            addChild(time);
            body.add(time);

            // Only finished levels count toward the "Levels done/LEVELS" count and the summed time
            // in the status line.
            if (best > 0) {
                done++;
                totalMs += best;
            }
        }

        say(done > 0 ? "Levels " + done + "/" + LEVELS + "    Total " + fmt(totalMs)
                     : "Finish a level to set a record", WildUI.CREAM);
    }

    private void levelPicker() {
        // buttons shrink so all levels fit on one row, at most 60 wide
        float avail = WildUI.BW - 24;
        // Buttons shrink so all levels fit on one row with gaps of 8: with avail 776 and 12
        // levels, (776 - 88) / 12 is about 57.3, under the 60 cap; row then holds the total width
        // used to centre them.
        float bw = Math.min(60, (avail - (LEVELS - 1) * 8) / LEVELS);
        float gap = 8;
        float row = bw * LEVELS + gap * (LEVELS - 1);
        float x0 = boxLeft + (WildUI.BW - row) / 2f;
        float y = boxBottom + WildUI.BH - 190;

        for (int i = 0; i < LEVELS; i++) {
            final int lv = i + 1;
            float x = x0 + i * (bw + gap);
            boolean on = level == lv;

            Image b = on ? WildUI.btnGold(bw, 40) : WildUI.btnGrey(bw, 40);
            if (b != null) {
                b.setPosition(x, y);
                addChild(b);
                body.add(b);
            }

            Label lbl = WildUI.label(String.valueOf(lv), SuperCat.fontOut,
                    on ? WildUI.INK : WildUI.WHITE);
            lbl.setFontScale(0.74f);
            lbl.pack();
            lbl.setPosition(x + (bw - lbl.getWidth()) / 2f, y + (40 - lbl.getHeight()) / 2f - 1);
            addChild(lbl);
            body.add(lbl);

            // Picking another level calls only build, which keeps the tab row and starts a new
            // request for that level.
            ClickListener go = new ClickListener() {
                public void clicked(InputEvent event, float tx, float ty) {
                    if (level == lv) return;
                    SuperCat.media.playSound("button.mp3");
                    level = lv;
                    build();
                }
            };
            if (b != null) b.addListener(go);
            lbl.addListener(go);
        }
    }

    private void buildBoard() {
        float x = boxLeft + 22, w = WildUI.BW - 44;
        float top = boxBottom + WildUI.BH - 236;

        // With no rows, a single panel shows either the loading text or an empty-board text that
        // differs between FRIENDS and ALL.
        if (rows.isEmpty()) {
            Image bg = WildUI.panel(w, 56);
            if (bg != null) {
                bg.setPosition(x, top - 56);
                addChild(bg);
                body.add(bg);
            }
            Label msg = WildUI.label(loading ? "Loading..."
                    : tab == FRIENDS ? "No friend has played this level this week - invite one"
                    : "Nobody has played this level this week - the top spot is open",
                    SuperCat.fontUI, WildUI.MUTED);
            msg.setFontScale(0.7f);
            WildUI.fit(msg, w - 30);
            msg.setPosition(x + (w - msg.getWidth()) / 2f, top - 56 + (56 - msg.getHeight()) / 2f);
            addChild(msg);
            body.add(msg);
            return;
        }

        float rowH = 30;
        for (int i = 0; i < rows.size() && i < VISIBLE; i++) {
            Row r = rows.get(i);
            // Rows are 30 high with a 3 gap; the current user's row (me) gets a gold background
            // and dark ink.
            float y = top - (i + 1) * (rowH + 3);

            Image bg = r.me ? WildUI.btnGold(w, rowH) : WildUI.barBg(w, rowH);
            if (bg != null) {
                bg.setPosition(x, y);
                addChild(bg);
                body.add(bg);
            }

            Color ink = r.me ? WildUI.INK : WildUI.CREAM;

            Label rank = WildUI.label("#" + r.rank, SuperCat.fontOut, ink);
            rank.setFontScale(0.66f);
            rank.pack();
            rank.setPosition(x + 12, y + (rowH - rank.getHeight()) / 2f);
            addChild(rank);
            body.add(rank);

            // The avatar style is chosen by matching the nick against Session.nick, not by the me
            // flag: a 28-size own avatar at y+1, or a 24-size portrait at y+3 to centre it.
            boolean mine = r.nick != null && r.nick.equals(Session.nick);
            Actor face = mine ? WildUI.myAvatar(r.avatar, 28) : WildUI.portrait(r.avatar, 24);
            if (face != null) {
                face.setPosition(x + 62, y + (mine ? 1 : 3));
                addChild(face);
                body.add(face);
            }

            float nx = x + 100;
            // A flag is drawn only when Countries.flag returns a region; the nick then moves right
            // by 26, and (nx - x - 100) cuts its width limit by that same 26.
            TextureRegion flag = Countries.flag(r.country);
            if (flag != null) {
                Image fi = new Image(new TextureRegionDrawable(flag));
                fi.setSize(20, 20);
                fi.setPosition(nx, y + 5);
                addChild(fi);
                body.add(fi);
                nx += 26;
            }

            Label nick = WildUI.label(r.nick, SuperCat.fontOut, ink);
            nick.setFontScale(0.66f);
            WildUI.fit(nick, w - 240 - (nx - x - 100));
            nick.setPosition(nx, y + (rowH - nick.getHeight()) / 2f);
            addChild(nick);
            body.add(nick);

            Label time = WildUI.label(fmt(r.ms), SuperCat.fontOut,
                    r.me ? WildUI.INK : WildUI.GOLD);
            time.setFontScale(0.66f);
            time.pack();
            // The time is right-aligned 14 from the row's right edge.
            time.setPosition(x + w - time.getWidth() - 14, y + (rowH - time.getHeight()) / 2f);
            addChild(time);
            body.add(time);
        }
    }

    // ─────────────────────────────────────────────────────────── network

    private void load() {
        // Without a session the flag is cleared so buildBoard shows the empty text rather than
        // "Loading...".
        if (!Session.loggedIn()) {
            loading = false;
            say("Sign in to see the leaderboard", WildUI.GOLD);
            return;
        }

        loading = true;
        // The level and tab at request time are captured so the callback can drop a reply for a
        // board that is no longer showing.
        final int lvl = level;
        final int tb = tab;

        Net.get("/leaderboard",
                Net.map("token", Session.token, "level", lvl, "scope", tab == FRIENDS ? "friends" : "all"),
                new Net.Cb() {
                    public void done(boolean ok, JsonValue data, String error) {
                        loading = false;
                        if (lvl != level || tb != tab) return;

                        // A failed reply only changes the status text; the board drawn by build
                        // stays as it is.
                        if (!ok || data == null) {
                            say(error == null ? "No connection" : error, WildUI.GOLD);
                            return;
                        }

                        rows.clear();
                        JsonValue list = data.get("rows");
                        // Missing fields fall back to defaults: rank and uid 0, nick "?", avatar
                        // "cat", no country.
                        if (list != null) for (JsonValue j = list.child; j != null; j = j.next) {
                            Row r = new Row();
                            r.rank = j.getInt("rank", 0);
                            r.uid = j.getInt("uid", 0);
                            r.ms = j.getInt("ms", 0);
                            r.nick = j.getString("nick", "?");
                            r.avatar = j.getString("avatar", "cat");
                            r.country = j.getString("country", "");
                            r.me = j.getBoolean("me", false);
                            rows.add(r);
                        }

                        // A myRank of 0 means the user has no time on this board; the status then
                        // reports how many times there are instead.
                        int mine = data.getInt("myRank", 0);
                        int n = data.getInt("total", 0);
                        String week = data.getString("week", "");
                        say(mine > 0 ? "Week " + week + "   You are #" + mine + " of " + n
                                     : "Week " + week + "   " + n + " time(s) - yours is missing",
                                WildUI.CREAM);

                        // redraw the picker and the board with the new rows
                        for (Actor a : body) removeChild(a);
                        // The picker lives in body too, so it is removed and redrawn along with
                        // the board; the tab row is not touched.
                        body.clear();
                        levelPicker();
                        buildBoard();
                    }
                });
    }

    /**
     * Formats milliseconds as m:ss.cc, with hundredths truncated: 83456 gives 1:23.45.
     */
    private static String fmt(int ms) {
        int m = ms / 60000;
        int s = (ms / 1000) % 60;
        int cs = (ms % 1000) / 10;
        return String.format("%d:%02d.%02d", m, s, cs);
    }

    // ─────────────────────────────────────────────────────────────── keys

    @Override
    public boolean keyDown(int keycode) {
        // Both the Android back key and Escape leave the screen, the same as the back button.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            call(ON_BACK);
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch goes through the same handling as a normal release.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Scroll events are reported as not handled.
        return false;
    }

    /**
     * One board entry: ms holds a level time, or the weekly total on the weekly tab, and me marks
     * the current user.
     */
    private static class Row {
        int rank, uid, ms;
        String nick = "", avatar = "cat", country = "";
        boolean me;
    }
}
