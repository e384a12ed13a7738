package com.melvevio.supercat.level;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * One-shot impact burst at a world point. Drawn straight to the batch; grows and fades
 * over its life, then removes itself.
 */
public class Burst extends Actor {
    private final TextureRegion art;
    private final float x0, y0, size, life;
    private float t;

    public Burst(String asset, float cx, float cy, float size, float life) {
        this.art = HeroFx.load(asset);
        this.x0 = cx; this.y0 = cy; this.size = size; this.life = life;
        // Bounds span 2×size, which covers the largest drawn size of 1.3×size.
        setBounds(cx - size, cy - size, size * 2f, size * 2f);
    }

    public boolean valid() { return art != null; }

    @Override
    public void act(float dt) {
        super.act(dt);
        t += dt;
        if (t >= life) remove();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (art == null) return;
        float f = t / life;
        // At f=0 the art is 0.55×size and fully opaque. At f=1 it is 1.3×size and transparent.
        float s = size * (0.55f + 0.75f * f);          // grow, then fade
        batch.setColor(1f, 1f, 1f, parentAlpha * (1f - f));
        batch.draw(art, x0 - s / 2f, y0 - s / 2f, s, s);
        // Restores the batch tint so later draws are not faded.
        batch.setColor(1f, 1f, 1f, 1f);
    }
}
