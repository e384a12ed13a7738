/*
 * Shows a modal panel for one skin over a dimmed full-screen backdrop, with rent, buy-forever and
 * select buttons chosen by ownership. build lays everything out from the current saved state and
 * runs again after each rent or pick, so coins, days left and selection stay current; the Done
 * callback lets the host screen refresh too. A touch outside the panel or on the X removes the
 * group, and a purchase schedules closing after a short countdown run in act.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.supercat.net.Session;

/**
 * Детайли за един скин - modal върху екрана за избор.
 * Всеки скин се наема с коинс или се купува завинаги през Play.
 */
public class SkinMenu extends Group {

    public interface Done {
        /** Сменено е нещо (избрано/наето) */
        void changed();
    }

    private final Skins.Skin skin;
    private final Done done;
    private final float W, H;

    private Label msg;
    /**
     * Seconds left until auto-close; a negative value means none is scheduled.
     */
    private float closeLeft = -1f;

    /**
     * Panel bounds set by build and reused by the outside-click test, the buttons and say.
     */
    private float panelX, panelY, panelW, panelH;

    public SkinMenu(float w, float h, Skins.Skin skin, Done done) {
        this.skin = skin;
        this.done = done;
        W = w;
        H = h;
        setTransform(false);
        setSize(w, h);

        // Backdrop tinted translucent black and added first so build can keep it as child 0.
        Image dim = WildUI.patchFile("images/ui/panel_dark.png", 16, w, h);
        if (dim != null) {
            dim.setColor(0, 0, 0, 0.55f);
            addActor(dim);
        }
        setTouchable(Touchable.enabled);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The bounds are filled in by build, which the constructor calls next, so any
                // click outside the current panel rectangle closes the menu.
                if (x < panelX || x > panelX + panelW || y < panelY || y > panelY + panelH)
                    close();
            }
        });

        build();
    }

    private void build() {
        // The loop keeps child 0, the backdrop, and drops everything else so rebuilding never
        // stacks duplicate widgets; without a backdrop image, the first actor from the previous
        // build is the one kept.
        toFront();
        while (getChildren().size > 1) getChildren().removeIndex(1);

        // Width is 64% of the group capped at 540; for example, W = 800 gives 512, centred at x =
        // 144.
        panelW = Math.min(540f, W * 0.64f);
        panelH = 300;
        panelX = (W - panelW) / 2f;
        panelY = (H - panelH) / 2f;

        Image bg = WildUI.panel(panelW, panelH);
        if (bg != null) {
            bg.setPosition(panelX, panelY);
            addActor(bg);
        }

        // портрет
        Image port = WildUI.portrait(skin.id, 92);
        if (port != null) {
            port.setPosition(panelX + 20, panelY + panelH - 108);
            port.setTouchable(Touchable.disabled);
            addActor(port);
        }

        Label name = WildUI.label(skin.name, SuperCat.fontUI, WildUI.INK);
        name.setFontScale(0.82f);
        WildUI.fit(name, panelW - 140);
        name.setPosition(panelX + 122, panelY + panelH - 60);
        name.setTouchable(Touchable.disabled);
        addActor(name);

        // статус: завинаги / наем с дни останали / нищо
        boolean forever = SuperCat.data.ownsSkinForever(skin.id);
        int days = SuperCat.data.skinDaysLeft(skin.id);
        // With 1 day left the text reads "Rented - 1 day left"; a lifetime owner sees green text
        // and others see muted text.
        String status = forever ? "Yours forever"
                : (days > 0 ? "Rented - " + days + (days == 1 ? " day left" : " days left")
                : "Not unlocked");
        Label owned = WildUI.label(status, SuperCat.fontUI,
                forever ? new Color(0x2F7A32FF) : WildUI.MUTED);
        owned.setFontScale(0.58f);
        WildUI.fit(owned, panelW - 140);
        owned.setPosition(panelX + 122, panelY + panelH - 92);
        owned.setTouchable(Touchable.disabled);
        addActor(owned);

        // бутони: всеки на свой ред
        float btnW = panelW - 60;
        // Buttons stack downward from 176 below the panel top, each 52 tall with a 62 step.
        float row = panelY + panelH - 176;

        // Наем - достъпен винаги, докато нямаш вечно (или можеш да удължиш)
        if (!forever) {
            // The rent button stays visible when coins are short, only greyed, and rent then
            // reports the shortfall.
            int rp = Skins.rentPrice(skin);
            boolean can = SuperCat.data.getCoins() >= rp;
            // An active rental turns the label into an extension, and a price below the base price
            // (the weekly half-price skin) adds "(-50%)".
            String lbl = (days > 0 ? "+14 more days   " : "Rent 14 days   ") + rp
                    + (rp < skin.price ? "  (-50%)" : "");
            btn(lbl, panelX + 30, row, btnW, 52, can ? "btn_green" : "btn_grey",
                    WildUI.WHITE, true, new Runnable() {
                        public void run() { rent(); }
                    });
            row -= 62;
        }

        if (!forever) {
            String pid = Billing.productForSkin(skin.id);
            // With no product id the price stays empty, which makes can false and shows N/A.
            String price = pid == null ? "" : SuperCat.billing.priceOf(pid);
            boolean can = SuperCat.billing.ready() && price.length() > 0
                    && Session.playReady;
            btn(can ? "Buy forever   " + price : "Buy forever   N/A",
                    panelX + 30, row, btnW, 52,
                    can ? "btn_gold" : "btn_grey",
                    can ? WildUI.INK : WildUI.WHITE, false, new Runnable() {
                        public void run() { buy(); }
                    });
            row -= 62;
        }

        // Select appears only for skins reported as owned, reading "Selected" when the skin is
        // already current.
        if (SuperCat.data.ownsSkin(skin.id)) {
            boolean sel = skin.id.equals(SuperCat.data.getSkin());
            btn(sel ? "Selected" : "Play as " + skin.name, panelX + 30, row, btnW, 52,
                    sel ? "btn_field" : "btn_green", sel ? WildUI.INK : WildUI.WHITE, false,
                    new Runnable() {
                        public void run() { pick(); }
                    });
        }

        // съобщение под панела
        msg = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        // Empty until say fills it and places it below the panel.
        msg.setFontScale(0.6f);
        msg.setTouchable(Touchable.disabled);
        addActor(msg);

        // затвори
        Image cb = WildUI.patchFile("images/ui/btn_grey.png", 16, 44, 44);
        // The close square sits 8 units inside the top-right corner; the X is centred on it and
        // shares its listener, so either one closes.
        if (cb != null) {
            cb.setPosition(panelX + panelW - 44 - 8, panelY + panelH - 44 - 8);
            addActor(cb);
        }
        Label cx = WildUI.label("X", SuperCat.fontOut, WildUI.WHITE);
        cx.setFontScale(0.66f);
        cx.setPosition(panelX + panelW - 44 - 8 + (44 - cx.getWidth()) / 2f,
                panelY + panelH - 44 - 8 + (44 - cx.getHeight()) / 2f - 1);
        addActor(cx);
        ClickListener cc = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        };
        if (cb != null) cb.addListener(cc);
        cx.addListener(cc);
    }

    /**
     * Draws one 9-patch button with a centred label, plus a coin icon after the text when cashBtn
     * is set.
     */
    private void btn(String text, float x, float y, float w, float h,
                     String file, Color ink, boolean cashBtn, final Runnable go) {
        Image b = WildUI.patchFile("images/ui/" + file + ".png", 22, w, h);
        if (b != null) {
            b.setPosition(x, y);
            addActor(b);
        }
        // Dark ink uses fontUI; every other colour uses fontOut.
        Label l = WildUI.label(text, ink == WildUI.INK ? SuperCat.fontUI : SuperCat.fontOut, ink);
        l.setFontScale(0.66f);
        WildUI.fit(l, w - (cashBtn ? 60 : 24));
        float coin = cashBtn ? 28 : 0;
        // Label and coin are centred as one block: with w = 400 and a 200-wide label, cashBtn adds
        // 28 + 6, so tx = x + 83 and the coin sits at tx + 206.
        float tx = x + (w - (l.getWidth() + (cashBtn ? coin + 6 : 0))) / 2f;
        if (cashBtn) {
            Image ci = WildUI.coin(coin);
            if (ci != null) {
                ci.setPosition(tx + l.getWidth() + 6, y + (h - coin) / 2f);
                addActor(ci);
            }
        }
        l.setPosition(tx, y + (h - l.getHeight()) / 2f - 1);
        addActor(l);

        // Attached to both image and label so tapping either plays the click sound and runs go.
        ClickListener cl = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x2, float y2) {
                SuperCat.media.playSound("button.mp3");
                go.run();
            }
        };
        if (b != null) b.addListener(cl);
        l.addListener(cl);
    }

    /** Наем с коинс, с отстъпка за седмичния скин */
    private void rent() {
        // The price is recomputed at click time from Skins.rentPrice, so it matches the current
        // week's deal.
        int price = Skins.rentPrice(skin);
        // On a false result nothing is rented and the shortfall shows; for example, price 90 with
        // 60 coins says "Need 30 more coins".
        if (SuperCat.data.spendCoins(price)) {
            // Renting also selects the skin. say must follow build, because build replaces msg
            // with a new empty label.
            SuperCat.data.rentSkin(skin.id);
            SuperCat.data.setSkin(skin.id);
            SuperCat.data.refreshAchievements();
            if (done != null) done.changed();
            build();
            say(skin.name + " is yours for " + SuperCat.data.skinDaysLeft(skin.id) + " days");
        } else {
            say("Need " + (price - SuperCat.data.getCoins()) + " more coins");
        }
    }

    private void buy() {
        String pid = Billing.productForSkin(skin.id);
        // Same checks build used for the gold button; if any fails, only a message shows.
        if (pid != null && SuperCat.billing.ready() && Session.playReady) {
            // The purchase result is not awaited; closeLeft starts a 0.6 s countdown that act
            // runs.
            SuperCat.billing.buy(pid);
            // затваряме менюто след малко
            closeLeft = 0.6f;
        } else {
            say("Only in the Google Play version");
        }
    }

    private void pick() {
        // Rebuilds so the button flips to Selected, then calls say after build for the msg reason
        // noted in rent.
        SuperCat.data.setSkin(skin.id);
        if (done != null) done.changed();
        build();
        say(skin.name + " selected");
    }

    private void say(String s) {
        WildUI.setText(msg, s);
        WildUI.fit(msg, panelW + 120);
        // Fits the text to 120 units wider than the panel and centres it 26 units below the
        // panel's bottom edge.
        msg.setPosition(panelX + (panelW - msg.getWidth()) / 2f, panelY - 26);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Idle while closeLeft is negative; once the countdown reaches zero the menu closes, and
        // the non-positive value stops it repeating.
        if (closeLeft > 0 && (closeLeft -= delta) <= 0) close();
    }

    /**
     * Closing only detaches the group; Done is not called here.
     */
    public void close() {
        remove();
    }
}
