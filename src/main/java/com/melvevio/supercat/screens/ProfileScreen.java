/*
 * Draws the player's profile screen and rebuilds it whenever something on it changes. create()
 * places the fixed parts once: background, heading, status line and back button. build() then
 * draws everything else from Session, Cosmetics and SuperCat.data: the identity card, stat rows,
 * cosmetics strip and button row. Handlers that change state (equipping an item, picking a
 * country, toggling the logout confirmation) call build() again so the screen matches the new
 * state. Navigation is reported to the host through call() with the ON_ codes. Logout uses a
 * two-tap confirmation held in confirmLogout.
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
import com.melvevio.supercat.Cosmetics;
import com.melvevio.supercat.Countries;
import com.melvevio.supercat.CountryPicker;
import com.melvevio.supercat.Rank;
import com.melvevio.supercat.Skins;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * Profile hub. Shows who you are (nickname, country, avatar, your numbers) and the doors to
 * Friends, Inbox and Blocked.
 */
public class ProfileScreen extends StageGame {
    /**
     * Codes handed to call(); the hosting code decides what each one does.
     */
    public static final int ON_BACK = 1;
    public static final int ON_LOGOUT = 2;
    public static final int ON_FRIENDS = 3;
    public static final int ON_INBOX = 4;
    public static final int ON_BLOCKED = 5;

    /**
     * Every actor drawn by build() and its helpers is recorded here, so the next build() can
     * remove it first. Actors added only in create() are not recorded and stay across rebuilds.
     * Any new actor added inside build() must also go in this list, or a copy piles up on every
     * rebuild.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    private Label status;
    /**
     * Computed once in create() from the screen size; the heading, back button and status line are
     * placed relative to this box.
     */
    private float boxOriginX, boxOriginY;
    /**
     * False shows LOG OUT in the fourth slot. True shows CONFIRM in the third slot and CANCEL in
     * the fourth. CONFIRM is added after BLOCKED, so it sits above it and takes taps there.
     */
    private boolean confirmLogout;

    @Override
    protected void create() {
        boxOriginX = WildUI.boxX(getWidth());
        boxOriginY = WildUI.boxY(getHeight());
        Image bg = WildUI.background(getWidth(), getHeight(), "images/ui/bg_profile.jpg");
        if (bg != null) addBackground(bg, false, false);

        Label heading = WildUI.heading("PROFILE");
        addChild(heading);
        // Centres the heading horizontally and puts its top 18 units below the top of a box BH
        // tall.
        heading.setPosition((getWidth() - heading.getWidth()) / 2f, boxOriginY + WildUI.BH - heading.getHeight() - 18);
        Image board = WildUI.board(heading);
        if (board != null) {
            addChild(board);
            // The board was added after the heading and would cover it, so the heading is raised
            // back on top.
            heading.toFront();
        }

        // Starts empty; say() later sets its text, colour and position.
        status = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);

        Group back = WildUI.backButton(new Runnable() {
            @Override
            public void run() {
                call(ON_BACK);
            }
        });
        // The x offset scales with screen width against a 1066.7 reference. At width 1066.7 the
        // button sits at x = 25; at 2133.4 it sits at x = 50.
        back.setPosition(getWidth() / 1066.7f * 25, boxOriginY + WildUI.BH - 62);
        addChild(back);

        build();
    }

    /**
     * Shrinks the text to the screen width minus 80, then recentres it. Passing "" with CREAM is
     * how the status line is cleared.
     */
    private void say(String msg, Color color) {
        WildUI.setText(status, msg);
        status.setColor(color);
        WildUI.fit(status, getWidth() - 80);
        status.setPosition((getWidth() - status.getWidth()) / 2f, boxOriginY + 100);
    }

    /**
     * Clears only what the previous build() recorded in body, then redraws from current state.
     * Handlers can therefore call it as often as they like.
     */
    private void build() {
        for (Actor a : body)
            removeChild(a);
        body.clear();
        float w = getWidth();
        // Horizontal positions and widths scale by s, while vertical positions stay fixed numbers.
        float s = getWidth() / 1066.7f;

        // ── LEFT: profile card (identity) ──
        float cardX = 105 * s;
        float cardW = 365 * s;
        Image card = WildUI.panel(cardW, 250);
        if (card != null) {
            card.setPosition(cardX, 146);
            addChild(card);
            body.add(card);
        }
        float cx = 287 * s;
        // Avatar with the equipped frame; a plain ring behind it when no frame is equipped.
        String frame = Cosmetics.framePath();
        float avatarSize = 132;
        // With no frame equipped, a ring is drawn and the avatar shrinks to 0.68 of the size (132
        // × 0.68 ≈ 89.8) so it fits inside the ring. With a frame, the avatar uses the full 132.
        if (frame == null) {
            Image ring = WildUI.image("images/ui/ring_green.png", avatarSize, avatarSize);
            if (ring != null) {
                ring.setPosition(cx - avatarSize / 2, 318 - avatarSize / 2);
                addChild(ring);
                body.add(ring);
            }
        }
        Group av = WildUI.avatar(Session.avatar, frame == null ? avatarSize * 0.68f : avatarSize, frame);
        if (av != null) {
            av.setPosition(cx - av.getWidth() / 2, 318 - av.getHeight() / 2);
            addChild(av);
            body.add(av);
        }
        // Nickname — coloured by the equipped name colour.
        Color nameCol = Cosmetics.nameColor();
        // An empty nick falls back to "Player", and a null name colour falls back to INK.
        Label name = WildUI.label(Session.nick.length() > 0 ? Session.nick : "Player", SuperCat.fontUI, nameCol == null ? WildUI.INK : nameCol);
        name.setFontScale(1.05f);
        // pack() after setFontScale makes the label's width reflect the scale, so fit() and the
        // centring below measure the real size.
        name.pack();
        WildUI.fit(name, cardW - 60);
        name.setPosition(cx - name.getWidth() / 2, 228);
        addChild(name);
        body.add(name);
        // Badge next to the name, if there is one.
        if (Cosmetics.hasBadge()) {
            Image badge = WildUI.image("images/ui/cos_badge_season.png", 28, 28);
            if (badge != null) {
                // Placed 8 units right of the name's width after fit(), so it follows a shrunk
                // name.
                badge.setPosition(name.getX() + name.getWidth() + 8, name.getY() + 2);
                addChild(badge);
                body.add(badge);
            }
        }
        // Account kind.
        Label kind = WildUI.label(Session.guest ? "Guest account" : "Registered", SuperCat.fontUI,
                Session.guest ? WildUI.MUTED : new Color(0x2F7A32FF));
        kind.setFontScale(0.66f);
        kind.pack();
        kind.setPosition(cx - kind.getWidth() / 2, 206);
        addChild(kind);
        body.add(kind);
        // Equipped title, if any.
        String title = Cosmetics.title();
        // An empty title means none is equipped, so no label is drawn.
        if (title.length() > 0) {
            Label t = WildUI.label(title, SuperCat.fontUI, new Color(0xB06A12FF));
            t.setFontScale(0.58f);
            t.pack();
            t.setPosition(cx - t.getWidth() / 2, 186);
            addChild(t);
            body.add(t);
        }

        // Country — tap to change.
        float cBtnW = 330 * s;
        float cBtnX = 125 * s;
        Image cBtn = WildUI.btnField(cBtnW, 30);
        if (cBtn != null) {
            cBtn.setPosition(cBtnX, 152);
            addChild(cBtn);
            body.add(cBtn);
        }
        // The country row is inset 14 units into the field, so its text lines up inside the field
        // drawn just before.
        buildCountry(cBtnX + 14, 150);

        // The guest nudge uses the same y (186) as the title line.
        if (Session.guest) {
            Label nudge = WildUI.label("Create an account to keep your progress", SuperCat.fontUI, WildUI.MUTED);
            nudge.setFontScale(0.46f);
            nudge.pack();
            WildUI.fit(nudge, cardW - 30);
            nudge.setPosition(cx - nudge.getWidth() / 2, 186);
            addChild(nudge);
            body.add(nudge);
        }

        // ── RIGHT: stats ──
        float statsX = 485 * s;
        float statsW = 480 * s;
        // Rows are 52 apart and each bar is 44 tall, leaving 8-unit gaps. rowY[i] pairs by index
        // with rows[i].
        float[] rowY = {410, 358, 306, 254, 202, 150};
        // Each entry holds a caption and a ready-formatted value. The level and star totals are
        // fixed numbers, while the skin total is read from Skins.ALL.
        String[][] rows = {
                {"Race rank",   Rank.name() + "  " + Rank.points()},
                {"Coins", String.valueOf(SuperCat.data.getCoins())},
                {"Skins owned", SuperCat.data.countSkins() + " / " + Skins.ALL.length},
                {"Levels done", SuperCat.data.countCompleted() + " / 12"},
                {"Stars",       SuperCat.data.countStars() + " / 36"},
                {"Best streak", String.valueOf(SuperCat.data.getBestStreak())}
        };
        for (int i = 0; i < rows.length; i++) {
            Image bar = WildUI.panel(statsW, 44);
            if (bar != null) {
                bar.setPosition(statsX, rowY[i]);
                addChild(bar);
                body.add(bar);
            }
            Label lk = WildUI.label(rows[i][0], SuperCat.fontUI, WildUI.INK);
            lk.setFontScale(0.68f);
            lk.pack();
            // Centres the caption vertically in the 44-unit bar: (44 − height) / 2 above the bar's
            // bottom.
            lk.setPosition(statsX + 22, rowY[i] + (44 - lk.getHeight()) / 2);
            addChild(lk);
            body.add(lk);
            Label lv = WildUI.label(rows[i][1], SuperCat.fontUI, WildUI.INK);
            lv.setFontScale(0.68f);
            lv.pack();
            // Right-aligns the value 22 units in from the bar's right edge.
            lv.setPosition(statsX + statsW - lv.getWidth() - 22, rowY[i] + (44 - lv.getHeight()) / 2);
            addChild(lv);
            body.add(lv);
        }

        // ── COSMETICS STRIP ── unowned items are greyed with their tier; owned ones are
        // tappable to equip, the equipped one is highlighted.
        buildCosmetics(cardX, w - 210 * s, 100);

        // ── BUTTONS ── three doors, then log out (or confirm / cancel).
        float gap = 20 * s;
        // Four buttons and three gaps fill the width minus 62s of margin on each side. At w =
        // 1066.7 (s = 1): bw = (1066.7 − 124 − 60) / 4 ≈ 220.7. The last button then ends at 62 +
        // 3 × 240.7 + 220.7 ≈ 1004.7, which is w − 62.
        float bw = (w - 124 * s - gap * 3) / 4f;
        float by = 44;
        float bx = 62 * s;
        btn("FRIENDS", bw, bx, by, "btn_green", WildUI.WHITE, new Runnable() {
            @Override
            public void run() {
                call(ON_FRIENDS);
            }
        });
        btn("INBOX", bw, bx + (gap + bw), by, "btn_gold", WildUI.INK, new Runnable() {
            @Override
            public void run() {
                call(ON_INBOX);
            }
        });
        btn("BLOCKED", bw, bx + (gap + bw) * 2, by, "btn_field", WildUI.INK, new Runnable() {
            @Override
            public void run() {
                call(ON_BLOCKED);
            }
        });
        if (!confirmLogout) {
            btn("LOG OUT", bw, bx + (gap + bw) * 3, by, "btn_grey", WildUI.WHITE, new Runnable() {
                @Override
                public void run() {
                    confirmLogout = true;
                    // The first tap only arms the confirmation and rebuilds, so the button row
                    // swaps to CONFIRM / CANCEL.
                    say(Session.guest ? "Guest progress stays on the server. Tap again to confirm." : "Tap CONFIRM to sign out.", WildUI.GOLD);
                    build();
                }
            });
        } else {
            btn("CONFIRM", bw, bx + (gap + bw) * 2, by, "btn_gold", WildUI.INK, new Runnable() {
                @Override
                public void run() {
                    doLogout();
                }
            });
            btn("CANCEL", bw, bx + (gap + bw) * 3, by, "btn_grey", WildUI.WHITE, new Runnable() {
                @Override
                public void run() {
                    // Disarms the confirmation, clears the status line, and rebuilds to bring back
                    // LOG OUT.
                    confirmLogout = false;
                    say("", WildUI.CREAM);
                    build();
                }
            });
        }
    }

    /** The cosmetics strip: one tile per cosmetic item, greyed-with-tier for what you haven't got. */
    private void buildCosmetics(float x, float w, float y) {
        // Splits the width into equal tiles with 6-unit gaps. For example, 5 items in 856.7 units
        // gives (856.7 − 24) / 5 ≈ 166.5 per tile.
        Cosmetics.Item[] all = Cosmetics.ALL;
        float tileW = (w - 6f * (all.length - 1)) / all.length;
        for (int i = 0; i < all.length; i++) {
            final Cosmetics.Item it = all[i];
            boolean owned = Cosmetics.owned(it.id);
            // An item counts as equipped when its id equals the id currently equipped for its
            // kind.
            boolean equipped = Cosmetics.equipped(it.kind).equals(it.id);
            float tx = x + i * (tileW + 6f);
            // Tile background: gold when equipped, panel when owned, grey when locked.
            Image tile = equipped ? WildUI.btnGold(tileW, 44) : (owned ? WildUI.panel(tileW, 44) : WildUI.btnGrey(tileW, 44));
            if (tile != null) {
                tile.setPosition(tx, y);
                // Only owned tiles react to taps. Equipping rebuilds the whole screen, so the gold
                // highlight moves and the name colour, frame, badge or title updates too.
                tile.setTouchable(owned ? Touchable.enabled : Touchable.disabled);
                if (owned) {
                    tile.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent e, float ex, float ey) {
                            SuperCat.media.playSound("button.mp3");
                            Cosmetics.equip(it.id);
                            build();
                        }
                    });
                }
                addChild(tile);
                body.add(tile);
            }
            // Icon — the frame image for kind 0, the badge image for kind 3, a text mark otherwise.
            Image icon = null;
            if (it.kind == Cosmetics.FRAME) {
                icon = WildUI.image("images/ui/frame_" + it.id + ".png", 22, 22);
            } else if (it.kind == Cosmetics.BADGE) {
                icon = WildUI.image("images/ui/cos_badge_season.png", 22, 22);
            }
            if (icon != null) {
                icon.setColor(1, 1, 1, owned ? 1f : 0.45f);
                // The overlays on a tile ignore touches, so a tap on them falls through to the
                // tile underneath.
                icon.setTouchable(Touchable.disabled);
                icon.setPosition(tx + (tileW - 22) / 2, y + 44 - 22 - 3);
                addChild(icon);
                body.add(icon);
            } else {
                // Items with no icon get a text mark: an orange "Aa" for name colours and "I" in
                // the title colour otherwise. Both turn MUTED when the item is not owned.
                Color tc = it.kind == Cosmetics.NAME
                        ? new Color(0xFF7A1EFF) : new Color(0xB06A12FF);
                Label badge = WildUI.label(it.kind == Cosmetics.NAME ? "Aa" : "I", SuperCat.fontOut,
                        owned ? tc : WildUI.MUTED);
                badge.setFontScale(0.44f);
                badge.pack();
                badge.setTouchable(Touchable.disabled);
                badge.setPosition(tx + (tileW - badge.getWidth()) / 2, y + 44 - 24);
                addChild(badge);
                body.add(badge);
            }
            // Owned items show their short name, and locked ones show the tier they unlock at.
            Label cap = WildUI.label(owned ? it.small : "Tier " + it.tier, SuperCat.fontUI,
                    owned ? WildUI.INK : WildUI.MUTED);
            cap.setFontScale(0.4f);
            cap.setWrap(true);
            cap.setAlignment(com.badlogic.gdx.utils.Align.center);
            cap.setWidth(tileW - 8);
            cap.setTouchable(Touchable.disabled);
            cap.setPosition(tx + 4, y + 2);
            // The height is set after wrapping is enabled, so the caption stays a 16-unit strip at
            // the tile's bottom.
            cap.setHeight(16);
            addChild(cap);
            body.add(cap);
        }
    }

    /** The country row: flag + name; tap opens the country picker. */
    private void buildCountry(float x, float y) {
        // The flag and the name sit in one Group, so a tap anywhere on the row opens the picker.
        Group g = new Group();
        g.setTransform(false);
        g.setSize(178, 34);
        float textX = 0;
        TextureRegion flag = Countries.flag(Session.country);
        if (flag != null) {
            Image fImg = new Image(new TextureRegionDrawable(flag));
            fImg.setSize(30, 30);
            fImg.setPosition(0, 2);
            g.addActor(fImg);
            textX = 36;
        }
        // An empty country shows a muted "Set country" prompt instead of a code and name.
        Label name = WildUI.label(Session.country.length() == 0 ? "Set country"
                : (Countries.shortOf(Session.country) + "  " + Countries.nameOf(Session.country)),
                SuperCat.fontUI, Session.country.length() == 0 ? WildUI.MUTED : WildUI.INK);
        name.setFontScale(0.56f);
        // The text gets whatever width the flag leaves: 178 with no flag, 142 with one.
        WildUI.fit(name, 178 - textX);
        name.setPosition(textX, (34 - name.getHeight()) / 2);
        g.addActor(name);
        g.setPosition(x, y);
        g.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float ex, float ey) {
                SuperCat.media.playSound("button.mp3");
                openCountry();
            }
        });
        addChild(g);
        body.add(g);
    }

    /**
     * The picker is added as a child of this screen. The chosen country is applied and shown at
     * once, then sent to the server.
     */
    private void openCountry() {
        addChild(new CountryPicker(getWidth(), getHeight(), new CountryPicker.Pick() {
            @Override
            public void go(final String country) {
                // The old country is captured before the change, so a failed request can restore
                // it.
                final String prev = Session.country;
                Session.country = country;
                Session.save();
                build();
                Net.post("/profile/country", Net.map("token", Session.token, "country", country), new Net.Cb() {
                    public void done(boolean ok, JsonValue d, String err) {
                        // On failure the local change is undone, saved, and redrawn. The server's
                        // error text is shown, or "No connection" when it is null.
                        if (!ok) {
                            Session.country = prev;
                            Session.save();
                            build();
                            say(err == null ? "No connection" : err, WildUI.GOLD);
                        } else {
                            // On success the server's reply is applied to the session before
                            // redrawing, so the screen shows what the server returned.
                            Session.apply(d);
                            build();
                        }
                    }
                });
            }
        }));
    }

    /**
     * The y argument is the bottom of the button row; the callers place the row at y = 44.
     * The button height is always 54.
     */
    private void btn(String label, float w, float x, float y, String img, Color col, final Runnable go) {
        Group g = new Group();
        g.setTransform(false);
        g.setSize(w, 54);
        // A nine-patch with 16-unit borders, so the button art stretches to any width without
        // distorting its corners.
        Image bg = WildUI.patchFile("images/ui/" + img + ".png", 16, w, 54);
        if (bg != null) g.addActor(bg);
        // The font is chosen by reference equality: only the INK constant itself gets fontUI, and
        // every other colour gets fontOut.
        Label l = WildUI.label(label, col == WildUI.INK ? SuperCat.fontUI : SuperCat.fontOut, col);
        WildUI.fit(l, w - 18);
        l.setPosition((w - l.getWidth()) / 2, (54 - l.getHeight()) / 2 - 1);
        g.addActor(l);
        g.setPosition(x, y);
        g.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float ex, float ey) {
                SuperCat.media.playSound("button.mp3");
                go.run();
            }
        });
        addChild(g);
        body.add(g);
    }

    /**
     * Local teardown (push, lobby close, Facebook logout) runs before the server request. The
     * request's callback clears the session and reports ON_LOGOUT whether or not it succeeded. The
     * delayed "out" call gives a second chance to report it.
     */
    private void doLogout() {
        say("Signing out...", WildUI.CREAM);
        Session.push();
        Lobby.close();
        SuperCat.fbLogin.logout();
        Net.post("/auth/logout", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue d, String err) {
                Session.clear();
                call(ON_LOGOUT);
            }
        });
        delayCall("out", 1.2f);
    }

    @Override
    protected void onDelayCall(String name) {
        // After the 1.2 s delay, ON_LOGOUT fires only if the session token is empty at that
        // moment.
        if ("out".equals(name) && Session.token.length() == 0)
            call(ON_LOGOUT);
    }

    @Override
    public boolean keyDown(int keycode) {
        // The Android back key and Escape both act like the back button and consume the event;
        // other keys go to the base class.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            call(ON_BACK);
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch goes through the same path as a finger lift.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Scrolling is always reported as unhandled.
        return false;
    }
}
