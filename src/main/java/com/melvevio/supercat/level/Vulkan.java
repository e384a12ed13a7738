/*
 * Turns map objects into lava, geyser and falling-ember hazards, applies them to the hero each
 * frame, and draws them. add parses a map object's type, rectangle and properties into a Hazard
 * record. tick advances each record's timer and armed flag and tests one hero point against its
 * box. draw reads the same timers and flags, so it shows the state the last tick produced.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.melvevio.supercat.SuperCat;

import java.util.ArrayList;

/**
 * Three kinds of wild hazard:
 *   - LAVA      : persistent pool, touching it deals damage (cooldown-gated)
 *   - GEYSER    : erupts upward on an interval, flinging the hero
 *   - EMBER     : embers rain down periodically and hurt the hero on contact unless shielded
 */
public class Vulkan extends Actor {

    private static final int LAVA = 0;
    private static final int GEYSER = 1;
    private static final int EMBER = 2;

    private final Level level;
    private final ArrayList<Hazard> list = new ArrayList<Hazard>();

    private final TextureRegion lavaArt;
    private final TextureRegion sparkArt;
    private float anim;
    /**
     * One cooldown is shared by every lava pool, so standing in two overlapping pools still deals
     * at most one hit per LAVA_TICK seconds.
     */
    private float lavaCool;

    private static final float LAVA_TICK = 0.6f;

    public Vulkan(Level level) {
        this.level = level;
        setTouchable(Touchable.disabled);
        lavaArt = HeroFx.load("images/fx/lava.png");
        sparkArt = HeroFx.load("images/fx/ember.png");
    }

    /**
     * Any type other than the three known names returns false and stores nothing.
     */
    public boolean add(String type, Rectangle r, MapProperties p) {
        Hazard h = new Hazard();
        h.box.set(r);
        if (type.equals("lava_pool")) {
            h.kind = LAVA;
            float w = num(p, "width", 1f);
            // A width above 1 is read as a tile count, so width 3 gives 192 pixels; 1 or less
            // keeps the map rectangle's own width.
            if (w > 1) h.box.width = w * 64; // tile-count -> pixels
        } else if (type.equals("geyser")) {
            h.kind = GEYSER;
            h.period = num(p, "period", 2.4f);
            h.force = num(p, "force", 440f);
            h.box.height = 64 * 2.2f; // burst column height
        } else if (type.equals("falling_ember")) {
            h.kind = EMBER;
            h.period = num(p, "interval", 1.6f);
            h.box.height = 64 * 8f; // descent range
        } else {
            return false;
        }
        h.phase = h.period * 0.5f;
        list.add(h);
        Gdx.app.log("WildHop", "ВУЛКАН: " + type + " x=" + h.box.x + " y=" + h.box.y
                + " w=" + h.box.width + " h=" + h.box.height);
        return true;
    }

    /**
     * Any property value is parsed through its toString, so a missing, non-numeric or unparsable
     * value falls back to the default.
     */
    private static float num(MapProperties p, String k, float def) {
        Object o = p.get(k);
        if (o == null) return def;
        try {
            return Float.parseFloat(o.toString());
        } catch (Exception e) {
            return def;
        }
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void tick(float dt, Hero hero) {
        anim += dt;
        if (lavaCool > 0) lavaCool -= dt;
        // The cooldown and animation clock keep running with no live hero, but geyser and ember
        // timers stop until the hero is back.
        if (hero == null || hero.hasDied()) return;
        float cx = hero.getX();
        // Every containment test uses this single point, the hero's x and bottom edge, not the
        // hero's full bounds.
        float ly = hero.getBottom();

        for (int i = 0; i < list.size(); i++) {
            Hazard h = list.get(i);
            if (h.kind == LAVA) {
                // persistent damage zone: feet dipping into the pool
                if (lavaCool <= 0 && h.box.contains(cx, ly) && !hero.isShielded()) {
                    lavaCool = LAVA_TICK;
                    hero.attackedBy(1f, 0, cx, h.box.y + h.box.height);
                    SuperCat.media.playSound("hit.mp3");
                }
            } else if (h.kind == GEYSER) {
                h.timer += dt;
                // Each cycle re-arms the geyser once; with the default period 2.4 the launch
                // window is the first 0.84 s, and clearing armed after a launch allows one launch
                // per cycle.
                if (h.timer >= h.period) {
                    h.timer = 0;
                    h.armed = true;
                }
                // launch only during the early part of the cycle, and only if the hero is on it
                if (h.armed && h.timer < h.period * 0.35f && h.box.contains(cx, ly)) {
                    h.armed = false;
                    hero.setVY(h.force);
                    SuperCat.media.playSound("jump.mp3");
                }
            } else if (h.kind == EMBER) {
                h.timer += dt;
                if (h.timer >= h.period) {
                    h.timer = 0;
                    h.armed = true;
                }
                float dropTime = h.period * 0.5f;
                // t runs from 0 to 1 over the first half of the cycle; with interval 1.6 and
                // height 512, a timer of 0.4 gives t = 0.5 and an ember at box.y + 256.
                float t = h.timer / dropTime;
                if (h.armed && t <= 1f) {
                    float ey = h.box.y + h.box.height * (1f - t);
                    float ex = h.box.x + h.box.width / 2;
                    // The ember hits when within 34 px horizontally and 30 px vertically of a
                    // point 24 px above the hero's bottom; clearing armed then hides it until the
                    // next cycle.
                    if (!hero.isShielded()
                            && Math.abs(cx - ex) < 34
                            && Math.abs(ly + 24 - ey) < 30) {
                        h.armed = false;
                        hero.attackedBy(1f, 0, cx, ey);
                        SuperCat.media.playSound("hit.mp3");
                    }
                }
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        final TextureRegion lava = lavaArt;
        final TextureRegion ember = sparkArt;

        for (int i = 0; i < list.size(); i++) {
            Hazard h = list.get(i);
            if (h.kind == LAVA && lava != null) {
                // Pool height pulses 6% around 26 px, about 24.4 to 27.6, with the index
                // offsetting the phase so pools do not pulse together.
                float th = 26f * (1f + 0.06f * (float) Math.sin(anim * 2.2 + i));
                batch.draw(lava, h.box.x, h.box.y, h.box.width, th);
            } else if (h.kind == GEYSER && ember != null) {
                // The 0.1 floor avoids dividing by a zero period; the burst rises and falls to
                // full column height over the same first 35% in which tick can launch the hero.
                float cycle = h.timer / Math.max(0.1f, h.period);
                if (cycle < 0.35f) {
                    float burst = (float) Math.sin(cycle / 0.35f * Math.PI) * h.box.height;
                    batch.setColor(1, 1, 1, 0.85f);
                    batch.draw(ember, h.box.x + 8, h.box.y, h.box.width - 16, burst);
                    batch.setColor(1, 1, 1, 1);
                }
            } else if (h.kind == EMBER && ember != null) {
                float dropTime = h.period * 0.5f;
                float t = h.timer / Math.max(0.1f, dropTime);
                if (h.armed && t <= 1f) {
                    float ey = h.box.y + h.box.height * (1f - t);
                    float ex = h.box.x + h.box.width / 2;
                    batch.draw(ember, ex - 14, ey - 14, 28, 28);
                }
            }
        }
    }

    /**
     * One record per map object; lava reads only kind and box.
     */
    private static class Hazard {
        int kind;
        Rectangle box = new Rectangle();
        float period;
        float force;
        float timer;
        float phase;
        boolean armed = true;
    }
}
