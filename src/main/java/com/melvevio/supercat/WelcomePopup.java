/*
 * Shows the newcomer gift for the current day over a dimmed full-screen layer, and credits it
 * through the player data when the gold button is tapped. The constructor adds the dim wash as
 * child 0 and calls build(), which clears and lays out everything else. take() claims the gift,
 * pushes the session, sets taken and calls build() again, so the same panel switches to its
 * thank-you text and PLAY button. act() then counts down closeLeft and removes the popup, unless
 * the player taps PLAY first.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.supercat.net.Session;

/**
 * The newcomer's welcome gift: a dark-panel popup offering the day's coins and
 * items, credited when the player takes it.
 */
public class WelcomePopup extends Group {

    /**
     * Called once after a successful claim and before the panel rebuilds, so the owner can react
     * to the changed player data.
     */
    public interface Done { void changed(); }

    private final float W, H;
    private final Done done;
    /**
     * Read once at construction, so the caption and the gift row keep showing the same day after
     * the claim rebuilds the panel.
     */
    private final int day = SuperCat.data.newcomerDay();
    private float px, py, pw, ph;
    private boolean taken;     // gift already credited: panel now just says Enjoy
    /**
     * Seconds left before auto-close; the initial -1 means no countdown runs until take() sets it.
     */
    private float closeLeft = -1f;

    public WelcomePopup(float sw, float sh, Done doneCb) {
        this.done = doneCb;
        W = sw; H = sh;
        setTransform(false);
        setSize(sw, sh);
        Image dim = WildUI.patchFile("images/ui/panel_dark.png", 16, sw, sh);
        if (dim != null) { dim.setColor(0f, 0f, 0f, 0.60f); addActor(dim); }
        // modal: swallow taps outside the panel
        setTouchable(Touchable.enabled);
        // An empty click handler on the full-screen group consumes taps that miss the panel, so
        // nothing behind the popup reacts to them.
        addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { } });
        build();
    }

    /** Should the gift be offered right now?  */
    public static boolean due() { return SuperCat.data.newcomerWaiting(); }

    private void build() {
        // keep the dim wash (child 0), rebuild everything else
        while (getChildren().size > 1) getChildren().removeIndex(1);
        // Panel width is capped at 560 or two thirds of the screen; for example W = 720 gives
        // min(560, 475.2) = 475.2, and px = (720 - 475.2) / 2 = 122.4.
        pw = Math.min(560f, W * 0.66f); ph = 320f;
        px = (W - pw) / 2f; py = (H - ph) / 2f;
        Image card = WildUI.panel(pw, ph);
        if (card != null) { card.setPosition(px, py); addActor(card); }

        Label head = WildUI.label(taken ? "Enjoy!" : "WELCOME GIFT", SuperCat.font64, WildUI.INK);
        head.setFontScale(0.50f); head.pack();
        WildUI.fit(head, pw - 40f);
        head.setPosition(px + (pw - head.getWidth()) / 2f, py + ph - head.getHeight() - 12f);
        head.setTouchable(Touchable.disabled);
        addActor(head);

        Label sub = WildUI.label(taken ? "See you tomorrow for the next one"
                : "Day " + day + " of 3 - your first days are on us", SuperCat.fontUI, WildUI.MUTED);
        sub.setFontScale(0.56f); WildUI.fit(sub, pw - 40f);
        sub.setPosition(px + (pw - sub.getWidth()) / 2f, py + ph - 76f);
        sub.setTouchable(Touchable.disabled);
        addActor(sub);

        // the gift row: one gold-coin cell, then the day's item(s)
        int gold = SuperCat.data.newcomerCoins(day);
        String[] items = SuperCat.data.newcomerItems(day);
        float cell = 96f, gap = 14f;
        // Row width counts the coin cell, one cell per item and a gap before each item; two items
        // give 96*3 + 14*2 = 316, and rx then centres that row inside the panel.
        float total = cell * (1 + items.length) + gap * items.length;
        float rx = px + (pw - total) / 2f, ry = py + 118f;
        gift(rx, ry, cell, "images/ui/coin_gold.png", String.valueOf(gold));
        for (int i = 0; i < items.length; i++) {
            Items.Item it = Items.get(items[i]);
            // Item i sits after the coin cell and i earlier item cells; an unknown item id still
            // gets a cell and an icon path, but its caption is empty.
            gift(rx + cell + gap + i * (cell + gap), ry, cell,
                    "images/ui/item_" + items[i] + ".png", it == null ? "" : it.name);
        }

        float bw = pw - 120f, bh = 56f, bx = px + 60f, by = py + 34f;
        Image btn = WildUI.patchFile("images/ui/btn_gold.png", 22, bw, bh);
        if (btn != null) { btn.setPosition(bx, by); addActor(btn); }
        Label cap = WildUI.label(taken ? "PLAY" : "TAKE THE GIFT", SuperCat.fontUI, WildUI.INK);
        cap.setFontScale(0.74f); WildUI.fit(cap, bw - 24f);
        cap.setPosition(bx + (bw - cap.getWidth()) / 2f, by + (bh - cap.getHeight()) / 2f - 1f);
        addActor(cap);
        // One listener is shared by the button image and its caption, so a tap on either does the
        // same thing: claim before the gift is taken, close afterwards.
        ClickListener cl = new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                SuperCat.media.playSound(taken ? "button.mp3" : "coin.mp3");
                if (taken) close(); else take();
            }
        };
        if (btn != null) btn.addListener(cl);
        cap.addListener(cl);
    }

    /** One framed gift cell: empty card bg + square icon + caption. */
    private void gift(float x, float y, float cell, String icon, String caption) {
        Image bg = WildUI.patchFile("images/ui/card_empty.png", 16, cell, cell);
        if (bg != null) { bg.setPosition(x, y); bg.setTouchable(Touchable.disabled); addActor(bg); }
        float ico = cell - 28f;
        Image im = WildUI.image(icon, ico, ico);
        if (im != null) { im.setPosition(x + 14f, y + 20f); im.setTouchable(Touchable.disabled); addActor(im); }
        Label l = WildUI.label(caption, SuperCat.fontUI, WildUI.INK);
        l.setFontScale(0.5f); WildUI.fit(l, cell - 8f);
        l.setPosition(x + (cell - l.getWidth()) / 2f, y - 4f);
        l.setTouchable(Touchable.disabled);
        addActor(l);
    }

    private void take() {
        int got = SuperCat.data.claimNewcomer();
        // A claim that yields nothing never sets taken and closes the popup straight away.
        if (got <= 0) { close(); return; }
        SuperCat.data.refreshAchievements();
        Session.push();
        taken = true;
        if (done != null) done.changed();
        build();                             // same panel now reads "Enjoy!" + PLAY
        closeLeft = 2.2f;                    // auto-close after a short delay
    }

    public void act(float delta) {
        super.act(delta);
        // The countdown runs only while the value is positive; once it drops to zero or below,
        // close() runs and the value stays non-positive, so it is not called again.
        if (closeLeft > 0 && (closeLeft -= delta) <= 0) close();
    }

    public void close() { remove(); }
}
