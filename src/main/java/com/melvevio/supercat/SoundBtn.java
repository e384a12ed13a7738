/*
 * A 190x60 toggle that flips SuperCat.data's mute flag on each click, plays the button sound, then
 * rebuilds its children to match the new state: green with SOUND ON while not muted, grey with
 * SOUND OFF while muted.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Switches all game audio on and off (Data.setMute); green while sound is on. */
public class SoundBtn extends Group {

    private static final float W = 190, H = 60;

    public SoundBtn() {
        // Children are drawn without the group's transform, so the group cannot be scaled or
        // rotated.
        setTransform(false);
        setSize(W, H);
        build();
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                SuperCat.data.setMute(!SuperCat.data.isMuted());
                SuperCat.media.playSound("button.mp3");
                build();
            }
        });
    }

    private void build() {
        // Removes the previous look, so repeated clicks do not stack images and labels.
        clearChildren();
        boolean on = !SuperCat.data.isMuted();
        Image b = on ? WildUI.btnGreen(W, H) : WildUI.btnGrey(W, H);
        // The background image may be null; the label is still shown.
        if (b != null) addActor(b);
        Label l = WildUI.label(on ? "SOUND ON" : "SOUND OFF", SuperCat.fontOut, WildUI.WHITE);
        WildUI.fit(l, W - 20);
        // Centred in the button, one pixel lower.
        l.setPosition((W - l.getWidth()) / 2, (H - l.getHeight()) / 2 - 1);
        addActor(l);
    }
}
