/*
 * Runs sign-in by login, registration, guest or Google through a LoginUI.Host handed to the
 * platform login form. When no such form exists, it shows a fallback title, message label and
 * guest button instead. Every route sets busy so only one request runs at a time. Each server
 * reply goes through after, which stores the session, pulls the saved data and then reports
 * ON_DONE. Failures clear busy and show the message on both the platform form and the fallback
 * label.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.GoogleLogin;
import com.melvevio.supercat.LoginUI;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;

/**
 * Вход: логин / регистрация / Google / гост.
 *
 * След успешен вход данните се теглят и се вика ON_DONE.
 */
public class AuthScreen extends StageGame {

    public static final int ON_DONE = 1;

    private boolean busy = false;
    private Label deskMsg;

    /**
     * busy is set before a request starts and is cleared either by fail or once the post-login
     * pull finishes.
     */
    private final LoginUI.Host host = new LoginUI.Host() {
        public void signIn(String login, String pass) {
            if (busy) return;
            busy = true;
            Net.post("/auth/login", Net.map("login", login, "password", pass), after());
        }

        public void register(String uname, String email, String pass, String pass2) {
            if (busy) return;
            busy = true;
            Net.post("/auth/register", Net.map("username", uname, "email", email,
                    "password", pass, "password2", pass2), after());
        }

        public void guest() {
            if (busy) return;
            busy = true;
            say("Signing in as guest...");
            Net.post("/auth/guest", Net.map(), after());
        }

        public void google() {
            if (busy) return;
            // Checked before busy is set, so an unavailable Google option reports an error without
            // blocking the other routes.
            if (!SuperCat.googleLogin.available()) {
                fail("Google sign-in works in the Play version");
                return;
            }
            busy = true;
            SuperCat.googleLogin.login(new GoogleLogin.Listener() {
                public void onToken(String idToken) {
                    SuperCat.loginUI.busy("Signing in...");
                    say("Signing in...");
                    Net.post("/auth/google", Net.map("token", idToken), after());
                }

                // Cancelling goes through fail with an empty message, which clears busy so the
                // user can try again.
                public void onCancel() {
                    fail("");
                }

                public void onError(String message) {
                    fail(message);
                }
            });
        }
    };

    @Override
    protected void create() {
        Image bg = WildUI.background(getWidth(), getHeight());
        if (bg != null) addBackground(bg, false, false);

        float bx = WildUI.boxX(getWidth());
        float by = WildUI.boxY(getHeight());

        // заглавието и бутонът за гост се рисуват само когато няма системна форма за вход
        if (!SuperCat.loginUI.available()) {
            Image title = WildUI.image("images/ui/title_wildhop.png", 360, 100);
            if (title != null) {
                addChild(title);
                title.setPosition(bx + (WildUI.BW - title.getWidth()) / 2,
                        by + WildUI.BH - title.getHeight() + 4);
            }
            // deskMsg exists only in this fallback layout, which is why say checks it for null.
            deskMsg = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
            addChild(deskMsg);
            deskMsg.setPosition(bx + 40, by + 40);

            guestButton(bx, by);
        }

        if (SuperCat.loginUI.available()) SuperCat.loginUI.show(host);
    }

    private void guestButton(float bx, float by) {
        Group g = new Group();
        g.setTransform(false);
        g.setSize(420, 58);
        Image t = WildUI.patchFile("images/ui/btn_green.png", 16, 420, 58);
        if (t != null) g.addActor(t);
        Label l = WildUI.label("Play as Guest", SuperCat.fontOut, WildUI.WHITE);
        WildUI.fit(l, 420 - 24);
        l.setPosition((420 - l.getWidth()) / 2, (58 - l.getHeight()) / 2 - 1);
        g.addActor(l);
        g.addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) {
                // The busy check comes before the sound, so taps during a request are silent;
                // host.guest checks busy again.
                if (busy) return;
                SuperCat.media.playSound("button.mp3");
                host.guest();
            }
        });
        addChild(g);
        // Centred horizontally with its top edge 240 above the board's bottom.
        g.setPosition(bx + (WildUI.BW - 420) / 2, by + 240 - 58);
    }

    private Net.Cb after() {
        return new Net.Cb() {
            public void done(boolean ok, JsonValue r, String err) {
                if (!ok) {
                    // A missing error text is shown as No connection.
                    fail(err == null ? "No connection" : err);
                    return;
                }
                // apply must come first because it stores the token that pull needs; without one,
                // pull skips the fetch and runs the callback at once.
                Session.apply(r);
                Session.pull(new Runnable() {
                    public void run() {
                        // busy stays set during the pull, so no second login can start before
                        // ON_DONE.
                        busy = false;
                        SuperCat.loginUI.hide();
                        call(ON_DONE);
                    }
                });
            }
        };
    }

    private void fail(String msg) {
        busy = false;
        // The message goes to the platform form and, when present, to the fallback label.
        SuperCat.loginUI.error(msg);
        say(msg);
    }

    private void say(String msg) {
        if (deskMsg != null) WildUI.setText(deskMsg, msg == null ? "" : msg);
    }

    @Override
    public void hide() {
        // скрива платформената форма за вход
        SuperCat.loginUI.hide();
        super.hide();
    }

    @Override
    public void dispose() {
        // Also hidden on dispose so the platform form does not outlive this screen.
        SuperCat.loginUI.hide();
        super.dispose();
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        return touchUp(screenX, screenY, pointer, button);
    }
}
