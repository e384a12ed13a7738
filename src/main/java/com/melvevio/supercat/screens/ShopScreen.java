/*
 * A shop screen with four tabs: skins, power-ups, coin packs and decorations. create works out the
 * layout once and builds the parts that never change: the coin pill, the back button and the
 * daily-gift bar. It then registers a billing listener and calls build, which redraws the card
 * panel for the current tab and updates the coin count. Actors live in three lists (body, rail,
 * band), so each rebuild removes only the actors it drew itself. Taps go through pickTab, buyItem,
 * pickDecor, buyPack or a SkinMenu overlay, and all of these except buyPack end in a rebuild. The
 * screen leaves through call(ON_BACK) or call(ON_DAILY).
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Billing;
import com.melvevio.supercat.Decor;
import com.melvevio.supercat.Items;
import com.melvevio.supercat.SkinMenu;
import com.melvevio.supercat.Skins;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * Tabbed shop. One panel, four tabs - skins, power-ups, coin packs and
 * decorations - with the daily gift one tap away at the bottom.
 *
 * Every skin card shows either a rent price, the word SELECT while it is
 * owned, or FOREVER once it is bought for good.
 */
public class ShopScreen extends StageGame {

    /**
     * Result codes passed to call(): ON_BACK comes from the back button and the BACK/ESCAPE keys,
     * ON_DAILY from the daily-gift bar.
     */
    public static final int ON_BACK = 1;
    public static final int ON_DAILY = 2;

    /**
     * Tab indices are positions in TAB_NAME, TAB_LABEL and TAB_ICON and match the loop index in
     * buildRail; build's switch sends any value other than 0 to 2 to the decor builder.
     */
    private static final int T_SKINS = 0;
    private static final int T_POWER = 1;
    private static final int T_COINS = 2;
    private static final int T_DECOR = 3;
    /**
     * Cards are numbered row by row: card n sits in column n % 3 and row n / 3, so each page holds
     * six cards (0 to 5).
     */
    private static final int ROWS = 2;
    private static final int COLS = 3;
    private static final int PER_PAGE = ROWS * COLS;

    /** upper-case names for the ribbon banner across the top */
    private static final String[] TAB_NAME = {"SKINS", "POWER-UPS", "COIN PACKS", "DECORATIONS"};
    /**
     * TAB_LABEL is the text on the rail buttons; TAB_ICON holds file names that are looked up
     * under images/ui.
     */
    private static final String[] TAB_LABEL = {"Skins", "Power-ups", "Coins", "Decorations"};
    private static final String[] TAB_ICON = {"tab_skins", "tab_power", "tab_coins", "tab_decor"};

    /**
     * Only the skins tab uses page; pickTab resets it to 0 whenever the tab changes.
     */
    private int tab = T_SKINS;
    private int page = 0;

    /** bottom of the layout box */
    private float baseY;
    /**
     * contentWidth is capped at 1040 * 0.96 = 998.4, and contentX centres that width on the
     * screen.
     */
    private float contentWidth;
    private float contentX;

    /** the wide panel the cards sit in */
    private float panelX, panelY, panelW, panelH;
    /** grid geometry inside the panel */
    private float cardW, cardH, cardGap;

    /** everything that is re-laid-out on rebuild */
    private final ArrayList<Actor> body = new ArrayList<Actor>();
    /** the left rail of category buttons - rebuilt when the tab changes */
    private final ArrayList<Actor> rail = new ArrayList<Actor>();
    /** the ribbon banner across the top of the panel */
    private final ArrayList<Actor> band = new ArrayList<Actor>();

    /**
     * coinLabel is placed by refresh; msg is the status line, and msgLeft holds the seconds until
     * update clears it.
     */
    private Label coinLabel;
    private Label msg;
    private float msgLeft;

    @Override
    protected void create() {
        // Every position below is offset from baseY, so the whole layout moves with the box that
        // WildUI picks for this height.
        baseY = WildUI.boxY(getHeight());
        // For a 1280-wide screen: min(1280, 1040) * 0.96 = 998.4 wide, and contentX = (1280 -
        // 998.4) / 2 = 140.8.
        contentWidth = Math.min(getWidth(), 1040f) * 0.96f;
        contentX = (getWidth() - contentWidth) / 2f;

        Image bg = WildUI.background(getWidth(), getHeight());
        // The background is optional; when WildUI returns null the screen draws without one.
        if (bg != null) addBackground(bg, false, false);

        // --- layout geometry -------------------------------------------------
        // a left rail of four category buttons; the card panel takes the
        // space to its right
        panelX = contentX + 158 + 14;
        // The panel starts 172 right of contentX, after the 152-wide rail and a gap, and ends 10
        // short of the right edge. With contentWidth 998.4 it is 998.4 - 10 - 172 = 816.4 wide.
        panelW = contentX + contentWidth - 10 - panelX;
        panelY = baseY + 56;
        panelH = 344;
        cardGap = 12;
        // There are four gaps across and three down. With panelW 816.4: cardW = (816.4 - 48) / 3 ≈
        // 256.1, and cardH = (344 - 36) / 2 = 154.
        cardW = (panelW - cardGap * (COLS + 1)) / COLS;
        cardH = (panelH - cardGap * (ROWS + 1)) / ROWS;

        // title + coin bar across the top
        Label title = WildUI.heading("SHOP");
        title.setFontScale(0.62f);
        title.pack();
        addChild(title);
        title.setPosition(contentX + contentWidth / 2f - title.getWidth() / 2f,
                baseY + WildUI.BH - title.getHeight() - 2);
        // The board is added after the title, so title.toFront is needed to keep the text above
        // it.
        Image titleBoard = WildUI.board(title);
        if (titleBoard != null) {
            addChild(titleBoard);
            title.toFront();
        }

        // This runs before any card is built, so the skin cards read the state left after expired
        // rentals are dropped.
        SuperCat.data.dropExpiredSkin(); // notice a rental running out

        buildCoinBar();
        buildRail();
        buildBottom();

        msg = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
        addChild(msg);

        // onPricesReady rebuilds only while the coin tab shows, because only buildCoins reads
        // prices. onPurchase shows the message, gold on success and cream on failure, then
        // rebuilds so the coin count and cards match the new balance.
        SuperCat.billing.setListener(
                new Billing.Listener() {
                    @Override
                    public void onPricesReady() {
                        if (tab == T_COINS) build();
                    }

                    @Override
                    public void onPurchase(boolean ok, String message) {
                        say(message, ok ? WildUI.GOLD : WildUI.CREAM);
                        build();
                    }
                });
        SuperCat.billing.resume();

        // First full draw of the panel, using the default tab and page 0.
        build();
    }

    /** coin pill up top; one tap on the plus opens the coin-pack tab */
    private void buildCoinBar() {
        // refresh repeats these numbers (178, 58, 52, 8) to place coinLabel inside the pill, so a
        // change here must be made there too.
        float pillW = 178;
        float pillH = 52;
        float pillX = contentX + contentWidth - pillW - 58;
        float pillY = baseY + WildUI.BH - pillH - 8;

        Image pill = WildUI.patchFile("images/ui/pill_cream.png", 26, pillW, pillH);
        if (pill != null) {
            pill.setPosition(pillX, pillY);
            addChild(pill);
        }
        Image coin = WildUI.coin(38);
        if (coin != null) {
            coin.setPosition(pillX + 4, pillY + 7);
            addChild(coin);
        }
        // Placeholder text; refresh sets the real balance at the end of every build.
        coinLabel = WildUI.label("0", SuperCat.fontUI, WildUI.INK);
        coinLabel.setFontScale(0.78f);
        addChild(coinLabel);

        Image plus = WildUI.patchFile("images/ui/btn_green.png", 16, 46, 46);
        if (plus != null) {
            plus.setPosition(pillX + pillW + 6, pillY + 3);
            addChild(plus);
        }
        Label p = WildUI.label("+", SuperCat.fontOut, WildUI.WHITE);
        p.setPosition(pillX + pillW + 6 + (46 - p.getWidth()) / 2f,
                pillY + (pillH - p.getHeight()) / 2f - 1);
        addChild(p);

        // The green square and the "+" label share one listener, so a tap on either opens the
        // coin-pack tab through pickTab.
        ClickListener go =
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        pickTab(T_COINS);
                    }
                };
        if (plus != null) plus.addListener(go);
        p.addListener(go);
    }

    /** category rail on the left: four buttons, icon beside name */
    private void buildRail() {
        // Old rail actors are removed first; without this, every tab change would stack a new set
        // of buttons over the old ones.
        for (Actor a : rail) removeChild(a);
        rail.clear();

        float bw = 152;
        float bh = 54;
        float gap = 8;
        float x = contentX + 4;
        // The top button's bottom edge is baseY + 330, and each lower one steps down 62. For i = 3
        // that is baseY + 330 - 186 = baseY + 144.
        float y0 = baseY + 384 - bh;

        for (int i = 0; i < 4; i++) {
            float y = y0 - i * (bh + gap);
            boolean active = tab == i;

            // The active tab gets the green button and the others the field patch. If that patch
            // is missing they fall back to grey, and if that is missing too the button is drawn
            // without a box.
            Image box = active ? WildUI.btnGreen(bw, bh)
                    : WildUI.patchFile("images/ui/btn_field.png", 16, bw, bh);
            if (box == null) box = WildUI.btnGrey(bw, bh);
            if (box != null) {
                box.setPosition(x, y);
                addChild(box);
                rail.add(box);
            }

            Image icon = WildUI.image("images/ui/" + TAB_ICON[i] + ".png", 34, 34);
            if (icon != null) {
                icon.setPosition(x + 10, y + 10);
                addChild(icon);
                rail.add(icon);
            }

            Label txt = WildUI.label(TAB_LABEL[i], active ? SuperCat.fontOut : SuperCat.fontUI,
                    active ? WildUI.WHITE : WildUI.INK);
            txt.setFontScale(0.62f);
            // The name is fitted into 96 units, the space right of the 34-wide icon inset at x +
            // 10.
            WildUI.fit(txt, bw - 56);
            txt.setPosition(x + 50, y + (bh - txt.getHeight()) / 2f - 1);
            addChild(txt);
            rail.add(txt);

            // i is copied into a final local so the anonymous listener can capture it.
            final int which = i;
            ClickListener go =
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float ax, float ay) {
                            pickTab(which);
                        }
                    };
            if (box != null) box.addListener(go);
            if (icon != null) icon.addListener(go);
            txt.addListener(go);
        }
    }

    /**
     * The click sound plays even for the tab already shown; that case then returns without
     * redrawing. Otherwise the page resets, the rail is redrawn to move the highlight, and the
     * body is rebuilt.
     */
    private void pickTab(int t) {
        SuperCat.media.playSound("button.mp3");
        if (tab == t) return;
        tab = t;
        page = 0;
        buildRail();
        build();
    }

    /** back + the free daily gift, bottom corners */
    private void buildBottom() {
        // Same exit as BACK or ESCAPE in keyDown.
        Group back = WildUI.backButton(
                new Runnable() {
                    @Override
                    public void run() {
                        call(ON_BACK);
                    }
                });
        back.setPosition(contentX + 4, baseY + 6);
        addChild(back);

        // big green daily-gift bar bottom-right
        float bw = 268;
        // The label is centred in the bw - 56 region that starts 12 in from the left, which leaves
        // the right 50 units for the gift icon at bx + bw - 50.
        float bh = 54;
        float bx = contentX + contentWidth - bw - 6;
        float by = baseY + 6;
        Image dailyBtn = WildUI.btnGreen(bw, bh);
        if (dailyBtn != null) {
            dailyBtn.setPosition(bx, by);
            addChild(dailyBtn);
        }
        Label l = WildUI.label("Free Daily Gift", SuperCat.fontOut, WildUI.WHITE);
        l.setFontScale(0.62f);
        WildUI.fit(l, bw - 76);
        l.setPosition(bx + 12 + (bw - 56 - l.getWidth()) / 2f,
                by + (bh - l.getHeight()) / 2f - 1);
        addChild(l);
        Image gift = WildUI.image("images/ui/gift_box.png", 40, 40);
        if (gift != null) {
            gift.setPosition(bx + bw - 50, by + 7);
            addChild(gift);
        }
        // The bar, its label and the gift icon share one listener, so a tap on any of them leaves
        // with ON_DAILY.
        ClickListener go =
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SuperCat.media.playSound("button.mp3");
                        call(ON_DAILY);
                    }
                };
        if (dailyBtn != null) dailyBtn.addListener(go);
        l.addListener(go);
        if (gift != null) gift.addListener(go);
    }

    // ---------------------------------------------------------------- lay out
    private static final float BAND_W = 283.71976f;
    /**
     * BAND_W and BAND_H give the size of the ribbon over the panel, and drawBand centres its label
     * within them.
     */
    private static final float BAND_H = 58;

    /**
     * Removes the previous ribbon and draws one for the current tab. Since by = panelY + panelH -
     * 30 and the ribbon is 58 tall, it sticks out 28 above the panel's top edge. If there is no
     * per-tab ribbon image, a gold patch is used instead.
     */
    private void drawBand() {
        for (Actor a : band) removeChild(a);
        band.clear();

        float bx = panelX + (panelW - BAND_W) / 2f;
        float by = panelY + panelH - 30; // sits on the panel's top edge
        Image strap = WildUI.image("images/ui/ribbon_" + tab + ".png", BAND_W, BAND_H);
        if (strap == null)
            strap = WildUI.patchFile("images/ui/btn_gold.png", 16, BAND_W, BAND_H);
        if (strap != null) {
            strap.setPosition(bx, by);
            addChild(strap);
            band.add(strap);
        }
        Label l = WildUI.label(TAB_NAME[tab], SuperCat.fontOut, WildUI.WHITE);
        l.setFontScale(0.72f);
        WildUI.fit(l, BAND_W - 56);
        l.setPosition(bx + (BAND_W - l.getWidth()) / 2f, by + (BAND_H - l.getHeight()) / 2f + 2);
        addChild(l);
        band.add(l);
    }

    /**
     * Clears every body actor, then draws the panel, the ribbon, the current tab's cards, and
     * finally the coin count.
     */
    private void build() {
        for (Actor a : body) removeChild(a);
        body.clear();

        // wide panel behind the cards
        Image panel = WildUI.panel(panelW, panelH);
        if (panel != null) {
            panel.setPosition(panelX, panelY);
            addChild(panel);
            body.add(panel);
        }
        // The ribbon goes in after the panel so it overlaps the panel's top edge.
        drawBand();

        switch (tab) {
            case T_SKINS:
                buildSkins();
                break;
            case T_POWER:
                buildPower();
                break;
            case T_COINS:
                buildCoins();
                break;
            default:
                buildDecor();
                break;
        }
        // Runs after every rebuild, so any purchase that leads to build also refreshes the
        // displayed balance.
        refresh();
    }

    /** tint the last four actors added - the card can't be afforded */
    private void dim(int card) {
        // Walks back from the end of body while i > size - 5, so at most the four newest actors
        // are tinted, whatever they are. On the power tab those are the caption or count badge,
        // then the price button, its coin icon and the price label. An empty list tints nothing.
        for (int i = body.size() - 1; i >= 0 && i > body.size() - 5; i--) {
            body.get(i).setColor(0.72f, 0.76f, 0.72f, 1f);
        }
    }

    /** card position - row 0 is the TOP row */
    private float cellX(int i) {
        // Column offset, for example card 4 is in column 1: panelX + 12 + (cardW + 12).
        return panelX + cardGap + (i % COLS) * (cardW + cardGap);
    }

    private float cellY(int i) {
        // Rows count down from the panel top. With panelH 344 and cardH 154, row 0 sits at panelY
        // + 178 and row 1 at panelY + 344 - 12 - 154 - 166 = panelY + 12.
        return panelY + panelH - cardGap - cardH - (i / COLS) * (cardH + cardGap);
    }

    /** card background */
    private Image cardAt(int i) {
        // Falls back to a plain panel when the card patch is missing, and may return null, in
        // which case nothing is added.
        Image card = WildUI.patchFile("images/ui/card_empty.png", 16, cardW, cardH);
        if (card == null) card = WildUI.panel(cardW, cardH);
        if (card != null) {
            card.setPosition(cellX(i), cellY(i));
            addChild(card);
            body.add(card);
        }
        return card;
    }

    private Label caption(int i, String text, Color c) {
        Label l = WildUI.label(text, SuperCat.fontUI, c);
        l.setFontScale(0.68f);
        WildUI.fit(l, cardW - 20);
        // The caption sits 56 above the card's bottom, just over the price button, which spans 6
        // to 54.
        l.setPosition(cellX(i) + (cardW - l.getWidth()) / 2f, cellY(i) + 56);
        // With touch disabled, taps on the caption don't hit it and go to the card parts beneath.
        l.setTouchable(Touchable.disabled);
        addChild(l);
        body.add(l);
        return l;
    }

    /** small corner tag - days left, discounts, counts and the like */
    private void badge(int i, String text, boolean right) {
        Label l = WildUI.label(text, SuperCat.fontUI, WildUI.MUTED_INK);
        l.setFontScale(0.5f);
        WildUI.fit(l, cardW * 0.55f);
        // right puts the tag 10 in from the card's top-right corner; otherwise it goes 10 in from
        // the top-left.
        l.setPosition(
                right ? cellX(i) + cardW - l.getWidth() - 10 : cellX(i) + 10,
                cellY(i) + cardH - l.getHeight() - 4);
        addChild(l);
        body.add(l);
    }

    /** price / status button along the card's bottom edge */
    private void priceTag(
            int i, String patch, String text, Color c, ClickListener go, boolean coin) {
        // The button is inset 15 on each side of the card. INK text, used on gold buttons, gets
        // fontUI and any other colour gets fontOut. With a coin the label is fitted 58 narrower to
        // leave room for the icon.
        float bw = cardW - 30;
        float bh = 48;
        float bx = cellX(i) + 15;
        float by = cellY(i) + 6;
        Image btn = WildUI.patchFile("images/ui/" + patch + ".png", 22, bw, bh);
        if (btn != null) {
            btn.setPosition(bx, by);
            addChild(btn);
            body.add(btn);
            // A null listener leaves the button, icon and label without a click handler.
            if (go != null) btn.addListener(go);
        }
        Label l = WildUI.label(text, c == WildUI.INK ? SuperCat.fontUI : SuperCat.fontOut, c);
        l.setFontScale(0.76f);
        WildUI.fit(l, bw - (coin ? 58 : 20));
        // coin + price read as one unit, centred on the button
        float cw = coin ? 32 : 0;
        float total = l.getWidth() + (coin ? cw + 6 : 0);
        float x = bx + (bw - total) / 2f;
        if (coin) {
            Image coinIcon = WildUI.coin(cw);
            if (coinIcon != null) {
                coinIcon.setPosition(x, by + (bh - cw) / 2f);
                addChild(coinIcon);
                body.add(coinIcon);
                if (go != null) coinIcon.addListener(go);
            }
            x += cw + 6;
        }
        l.setPosition(x, by + (bh - l.getHeight()) / 2f - 1);
        addChild(l);
        body.add(l);
        if (go != null) l.addListener(go);
    }

    /** rentable / buyable skins, six to a page */
    private void buildSkins() {
        // Ceiling division: for example 8 skins give (8 + 5) / 6 = 2 pages. A page past the end
        // falls back to 0.
        int pages = (Skins.ALL.length + PER_PAGE - 1) / PER_PAGE;
        if (page >= pages) page = 0;
        String wear = SuperCat.data.getSkin();

        for (int n = 0; n < PER_PAGE; n++) {
            int idx = page * PER_PAGE + n;
            if (idx >= Skins.ALL.length) break;
            final Skins.Skin s = Skins.ALL[idx];

            cardAt(n);
            // own means owned for good. rented comes from ownsSkin and so also counts a skin owned
            // for good. worn means it is the selected skin.
            boolean own = SuperCat.data.ownsSkinForever(s.id);
            boolean rented = SuperCat.data.ownsSkin(s.id);
            boolean worn = s.id.equals(wear);
            int left = SuperCat.data.skinDaysLeft(s.id);

            // portrait, or a 100x120 crop of the skin's texture region
            float size = Math.min(cardH - 82, cardW - 30);
            Image portrait = WildUI.portrait(s.id, size);
            // Without a portrait, a 100 x 120 crop is cut from the top-left of the skin's region,
            // or of the default skin's region when this one has none. A width of 0.83 * size keeps
            // roughly that 100 : 120 ratio.
            if (portrait == null) {
                TextureRegion t = Skins.region(s.id);
                if (t == null) t = Skins.region(Skins.DEFAULT);
                portrait = new Image(new TextureRegion(t.getTexture(), t.getRegionX(),
                        t.getRegionY(), 100, 120));
                portrait.setSize(0.83f * size, size);
            }
            portrait.setPosition(cellX(n) + (cardW - portrait.getWidth()) / 2f,
                    cellY(n) + cardH - size - 2);
            // Skins the player has neither rented nor bought are greyed.
            if (!rented) portrait.setColor(0.46f, 0.46f, 0.50f, 1f);
            addChild(portrait);
            body.add(portrait);

            caption(n, s.name, WildUI.INK);

            // Opens a SkinMenu overlay for this skin; when it reports a change the shop rebuilds.
            // The listener is attached to both the portrait and the price tag.
            ClickListener open =
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SuperCat.media.playSound("button.mp3");
                            addChild(new SkinMenu(getWidth(), getHeight(), s, new SkinMenu.Done() {
                                @Override
                                public void changed() {
                                    build();
                                }
                            }));
                        }
                    };
            portrait.addListener(open);

            // the price button shows the skin's state
            int rentPrice = Skins.rentPrice(s);
            // half is set only for skins not held whose rent price is below the full price, and it
            // adds the "-50%" tag.
            boolean half = !rented && rentPrice < s.price;
            String priceText;
            // The checks run in order, so a skin that is both owned for good and worn shows
            // ACTIVE, not FOREVER.
            if (worn) priceText = "ACTIVE";
            else if (own) priceText = "FOREVER";
            else if (rented) priceText = "SELECT";
            else priceText = String.valueOf(rentPrice);

            // Skins already held are never dimmed; any other skin is dimmed when the balance is
            // below its rent price.
            boolean affordable = rented || SuperCat.data.getCoins() >= rentPrice;
            String patch = worn ? "btn_gold" : "btn_green";
            // The coin icon appears only when a number is shown, which happens only for skins not
            // held.
            priceTag(n, patch, priceText, worn ? WildUI.INK : WildUI.WHITE, open, !rented);
            if (!affordable) dim(n);

            // A rented skin shows its days left top-right; a discounted one the player doesn't
            // hold shows the tag top-left instead.
            if (rented && !own) badge(n, left + "d left", true);
            else if (half) badge(n, "-50%", false);
        }

        // The page button appears only when the skins fill more than one page.
        if (pages > 1) nextButton(pages);
    }

    /** mini page-through button for when the roster outgrows one page */
    private void nextButton(final int pages) {
        // The button sits in the rail column at baseY + 72, below the lowest tab button at baseY +
        // 144.
        float bw = 152;
        float bh = 44;
        float bx = contentX + 4;
        float by = baseY + 72;
        Image b = WildUI.btnGreen(bw, bh);
        if (b != null) {
            b.setPosition(bx, by);
            addChild(b);
            body.add(b);
        }
        Label l = WildUI.label((page + 1) + " / " + pages + "  >", SuperCat.fontOut, WildUI.WHITE);
        l.setFontScale(0.6f);
        WildUI.fit(l, bw - 14);
        l.setPosition(bx + (bw - l.getWidth()) / 2f, by + (bh - l.getHeight()) / 2f - 1);
        addChild(l);
        body.add(l);
        ClickListener go =
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SuperCat.media.playSound("button.mp3");
                        // Wraps around, so with 3 pages a tap on page index 2 goes back to 0. The
                        // label reads "1 / 3  >" on the first page.
                        page = (page + 1) % pages;
                        build();
                    }
                };
        if (b != null) b.addListener(go);
        l.addListener(go);
    }

    /**
     * Shows at most the first six power-ups, with no paging. Only the price tag buys; the item
     * image has no listener.
     */
    private void buildPower() {
        for (int n = 0; n < Items.ALL.length && n < PER_PAGE; n++) {
            final Items.Item it = Items.ALL[n];
            cardAt(n);

            float size = Math.min(cardH - 82, cardW - 30);
            Image shown = WildUI.image("images/ui/item_" + it.id + ".png", size, size);
            if (shown != null) {
                shown.setPosition(cellX(n) + (cardW - size) / 2f, cellY(n) + cardH - size - 2);
                addChild(shown);
                body.add(shown);
            }

            caption(n, it.name, WildUI.INK);

            int have = SuperCat.data.itemCount(it.id);
            // The count tag appears only when at least one is owned.
            if (have > 0) badge(n, "x" + have, true);

            ClickListener go =
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            buyItem(it);
                        }
                    };
            boolean affordable = SuperCat.data.getCoins() >= it.price;
            priceTag(n, "btn_green", String.valueOf(it.price), WildUI.WHITE, go, true);
            if (!affordable) dim(n);
        }
    }

    /**
     * Shows at most the first six decorations. Tapping the image or the price tag calls pickDecor,
     * and the tag reads WORN, WEAR or the price.
     */
    private void buildDecor() {
        String worn = SuperCat.data.getDecor();
        for (int n = 0; n < Decor.ALL.length && n < PER_PAGE; n++) {
            final Decor.Item d = Decor.ALL[n];
            cardAt(n);
            boolean own = SuperCat.data.ownsDecor(d.id);
            boolean on = d.id.equals(worn);

            float size = Math.min(cardH - 82, cardW - 30);
            Image shown = WildUI.image("images/decor/" + d.id + ".png", size, size);
            if (shown != null) {
                shown.setPosition(cellX(n) + (cardW - size) / 2f, cellY(n) + cardH - size - 2);
                addChild(shown);
                body.add(shown);
            }
            caption(n, d.name, WildUI.INK);

            ClickListener go =
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            pickDecor(d);
                        }
                    };
            if (shown != null) shown.addListener(go);

            // Owned decorations are never dimmed; the coin icon shows only on ones not yet owned.
            boolean affordable = own || SuperCat.data.getCoins() >= d.price;
            String text = on ? "WORN" : own ? "WEAR" : String.valueOf(d.price);
            priceTag(n, on ? "btn_gold" : "btn_green", text, on ? WildUI.INK : WildUI.WHITE,
                    go, !own);
            if (!affordable) dim(n);
        }
    }

    private void buildCoins() {
        // Real prices show only when billing is ready and Session.playReady is set. The loop stops
        // at the shortest of the products, the icons and six cards.
        boolean live = SuperCat.billing.ready() && Session.playReady;
        String[] icons = Billing.COIN_ICONS;

        for (int n = 0; n < Billing.COIN_PRODUCTS.length && n < PER_PAGE && n < icons.length; n++) {
            final String id = Billing.COIN_PRODUCTS[n];
            cardAt(n);

            float size = Math.min(cardH - 82, cardW - 30);
            Image pack = WildUI.image("images/ui/pack_" + icons[n] + ".png", size, size);
            if (pack != null) {
                pack.setPosition(cellX(n) + (cardW - size) / 2f, cellY(n) + cardH - size - 2);
                addChild(pack);
                body.add(pack);
            }

            caption(n, Billing.nameOf(id), WildUI.INK);
            badge(n, Billing.coinsOf(id) + " coins", true);

            // real money: the live price once billing answers
            String price = SuperCat.billing.priceOf(id);
            // A tag is gold with the live price only when the shop is live and priceOf returned a
            // non-empty string; otherwise it reads N/A on grey. Either way the tap still goes to
            // buyPack.
            boolean priced = live && price.length() > 0;
            ClickListener go =
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            buyPack(id);
                        }
                    };
            priceTag(n, priced ? "btn_gold" : "btn_grey", priced ? price : "N/A",
                    priced ? WildUI.INK : WildUI.WHITE, go, false);
        }

        // The note is centred between the rail (contentX + 152) and the daily-gift bar (282 from
        // the right edge), and its wording depends only on billing.ready().
        if (!live) {
            Label l = WildUI.label(
                    SuperCat.billing.ready()
                            ? "Coin packs are not open yet"
                            : "Coin packs need the Google Play version",
                    SuperCat.fontOut, WildUI.CREAM);
            l.setFontScale(0.54f);
            float rx = contentX + 152;
            float rw = contentX + contentWidth - 282 - rx;
            WildUI.fit(l, rw);
            l.setPosition(rx + (rw - l.getWidth()) / 2f, baseY + 24);
            addChild(l);
            body.add(l);
        }
    }


    /**
     * On success the message shows the new count. On failure it shows the shortfall, for example
     * price 50 with 30 coins gives "Need 20 more coins". The screen rebuilds either way.
     */
    private void buyItem(Items.Item it) {
        SuperCat.media.playSound("button.mp3");
        if (SuperCat.data.buyItem(it.id)) {
            say(it.name + " bought - you have " + SuperCat.data.itemCount(it.id), WildUI.GOLD);
        } else {
            say("Need " + (it.price - SuperCat.data.getCoins()) + " more coins", WildUI.CREAM);
        }
        build();
    }

    /**
     * Tapping an owned decoration toggles it: the worn one is replaced by "none", any other is put
     * on. One not owned is bought and put on at once, or the shortfall is shown.
     */
    private void pickDecor(Decor.Item d) {
        SuperCat.media.playSound("button.mp3");
        if (SuperCat.data.ownsDecor(d.id)) {
            // owned - tapping toggles it on and off
            boolean on = d.id.equals(SuperCat.data.getDecor());
            SuperCat.data.setDecor(on ? "none" : d.id);
            say(d.name + (on ? " taken off" : " on"), WildUI.CREAM);
        } else if (SuperCat.data.buyDecor(d.id)) {
            SuperCat.data.setDecor(d.id);
            say(d.name + " unlocked!", WildUI.GOLD);
        } else {
            say("Need " + (d.price - SuperCat.data.getCoins()) + " more coins", WildUI.CREAM);
        }
        build();
    }

    /**
     * Checks only billing.ready(), not Session.playReady. The screen doesn't rebuild here; the
     * result comes back through the listener's onPurchase.
     */
    private void buyPack(String id) {
        SuperCat.media.playSound("button.mp3");
        if (!SuperCat.billing.ready()) {
            say("Coin packs are only in the Google Play version", WildUI.CREAM);
            return;
        }
        SuperCat.billing.buy(id);
    }

    /**
     * The message is centred at baseY + 26, fitted into contentWidth - 360 so it stays clear of
     * the bottom corners, and kept for 2.4 seconds.
     */
    private void say(String text, Color c) {
        WildUI.setText(msg, text);
        msg.setColor(c);
        msg.setFontScale(0.66f);
        WildUI.fit(msg, contentWidth - 360);
        msg.setPosition(
                contentX + contentWidth / 2f - msg.getWidth() / 2f, baseY + 26);
        msgLeft = 2.4f;
    }

    /**
     * The pill position is recomputed from the same numbers used in buildCoinBar. The text starts
     * 48 in, just past the 38-wide coin icon at pillX + 4, and is fitted into 108.
     */
    private void refresh() {
        WildUI.setText(coinLabel, String.valueOf(SuperCat.data.getCoins()));
        coinLabel.setFontScale(0.78f);
        WildUI.fit(coinLabel, 108);
        float capX = contentX + contentWidth - 178 - 58;
        float capY = baseY + WildUI.BH - 52 - 8;
        coinLabel.setPosition(capX + 48,
                capY + (52 - coinLabel.getHeight()) / 2f);
    }

    @Override
    protected void update(float delta) {
        super.update(delta);
        // The text is cleared once, when the timer crosses zero. msgLeft then stays at or below
        // zero until the next say.
        if (msgLeft > 0) {
            msgLeft -= delta;
            if (msgLeft <= 0) WildUI.setText(msg, "");
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        // BACK (the Android back key) and ESCAPE leave the same way as the back button; all other
        // keys go to the superclass.
        if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
            call(ON_BACK);
            return true;
        }
        return super.keyDown(keycode);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Scrolling is not consumed here and is passed on.
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled the same as a touch lifted at the same point, and returns
        // whatever touchUp returns.
        return touchUp(screenX, screenY, pointer, button);
    }
}
