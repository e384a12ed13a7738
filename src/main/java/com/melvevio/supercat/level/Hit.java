/*
 * A pooled hit entity that ignores gravity and collisions and lives 0.1 s. update() counts that
 * time down, then removes it from the world and frees it to its pool. A skipped update does the
 * same at once.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.utils.Pool;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SuperCat;

public class Hit extends Entity implements Pool.Poolable {

    private float time; // seconds
    private final Pool<Hit> pool;

    public Hit(Pool<Hit> pool) {
        this.pool = pool;

        setImage(SuperCat.createImage("hit"));
        setNoLandCollision(true);
        setNoCollision(true);
        noGravity = true;
        reset();
    }

    @Override
    public void onSkipUpdate(float delta) {
        world.removeEntity(this);
        pool.free(this);
    }

    @Override
    public void update(float delta) {
        time -=delta;
        if (time < 0) {
            world.removeEntity(this);
            pool.free(this);
        }
    }

    @Override
    public void reset() {
        // Resets the lifetime when the entity is taken from the pool again.
        time = 0.1f;
    }
}
