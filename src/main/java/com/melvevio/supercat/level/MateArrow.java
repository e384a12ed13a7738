package com.melvevio.supercat.level;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.melvevio.supercat.SuperCat;

/**
 * On-screen guide pointing towards a mate who is off-screen: a small arrow clamped to the
 * screen edge along the screen centre -> mate direction, with the distance in metres.
 * The caller passes the pixel distance; it is converted to metres here.
 */
public class MateArrow extends Actor {

    private static final float SIZE = 54f, PAD = 30f;

    private final TextureRegion art;
    private final GlyphLayout layout = new GlyphLayout();

    private boolean show;
    private float angle, ax, ay, meters;

    public MateArrow() {
        art = HeroFx.load("images/ui/arrow_mate.png");
        setTouchable(Touchable.disabled);
    }

    public boolean valid() { return art != null; }

    /**
     * @param mateSX/mateSY mate's position in screen pixels
     * @param screenW/screenH stage size in pixels
     * @param pixelDist     pixel distance to the mate (64 pixels per metre)
     */
    public void aim(float mateSX, float mateSY, float screenW, float screenH, float pixelDist) {
        float minX = PAD, maxX = screenW - PAD, minY = PAD, maxY = screenH - PAD;
        // Shown only when the mate is outside the screen rectangle inset by PAD. Otherwise draw
        // returns at once.
        show = mateSX < minX || mateSX > maxX || mateSY < minY || mateSY > maxY;
        if (!show) return;
        angle = (float) Math.toDegrees(Math.atan2(mateSY - screenH / 2f, mateSX - screenW / 2f));
        // Each axis is clamped separately, so the arrow sits at the nearest point of the inset
        // rectangle. The angle is still measured from the screen centre.
        ax = Math.max(minX, Math.min(maxX, mateSX));
        ay = Math.max(minY, Math.min(maxY, mateSY));
        // 64 pixels per metre. For example, 640 px gives 10, and draw truncates it to "10m".
        meters = pixelDist / 64f;
    }

    public void hide() { show = false; }

    @Override public void draw(Batch batch, float parentAlpha) {
        if (!show || art == null) return;

        // Arrow sprite rotated towards the mate.
        batch.setColor(1f, 1f, 1f, 0.92f * parentAlpha);
        batch.draw(art, ax - SIZE / 2f, ay - SIZE / 2f, SIZE / 2f, SIZE / 2f,
                SIZE, SIZE, 1f, 1f, angle);
        batch.setColor(1f, 1f, 1f, 1f);

        // Distance label, small, under the arrow (above it if it would leave the screen).
        BitmapFont font = SuperCat.fontUI;
        if (font == null) return;
        // fontUI is shared, so its scale is saved here and restored after the label is drawn.
        float oldScale = font.getData().scaleX;
        font.getData().setScale(0.42f);
        String label = (int) meters + "m";
        layout.setText(font, label);
        float tx = ax - layout.width / 2f;
        float ty = ay - SIZE / 2f - 2f;
        // ty is the top of the text. If the label's bottom would drop below 0, it is moved above
        // the arrow instead.
        if (ty - layout.height < 0) ty = ay + SIZE / 2f + layout.height + 2f;
        font.setColor(0f, 0f, 0f, 0.6f * parentAlpha);
        font.draw(batch, label, tx + 1.5f, ty - 1.5f);
        font.setColor(1f, 0.84f, 0.35f, parentAlpha);
        font.draw(batch, label, tx, ty);
        font.getData().setScale(oldScale);
    }
}
