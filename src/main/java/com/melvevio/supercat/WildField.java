package com.melvevio.supercat;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A text field in the WILD UI: the btn_field frame, the onscreen text input on
 * focus, tap-to-focus, one-focus-at-a-time, and moving out of the keyboard's way
 * while it is up.
 */
public class WildField extends Group {

    public interface Submit { void go(String text); }

    /**
     * Shared by every field; focus() blurs the previous holder so only one owns the keyboard.
     */
    private static WildField focusedField;        // only one keyboard at a time

    private final int type, maxLen;
    private final Submit submit;
    private String text = "";
    private final String hint;
    private float w, h;
    private boolean focused;
    private float blink;
    private Group line;
    private Image bg;
    private Label caret;

    // optional live callback + keyboard-slide tuning
    private Submit onChange;
    private float keepBelow, keepAbove;           // gaps kept below/above while the keyboard slides
    private boolean managed;                      // the owning screen places this field itself - skip the slide
    private boolean liftSelf;                     // this field lifts ITSELF above the keyboard instead of
                                                  // sliding the whole root
    private float baseY;                          // the home y, captured once
    private boolean baseTaken;
    private WildField next;                       // Next/Enter hands the keyboard to this field

    public WildField(String hint, float w, float h, int type, int maxLen, Submit submit) {
        this.hint = hint; this.w = w; this.h = h; this.type = type;
        this.maxLen = maxLen; this.submit = submit;

        setTransform(false);
        setSize(w, h);
        bg = WildUI.patchFile("images/ui/btn_field.png", 16, w, h);
        if (bg != null) addActor(bg);

        caret = WildUI.label("|", SuperCat.fontUI, WildUI.INK);
        caret.setFontScale(0.80f); caret.pack();
        caret.setVisible(false);
        addActor(caret);
        redraw();

        addListener(new ClickListener() {
            public void clicked(InputEvent e, float x, float y) { focus(); }
        });
    }

    /** Called with the field text after EVERY change (keystroke), unlike submit. */
    public WildField onChange(Submit cb) { this.onChange = cb; return this; }
    /** Keep this many px of the panel visible BELOW the field while the keyboard is up. */
    public WildField keepBelow(float px) { this.keepBelow = px; return this; }
    /** Keep this many px of the panel visible ABOVE the field while the keyboard is up. */
    public WildField keepAbove(float px) { this.keepAbove = px; return this; }
    /** The owning screen settles this field's position: the root is not slid for it. */
    public WildField managed(boolean m) { this.managed = m; return this; }
    /** The field lifts ITSELF above the keyboard while focused (never off the top),
     *  instead of sliding the whole root. */
    public WildField liftSelf(boolean v) { this.liftSelf = v; return this; }
    /** Next/Enter hands the keyboard to this field instead of closing it and firing
     *  submit. The LAST field in a group is the one without a next. */
    public WildField chain(WildField n) { this.next = n; return this; }

    /** Re-frame at a new size: the bg resizes and the line re-centres. */
    public void resize(float nw, float nh) {
        // Exact-size repeats skip the rebuild of the text line.
        if (nw == w && nh == h) return;
        w = nw; h = nh;
        setSize(w, h);
        if (bg != null) bg.setSize(w, h);
        redraw();
    }

    public String getText() { return text; }
    /**
     * Unlike setText, this also pushes the new text into an open keyboard, so the dialog doesn't
     * overwrite it on the next keystroke.
     */
    public void replaceText(String s) { setText(s); if (focused) SuperCat.textInput.setText(text); }
    public void setText(String s) { text = (s == null) ? "" : s; redraw(); }
    public boolean isFocused() { return focused; }

    /** Open the onscreen keyboard (also the programmatic focus entry point). */
    public void focus() {
        // Repeat calls don't reopen the keyboard or reset its text.
        if (focused) return;
        if (focusedField != null && focusedField != this) focusedField.blur();
        focusedField = this;
        focused = true;
        // action 0 = Done, 1 = Next
        SuperCat.textInput.open(text, maxLen, type, (next == null) ? TextInput.ACTION_DONE : TextInput.ACTION_NEXT, new TextInput.Listener() {
            public void onText(String s) {
                setText(s);
                if (onChange != null) onChange.go(text);   // live callback with the latest string
            }
            public void onDone(String s) {
                setText(s);
                if (onChange != null) onChange.go(text);
                if (next != null) { handOver(next); return; } // Next: advance, keyboard stays up
                blur();
                if (submit != null) submit.go(text);        // last field: form commit
            }
            public void onClose() { blur(); }
        });
        redraw();
    }

    /** Unfocus this field without closing the keyboard, then focus the next one. */
    private void handOver(WildField nextField) {
        // Unlike blur(), this never closes the text input, so the keyboard stays up while
        // nextField reopens it with its own text.
        focused = false;
        if (focusedField == this) focusedField = null;
        redraw();
        nextField.focus();
    }

    public void blur() {
        if (!focused) return;
        focused = false;
        if (focusedField == this) focusedField = null;
        SuperCat.textInput.close();
        redraw();
    }

    public static void blurAll() { if (focusedField != null) focusedField.blur(); }

    private void redraw() {
        if (line != null) line.remove();
        String shown = text;
        // PASSWORD shows one '*' per character; the hint shows only when the text is empty.
        if (type == TextInput.PASSWORD && text.length() > 0) { // password: mask
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) sb.append('*');
            shown = sb.toString();
        }
        boolean showHint = shown.length() == 0;
        Color col = showHint ? WildUI.MUTED : WildUI.INK;
        line = EmojiText.build(showHint ? hint : shown, SuperCat.fontUI, col, 0.72f, w - 30f);
        line.setPosition(14f, (h - line.getHeight()) / 2f);
        addActor(line);
        // When the hint is showing, the caret sits at the left padding; otherwise it sits just
        // after the text.
        caret.setPosition(14f + (showHint ? 0 : line.getWidth()) + 1f,
                (h - caret.getHeight()) / 2f);
        caret.setVisible(focused);
    }

    public void act(float delta) {
        super.act(delta);
        if (focused) {
            blink += delta;
            // Toggles every half second: visible while the blink time is in [0, 0.5), hidden in
            // [0.5, 1).
            caret.setVisible(((int) (blink * 2f)) % 2 == 0);
            if (!SuperCat.textInput.isOpen()) blur(); // dialog closed externally
        }
        if (managed) return; // the owning screen settles this field's position itself
        if (liftSelf) liftForKeyboard(delta);
        else slideForKeyboard(delta);
    }

    /** Keyboard lift: the root stays put; THIS field moves to just above the
     *  keyboard while focused (never below its home y, never off the top), and
     *  back to its home y otherwise. */
    private void liftForKeyboard(float delta) {
        Stage st = getStage();
        if (st == null) return;
        // Home y is captured on the first tick with a stage; every later tick sets y from it, so
        // it isn't re-read.
        if (!baseTaken) { baseY = getY(); baseTaken = true; }
        // Clears any offset a sliding field left on the root, unless another field holds the
        // keyboard and moves the root itself.
        if (st.getRoot().getY() != 0f && (focused || focusedField == null))
            st.getRoot().setY(0f); // drop any root slide offset
        float wh = st.getViewport().getWorldHeight();
        float target = baseY;
        if (focused) {
            float keyH = SuperCat.textInput.keyboardFraction();
            // With no measured keyboard and wh = 720, this gives 0.63*720 + 8 = 461.6.
            float topClear = ((keyH <= 0f) ? 0.63f : keyH) * wh + 8f;   // 0.63 when unmeasured, + gap
            if (topClear > baseY) target = topClear;  // lift the field, HIGHER only
            // With wh = 720 and h = 52, the field's bottom stops at 664.
            float maxLift = wh - h - 4f;             // never push the field off the top edge
            if (target > maxLift) target = maxLift;
        }
        setY(target);
    }

    /** Slide the WHOLE stage up just enough to keep this field above an assumed
     *  keyboard covering 68% of the world height, eased toward the target. */
    private void slideForKeyboard(float delta) {
        Stage st = getStage();
        if (st == null) return;
        Group root = st.getRoot();
        // While another field holds the keyboard, that field moves the root.
        if (!focused && focusedField != null) return;
        float target = 0f;
        if (focused) {
            float sh = st.getViewport().getWorldHeight();   // logical world units
            Vector2 bl = localToStageCoordinates(new Vector2(0, 0));
            // Removing the current root offset keeps the target steady while the root is still
            // moving toward it.
            float bottomY = bl.y - root.getY();             // slid bottom (rest coords)
            // With sh = 720, bottomY = 200 and keepBelow = 6, the lift is 489.6 - 194 = 295.6.
            float need = 0.68f * sh - (bottomY - keepBelow); // lift so the field <-> keyboard gap is keepBelow
            // Caps the lift so the field's top plus keepAbove stays within the world height.
            float max = sh - (bl.y - root.getY() + getHeight() + keepAbove); // never push the panel off-top
            if (need > max) need = max;
            if (need > 0f) target = need;
        }
        float cy = root.getY();
        // Eases by delta*12 of the remaining gap per tick (0.2 at 60 fps) and snaps within 0.5;
        // the min stops long frames overshooting.
        root.setY(Math.abs(cy - target) < 0.5f ? target : cy + (target - cy) * Math.min(1f, delta * 12f));
    }

    public boolean remove() {
        if (focused) blur();
        Stage st = getStage();
        // Resets the root even if another field caused the slide.
        if (st != null) st.getRoot().setY(0f);
        return super.remove();
    }

    /** Drop any keyboard-slide offset (screen changes remove fields without an
     *  act() tick, so the translation must be reset explicitly). */
    public static void resetSlide(Actor any) {
        if (any != null && any.getStage() != null) any.getStage().getRoot().setY(0f);
    }

}
