/*
 * Builds a modal menu for one player nick and posts the chosen action to the server. The
 * constructor adds the dimming shade first, then build draws the main panel; choosing Report swaps
 * in a reason panel through clearMenu, which keeps only that first child. Each panel sets the
 * bounds that inPanel tests and recreates msg, where say shows the server's answer just below the
 * panel. A successful action notifies Done and arms a countdown that act(float) runs down before
 * closing the menu.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

import java.util.Map;

/** The menu for a tapped player: add friend (registered players only), mute,
 *  block or report.  A full-screen Group that dims what is behind it; a tap
 *  outside the panel closes it. */
public class PlayerMenu extends Group {

    /** Called after an action succeeded. */
    public interface Done {
        void changed();
    }

    /**
     * REASON_ID and REASON_TEXT are parallel: entry i of one labels entry i of the other, so both
     * must keep the same length and order.
     */
    private static final String[] REASON_ID = {"abuse", "cheating", "spam", "name"};
    private static final String[] REASON_TEXT = {"Bad language or abuse",
            "Cheating", "Spam", "Bad nickname"};

    private final String nick;
    private final Done done;
    private final float menuWidth, menuHeight;

    /**
     * Bounds of whichever panel is showing; build and reasons overwrite them, and inPanel,
     * closeBtn and say read them.
     */
    private float panelX, panelY, panelWidth, panelHeight;
    private Label msg;
    /**
     * Seconds left until the menu closes itself; zero or below means no countdown is running.
     */
    private float closeLeft = -1;

    public PlayerMenu(float width, float height, String nick, Done done) {
        this.nick = nick;
        this.done = done;
        this.menuWidth = width;
        this.menuHeight = height;
        setTransform(false);
        setSize(width, height);
        // the whole screen dims the game and catches the taps outside
        Image shade = WildUI.patchFile("images/ui/panel_dark.png", 16, width, height);
        if (shade != null) {
            shade.setColor(0, 0, 0, 0.55f);
            addActor(shade);
        }
        setTouchable(Touchable.enabled);
        // Clicks on the panel's buttons also reach this group listener; the inPanel test keeps
        // those from closing the menu, so only taps outside the current panel do.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!inPanel(x, y)) close();
            }
        });
        build();
    }

    private boolean inPanel(float x, float y) {
        return x >= panelX && x <= panelX + panelWidth
                && y >= panelY && y <= panelY + panelHeight;
    }

    private void build() {
        clearMenu();
        // The panel is 62% of the menu width, capped at 520; on a 1280-wide menu that gives
        // min(520, 793.6) = 520, placed at x = (1280 - 520) / 2 = 380.
        float width = Math.min(520, menuWidth * 0.62f);
        float height = 300;
        panelWidth = width;
        panelHeight = height;
        panelX = (menuWidth - width) / 2;
        panelY = (menuHeight - height) / 2;
        Image panel = WildUI.panel(width, height);
        if (panel != null) {
            panel.setPosition(panelX, panelY);
            addActor(panel);
        }
        Label name = WildUI.label(nick, SuperCat.fontUI, WildUI.INK);
        name.setFontScale(0.78f);
        WildUI.fit(name, width - 40);
        name.setPosition(panelX + (width - name.getWidth()) / 2,
                panelY + height - name.getHeight() - 14);
        name.setTouchable(Touchable.disabled);
        addActor(name);

        float buttonWidth = width - 60;
        float buttonX = panelX + 30;
        // The first button sits at panelY + 184 and each next one 54 lower, so four buttons end at
        // panelY + 22; guests get no Add friend, which moves the other three up one step.
        float buttonY = panelY + height - 70 - 46;
        if (!Session.guest) {
            btn("Add friend", buttonX, buttonY, buttonWidth, 46, "btn_green",
                    WildUI.WHITE, new Runnable() {
                        public void run() { act("/friends/add", null, "Friend request sent"); }
                    });
            buttonY -= 54;
        }
        btn("Mute in chat", buttonX, buttonY, buttonWidth, 46, "btn_field",
                WildUI.INK, new Runnable() {
                    public void run() { block("mute", "Muted - you will not see their chat"); }
                });
        buttonY -= 54;
        btn("Block player", buttonX, buttonY, buttonWidth, 46, "btn_grey",
                WildUI.WHITE, new Runnable() {
                    public void run() { block("block", "Blocked"); }
                });
        buttonY -= 54;
        btn("Report player", buttonX, buttonY, buttonWidth, 46, "btn_gold",
                WildUI.INK, new Runnable() {
                    public void run() { reasons(); }
                });

        // Recreated here because clearMenu removed the previous msg; it stays empty until say
        // gives it text and a position.
        msg = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        msg.setFontScale(0.6f);
        msg.setTouchable(Touchable.disabled);
        addActor(msg);
        closeBtn();
    }

    private void reasons() {
        SuperCat.media.playSound("button.mp3");
        clearMenu();
        float width = Math.min(560, menuWidth * 0.66f);
        float height = 330;
        panelWidth = width;
        panelHeight = height;
        panelX = (menuWidth - width) / 2;
        panelY = (menuHeight - height) / 2;
        Image panel = WildUI.panel(width, height);
        if (panel != null) {
            panel.setPosition(panelX, panelY);
            addActor(panel);
        }
        Label title = WildUI.label("Report " + nick, SuperCat.fontUI, WildUI.INK);
        title.setFontScale(0.7f);
        WildUI.fit(title, width - 40);
        title.setPosition(panelX + (width - title.getWidth()) / 2,
                panelY + height - title.getHeight() - 12);
        title.setTouchable(Touchable.disabled);
        addActor(title);

        float buttonWidth = width - 60;
        float buttonX = panelX + 30;
        // Reason buttons start at panelY + 224 and step down 51, giving 224, 173, 122 and 71 for
        // the four reasons.
        float buttonY = panelY + height - 62 - 44;
        for (int i = 0; i < REASON_ID.length; i++) {
            // Copied into a final local so each Runnable captures this iteration's reason id.
            final String id = REASON_ID[i];
            btn(REASON_TEXT[i], buttonX, buttonY, buttonWidth, 44, "btn_field",
                    WildUI.INK, new Runnable() {
                        public void run() { report(id); }
                    });
            buttonY -= 51;
        }
        msg = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        msg.setFontScale(0.6f);
        msg.setTouchable(Touchable.disabled);
        addActor(msg);
        closeBtn();
    }

    private void closeBtn() {
        // A 44 px square inset 8 px from the panel's top-right corner, with the X centred in it;
        // both actors close the menu when tapped.
        float size = 44;
        Image bg = WildUI.patchFile("images/ui/btn_grey.png", 16, size, size);
        if (bg != null) {
            bg.setPosition(panelX + panelWidth - size - 8, panelY + panelHeight - size - 8);
            addActor(bg);
        }
        Label x = WildUI.label("X", SuperCat.fontOut, WildUI.WHITE);
        x.setFontScale(0.66f);
        x.setPosition(panelX + panelWidth - size - 8 + (size - x.getWidth()) / 2,
                panelY + panelHeight - size - 8 + (size - x.getHeight()) / 2 - 1);
        addActor(x);
        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        };
        if (bg != null) bg.addListener(listener);
        x.addListener(listener);
    }

    /**
     * Removes every child after index 0, dropping the current panel, labels, buttons and msg while
     * the shade stays.
     */
    private void clearMenu() {
        while (getChildren().size > 1) getChildren().removeIndex(1);
    }

    private void btn(String text, float x, float y, float width, float height,
                     String background, Color color, final Runnable action) {
        Image bg = WildUI.patchFile("images/ui/" + background + ".png", 16, width, height);
        if (bg != null) {
            bg.setPosition(x, y);
            addActor(bg);
        }
        // The font follows the colour by identity: INK text uses fontUI, any other colour fontOut.
        BitmapFont font = color == WildUI.INK ? SuperCat.fontUI : SuperCat.fontOut;
        Label label = WildUI.label(text, font, color);
        label.setFontScale(0.62f);
        WildUI.fit(label, width - 24);
        label.setPosition(x + (width - label.getWidth()) / 2,
                y + (height - label.getHeight()) / 2 - 1);
        addActor(label);
        // Background and label share one listener, so a tap on either plays the click sound and
        // then runs the action.
        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float localX, float localY) {
                SuperCat.media.playSound("button.mp3");
                action.run();
            }
        };
        if (bg != null) bg.addListener(listener);
        label.addListener(listener);
    }

    private void block(String kind, String okText) {
        act("/mod/block", Net.map("token", Session.token, "nick", nick, "kind", kind), okText);
    }

    private void report(String reason) {
        // A report also asks the server to block the player; a 429 in the error text is shown as
        // the daily report limit.
        Net.post("/mod/report", Net.map("token", Session.token, "nick", nick,
                "reason", reason, "block", true), new Net.Cb() {
            public void done(boolean ok, JsonValue body, String error) {
                if (ok) {
                    say("Reported. Thank you - we will look into it.");
                    if (done != null) done.changed();
                    closeIn(1.6f);
                } else {
                    say(error != null && error.contains("429")
                            ? "You already reported this player today."
                            : "Could not send the report.");
                }
            }
        });
    }

    private void act(String path, Map<String, Object> params, final String okText) {
        // With no params the request carries only the session token and the nick, which is what
        // Add friend sends.
        if (params == null) params = Net.map("token", Session.token, "nick", nick);
        Net.post(path, params, new Net.Cb() {
            public void done(boolean ok, JsonValue body, String error) {
                if (ok) {
                    say(okText);
                    if (PlayerMenu.this.done != null) PlayerMenu.this.done.changed();
                    closeIn(1.4f);
                } else {
                    say(error == null ? "Did not work" : shortOf(error));
                }
            }
        });
    }

    /**
     * Picks a short message by the first status code found, checked in the order 403, 404, 409;
     * anything else gives Did not work.
     */
    private static String shortOf(String error) {
        if (error == null) return "Did not work";
        if (error.contains("403")) return "Not allowed";
        if (error.contains("404")) return "Player not found";
        if (error.contains("409")) return "Already done";
        return "Did not work";
    }

    private void say(String text) {
        WildUI.setText(msg, text);
        WildUI.fit(msg, panelWidth - 20);
        msg.setPosition(panelX + (panelWidth - msg.getWidth()) / 2, panelY - 26);
    }

    /**
     * Only arms the countdown; act(float) does the closing on a later frame.
     */
    private void closeIn(float seconds) {
        closeLeft = seconds;
    }

    /**
     * The per-frame Actor update, separate from the private act that posts requests.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        // Subtracts each frame's time and closes once the count crosses zero, about 84 frames for
        // closeIn(1.4f) at 60 frames a second; the initial -1 skips this until a countdown is
        // armed.
        if (closeLeft > 0 && (closeLeft -= delta) <= 0) close();
    }

    public void close() {
        remove();
    }
}
