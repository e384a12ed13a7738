/*
 * Asks for one line of text in a modal card centred on the screen, over a 72% dark wash that
 * swallows taps outside the card. The constructor builds the card with a title, a WildField and
 * two buttons, then focuses the field so the keyboard opens at once. OK trims the text, closes the
 * prompt and only then hands the text to the Ok callback, while Cancel only closes.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Modal single-line prompt: dark wash + a centered WildField + the grey
 * Cancel / green OK pair.
 */
public class WildPrompt extends Group {

    public interface Ok { void go(String text); }

    private static final float PW = 700f, PH = 132f;

    public WildPrompt(float sw, float sh, String title, String placeholder,
                      String initial, int type, int maxLen, Ok ok) {
        setTransform(false);
        setSize(sw, sh);
        Image dim = WildUI.patchFile("images/ui/panel_dark.png", 16, sw, sh); // fullscreen wash
        if (dim != null) { dim.getColor().a = 0.72f; addActor(dim); }
        // modal: swallow taps outside the card
        addListener(new ClickListener() { public void clicked(InputEvent e, float x, float y) { } });

        Group card = new Group();
        card.setTransform(false);
        card.setSize(PW, PH);
        card.setPosition((sw - PW) / 2f, (sh - PH) / 2f);
        Image bg = WildUI.panel(PW, PH);
        if (bg != null) card.addActor(bg);
        Label head = WildUI.label(title, SuperCat.fontOut, WildUI.INK);
        head.setFontScale(0.80f);
        WildUI.fit(head, PW - 40f);
        head.setPosition((PW - head.getWidth()) / 2f, PH - 42f);
        card.addActor(head);

        // The field gets no submit callback, so the keyboard's Done closes the keyboard but leaves
        // the prompt open; text is committed only through OK. keepAbove 52 keeps the card area
        // above the field, including the title, visible while the root slides.
        final WildField f = new WildField(placeholder, 420f, 52f, type, maxLen, null);
        f.keepBelow(6f).keepAbove(52f);
        f.setPosition(20f, 20f);
        card.addActor(f);
        if (initial != null) f.setText(initial);

        // The field spans x 20 to 440; Cancel starts 12 px later at 452 and OK at 572, ending at
        // 680, which leaves a 20 px margin on both sides of the 700-wide card.
        button(card, "Cancel", 108f, 52f, false, 452f, 20f, new Runnable() {
            public void run() { close(); }
        });
        button(card, "OK", 108f, 52f, true, 572f, 20f, new Runnable() {
            public void run() {
                // The callback receives the trimmed value, which can be empty, and runs only after
                // the prompt has been removed.
                String v = f.getText().trim();
                close();
                if (ok != null) ok.go(v);
            }
        });
        addActor(card);
        // The keyboard opens as soon as the prompt is built; the field's slide logic runs only
        // once the prompt is on a stage and ticking.
        f.focus();
    }

    /**
     * Blurs whichever field holds the keyboard and zeroes the root's vertical slide before
     * removing the prompt, so the screen underneath is not left shifted up.
     */
    private void close() {
        WildField.blurAll();
        WildField.resetSlide(this);
        remove();
    }

    private void button(Group card, final String text, float bw, float bh, boolean green,
                        float x, float y, final Runnable onClick) {
        Group b = new Group();
        b.setTransform(false);
        b.setSize(bw, bh);
        // Only the background image differs between the two buttons; if the image is missing, the
        // bare label still responds because the listener is on the group.
        Image bg = green ? WildUI.btnGreen(bw, bh) : WildUI.btnGrey(bw, bh);
        if (bg != null) b.addActor(bg);
        Label l = WildUI.label(text, SuperCat.fontOut, WildUI.WHITE);
        l.setFontScale(0.72f);
        WildUI.fit(l, bw - 14f);
        l.setPosition((bw - l.getWidth()) / 2f, (bh - l.getHeight()) / 2f - 1f);
        b.addActor(l);
        b.setPosition(x, y);
        b.addListener(new ClickListener() {
            public void clicked(InputEvent e, float ex, float ey) {
                SuperCat.media.playSound("button.mp3");
                onClick.run();
            }
        });
        card.addActor(b);
    }
}
