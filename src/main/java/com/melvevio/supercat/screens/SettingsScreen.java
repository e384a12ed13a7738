/*
 * Builds a settings screen on a StageGame in two layers. The fixed layer is made once in create():
 * the background, the title and its board, the back button and the status label. The body layer
 * holds the two control-style cards, the Music and Sound effects toggles and the test-notification
 * button, and build() redraws it after any tap that changes a saved setting. say() rewrites the
 * status line, and on its first call it adds a log-out button that no rebuild touches. Actions
 * that leave this screen go to the host through call() with the ON_ codes.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Data;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;

import java.util.ArrayList;

// Settings: control style, music / sound toggles, logout.
public class SettingsScreen extends StageGame {
    /**
     * Codes passed to call(). ON_BACK comes from the back button and from the BACK and ESCAPE
     * keys.
     */
    public static final int ON_BACK = 1;
    public static final int ON_LOGOUT = 2;
    public static final int ON_TEST_NOTIFY = 3;   // ask for a test notification

    /**
     * Lower-left corner of the content box, taken from the screen size. Every position is an
     * offset from this corner within WildUI.BW by WildUI.BH.
     */
    private float boxLeft, boxBottom;
    private Label status;
    /** The log-out label, added by the first say(); it is outside body and stays. */
    private Label logoutLabel;
    /**
     * Every actor build() adds goes in here, so the next build() can remove exactly those actors.
     * The title, back button, status and log-out button are never listed, so they stay.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();

    @Override
    protected void create() {
        boxLeft = WildUI.boxX(getWidth());
        boxBottom = WildUI.boxY(getHeight());

        Image bg = WildUI.background(getWidth(), getHeight());
        // The background may be missing, and then the screen is drawn without it.
        if (bg != null) addBackground(bg, false, false);

        Label title = WildUI.heading("SETTINGS");
        addChild(title);
        // Centres the title horizontally and places it 4 units below the top edge of the box.
        title.setPosition(boxLeft + (WildUI.BW - title.getWidth()) / 2f,
                boxBottom + WildUI.BH - title.getHeight() - 4f);
        Image board = WildUI.board(title);
        // The board is added after the title and would cover it, so toFront() puts the title back
        // on top.
        if (board != null) { addChild(board); title.toFront(); }

        Group back = WildUI.backButton(new Runnable() { public void run() { call(ON_BACK); } });
        back.setPosition(boxLeft + 10f, boxBottom + WildUI.BH - 60f);
        addChild(back);

        // The label must exist before build() runs, because build() ends with say(), which writes
        // to it.
        status = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);

        build();
    }

    private void say(String msg) {
        WildUI.setText(status, msg);
        // The label is fitted to BW minus 60 and re-centred on every call, because its width
        // changes with each message.
        WildUI.fit(status, WildUI.BW - 60f);
        status.setPosition(boxLeft + (WildUI.BW - status.getWidth()) / 2f, boxBottom + 8f);

        // log-out button at top-right, added once
        if (logoutLabel != null) return;
        // The button's right edge sits 12 units in from the box's right side and its top 10 units
        // below the box top. The label is centred inside that 200 by 48 rectangle.
        float blw = 200f, blh = 48f;
        Image logout = WildUI.patchFile("images/ui/btn_grey.png", 22, blw, blh);
        // If the image cannot be made, the label alone still carries the click.
        if (logout != null) {
            logout.setPosition(boxLeft + WildUI.BW - blw - 12f, boxBottom + WildUI.BH - blh - 10f);
            addChild(logout);
        }
        Label lg = WildUI.label("LOG OUT", SuperCat.fontOut, WildUI.WHITE);
        lg.setFontScale(0.62f);
        WildUI.fit(lg, blw - 24f);
        lg.setPosition(boxLeft + WildUI.BW - blw - 12f + (blw - lg.getWidth()) / 2f,
                boxBottom + WildUI.BH - blh - 10f + (blh - lg.getHeight()) / 2f - 1f);
        addChild(lg);
        logoutLabel = lg;

        // One listener is shared by the image and the label, so a tap on either plays the sound
        // and asks to log out.
        ClickListener lc = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                SuperCat.media.playSound("button.mp3");
                call(ON_LOGOUT);
            }
        };
        if (logout != null) logout.addListener(lc);
        lg.addListener(lc);
    }

    // Rebuilds the control cards, the sound toggles and the test button.
    private void build() {
        // Old body actors are removed first. Without this, every toggle or card tap would stack a
        // new copy on top of the old one.
        for (Actor a : body) removeChild(a);
        body.clear();

        Label head = WildUI.label("Movement controls", SuperCat.fontOut, WildUI.CREAM);
        head.setFontScale(0.78f);
        head.pack();
        head.setPosition(boxLeft + (WildUI.BW - head.getWidth()) / 2f, boxBottom + WildUI.BH - 128f);
        addChild(head);
        body.add(head);

        // The current style is read once and passed to each card, which compares it with its own
        // style to decide whether it is highlighted.
        int cur = SuperCat.data.getControlStyle();
        float cw = 300f;
        card("Arrows", "Left and right, side by side", "ctrl_arrows", Data.CTRL_ARROWS, cur, boxLeft + 90f);
        // Mirrors the left card. Its x is boxLeft plus BW minus 90 minus 300, so its right edge
        // sits 90 units from the box's right side.
        card("Joystick", "One round stick, tilt it", "ctrl_joy", Data.CTRL_JOYSTICK, cur, boxLeft + WildUI.BW - 90f - cw);

        // music + sound effects toggles
        Label snd = WildUI.label("Sound", SuperCat.fontOut, WildUI.CREAM);
        snd.setFontScale(0.78f);
        snd.pack();
        snd.setPosition(boxLeft + (WildUI.BW - snd.getWidth()) / 2f, boxBottom + 142f);
        addChild(snd);
        body.add(snd);

        // test notification button: asks for one and tells the player to leave the game
        float bw = 210f, bh = 34f;
        final float bx = boxLeft + (WildUI.BW - bw) / 2f;
        final float by = boxBottom + 40f;
        Image tbtn = WildUI.btnGrey(bw, bh);
        if (tbtn != null) {
            tbtn.setPosition(bx, by);
            addChild(tbtn);
            body.add(tbtn);
        }
        Label tlbl = WildUI.label("Test notification", SuperCat.fontOut, WildUI.WHITE);
        tlbl.setFontScale(0.52f);
        WildUI.fit(tlbl, bw - 20f);
        tlbl.setPosition(bx + (bw - tlbl.getWidth()) / 2f, by + (bh - tlbl.getHeight()) / 2f - 1f);
        addChild(tlbl);
        body.add(tlbl);
        ClickListener tc = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                SuperCat.media.playSound("button.mp3");
                call(ON_TEST_NOTIFY);
                // The hint replaces the status text only until the next rebuild, whose final say()
                // overwrites it.
                say("Leave the game - it arrives in ~30 seconds");
            }
        };
        if (tbtn != null) tbtn.addListener(tc);
        tlbl.addListener(tc);

        // The toggle rows sit at y 84, between the Sound heading at 142 and the test button, which
        // spans 40 to 74.
        toggle("Music", SuperCat.data.isMusicOn(), boxLeft + 90f, boxBottom + 84f, true);
        toggle("Sound effects", SuperCat.data.isSoundOn(), boxLeft + WildUI.BW - 90f - cw, boxBottom + 84f, false);

        // Each rebuild resets the status line to match the selected style. The first call also
        // creates the log-out button.
        say(cur == Data.CTRL_JOYSTICK ? "Joystick - it appears bottom left in the level" : "Arrows - they appear bottom left in the level");
    }

    // on/off toggle row - green ON / grey OFF button, tap to flip
    private void toggle(String name, boolean on, float x, float y, final boolean music) {
        // The name is fitted to w minus 144, which leaves room for the 96-unit button and its
        // margins.
        float w = 300f, h = 54f;
        Image pane = WildUI.panel(w, h);
        if (pane != null) { pane.setPosition(x, y); addChild(pane); body.add(pane); }
        Label nm = WildUI.label(name, SuperCat.fontUI, WildUI.INK);
        nm.setFontScale(0.7f);
        WildUI.fit(nm, w - 144f);
        nm.setPosition(x + 18f, y + (h - nm.getHeight()) / 2f);
        addChild(nm); body.add(nm);

        float bw = 96f, bh = 40f;
        // The button sits 16 units in from the pane's right edge. It is centred vertically: (54 -
        // 40) / 2 = 7.
        float bx = x + w - bw - 16f, by = y + 7f;
        // The colour and text come from the value read at build time. Because the listener
        // rebuilds after flipping, the new state appears at once.
        Image btn = on ? WildUI.btnGreen(bw, bh) : WildUI.btnGrey(bw, bh);
        if (btn != null) { btn.setPosition(bx, by); addChild(btn); body.add(btn); }
        Label onl = WildUI.label(on ? "ON" : "OFF", SuperCat.fontOut, WildUI.WHITE);
        onl.setFontScale(0.62f);
        WildUI.fit(onl, bw - 16f);
        onl.setPosition(bx + (bw - onl.getWidth()) / 2f, by + (bh - onl.getHeight()) / 2f - 1f);
        addChild(onl); body.add(onl);

        ClickListener t = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // The music flag, fixed when the row is made, decides which of the two settings
                // this row flips.
                if (music) SuperCat.data.setMusicOn(!SuperCat.data.isMusicOn());
                else SuperCat.data.setSoundOn(!SuperCat.data.isSoundOn());
                SuperCat.media.playSound("button.mp3");
                build();   // refresh ON/OFF live
            }
        };
        // The pane, button, ON/OFF label and name all share the same listener, so a tap anywhere
        // on the row flips it.
        if (pane != null) pane.addListener(t);
        if (btn != null) btn.addListener(t);
        onl.addListener(t);
        nm.addListener(t);
    }

    // picture card with a "use this" action. style 0 = arrows, 1 = joystick.
    private void card(String name, String desc, String art, final int style, int cur, float cx) {
        float cw = 300f, ch = 178f;
        // The cards start at 176 above the box bottom, just over the Sound heading at 142.
        float cy = boxBottom + 176f;
        boolean active = (cur == style);

        if (active) {
            // The frame is 12 units larger and offset by 6 on each side, so it rings the pane
            // evenly. It is added before the pane, so it is drawn behind it.
            Image cardhi = WildUI.btnGreen(cw + 12f, ch + 12f);   // highlight frame
            if (cardhi != null) { cardhi.setPosition(cx - 6f, cy - 6f); addChild(cardhi); body.add(cardhi); }
        }
        Image pane = WildUI.panel(cw, ch);
        if (pane != null) { pane.setPosition(cx, cy); addChild(pane); body.add(pane); }

        Image pic = WildUI.image("images/ui/" + art + ".png", 84f, 84f);
        if (pic != null) { pic.setPosition(cx + (cw - 84f) / 2f, cy + ch - 100f); addChild(pic); body.add(pic); }

        Label nm = WildUI.label(name, SuperCat.fontUI, WildUI.INK);
        nm.setFontScale(0.82f);
        WildUI.fit(nm, cw - 24f);
        nm.setPosition(cx + (cw - nm.getWidth()) / 2f, cy + 82f);
        addChild(nm); body.add(nm);

        Label ds = WildUI.label(desc, SuperCat.fontOut, WildUI.MUTED);
        ds.setFontScale(0.5f);
        WildUI.fit(ds, cw - 24f);
        ds.setPosition(cx + (cw - ds.getWidth()) / 2f, cy + 58f);
        addChild(ds); body.add(ds);

        // the action button - green; grey "IN USE" once selected
        float bw = 240f, bh = 44f;
        // The active card shows a grey IN USE button. Tapping it still saves the same style and
        // rebuilds.
        Image btn = active ? WildUI.btnGrey(bw, bh) : WildUI.btnGreen(bw, bh);
        if (btn != null) { btn.setPosition(cx + (cw - bw) / 2f, cy + 14f); addChild(btn); body.add(btn); }
        Label bl = WildUI.label(active ? "IN USE" : "USE THIS", SuperCat.fontOut, WildUI.WHITE);
        bl.setFontScale(0.62f);
        WildUI.fit(bl, bw - 16f);
        bl.setPosition(cx + (cw - bw) / 2f + (bw - bl.getWidth()) / 2f, cy + 14f + (bh - bl.getHeight()) / 2f - 1f);
        addChild(bl); body.add(bl);

        // link the whole card (and its button) so any tap selects
        ClickListener sel = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                SuperCat.media.playSound("button.mp3");
                // The style is saved before build(), so the rebuild reads the new value and moves
                // the highlight.
                SuperCat.data.setControlStyle(style);
                build();                         // refresh the active highlight
            }
        };
        if (pane != null) pane.addListener(sel);
        if (btn != null) btn.addListener(sel);
        bl.addListener(sel);
        if (pic != null) pic.addListener(sel);
    }

    @Override
    public boolean keyDown(int keycode) {
        // The BACK and ESCAPE keys act like the back button and consume the event.
        if (keycode == Keys.BACK || keycode == Keys.ESCAPE) { call(ON_BACK); return true; }
        return super.keyDown(keycode);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled as a touch release, so a pressed state is let go the same
        // way.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Scroll input is ignored and returns false, so the event is not consumed here.
        return false;
    }
}
