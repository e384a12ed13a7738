/*
 * Stationary entity that fires missiles on a repeating random timer, as long as the level's hero
 * has not died. Each shot takes a missile from the level, places it at the launcher, registers it
 * with the level and starts it with a rotation of 90 and a vertical speed of 600.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SuperCat;

public class MissileLauncher extends Entity {


    /**
     * The first shot comes after a random delay in [0, 5) seconds, so launchers created together
     * do not all fire at once.
     */
    private float missileTime = (float)(Math.random()*5);
    private Level level;

    public MissileLauncher(Level level) {
        this.level = level;
        setNoCollision(true);
        setNoLandCollision(true);
        noGravity = true;

        Image img = SuperCat.createImage("missile_launcher");
        setImage(img);
        setSize(img.getWidth(),img.getHeight());
        edgeUpdateLimRatio = 1.25f;
    }


    @Override
    public void update(float dt) {
        missileTime -= dt;
        if (missileTime <= 0) {
            // The timer is reset to 4–7 seconds before the hero check, so it keeps cycling after
            // the hero dies but fires nothing.
            missileTime = (float)(Math.random()*3 + 4);
            if (!level.getHero().hasDied()) {
                Missile missile = level.getMissile();
                missile.setPosition(getX(), getY());
                level.addMissile(this, missile);
                missile.setRotation(90);
                missile.setVY(600);
                missile.start();
            }
        }
    }
}
