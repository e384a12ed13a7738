/*
 * Shows a form for choosing a public nickname and an avatar, then posts both to the server.
 * create() lays out the parts that never change, and build() lays out the parts that can be
 * rebuilt: the text field, the avatar row and the start button. The nick, avatar, busy and bad
 * fields carry state across rebuilds and callbacks. Field edits update nick, and avatar clicks
 * change avatar and rebuild. submit() checks the nick, posts it to /profile/nick, and on success
 * applies the reply to Session and signals ON_DONE.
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
import com.melvevio.supercat.Skins;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.TextInput;
import com.melvevio.supercat.WildField;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * Lets the player pick a public nickname and an avatar from the skins they own,
 * then saves both to the server.
 */
public class NickScreen extends StageGame {

    /**
     * Code passed to call() once the server accepts the nickname.
     */
    public static final int ON_DONE = 1;

    /**
     * Trimmed field text. build() writes it back into the new field, so rebuilding after an avatar
     * pick keeps what was typed.
     */
    private String nick = "";
    /**
     * If "cat" is not among the owned skins, no ring starts lit green until the player picks one.
     */
    private String avatar = "cat";
    /**
     * Actors added by build(), so the next build() can remove them. The title, subtitle and msg
     * are not listed, so they survive rebuilds.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    private Label msg;
    /**
     * True from the post until its callback runs. It blocks a second submit and any avatar picks
     * in that window.
     */
    private boolean busy;
    /**
     * Last server error text. hint() shows it until the next edit clears it.
     */
    private String bad;

    /** Bottom-left corner of the content box. */
    private float boxLeft;
    private float boxBottom;

    /** Only the skins you own are offered as avatars; "cat" when none are. */
    private static String[] avatars() {
        // Keeps the order of Skins.ALL, so the rings appear in that order.
        ArrayList<String> out = new ArrayList<String>();
        for (Skins.Skin s : Skins.ALL) {
            if (SuperCat.data.ownsSkin(s.id)) out.add(s.id);
        }
        if (out.isEmpty()) out.add("cat");
        return out.toArray(new String[0]);
    }

    @Override
    protected void create() {
        // Every later position is relative to this corner, so it is computed first.
        boxLeft = WildUI.boxX(getWidth());
        boxBottom = WildUI.boxY(getHeight());

        Image bg = WildUI.background(getWidth(), getHeight());
        if (bg != null) addBackground(bg, false, false);

        Label title = WildUI.heading("CHOOSE YOUR NAME");
        addChild(title);
        // Centred horizontally, with its top 6 units below the top of the box.
        title.setPosition(boxLeft + (WildUI.BW - title.getWidth()) / 2, boxBottom + WildUI.BH -
                title.getHeight() - 6);
        Image board = WildUI.board(title);
        if (board != null) {
            addChild(board);
            // The board is added after the title and would cover it, so the title is brought back
            // in front.
            title.toFront();
        }

        Label sub = WildUI.label("Pick once. This is how others see you.", SuperCat.fontOut, WildUI.CREAM);
        addChild(sub);
        sub.setPosition(boxLeft + (WildUI.BW - sub.getWidth()) / 2, boxBottom + WildUI.BH - 96);

        // Starts empty; say() sets its text and colour and recentres it.
        msg = WildUI.label("", SuperCat.fontOut, WildUI.GOLD);
        addChild(msg);
        build();
    }

    private void say(String s, Color c) {
        WildUI.setText(msg, s);
        msg.setColor(c);
        // The width changes with the text, so the label is fitted to the box minus 60 first and
        // then centred, 12 above the box bottom.
        WildUI.fit(msg, WildUI.BW - 60);
        msg.setPosition(boxLeft + (WildUI.BW - msg.getWidth()) / 2, boxBottom + 12);
    }

    private void build() {
        // Drops the previous field, rings and button before adding new ones.
        for (Actor a : body) removeChild(a);
        body.clear();

        // Nick field.
        float tw = 420;
        float fx = boxLeft + (WildUI.BW - tw) / 2;
        // Puts the field's bottom 172 units below the top of the box, under the subtitle.
        float tfY = boxBottom + WildUI.BH - 120 - 52;
        WildField field = new WildField("Your nickname", tw, 56, TextInput.PLAIN, 16, null);
        field.setText(nick);
        field.onChange(new WildField.Submit() {
            public void go(String s) {
                nick = s.trim();
                // A server error stays on screen until the name is edited. Then the hint switches
                // back to local checks of the new text.
                if (bad != null) { bad = null; hint(); }
            }
        });
        field.setPosition(fx, tfY);
        addChild(field); body.add(field);

        // Avatar picker - a row of rings, the chosen one lit.
        String[] avs = avatars();
        // Gives equal space at both ends and between cells. For example, if BW were 800, three
        // avatars give gap = (800 - 264) / 4 = 134.
        float cell = 88, gap = (WildUI.BW - cell * avs.length) / (avs.length + 1);
        float ay = boxBottom + 108;
        for (int i = 0; i < avs.length; i++) {
            final String id = avs[i];
            float ax = boxLeft + gap + i * (cell + gap);
            // Only the ring of the chosen avatar is green.
            Image ring = WildUI.image("images/ui/" + (id.equals(avatar) ? "ring_green.png" : "ring_grey.png"),
                    cell, cell);
            if (ring != null) {
                ring.setPosition(ax, ay);
                addChild(ring); body.add(ring);
            }
            // The skin's portrait, or a silhouette when it has none.
            Image face = WildUI.portrait(id, cell * 0.66f);
            if (face == null) face = WildUI.image("images/ui/silh_bunny.png", cell * 0.6f, cell * 0.65f);
            if (face != null) {
                face.setPosition(ax + (cell - face.getWidth()) / 2, ay + (cell - face.getHeight()) / 2);
                addChild(face); body.add(face);
                // The face sits on top of the ring, so both get a listener and either one picks
                // the avatar.
                face.addListener(pick(id));
            }
            if (ring != null) ring.addListener(pick(id));
        }

        // The go button.
        float bw = 300, bh = 62;
        Group go = new Group();
        // Skips the transform step when drawing; the group is neither scaled nor rotated.
        go.setTransform(false);
        go.setSize(bw, bh);
        Image gb = WildUI.btnGreen(bw, bh);
        if (gb != null) go.addActor(gb);
        Label gl = WildUI.label("START PLAYING", SuperCat.fontOut, WildUI.WHITE);
        WildUI.fit(gl, bw - 20);
        gl.setPosition((bw - gl.getWidth()) / 2, (bh - gl.getHeight()) / 2 - 1);
        go.addActor(gl);
        go.setPosition(boxLeft + (WildUI.BW - bw) / 2, boxBottom + 42);
        go.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) { submit(); }
        });
        addChild(go); body.add(go);
    }

    private ClickListener pick(final String id) {
        return new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                if (busy) return;
                SuperCat.media.playSound("button.mp3");
                avatar = id;
                // Rebuilds so the lit ring moves to the new choice; the typed nick is carried over
                // through the nick field.
                build();
            }
        };
    }

    private void hint() {
        // A stored server error wins, then an empty nick clears the hint, then character checks,
        // then length. So "a!" reports characters before length.
        if (bad != null) { say(bad, WildUI.GOLD); return; }
        if (nick.length() == 0) { say("", WildUI.CREAM); return; }
        // The * allows an empty match; length is checked on the next line.
        if (!nick.matches("[A-Za-z0-9_.\\-]*")) { say("Latin letters, digits and _ - . only", WildUI.GOLD); return; }
        if (nick.length() < 3) { say("At least 3 characters", WildUI.MUTED); return; }
        say("Looks good", new Color(0x2F7A32FF));
    }

    private void submit() {
        if (busy) return;
        // A 2-character nick stops here with the length message, before the pattern is tried.
        if (nick.length() < 3) { say("At least 3 characters", WildUI.GOLD); return; }
        // Requires 3 to 16 characters from the allowed set.
        if (!nick.matches("[A-Za-z0-9_.\\-]{3,16}")) {
            say("Latin letters, digits and _ - . only", WildUI.GOLD);
            return;
        }
        // Set before the request, so clicks during the save are ignored.
        busy = true;
        say("Saving...", WildUI.CREAM);
        Net.post("/profile/nick",
                Net.map("token", Session.token, "nick", nick, "avatar", avatar),
                new Net.Cb() {
                    public void done(boolean ok, JsonValue j, String err) {
                        busy = false;
                        if (!ok) {
                            // Any error containing "taken", in any case, becomes a friendly
                            // message. Other errors are shown as given, and a null error is shown
                            // as "No connection".
                            bad = err != null && err.toLowerCase().contains("taken")
                                    ? "That name is taken - try another" : (err != null ? err : "No connection");
                            say(bad, WildUI.GOLD);
                            return;
                        }
                        // The session is updated from the reply before control leaves the screen.
                        Session.apply(j);
                        call(ON_DONE);
                    }
                });
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // Handles an interrupted touch as a release.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Reports mouse-wheel input as not handled.
        return false;
    }
}
