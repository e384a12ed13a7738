/*
 * Draws a nickname centred on the hero's x and 62 pixels above its y, using the shared UI font at
 * half scale. A dark shadow is drawn 1.5 pixels down and right, then a white copy on top.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.melvevio.supercat.SuperCat;

/** The on-screen nickname hovering above the hero's head. */
public class NickTag extends Actor {

    private final Hero hero;
    private final String nick;
    private final GlyphLayout layout = new GlyphLayout();

    public NickTag(Hero hero, String nick) {
        this.hero = hero;
        // A null nick is stored as empty, so draw can skip it with a length check instead of a
        // null check.
        this.nick = nick == null ? "" : nick;
    }

    @Override public void draw(Batch batch, float parentAlpha) {
        if (nick.length() == 0 || hero == null) return;
        BitmapFont font = SuperCat.fontUI;
        if (font == null) return;
        // The font is shared, so its scale is saved here and restored after drawing, leaving other
        // users' scale unchanged.
        float oldScale = font.getData().scaleX;
        font.getData().setScale(0.5f);
        layout.setText(font, nick);
        float x = hero.getX() - layout.width / 2f;
        float y = hero.getY() + 62f;
        font.setColor(0f, 0f, 0f, 0.55f * parentAlpha);
        font.draw(batch, nick, x + 1.5f, y - 1.5f);
        font.setColor(1f, 1f, 1f, 1f * parentAlpha);
        font.draw(batch, nick, x, y);
        font.getData().setScale(oldScale);
    }
}
