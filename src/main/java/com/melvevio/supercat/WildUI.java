package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvevio.games.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared Wild Hop look: textured panels, buttons, bars and images from
 * assets/images/ui, the backdrop, and common labels and headings.
 */
public class WildUI {

    public static final Color CREAM  = new Color(0xfdf9ecff);
    public static final Color INK    = new Color(0x3e3226ff);
    public static final Color GOLD   = new Color(0xffd45aff);
    public static final Color GREEN  = new Color(0x4ade80ff);
    public static final Color MUTED  = new Color(0x8a7a63ff);
    public static final Color WHITE  = new Color(0xffffffff);
    public static final Color MUTED_INK = new Color(0x6b5b45ff);
    public static final Color AMBER  = new Color(0x8a5000ff);

    public static final float BH = 480;
    /** Current board width, updated by boxW. */
    public static float BW = 800;
    private static final float BOARD_AR = 0.21135029f;
    private static final float BOARD_MID = 0.51f;
    /** Board width for a viewport width: the viewport minus 100, clamped
     * to 800..1000. */
    public static float boxW (float vw){
        // Examples: vw 1280 gives 1180, clamped to 1000; vw 960 gives 860; vw 854 gives 754,
        // raised to 800. This call also overwrites BW, which heading() reads later.
        BW = Math.max (800, Math.min (1000, vw - 100));
        return BW;
    }
    /**
     * Calls boxW first so BW matches vw before centering. With vw 1280 the board is 1000 wide at x
     * 140. With vw 700 the board stays 800 wide and x is clamped to 0 rather than going negative.
     */
    public static float boxX (float vw){ boxW (vw); return Math.max (0, (vw - BW) / 2); }
    /**
     * With vh 600 the board sits at y 60. When vh is below 480 it is pinned to 0.
     */
    public static float boxY (float vh){ return Math.max (0, (vh - BH) / 2); }

    /**
     * Keyed by full asset path. Each texture is loaded once and shared by every Image built from
     * it until dispose().
     */
    private static final Map<String, Texture> tex = new HashMap<>();
    /** Corner size used for each ui file, keyed by file name. */
    private static final HashMap<String, Integer> CORNER = new HashMap<>();
    static {
        CORNER.put ("panel_cream.png", 24);
        CORNER.put ("panel_chat.png", 24);
        CORNER.put ("btn_green.png", 28);
        CORNER.put ("btn_gold.png", 24);
        CORNER.put ("btn_grey.png", 24);
        CORNER.put ("btn_field.png", 24);
        CORNER.put ("bar_bg.png", 20);
        CORNER.put ("bar_fill.png", 20);
        CORNER.put ("bar_gold.png", 20);
        CORNER.put ("card_player.png", 26);
        CORNER.put ("card_empty.png", 26);
    }

    public static Texture loadTexture (String p){
        Texture t = tex.get (p);
        if (t == null){
            // A missing file returns null instead of throwing, and nothing is cached. The file is
            // checked again on every call, so every caller must handle null.
            if (!Gdx.files.internal (p).exists ()) return null;
            t = new Texture (Gdx.files.internal (p));
            // Linear filtering keeps stretched 9-patches and scaled images smooth rather than
            // blocky.
            t.setFilter (Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            tex.put (p, t);
        }
        return t;
    }

    /** Full-bleed meadow backdrop, center-cropped to cover the board. */
    public static Image background (float w, float h) {
        return background (w, h, null);
    }

    /** Backdrop from an explicit file, falling back to the bundled meadow,
     * center-cropped to the aspect of w x h. */
    public static Image background (float w, float h, String file){
        Texture t = null;
        if (file != null) t = loadTexture (file);
        if (t == null) t = loadTexture ("images/ui/meadow_bg.jpg");
        if (t == null) t = loadTexture ("images/ui/meadow_bg.png");
        if (t == null) return null;
        int tw = t.getWidth (), th = t.getHeight ();
        float viewAR = w / h;
        int cw = tw, ch = th;
        // Crops the texture to the view's aspect. Example: a 1920x1080 texture in an 800x480 view
        // is the wider one, so cw = round(1080 * 1.667) = 1800 and 60 pixels are cut from each
        // side.
        if ((float)tw / th > viewAR) cw = Math.round (th * viewAR); else ch = Math.round (tw / viewAR);
        // Guards against rounding and extreme aspects, so the region stays at least 1 pixel and
        // never exceeds the texture.
        if (cw < 1) cw = 1;
        if (ch < 1) ch = 1;
        if (cw > tw) cw = tw;
        if (ch > th) ch = th;
        TextureRegion r = new TextureRegion (t, (tw - cw) / 2, (th - ch) / 2, cw, ch);
        Image img = new Image (new TextureRegionDrawable (r));
        img.setSize (w, h);
        return img;
    }

    /** Horizontal-only 9-patch: fixed side caps, no top or bottom caps, so
     * the band stretches evenly in height. Caps are limited to half the
     * width and half the texture width. */
    private static Image patchWide (String file, int c, float w, float h) {
        Texture t = loadTexture (file);
        if (t == null) return null;
        // Keeps the two side caps from overlapping. Example: w 30 with c 20 gives c2 15, so c
        // becomes 15.
        int c2 = (int)(w / 2);
        if (c > c2) c = Math.max (1, c2);
        if (c > t.getWidth () / 2) c = t.getWidth () / 2;
        // Top and bottom are 0, so the whole height is a single stretched band.
        NinePatch np = new NinePatch (t, c, c, 0, 0);
        Image im = new Image (new NinePatchDrawable (np));
        im.setSize (w, h);
        return im;
    }

    /** Any art file as a 9-patch. The corner size comes from CORNER when
     * the file is listed there, and is capped to half the width and half
     * the height so the corners never overlap. */
    private static Image patch (String file, int c, float w, float h) {
        Texture t = loadTexture (file);
        if (t == null) return null;
        // A CORNER entry overrides the c argument. The argument only matters for files not listed
        // there, such as panel_dark.png or btn_blue.png.
        String name = file.substring (file.lastIndexOf ('/') + 1);
        Integer cc = CORNER.get (name);
        if (cc != null) c = cc;
        // Example: a button 30 high with corner 24 gets c3 15, so the corner drops to 15.
        int c2 = (int)(w / 2), c3 = (int)(h / 2);
        if (c > c2) c = Math.max (1, c2);
        if (c > c3) c = Math.max (1, c3);
        NinePatch np = new NinePatch (t, c, c, c, c);
        Image im = new Image (new NinePatchDrawable (np));
        im.setSize (w, h);
        return im;
    }

    public static Image panel (float w, float h) { return patch ("images/ui/panel_cream.png", 24, w, h); }
    public static Image panelDark (float w, float h) { return patch ("images/ui/panel_dark.png", 16, w, h); }
    public static Image btnBlue (float w, float h) { return patch ("images/ui/btn_blue.png", 16, w, h); }
    public static Image btnGreen (float w, float h) { return patch ("images/ui/btn_green.png", 28, w, h); }
    public static Image btnGold (float w, float h) { return patch ("images/ui/btn_gold.png", 24, w, h); }
    public static Image btnGrey (float w, float h) { return patch ("images/ui/btn_grey.png", 24, w, h); }
    public static Image btnField (float w, float h) { return patch ("images/ui/btn_field.png", 24, w, h); }
    public static Image barBg (float w, float h) { return patch ("images/ui/bar_bg.png", 20, w, h); }
    public static Image barFill (float w, float h) { return patch ("images/ui/bar_fill.png", 20, w, h); }

    /** Flat-band versions for long progress bars (see patchWide). */
    public static Image barBgFlat (float w, float h) { return patchWide ("images/ui/bar_bg.png", 20, w, h); }
    public static Image barFillFlat (float w, float h) { return patchWide ("images/ui/bar_fill.png", 20, w, h); }

    private static Image plain (String file, float w, float h) {
        Texture t = loadTexture (file);
        if (t == null) return null;
        Image im = new Image (new TextureRegionDrawable (new TextureRegion (t)));
        im.setSize (w, h);
        return im;
    }

    /** Any art file as a drawable, or null when the file is missing. */
    public static TextureRegionDrawable drawable (String file){
        Texture t = loadTexture (file);
        return t == null ? null : new TextureRegionDrawable (new TextureRegion (t));
    }

    public static Image image (String file, float w, float h) {
        return plain (file, w, h);
    }

    /** Any art file as a 9-patch (see patch). */
    public static Image patchFile (String file, int c, float w, float h) {
        return patch (file, c, w, h);
    }

    public static Image coin (float size) {
        return plain ("images/ui/coin_gold.png", size, size);
    }

    public static Image oval (float w, float h) {
        return plain ("images/ui/oval_frame.png", w, h);
    }

    public static Image arrow (float size) {
        return plain ("images/ui/arrow_back.png", size, size);
    }

    /** Portrait with an optional frame drawn over it. With a frame the
     * portrait is shrunk to 66% and centered; without one it fills the
     * whole size. */
    public static Group avatar (String role, float w, String framePath){
        Group g = new Group ();
        g.setTransform (false);
        g.setSize (w, w);
        g.setTouchable (Touchable.childrenOnly);
        // Example: w 100 with a frame gives a 66 portrait offset by 17 on each side.
        float pw = framePath != null ? w * 0.66f : w;
        Image img = portrait (role, pw);
        if (img != null){
            float o = (w - pw) / 2;
            img.setPosition (o, o);
            img.setTouchable (Touchable.disabled);
            g.addActor (img);
        }
        // The frame is added after the portrait so it draws on top of it.
        if (framePath != null){
            Image f = image (framePath, w, w);
            if (f != null){
                f.setTouchable (Touchable.disabled);
                g.addActor (f);
            }
        }
        return g;
    }

    /** Avatar with the player's own frame from Cosmetics. */
    public static Group myAvatar (String role, float w){
        return avatar (role, w, Cosmetics.framePath ());
    }

    public static Image portrait (String role, float size) {
        return plain ("images/portraits/" + role + ".png", size, size);
    }

    // --- pieces used all over ---------------------------------------------

    /** Label pack()ed so its width is the real glyph width. */
    public static Label label (String text, BitmapFont f, Color color) {
        Label l = Util.createLabel (text, f, color);
        // Enabled so a ClickListener added by a caller receives touches.
        l.setTouchable (Touchable.enabled);
        l.pack ();
        return l;
    }

    /** Swap a label's text, repacking so the width stays real. */
    public static void setText (Label l, String text) {
        l.setText (text);
        l.pack ();
    }

    /** Scale a label down if it is wider than {@code maxWidth}, never below
     * 0.35; keeps the current size when it already fits. */
    public static void fit (Label l, float maxWidth) {
        // Starts from the label's current font scale, treating a 0 scale as 1.
        float base = l.getFontScaleX () > 0 ? l.getFontScaleX () : 1;
        l.pack ();
        if (l.getWidth () > maxWidth && l.getWidth () > 0) {
            // Example: 400 wide at scale 1 with maxWidth 300 gives scale 0.75. Because of the 0.35
            // floor, very long text can still end up wider than maxWidth.
            l.setFontScale (Math.max (0.35f, base * maxWidth / l.getWidth ()));
            l.pack ();
        }
    }

    /** The small green "< Back" button. */
    public static Group backButton (final Runnable onClick) {
        Group g = new Group ();
        g.setTransform (false);
        g.setSize (140, 54);
        Image bg = btnGreen (140, 54);
        if (bg != null) g.addActor (bg);
        Image ar = arrow (26);
        if (ar != null) {
            ar.setPosition (16, 15);
            g.addActor (ar);
        }
        Label t = label ("Back", SuperCat.fontOut, WHITE);
        // The text starts at x 52, just right of the arrow, which ends at 16 + 26 = 42.
        t.setPosition (52, (54 - t.getHeight ()) / 2 - 1);
        g.addActor (t);
        g.addListener (new ClickListener () {
            @Override
            public void clicked (InputEvent e, float x, float y) {
                SuperCat.media.playSound ("button.mp3");
                onClick.run ();
            }
        });
        return g;
    }

    /** The title strip (title_board.png) behind a heading, sized to the
     * text. The strip is kept below the top of the stage and the label is
     * re-centered vertically on it. */
    public static Image board (Label l) {
        float w = l.getWidth (), h = l.getHeight ();
        BitmapFont f = l.getStyle () != null
            ? l.getStyle ().font : null;
        if (f != null) {
            // The label's font scale is applied to the shared font only while measuring, then
            // restored. Other labels using the same font are left unchanged.
            float sx = f.getData ().scaleX, sy = f.getData ().scaleY;
            f.getData ().setScale (sx * l.getFontScaleX (), sy * l.getFontScaleY ());
            w = new GlyphLayout (f, l.getText ().toString ()).width;
            f.getData ().setScale (sx, sy);
        }
        // The strip is at least 420 wide and extends 100 past the text on each side. Example: text
        // 300 wide gives bw 500 and c = min(75, 242) = 75.
        float bw = Math.max (420, w + 200), bh = 70;
        /* Wide strip: only side caps, so it stretches evenly in height. */
        int c = Math.max (8, (int)Math.min (bw * 0.15f, bw / 2 - 8));
        Image im = patchWide ("images/ui/title_board.png", c, bw, bh);
        if (im == null) return null;
        float top = l.getStage () != null && l.getStage ().getViewport () != null
            ? l.getStage ().getViewport ().getWorldHeight () : BH;
        // The strip's top stays at least 4 units below the stage top. Without a stage, 480 (the
        // board height) is used as the top.
        float by = Math.min (l.getY () + h / 2 - bh / 2, top - bh - 4);
        im.setPosition (l.getX () + (w - bw) / 2, by);
        im.setTouchable (Touchable.disabled);
        // Re-centers the label on the strip, since the strip may have been pushed down by the
        // clamp.
        l.setY (by + bh / 2 - l.getHeight () / 2);
        return im;
    }

    /** Standard screen heading (font64), shrunk to fit the board width;
     * callers position it afterwards. */
    public static Label heading (String text) {
        Label l = label (text, SuperCat.font64, new Color (0xfff6dcff));
        // Depends on BW from the last boxW call: BW 800 allows 310 and BW 1000 allows 510.
        fit (l, Math.min (BW - 490, 620));
        l.pack ();
        return l;
    }

    /**
     * Images already built from these textures must not be drawn after this. Later calls load the
     * textures again.
     */
    public static void dispose () {
        for (Texture t : tex.values ()) t.dispose ();
        tex.clear ();
    }
}
