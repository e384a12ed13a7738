package com.melvevio.supercat.level;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Pool;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SuperCat;

/**
 * A launcher's missile: it leaves straight up, then turns after the hero, nose along its flight,
 * and goes back to the level's pool (REMOVE) when its fuel is out or it is far away.
 */
public class Missile extends Entity implements Pool.Poolable {

    public static final int REMOVE = 1;
    private static final float SPEED = 380, TURN = 2.2f, FUEL = 5;

    private final Level level;
    private float time;

    public Missile(Level level) {
        this.level = level;
        setImage(SuperCat.createImage("missile"));
        setSize(28, 28);
        noGravity = true;
        setNoLandCollision(true);
        edgeUpdateLimRatio = 1.5f;
    }

    /** Armed and off, from where the launcher put it. */
    public void start() {
        time = 0;
        SuperCat.media.playSound("missile.mp3");
    }

    @Override
    public void update(float dt) {
        time += dt;
        if (time > FUEL) { fireEvent(REMOVE); return; }
        Hero h = level.getHero();
        float a = MathUtils.atan2(getVY(), getVX());
        if (time > 0.5f && !h.hasDied()) {
            // Turns towards the hero by at most TURN radians a second.
            float d = MathUtils.atan2(h.getY() - getY(), h.getX() - getX()) - a;
            d = (d + MathUtils.PI * 3) % MathUtils.PI2 - MathUtils.PI;
            a += MathUtils.clamp(d, -TURN * dt, TURN * dt);
            setV(MathUtils.cos(a) * SPEED, MathUtils.sin(a) * SPEED);
        }
        setRotation(a * MathUtils.radDeg);
    }

    @Override
    public void onSkipUpdate(float dt) { fireEvent(REMOVE); }

    @Override
    public void reset() {
        time = 0;
        setV(0, 0);
        setRotation(0);
    }
}
