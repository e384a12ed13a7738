package com.melvevio.supercat.level;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.WildUI;

/** Визуальные эффекты на герое: ауры щита/магнита, линии скорости, значок двойного прыжка.
 *  Включаются/выключаются через set(). */
public class HeroFx extends Actor {
    private final Entity hero;
    private TextureRegion magnet, shield, speed, dbl;
    private boolean onMagnet, onShield, onSpeed, onDouble;
    private float t;

    public HeroFx(Entity hero) {
        this.hero = hero;
        magnet = load("images/fx/aura_magnet.png");
        shield = load("images/fx/aura_shield.png");
        speed = load("images/fx/fx_speed.png");
        dbl = load("images/fx/fx_double.png");
    }

    /**
     * Returns null for a missing file; every draw branch checks for null, so that effect is just
     * skipped. The texture is WildUI's: loaded once, shared, and freed when the game ends.
     */
    static TextureRegion load(String path) {
        if (!Gdx.files.internal(path).exists()) {
            Gdx.app.error("WildHop", "липсва ефект: " + path);
            return null;
        }
        return new TextureRegion(WildUI.loadTexture(path));
    }

    public void set(boolean onMagnet, boolean onShield, boolean onSpeed, boolean onDouble) {
        this.onMagnet = onMagnet; this.onShield = onShield; this.onSpeed = onSpeed; this.onDouble = onDouble;
    }

    /** Границы актёра — вокруг героя; рисуется в координатах героя. */
    @Override
    public void act(float delta) {
        super.act(delta);
        t += delta;
        // Bounds are 280×240 centred on the hero; draw() places everything from hero coordinates,
        // not these bounds.
        setBounds(hero.getX() - 140, hero.getY() - 120, 280, 240);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float px = hero.getX(), py = hero.getY();
        boolean right = hero.getScaleX() > 0;

        if (onMagnet && magnet != null) {
            // Pulses between 138 and 162 px, about every 2 s.
            float s = 150 + 12 * (float) Math.sin(t * 3.2f);
            batch.setColor(1, 1, 1, 0.8f * parentAlpha);
            batch.draw(magnet, px - s / 2, py - s / 2, s, s);
        }
        if (onShield && shield != null) {
            // Smaller, slower pulse than the magnet: 126 to 138 px.
            float s = 132 + 6 * (float) Math.sin(t * 2.4f);
            batch.setColor(1, 1, 1, 0.9f * parentAlpha);
            batch.draw(shield, px - s / 2, py - s / 2, s, s);
        }
        if (onSpeed && speed != null) {             // fx_speed: линии вбок, зеркалятся по направлению, мигают
            float sw = 78, sh = sw * speed.getRegionHeight() / speed.getRegionWidth();
            // Alpha blinks between 0.55 and 0.9, period about 0.35 s.
            batch.setColor(1, 1, 1, (0.55f + 0.35f * (float) Math.abs(Math.sin(t * 9))) * parentAlpha);
            float y = py - sh / 2 - 6;
            // Facing left, the negative width mirrors the lines so they extend leftward from px -
            // 24.
            if (right) batch.draw(speed, px + 24, y, sw, sh);
            else batch.draw(speed, px - 24, y, -sw, sh);
        }
        if (onDouble && dbl != null) {              // над головой, лёгкое покачивание
            float s = 46, by = py + 58 + 4 * (float) Math.sin(t * 4);
            batch.setColor(1, 1, 1, 1 * parentAlpha);
            batch.draw(dbl, px - s / 2, by, s, s);
        }
        // Resets to opaque white, not the caller's colour, so later draws don't inherit an
        // effect's alpha.
        batch.setColor(1, 1, 1, 1);
    }
}
