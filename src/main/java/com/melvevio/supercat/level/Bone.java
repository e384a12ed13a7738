package com.melvevio.supercat.level;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SuperCat;

/** A bone the boss shakes loose: it falls and lies until the hero picks it up and throws it. */
public class Bone extends Entity {

    private boolean thrown;
    private float life;

    public Bone() {
        Image img = SuperCat.createImage("bone");
        setImage(img);
        setSize(img.getWidth(), img.getHeight());
    }

    public float getDamage() { return 3; }

    public boolean isThrown() { return thrown; }

    /** Flies straight at the point, spinning; gone after a while if it hits nothing. */
    public void throwAt(float x, float y) {
        thrown = true;
        noGravity = true;
        setNoLandCollision(true);
        float dx = x - getX(), dy = y - getY(), d = Math.max(1, (float) Math.sqrt(dx * dx + dy * dy));
        setV(dx / d * 900, dy / d * 900);
        life = 1.5f;
        SuperCat.media.playSound("throw.mp3");
    }

    @Override
    public void update(float dt) {
        if (!thrown) return;
        setRotation(getRotation() + 720 * dt);
        if ((life -= dt) < 0) world.removeEntity(this);
    }

    @Override
    public void onSkipUpdate(float dt) {
        if (thrown) world.removeEntity(this);
    }
}
