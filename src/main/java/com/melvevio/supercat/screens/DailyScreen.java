/*
 * Shows a seven-day reward calendar drawn from SuperCat.data's streak and claim state, and lets
 * the player claim today's reward. create adds the fixed header, gift icon, countdown and note
 * labels, then build lays out the seven cards in a grid of four over three, with day 7 spanning
 * two cells. Every card actor goes into body, so build can run again. claim takes the reward,
 * shows a note and rebuilds. update rewrites the countdown every frame and runs down the note
 * timer.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Items;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;

import java.util.ArrayList;

/**
 * Seven-day daily reward calendar with a countdown to the next reward and a
 * claim button on today's card.
 */
public class DailyScreen extends StageGame {

    /**
     * Passed to call by the back button and by the BACK or ESCAPE key.
     */
    public static final int ON_BACK = 1;

    /** Art for each of the seven days. */
    private static final String[] ART = {
        "images/ui/coin_gold.png",   "images/ui/item_magnet.png",
        "images/ui/pack_pouch.png",  "images/ui/item_shield.png",
        "images/ui/pack_bag.png",    "images/ui/item_speed.png",
        "images/ui/pack_chest.png"
    };
    /** Tint of each day's present box. */
    private static final int[] TINT = {
        0xFFD15AFF, 0xC9A6F0FF, 0xE8C48AFF, 0x9FD0F5FF, 0xE8C48AFF, 0x9FD0F5FF, 0xFFD15AFF
    };

    /**
     * Actors of the seven cards and the panel, removed at the start of each build.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();

    private Label timer;
    private Label note;
    /**
     * Seconds the claim note stays visible; claim sets it to 3.
     */
    private float noteLeft;

    private float contentWidth;
    private float contentLeft;
    private float boxOriginY;

    @Override
    protected void create() {
        boxOriginY = WildUI.boxY(getHeight());
        contentWidth = Math.min(getWidth(), 1040f) * 0.96f;
        contentLeft = (getWidth() - contentWidth) / 2f;

        // This background overload takes a specific image path.
        Image bg = WildUI.background(getWidth(), getHeight(), "images/ui/bg_daily.jpg");
        if (bg != null) addBackground(bg, false, false);

        Label title = WildUI.heading("DAILY REWARDS");
        title.setFontScale(0.66f);
        title.pack();
        addChild(title);
        title.setPosition(contentLeft + contentWidth / 2f - title.getWidth() / 2f,
                boxOriginY + WildUI.BH - title.getHeight() - 2);
        Image board = WildUI.board(title);
        // The board is added after the title, so toFront puts the title back above it.
        if (board != null) { addChild(board); title.toFront(); }

        // gift icon next to the countdown
        Image giftBox = WildUI.image("images/ui/gift_box.png", 34, 34);
        if (giftBox != null) {
            // Placed 150 left of centre near the box bottom, beside the countdown that update
            // positions 20 right of centre.
            giftBox.setPosition(contentLeft + contentWidth / 2f - 150, boxOriginY + 12);
            addChild(giftBox);
        }

        // Left empty here; update fills it every frame.
        timer = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        timer.setFontScale(0.66f);
        addChild(timer);

        note = WildUI.label("", SuperCat.fontOut, WildUI.GOLD);
        note.setFontScale(0.62f);
        addChild(note);

        Group back = WildUI.backButton(new Runnable() { public void run() { call(ON_BACK); } });
        back.setPosition(contentLeft + 4, boxOriginY + WildUI.BH - 58);
        addChild(back);

        build();
    }

    // ---- panel geometry ----
    private float panelX, panelY, panelW, panelH, gap, cardW, cardH;

    /**
     * Days 1 to 4 use columns 0 to 3 of the top row, and indices 4 to 6 restart at column 0 below;
     * index 5 gives panelX + gap + (cardW + gap).
     */
    private float cellX(int i) {
        if (i >= 4) i -= 4;
        return panelX + gap + i * (cardW + gap);
    }
    /**
     * The top row sits one gap below the panel top, and the bottom row one gap above the panel
     * bottom.
     */
    private float cellY(int i) {
        if (i < 4) return panelY + panelH - gap - cardH;
        return panelY + gap;
    }
    /**
     * Day 7 sits in column 2 of the bottom row and spans columns 2 and 3 plus the gap between
     * them.
     */
    private float wOf(int day) { return day == 7 ? cardW * 2 + gap : cardW; }

    private void build() {
        for (Actor a : body) removeChild(a);
        body.clear();

        panelX = contentLeft + 4;
        panelW = contentWidth - 8;
        panelY = boxOriginY + 58;
        panelH = 360;
        gap = 10;
        // Four columns and five gaps: a 990.4-wide panel gives (990.4 - 50) / 4 = 235.1; the
        // height gives (360 - 30) / 2 = 165.
        cardW = (panelW - gap * 5) / 4f;
        cardH = (panelH - gap * 3) / 2f;

        Image panel = WildUI.panel(panelW, panelH);
        if (panel != null) { panel.setPosition(panelX, panelY); addChild(panel); body.add(panel); }

        int streak = SuperCat.data.getStreak();
        boolean canClaim = SuperCat.data.canClaimDaily();
        // The day a claim pays now: after a missed day or after day 7 the series starts again.
        int todayDay = canClaim ? SuperCat.data.nextDailyDay() : streak;
        // With nextDailyDay 3, days 1 and 2 show TAKEN, day 3 CLAIM and days 4 to 7 FREE; when
        // nothing can be claimed, the first streak days show TAKEN and none shows CLAIM.
        int taken = canClaim ? todayDay - 1 : streak;

        for (int index = 0; index < 7; index++) {
            int day = index + 1;
            boolean before = day <= taken;
            boolean today = canClaim && day == todayDay;

            float cx = cellX(index), cy = cellY(index), cw = wOf(day);

            // the card
            Image card = WildUI.patchFile("images/ui/card_empty.png", 16, cw, cardH);
            // Falls back to a plain panel if the card art cannot be made.
            if (card == null) card = WildUI.panel(cw, cardH);
            if (card != null) {
                card.setPosition(cx, cy);
                if (before) card.setColor(0.88f, 0.94f, 0.88f, 1);
                addChild(card);
                body.add(card);
            }

            // top is the bottom edge of the present box, 66 above the card bottom; the box is 86
            // high.
            float top = cy + 66, boxH = 86;
            // present box in the day's tint
            Image field = WildUI.patchFile("images/ui/btn_field.png", 12, cw - 24, boxH);
            if (field != null) {
                field.setPosition(cx + 12, top);
                field.setColor(new Color(TINT[index]));
                if (before) field.setColor(0.62f, 0.70f, 0.62f, 1);
                addChild(field);
                body.add(field);
            }

            Image art = WildUI.image(ART[index], 66, 66);
            if (art != null) {
                art.setPosition(cx + cw / 2 - 33, top + (boxH - 66) / 2);
                if (before) art.setColor(0.62f, 0.68f, 0.62f, 1);
                addChild(art);
                body.add(art);
            }

            // the last day also shows an extra life
            if (day == 7) {
                // Day 7 moves the main art 78 left of centre instead of 33, making room for the
                // life icon 30 right of centre.
                if (art != null) art.setPosition(cx + cw / 2 - 78, top + (boxH - 66) / 2);
                Image mini = WildUI.image("images/ui/item_life.png", 52, 52);
                if (mini != null) {
                    mini.setPosition(cx + cw / 2 + 30, top + 16);
                    addChild(mini);
                    body.add(mini);
                }
            }

            // day label
            float dh = 26, dw = Math.min(118, cw - 30);
            Image dayplate = WildUI.patchFile("images/ui/btn_green.png", 8, dw, dh);
            if (dayplate != null) {
                // The plate is centred on the card's top edge, so it straddles the border.
                dayplate.setPosition(cx + (cw - dw) / 2, cy + cardH - dh / 2);
                addChild(dayplate);
                body.add(dayplate);
            }
            Label dl = WildUI.label("Day " + day, SuperCat.fontOut, WildUI.WHITE);
            dl.setFontScale(0.52f);
            WildUI.fit(dl, dw - 12);
            dl.setPosition(cx + (cw - dl.getWidth()) / 2,
                    cy + cardH - dh / 2 + (dh - dl.getHeight()) / 2 - 1);
            dl.setTouchable(Touchable.disabled);
            addChild(dl);
            body.add(dl);

            // reward text
            Label rw = WildUI.label(describe(day), SuperCat.fontUI, WildUI.INK);
            rw.setFontScale(0.52f);
            WildUI.fit(rw, cw - 16);
            // The reward text sits 24 below the present box.
            rw.setPosition(cx + (cw - rw.getWidth()) / 2, top - 24);
            rw.setTouchable(Touchable.disabled);
            addChild(rw);
            body.add(rw);

            // status button
            String status = today ? "CLAIM" : (before ? "TAKEN" : "FREE");
            // Every day except today's uses the green art; today's uses gold.
            boolean green = !today;
            float bw = cw - 24, bh = 30;
            Image btnArt = WildUI.patchFile("images/ui/" + (green ? "btn_green" : "btn_gold") + ".png",
                    10, bw, bh);
            if (btnArt != null) {
                btnArt.setPosition(cx + 12, cy + 8);
                // Claimed days get a darker tint and future days a lighter grey; today's gold
                // button stays untinted.
                if (before) btnArt.setColor(0.62f, 0.72f, 0.62f, 1);
                else if (green) btnArt.setColor(0.86f, 0.90f, 0.86f, 1);
                addChild(btnArt);
                body.add(btnArt);
            }
            Label bl = WildUI.label(status, today ? SuperCat.fontUI : SuperCat.fontOut,
                    today ? WildUI.INK : WildUI.WHITE);
            bl.setFontScale(0.56f);
            WildUI.fit(bl, bw - 12);
            bl.setPosition(cx + 12 + (bw - bl.getWidth()) / 2,
                    cy + 8 + (bh - bl.getHeight()) / 2 - 1);
            addChild(bl);
            body.add(bl);

            // Only today's card claims; the listener is on the button, its label, the card and the
            // art, so a tap on any of them works.
            if (today) {
                ClickListener cl = new ClickListener() {
                    public void clicked(InputEvent event, float x, float y) { claim(); }
                };
                if (btnArt != null) btnArt.addListener(cl);
                bl.addListener(cl);
                if (card != null) card.addListener(cl);
                if (art != null) art.addListener(cl);
            }
        }
    }

    /**
     * With no item, or an unknown item id, the text is "N coins"; with an item and 0 coins it is
     * "Name x1"; otherwise it is "N coins + Name".
     */
    private String describe(int day) {
        int coins = SuperCat.data.getDailyReward(day);
        String id = SuperCat.data.getDailyItem(day);
        Items.Item it = id == null ? null : Items.get(id);
        if (it == null) return coins + " coins";
        if (coins == 0) return it.name + " x1";
        return coins + " coins + " + it.name;
    }

    private void claim() {
        // The day and its reward text are read before claimDaily runs, so they describe the
        // pending claim whatever claimDaily changes.
        int day = SuperCat.data.nextDailyDay();
        String reward = describe(day);
        int got = SuperCat.data.claimDaily();
        String item = SuperCat.data.getDailyItem(day);
        // A claim counts as a success if it paid coins or the day has an item; otherwise the note
        // reads "Come back tomorrow".
        boolean ok = got > 0 || item != null;
        SuperCat.media.playSound(ok ? "coin.mp3" : "button.mp3");
        // re-check achievements after a successful claim
        if (ok) SuperCat.data.refreshAchievements();
        WildUI.setText(note, ok ? "You got " + reward + "!" : "Come back tomorrow");
        noteLeft = 3;
        // Rebuilds so that the cards show the new streak and claim state.
        build();
    }

    @Override
    protected void update(float dt) {
        super.update(dt);
        // For example, 3,725,000 ms prints 01:02:05; hours are not wrapped at 24.
        long rem = SuperCat.data.msUntilNextDaily();
        String text = rem <= 0 ? "New reward ready!"
                : String.format("New rewards in:  %02d:%02d:%02d",
                rem / 3600000L, rem / 60000L % 60, rem / 1000L % 60);
        WildUI.setText(timer, text);
        // Re-centred every frame because the text width changes, and shifted 20 right to clear the
        // gift icon.
        timer.setPosition(contentLeft + contentWidth / 2f - timer.getWidth() / 2f + 20,
                boxOriginY + 18);
        if (noteLeft > 0) {
            noteLeft -= dt;
            note.setPosition(contentLeft + contentWidth / 2f - note.getWidth() / 2f,
                    boxOriginY + WildUI.BH - 46);
            // The note is cleared once, on the frame its timer crosses zero.
            if (noteLeft <= 0) WildUI.setText(note, "");
        }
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
}
