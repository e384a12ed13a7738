/*
 * Draws one decoration sprite on the hero, chosen by name through Decor.Item, which supplies slot,
 * size and offset. The constructor resolves the image (a worn_ variant first, then the plain one)
 * and derives the drawn height from its aspect ratio. Each frame act() re-centres the bounds on
 * the hero and, for slot 3, samples trail positions into a ring buffer. draw() then places one
 * sprite offset by the hero's facing, or for slot 3 renders the buffered trail.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.Decor;
import com.melvevio.supercat.WildUI;

/** Рисование украсы на коте. Позиция и размер — из Decor.Item. */
public class HeroDecor extends Actor {
    private final Entity hero;
    private final Decor.Item item;
    private final int slot;
    private TextureRegion art;
    private float w, h;

    public HeroDecor(Entity hero, String name) {
        this.hero = hero;
        this.item = Decor.get(name);
        // A slot of -1 marks an unknown name, so valid() reports false for it.
        this.slot = item != null ? item.slot : -1;

        // сначала worn_-спрайт (images/decor/worn_*); иначе — из decor/
        String path = "images/decor/worn_" + name + ".png";
        if (!Gdx.files.internal(path).exists()) path = "images/decor/" + name + ".png";
        if (item != null && Gdx.files.internal(path).exists()) {
            // WildUI's shared texture, already Linear-filtered and loaded once per file.
            Texture t = WildUI.loadTexture(path);
            art = new TextureRegion(t);
        } else if (item != null) {
            Gdx.app.error("WildHop", "липсва украса: " + path);
        }
        w = item == null ? 0 : item.size;
        // Keeps the image's aspect ratio: with size 40 and a 100×50 region, h = 40*50/100 = 20.
        // Without art, h falls back to w.
        h = art != null ? w * art.getRegionHeight() / art.getRegionWidth() : w;
    }

    public boolean valid() { return art != null && slot >= 0; }

    // Шлейф (накидка) — след позиций
    private static final int TRAIL_N = 10;
    private final float[] tx = new float[TRAIL_N], ty = new float[TRAIL_N];
    /**
     * tHead starts at -1, so the first sample lands in index 0. tCount grows up to TRAIL_N and
     * then stays there as old entries are overwritten.
     */
    private int tHead = -1, tCount;
    private float tTimer;

    /** Границы актёра — вокруг героя (как у HeroFx). Для шлейфа копим позиции. */
    @Override
    public void act(float delta) {
        super.act(delta);
        setBounds(hero.getX() - 160, hero.getY() - 120, 320, 240);
        if (slot == 3) {                            // шлейф — append истории позиций
            // Samples at most once per 0.06 s, so ten entries span roughly 0.6 s of movement.
            // Zeroing the timer drops any overshoot.
            if ((tTimer += delta) < 0.06f) return;
            tTimer = 0;
            tHead = (tHead + 1) % TRAIL_N;
            boolean right = hero.getScaleX() > 0;
            tx[tHead] = hero.getX() + (right ? item.ox : -item.ox);
            ty[tHead] = hero.getY() + item.oy;
            if (tCount < TRAIL_N) tCount++;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (art == null || hero == null) return;
        if (slot == 3) { // шлейф-накидка: затухающая серия кадров позади героя
            drawTrail(batch);
            return;
        }
        // смещение зеркалится вместе с котом
        boolean right = hero.getScaleX() > 0;
        float x = hero.getX() + (right ? item.ox : -item.ox);
        float y = hero.getY() + item.oy;
        batch.draw(art, x - w / 2, y - h / 2, w, h);
    }

    private void drawTrail(Batch batch) {
        Color c = batch.getColor();
        float r = c.r, g = c.g, b = c.b, a = c.a;
        for (int i = 0; i < tCount; i++) {
            // Walks backwards from the newest sample; adding 2*TRAIL_N keeps the modulo
            // non-negative, e.g. tHead 2, i 5 → (2-5+20)%10 = 7.
            int idx = (tHead - i + TRAIL_N * 2) % TRAIL_N;
            float f = 1f - i / (float) TRAIL_N;     // 1 (голова) → 0 (хвост)
            // The oldest entry (i=9, f=0.1) is drawn at 0.505·w as a square, ignoring h.
            float sz = w * (0.45f + 0.55f * f);     // сужается к хвосту
            batch.setColor(r, g, b, a * 0.85f * f);
            batch.draw(art, tx[idx] - sz / 2, ty[idx] - sz / 2, sz, sz);
        }
        // Restores the batch colour so later draws are not faded.
        batch.setColor(r, g, b, a);
    }
}
