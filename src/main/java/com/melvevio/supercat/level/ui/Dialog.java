/*
 * A full-screen overlay that takes every tap on it, with an optional dim shade and a centred
 * panel. setBgSize must run before titleText and before any content is placed with contentX,
 * contentY or contentWidth, because those read the panel size and position it stores. Buttons send
 * their code to the Listener set at the moment of the click.
 */
package com.melvevio.supercat.level.ui;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;

/**
 * A full-screen modal: taps never reach what is behind it. setBgSize adds a centred panel under a
 * dim shade; its buttons report their code to the listener.
 */
public class Dialog extends Group {

    public interface Listener {
        void onButton(Dialog dialog, int code);
    }

    /** Padded content area inside the panel: bottom left and width. */
    protected float contentX, contentY, contentWidth;
    private float bgX, bgY, bgW, bgH;
    private Listener listener;

    public Dialog(float screenWidth, float screenHeight) {
        setSize(screenWidth, screenHeight);
        // The group is as big as the screen and touchable, so a tap no child takes still hits the
        // dialog rather than the actors beneath it.
        setTouchable(Touchable.enabled);
    }

    public void setListener(Listener l) { listener = l; }

    public void setBgSize(float w, float h) {
        // The shade is added first and the panel second, so the title and buttons added later draw
        // over both. If either image is null it is left out.
        Image dim = WildUI.panelDark(getWidth(), getHeight());
        if (dim != null) { dim.setColor(0, 0, 0, 0.6f); addActor(dim); }
        bgW = w;
        bgH = h;
        bgX = (getWidth() - w) / 2;
        bgY = (getHeight() - h) / 2;
        Image bg = WildUI.panel(w, h);
        if (bg != null) { bg.setPosition(bgX, bgY); addActor(bg); }
        // There is a 30-pixel margin on every side: a 600-wide panel gives contentWidth 540.
        contentX = bgX + 30;
        contentY = bgY + 30;
        contentWidth = w - 60;
    }

    public void titleText(String text) {
        Label l = WildUI.label(text, SuperCat.font64, WildUI.INK);
        l.setFontScale(0.6f);
        WildUI.fit(l, bgW - 40);
        // The title is fitted to 40 less than the panel width, centred, and placed 20 below the
        // panel's top edge.
        l.setPosition(bgX + (bgW - l.getWidth()) / 2, bgY + bgH - l.getHeight() - 20);
        addActor(l);
    }

    public void button(String text, float x, float y, float w, float h, boolean primary, final int code) {
        Group g = new Group();
        g.setTransform(false);
        g.setSize(w, h);
        Image b = primary ? WildUI.btnGreen(w, h) : WildUI.btnGrey(w, h);
        if (b != null) g.addActor(b);
        Label l = WildUI.label(text, SuperCat.fontOut, WildUI.WHITE);
        WildUI.fit(l, w - 20);
        l.setPosition((w - l.getWidth()) / 2, (h - l.getHeight()) / 2 - 1);
        g.addActor(l);
        g.setPosition(x, y);
        g.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float ex, float ey) {
                SuperCat.media.playSound("button.mp3");
                // The listener is read at click time, so setListener may come after the buttons.
                // With no listener set, a click only plays the sound.
                if (listener != null) listener.onButton(Dialog.this, code);
            }
        });
        addActor(g);
    }
}
