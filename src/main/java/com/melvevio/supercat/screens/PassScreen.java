/*
 * Shows the season pass as a row of tier cards in a clipped strip that scrolls sideways by
 * dragging. create() sets up the background, title, back button and status line once. build()
 * reads ownership and progress from SeasonPass and draws the progress bar, the strip and either
 * the buy button or a progress message. Every card carries a drag listener that changes the shared
 * scrollX; place() then moves the cards and syncBg() swaps the background for each band of seven
 * tiers. Claiming a tier rebuilds the whole body, and ON_BACK and ON_BUY are signalled through
 * call().
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.SeasonPass;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;

import java.util.ArrayList;

/**
 * The season pass. A card per tier on a horizontal, swipeable strip; earned tiers
 * are claimed from their cards.
 */
public class PassScreen extends StageGame {

    /**
     * Codes passed to call() for leaving the screen and for starting the purchase.
     */
    public static final int ON_BACK = 1;
    public static final int ON_BUY = 2;

    /**
     * Each card takes CARD_W + GAP = 154 units along the strip; every offset below uses that step.
     */
    private static final float CARD_W = 142;
    private static final float CARD_H = 158;
    private static final float GAP = 12;

    private Image bgImage;
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    /**
     * Stays -1 until passBg() records the first page.
     */
    private int bgPage = -1;

    /** The background follows the tiers shown on the strip. */
    private String passBg() {
        // Also records the page, so syncBg() won't reload the one already shown.
        bgPage = bgPageFor();
        return "images/ui/bg_pass" + bgPage + ".jpg";
    }

    private int firstVisibleTier() {
        // scrollX is zero or negative. For example, scrollX = -462 gives 462 / 154 = 3, so tier 4.
        // The result is clamped to 1..TIERS.
        int t = (int) (-scrollX / (CARD_W + GAP)) + 1;
        return Math.max(1, Math.min(SeasonPass.TIERS, t));
    }

    private int bgPageFor() {
        int t = firstVisibleTier();
        // Tiers 1-7 use page 1, 8-14 page 2, 15-21 page 3, and anything later page 4.
        if (t <= 7) return 1;
        if (t <= 14) return 2;
        if (t <= 21) return 3;
        return 4;
    }

    /** Swap the background when the strip scrolls into a new band of tiers. */
    private void syncBg() {
        int want = bgPageFor();
        // bgPage is updated before loading, so a page whose image fails to load is not retried
        // until the band changes again.
        if (want == bgPage || bgImage == null) return;
        bgPage = want;
        Image next = WildUI.background(getWidth(), getHeight(), "images/ui/bg_pass" + want + ".jpg");
        if (next == null) return;
        // The old image is removed only after the new one has loaded, so the screen never goes
        // without a background.
        removeBackground(bgImage);
        bgImage = next;
        addBackground(bgImage, false, false);
    }

    /** Bottom-left corner of the content box. */
    private float boxLeft;
    private float boxBottom;

    private Label status;

    /** Where the strip is scrolled to, and where we grabbed it. */
    private float scrollX;
    private float dragFrom;
    private float scrollFrom;
    private boolean dragging;
    private Strip strip;

    /** A Group whose drawing is clipped to its own bounds. */
    private static class Strip extends Group {
        public void draw(Batch batch, float parentAlpha) {
            // Flushing first keeps earlier batched drawing from being clipped. The flush after the
            // children pushes their drawing out while the clip is still active. When clipBegin
            // returns false, nothing is drawn.
            batch.flush();
            if (clipBegin(getX(), getY(), getWidth(), getHeight())) {
                super.draw(batch, parentAlpha);
                batch.flush();
                clipEnd();
            }
        }
    }

    @Override
    protected void create() {
        boxLeft = WildUI.boxX(getWidth());
        boxBottom = WildUI.boxY(getHeight());

        Image bg = WildUI.background(getWidth(), getHeight(), passBg());
        bgImage = bg;
        if (bg != null) addBackground(bg, false, false);

        // The baked title image, or a heading on a board if it is missing.
        Image t = WildUI.image("images/ui/title_pass.png", 300, 300 / 4.5f);
        if (t != null) {
            t.setPosition(boxLeft + (WildUI.BW - 300) / 2, boxBottom + WildUI.BH - 300 / 4.5f - 2);
            // Not touchable, so it doesn't take touches meant for what lies beneath.
            t.setTouchable(Touchable.disabled);
            addChild(t);
        } else {
            Label title = WildUI.heading("SEASON PASS");
            title.setFontScale(0.62f);
            // pack() recomputes the size after scaling, so the centring below uses the scaled
            // width.
            title.pack();
            title.setPosition(boxLeft + (WildUI.BW - title.getWidth()) / 2,
                    boxBottom + WildUI.BH - title.getHeight() - 4);
            Image board = WildUI.board(title);
            // The board goes in before the title so the title draws on top.
            if (board != null) addChild(board);
            addChild(title);
        }

        Group back = WildUI.backButton(new Runnable() {
            public void run() { call(ON_BACK); }
        });
        back.setPosition(boxLeft + 10, boxBottom + WildUI.BH - 60);
        addChild(back);

        status = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        status.setFontScale(0.55f);
        addChild(status);

        build();
    }

    private void say(String s) {
        WildUI.setText(status, s);
        WildUI.fit(status, WildUI.BW - 40);
        // Fitted to the box minus 40, then centred 10 above the box bottom.
        status.setPosition(boxLeft + (WildUI.BW - status.getWidth()) / 2, boxBottom + 10);
    }

    private void build() {
        // The title, back button and status label are outside body and remain. Everything else is
        // rebuilt from current SeasonPass state.
        for (Actor a : body) removeChild(a);
        body.clear();

        boolean owned = SeasonPass.owned();
        int grants = SeasonPass.progress();

        // Progress bar above the strip; it only fills once the pass is owned.
        float barW = WildUI.BW - 120, barX = boxLeft + 60;
        float barY = boxBottom + WildUI.BH - 112;
        Image barBg = WildUI.barBg(barW, 22);
        if (barBg != null) { barBg.setPosition(barX, barY); addChild(barBg); body.add(barBg); }
        if (owned && grants > 0) {
            Image gold = WildUI.image("images/ui/bar_gold.png",
                    Math.max(12, grants / (float) SeasonPass.TIERS * barW), 22);
            if (gold != null) { gold.setPosition(barX, barY); addChild(gold); body.add(gold); }
        }
        // Shows 0 whenever the pass isn't owned, whatever progress reports.
        Label counter = WildUI.label(owned ? grants + " / 25" : "0 / 25",
                SuperCat.fontUI, WildUI.INK);
        counter.setFontScale(0.5f);
        counter.pack();
        counter.setPosition(barX + (barW - counter.getWidth()) / 2, barY + (22 - counter.getHeight()) / 2);
        // Made untouchable so clicks reach the bar beneath.
        deaf(counter);
        addChild(counter);
        body.add(counter);

        // The strip itself: every tier card side by side, scrolled by dragging any card.
        strip = new Strip();
        // Spans the whole stage width less 12 on each side, not just the content box, with 8 units
        // of headroom over a card.
        strip.setBounds(12, boxBottom + 96, getWidth() - 24, CARD_H + 8);
        addChild(strip);
        body.add(strip);

        fillStrip(owned, grants);

        if (!owned) buyButton();
        else say(grants >= SeasonPass.TIERS
                ? "All tiers unlocked - enjoy the Vulkan Crater!"
                : "Play levels and earn stars to advance tiers");
    }

    /** The buy button, only shown while the pass is not owned. */
    private void buyButton() {
        float bw = 260, bh = 52;
        float by = boxBottom + 40;
        Image bb = WildUI.btnGold(bw, bh);
        if (bb != null) {
            bb.setPosition(boxLeft + (WildUI.BW - bw) / 2, by);
            addChild(bb); body.add(bb);
        }
        // With no price known yet, the label reads plain "UNLOCK".
        String price = SuperCat.billing.priceOf("season_pass_1");
        Label bl = WildUI.label(price != null && price.length() > 0 ? "UNLOCK  -  " + price : "UNLOCK",
                SuperCat.fontUI, WildUI.INK);
        bl.setFontScale(0.62f);
        WildUI.fit(bl, bw - 24);
        bl.setPosition(boxLeft + (WildUI.BW - bl.getWidth()) / 2, by + (bh - bl.getHeight()) / 2 - 1);
        addChild(bl);
        body.add(bl);

        ClickListener go = new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                SuperCat.media.playSound("button.mp3");
                // The price is checked again at click time, because the store may have loaded
                // since build(). Without a price, ON_BUY is not signalled.
                if (SuperCat.billing.priceOf("season_pass_1") == null ||
                        SuperCat.billing.priceOf("season_pass_1").length() == 0) {
                    say("Google Play is not ready yet - try again in a moment");
                    return;
                }
                say("Opening Google Play...");
                call(ON_BUY);
            }
        };
        // The listener goes on both the image and the label, so either area starts the purchase.
        if (bb != null) bb.addListener(go);
        bl.addListener(go);

        say("25 tiers - the Vulkan Crater map is yours forever at tier 25");
    }

    private void fillStrip(boolean owned, int grants) {
        // Removes the old cards before adding one per tier.
        strip.clear();
        for (int t = 1; t <= SeasonPass.TIERS; t++) {
            strip.addActor(card(t, owned, grants));
        }
        // Open the strip two cards before the current tier.
        scrollX = -Math.max(0, grants - 2) * (CARD_W + GAP);
        // Clamp first so place() and the background sync see a legal offset.
        clamp();
        place();
    }

    private void clamp() {
        // Total strip length: n cards less the trailing gap. For example, 25 cards give 25 * 154 -
        // 12 = 3838.
        float total = strip.getChildren().size * (CARD_W + GAP) - GAP;
        float viewW = strip.getWidth();
        // At the far end, the last card stops 12 short of the strip's right edge. When all cards
        // fit, minX is 0 and there is no scrolling.
        float minX = Math.min(0, viewW - total - 12);
        if (scrollX > 0) scrollX = 0;
        if (scrollX < minX) scrollX = minX;
    }

    private void place() {
        for (int i = 0; i < strip.getChildren().size; i++) {
            strip.getChildren().get(i).setX(scrollX + i * (CARD_W + GAP));
        }
        // Each move may cross into a new band of tiers, so the background is checked every time.
        syncBg();
    }

    private ClickListener swipeListener() {
        return new ClickListener() {
            @Override
            public boolean touchDown(InputEvent e, float x, float y, int ptr, int btn) {
                // Returning true keeps drag events coming to this listener. The start point and
                // offset are saved so the drag is measured from them.
                dragging = false;
                dragFrom = e.getStageX();
                scrollFrom = scrollX;
                return true;
            }

            @Override
            public void touchDragged(InputEvent e, float x, float y, int ptr) {
                float dx = e.getStageX() - dragFrom;
                // A move must pass 6 units before it counts as a drag. The flag stays set until
                // the next touchDown, so the claim listener ignores the release that ends a swipe.
                if (Math.abs(dx) > 6) dragging = true;
                if (!dragging) return;
                // Measured from the offset at touch-down, so repeated drag events don't add up and
                // drift.
                scrollX = scrollFrom + dx;
                clamp();
                place();
            }
        };
    }

    private Group card(final int t, boolean owned, int grants) {
        // Tiers are numbered from 1; ALL is indexed from 0.
        final SeasonPass.Tier tier = SeasonPass.ALL[t - 1];
        boolean taken = SeasonPass.claimed(t);
        // Earned depends only on ownership and progress; whether the tier can be claimed comes
        // from SeasonPass.claimable.
        boolean earned = owned && t <= grants;
        boolean claimable = SeasonPass.claimable(t);

        Group g = new Group();
        g.setBounds(0, 0, CARD_W, CARD_H);
        // The strip itself has no listener, so a swipe must start on a card.
        g.addListener(swipeListener());

        Image card = WildUI.patchFile("images/ui/card_empty.png", 26, CARD_W, CARD_H);
        if (card != null) {
            // Tiers not yet earned are greyed; taken ones slightly dimmed.
            if (!earned) card.setColor(0.72f, 0.70f, 0.66f, 1);
            else if (taken) card.setColor(0.86f, 0.86f, 0.84f, 1);
            g.addActor(card);
        }

        // Tier number, top-left.
        Label num = WildUI.label(String.valueOf(t), SuperCat.fontUI, WildUI.INK);
        num.setFontScale(0.46f);
        num.pack();
        num.setPosition(11, CARD_H - num.getHeight() - 9);
        deaf(num);
        g.addActor(num);

        Image icon = WildUI.image(iconFor(tier), 50, 50);
        if (icon != null) {
            // (CARD_W - 50) / 2 = 46 centres the icon across the card.
            icon.setPosition(46, 78);
            if (!earned) icon.setColor(0.6f, 0.6f, 0.6f, 0.85f);
            deaf(icon);
            g.addActor(icon);
        }

        Label name = WildUI.label(tier.label, SuperCat.fontOut, WildUI.INK);
        name.setFontScale(0.4f);
        name.setWrap(true);
        name.setAlignment(com.badlogic.gdx.utils.Align.center);
        name.setWidth(CARD_W - 16);
        // Width is set first, so the preferred height reflects the wrapped lines.
        name.setHeight(name.getPrefHeight());
        name.setPosition(8, 58);
        deaf(name);
        g.addActor(name);

        // The claim button: green when claimable, grey otherwise.
        Image btn = claimable ? WildUI.btnGreen(118, 32) : WildUI.btnGrey(118, 32);
        if (btn != null) { btn.setPosition(12, 18); g.addActor(btn); }
        // TAKEN wins over CLAIM, and CLAIM over LOCKED.
        Label btnL = WildUI.label(taken ? "TAKEN" : (claimable ? "CLAIM" : "LOCKED"),
                SuperCat.fontOut, WildUI.WHITE);
        btnL.setFontScale(0.45f);
        WildUI.fit(btnL, 108);
        btnL.setPosition(12 + (118 - btnL.getWidth()) / 2, 18 + (32 - btnL.getHeight()) / 2 - 1);
        deaf(btnL);
        g.addActor(btnL);

        // Only claimable cards react to clicks, and the whole card acts as the button.
        if (claimable) {
            ClickListener cl = new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    if (dragging) return;
                    String reward = SeasonPass.claim(t);
                    // A null reward leaves the screen as it was, with no sound or message.
                    if (reward == null) return;
                    SuperCat.media.playSound("reward.ogg", 0f, 0.85f);
                    say(reward);
                    // The rebuild reopens the strip at the position computed from grants.
                    build();
                }
            };
            if (btn != null) btn.addListener(cl);
            g.addListener(cl);
        }
        return g;
    }

    private String iconFor(SeasonPass.Tier t) {
        switch (t.kind) {
            // A null id falls back to the magnet icon through shortItem().
            case SeasonPass.ITEM:     return "images/ui/item_" + shortItem(t.id) + ".png";
            case SeasonPass.COSMETIC: return "images/ui/pass_" + t.id + ".png";
            case SeasonPass.MAP:      return "images/ui/pass_vulkan.png";
            // Any other kind, COINS included, shows the coin.
            default: return "images/ui/coin_gold.png";
        }
    }

    private String shortItem(String id) {
        // Falls back to the magnet icon when the tier names no item.
        return id == null ? "magnet" : id;
    }

    private void deaf(Actor a) {
        a.setTouchable(Touchable.disabled);
    }

    @Override
    public boolean keyDown(int keycode) {
        // The back key and Escape act like the back button.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            call(ON_BACK);
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
