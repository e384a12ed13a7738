package com.melvevio.supercat;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/** Text that may carry colour emoji, built as a small group of its own: the
 *  plain runs are drawn as Labels and every emoji becomes a small Image,
 *  laid out left to right on one line, cut at maxWidth. */
public class EmojiText {

    public static Group build(String text, BitmapFont font, Color color,
                              float fontScale, float maxWidth) {
        Group group = new Group();
        group.setTransform(false);
        if (text == null) text = "";
        // The emoji edge is the line height (cap height x 1.6) plus 5%. For example, a cap height
        // of 20 at scale 1 gives 32 x 1.05 = 33.6.
        float emoji = font.getCapHeight() * fontScale * 1.6f * 1.05f;
        StringBuilder run = new StringBuilder();
        float x = 0;
        int at = 0;
        // Runs one step past the end so the last plain run still gets flushed.
        while (at <= text.length()) {
            boolean end = at == text.length();
            Emoji.Hit hit = end ? null : Emoji.match(text, at);
            if (end || hit != null) {
                if (run.length() > 0) {
                    Label label = WildUI.label(run.toString(), font, color);
                    label.setFontScale(fontScale);
                    label.pack();
                    if (x + label.getWidth() > maxWidth) {
                        float room = Math.max(0, maxWidth - x);
                        // With less than 12 px left, this run and everything after it is dropped.
                        if (room < 12) break;
                        WildUI.fit(label, room);
                    }
                    label.setPosition(x, 0);
                    group.addActor(label);
                    x += label.getWidth() + 1;
                    run.setLength(0);
                }
                // An emoji that would cross maxWidth ends the line, and nothing after it is drawn.
                if (end || x + emoji > maxWidth) break;
                Image image = new Image(new TextureRegionDrawable(hit.region));
                image.setSize(emoji, emoji);
                // sit a touch low, where capital letters stand
                image.setPosition(x, -emoji * 0.18f);
                group.addActor(image);
                x += emoji + 2;
                at += hit.chars;
            } else {
                int codePoint = text.codePointAt(at);
                run.appendCodePoint(codePoint);
                at += Character.charCount(codePoint);
            }
        }
        // The width is where drawing stopped, including the trailing 1 or 2 px gap.
        group.setSize(x, font.getCapHeight() * fontScale * 1.6f);
        return group;
    }
}
