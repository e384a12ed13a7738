/*
 * Shows a modal overlay where the user picks a country and reports the choice through a Pick
 * callback. The constructor builds a dimmed backdrop, a centered panel with a title, a search
 * field, None and Close buttons, and a pager with previous and next buttons. drawRows rebuilds the
 * grid of country rows from matches(), and it is called whenever the filter, the page or the
 * keyboard state changes. The fields filter and page are shared between the search callback, the
 * pager buttons, act and drawRows. Every exit runs through done, which removes the overlay before
 * it calls the callback.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;

/** Searchable country picker - a flat panel with a text field
 *  and ten entries per page (six when the keyboard is open). */
public class CountryPicker extends Group {
    /**
     * Receives either a catalog code or "" for None; it is not called when the picker is closed
     * with Close.
     */
    public interface Pick { void go(String code); }

    /**
     * Page capacity is COLS*ROWS = 10 entries normally, or COLS*ROWS_KB = 6 while the search field
     * has focus.
     */
    private static final int COLS = 2, ROWS = 5, ROWS_KB = 3;
    private final float pw = 700, ph = 420;
    private final Group panel = new Group();
    /**
     * Holds only the grid row groups, so drawRows can remove them without touching the title,
     * field or buttons on the panel.
     */
    private final ArrayList<Actor> rows = new ArrayList<Actor>();
    private final Pick pick;
    private WildField search;
    private Label pager;
    private String filter = "";
    private int page;
    /**
     * Focus state seen on the previous act call, used to detect when the keyboard opens or closes.
     */
    private boolean kbWas;

    public CountryPicker(float w, float h, final Pick pick) {
        this.pick = pick;
        setTransform(false);
        setSize(w, h);

        // dark pane over the whole screen
        Image dim = WildUI.patchFile("images/ui/panel_dark.png", 16, w, h);
        if (dim != null) { dim.getColor().a = 0.72f; addActor(dim); }
        // absorb touches
        addListener(new ClickListener() {
            // Tapping the dim area outside the panel therefore does nothing and does not close the
            // picker.
            public void clicked(InputEvent e, float x, float y) { }
        });

        panel.setTransform(false);
        panel.setSize(pw, ph);
        panel.setPosition((w - pw) / 2, (h - ph) / 2);
        Image bg = WildUI.panel(pw, ph);
        if (bg != null) panel.addActor(bg);

        Label t = WildUI.label("Choose your country", SuperCat.fontOut, WildUI.INK);
        WildUI.fit(t, pw - 40);
        t.setPosition((pw - t.getWidth()) / 2, ph - 52);
        panel.addActor(t);

        // search field + actions
        search = new WildField("Type to search...", 360, 48, TextInput.PLAIN, 24, null);
        search.keepBelow(146).keepAbove(70);
        search.onChange(new WildField.Submit() {
            // Each edit resets to the first page, because the old page number may not exist for
            // the new match list.
            public void go(String text) { filter = text.trim(); page = 0; drawRows(); }
        });
        search.setPosition(24, ph - 112);
        panel.addActor(search);
        // None sits at the right edge (x = 556); Close sits 140 px to its left (x = 416).
        button("None", 120, 48, false, pw - 144, ph - 112, new Runnable() {
            public void run() { done(""); }   // "" = clear the choice
        });
        button("Close", 120, 48, false, pw - 284, ph - 112, new Runnable() {
            public void run() { done(null); }
        });

        // grid is drawn by drawRows(); pager strip below it
        pager = WildUI.label("", SuperCat.fontUI, WildUI.MUTED);
        pager.setFontScale(0.6f);
        panel.addActor(pager);
        button("<", 70, 44, true, 24, 18, new Runnable() {
            // Clamped at 0 here; the forward button has no upper bound and relies on drawRows to
            // clamp.
            public void run() { page = Math.max(0, page - 1); drawRows(); }
        });
        button(">", 70, 44, true, pw - 94, 18, new Runnable() {
            public void run() { page++; drawRows(); }
        });
        addActor(panel);
        // search is already assigned, so the capacity check in drawRows sees the real focus state.
        drawRows();
    }

    /** Filtered country indexes for the current search string. */
    private ArrayList<Integer> matches() {
        ArrayList<Integer> m = new ArrayList<Integer>();
        String f = filter.toLowerCase();
        for (int i = 0; i < Countries.count(); i++) {
            // An empty filter keeps every entry; otherwise any one test is enough, e.g. "us" keeps
            // US by code and Australia by substring, and results stay in catalog order.
            if (f.length() != 0
                && !Countries.name(i).toLowerCase().startsWith(f)
                && !Countries.code(i).toLowerCase().equals(f)
                && !Countries.shortOf(Countries.code(i)).toLowerCase().equals(f)
                && !Countries.name(i).toLowerCase().contains(f)) continue;
            m.add(i);
        }
        return m;
    }

    private void drawRows() {
        for (Actor a : rows) a.remove();
        rows.clear();
        final ArrayList<Integer> m = matches();
        // The null check covers calls made while search is not yet assigned.
        final int cap = (search != null && search.isFocused() ? ROWS_KB : ROWS) * COLS;
        // Ceiling division with at least one page: 23 matches at 10 per page gives (23+9)/10 = 3;
        // zero matches still gives one empty page.
        int pages = Math.max(1, (m.size() + cap - 1) / cap);
        // Pulls an overshooting page, e.g. from repeated '>' taps, back to the last page; with no
        // matches this yields page 0.
        if (page >= pages) page = pages - 1;
        for (int slot = 0; slot < cap; slot++) {
            int idx = page * cap + slot;
            if (idx >= m.size()) break;
            final int ci = m.get(idx);
            int col = slot % COLS, row = slot / COLS;
            final Group r = new Group();
            r.setTransform(false);
            r.setSize(314, 42);
            // Columns sit at x = 24 and 362; row 0 is at y = 420-132-46 = 242 and each further row
            // is 46 lower, down to 58 for row 4.
            r.setPosition(24 + col * 338, ph - 132 - (row + 1) * 46);
            Image bg = WildUI.barBg(314, 42);
            if (bg != null) r.addActor(bg);
            // When no flag is returned, the row shows only the label and the name.
            TextureRegion flag = Countries.flag(Countries.code(ci));
            if (flag != null) {
                Image fi = new Image(new TextureRegionDrawable(flag));
                fi.setSize(34, 34);
                fi.setPosition(8, 4);
                r.addActor(fi);
            }
            Label code = WildUI.label(Countries.shortOf(Countries.code(ci)), SuperCat.fontUI, WildUI.INK);
            code.setFontScale(0.6f);
            code.pack();
            code.setPosition(50, (42 - code.getHeight()) / 2);
            r.addActor(code);
            Label nm = WildUI.label(Countries.name(ci), SuperCat.fontUI, WildUI.MUTED);
            nm.setFontScale(0.55f);
            WildUI.fit(nm, 208);
            nm.setPosition(98, (42 - nm.getHeight()) / 2);
            r.addActor(nm);
            r.addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) { done(Countries.code(ci)); }
            });
            panel.addActor(r);
            rows.add(r);
        }
        // The pager is re-centered after its text is set, since its width follows the text.
        WildUI.setText(pager, m.size() + " found - page " + (page + 1) + " / " + pages);
        pager.setPosition((pw - pager.getWidth()) / 2, 30);
    }

    /** Keyboard open/closed changes the page size - redraw on the change. */
    @Override
    public void act(float delta) {
        super.act(delta);
        boolean kb = search != null && search.isFocused();
        // Redraws only on a change of focus; page goes back to 0 because the page size has just
        // changed.
        if (kb != kbWas) { kbWas = kb; page = 0; drawRows(); }
    }

    /** Close the picker; code == null means cancel, "" means clear/None. */
    private void done(String code) {
        // Focus and slide state are cleared before the picker leaves the stage and before the
        // callback runs.
        WildField.blurAll();
        WildField.resetSlide(this);
        remove();
        // Close passes null, so the callback is skipped; None passes "".
        if (code != null && pick != null) pick.go(code);
    }

    private void button(String text, float w, float h, boolean green, float x, float y, final Runnable onClick) {
        Group b = new Group();
        b.setTransform(false);
        b.setSize(w, h);
        Image bg = green ? WildUI.btnGreen(w, h) : WildUI.btnGrey(w, h);
        if (bg != null) b.addActor(bg);
        Label t = WildUI.label(text, SuperCat.fontOut, WildUI.WHITE);
        WildUI.fit(t, w - 14);
        t.setPosition((w - t.getWidth()) / 2, (h - t.getHeight()) / 2 - 1);
        b.addActor(t);
        b.setPosition(x, y);
        b.addListener(new ClickListener() {
            public void clicked(InputEvent e, float px, float py) {
                // The click sound plays before the action, which may remove the whole picker.
                SuperCat.media.playSound("button.mp3");
                onClick.run();
            }
        });
        // Buttons are added to the panel, so x and y are panel coordinates, not screen
        // coordinates.
        panel.addActor(b);
    }
}
