/*
 * Builds the main menu: a title and twelve buttons in rows of four. Each button passes its code
 * (its index plus one) to StageGame.call, except the last, which opens the credits on top of the
 * menu. The INBOX label is kept so the unread count can be redrawn. It is drawn first from the
 * stored static value and again when the mail request answers.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WelcomePopup;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

/** Main menu: one button for each top-level screen, plus the credits. */
public class Intro extends StageGame {

    public static final int ON_LEVELS = 1, ON_RACE = 2, ON_SHOP = 3, ON_DAILY = 4, ON_MISSIONS = 5,
            ON_ACHIEVEMENTS = 6, ON_PASS = 7, ON_SCORES = 8, ON_PROFILE = 9, ON_SETTINGS = 10,
            ON_INBOX = 11;

    /** Unread messages, from GET /mail; the inbox counts it down as messages are opened. */
    public static int unreadMail;

    private Label inbox;

    @Override
    protected void create() {
        Image bg = WildUI.background(getWidth(), getHeight());
        if (bg != null) addBackground(bg, false, false);

        float bx = WildUI.boxX(getWidth());
        float by = WildUI.boxY(getHeight());

        Image title = WildUI.image("images/ui/title_wildhop.png", 360, 100);
        if (title != null) {
            addChild(title);
            title.setPosition(bx + (WildUI.BW - 360) / 2, by + WildUI.BH - 100);
        }

        String[] names = {"PLAY", "RACE", "SHOP", "DAILY GIFT", "MISSIONS", "ACHIEVEMENTS",
                "SEASON PASS", "SCORES", "PROFILE", "SETTINGS", "INBOX", "CREDITS"};
        float w = 220, h = 64, gap = 20;
        // Four 220-wide buttons with 20-pixel gaps take 940 in all, and this offset centres that
        // row in the box width.
        float x0 = bx + (WildUI.BW - 4 * w - 3 * gap) / 2;
        for (int i = 0; i < names.length; i++) {
            float x = x0 + (i % 4) * (w + gap);
            // Rows start 140 below the box top (the 100-high title plus 40) and step down 84 each.
            // Indices 0 to 3 sit one step down, and 8 to 11 sit three steps down.
            float y = by + WildUI.BH - 100 - 40 - (i / 4 + 1) * (h + gap);
            // Only PLAY, the first button, gets the gold style. Because the code is i + 1, the
            // order of names must match the ON_ constants.
            Label l = button(names[i], i == 0, x, y, w, h, i + 1);
            if (i + 1 == ON_INBOX) inbox = l;
        }
        // This runs after the loop because showUnread needs the inbox label and its parent group
        // to exist.
        showUnread();

        Net.get("/mail", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue d, String err) {
                // If the request fails or returns no body, the count already shown stays.
                if (!ok || d == null) return;
                unreadMail = d.getInt("unread", 0);
                showUnread();
            }
        });

        if (WelcomePopup.due()) addChild(new WelcomePopup(getWidth(), getHeight(), new WelcomePopup.Done() {
            public void changed() { }
        }));
    }

    private void showUnread() {
        WildUI.setText(inbox, unreadMail > 0 ? "INBOX (" + unreadMail + ")" : "INBOX");
        WildUI.fit(inbox, 200);
        Group g = inbox.getParent();
        // New text changes the label's width, so the label is centred again in its button group,
        // the same way button() first placed it.
        inbox.setPosition((g.getWidth() - inbox.getWidth()) / 2, (g.getHeight() - inbox.getHeight()) / 2 - 1);
    }

    private Label button(String text, boolean main, float x, float y, float w, float h, final int code) {
        Group g = new Group();
        g.setTransform(false);
        g.setSize(w, h);
        Image b = main ? WildUI.btnGold(w, h) : WildUI.btnGreen(w, h);
        if (b != null) g.addActor(b);
        Label l = WildUI.label(text, main ? SuperCat.fontUI : SuperCat.fontOut, main ? WildUI.INK : WildUI.WHITE);
        WildUI.fit(l, w - 20);
        l.setPosition((w - l.getWidth()) / 2, (h - l.getHeight()) / 2 - 1);
        g.addActor(l);
        g.setPosition(x, y);
        g.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float ex, float ey) {
                SuperCat.media.playSound("button.mp3");
                // Only CREDITS, with code 12, is above ON_INBOX. It is added as a child here
                // instead of going through call.
                if (code > ON_INBOX) addChild(new CreditScreen());
                else call(code);
            }
        });
        addChild(g);
        return l;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled exactly as a release.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
