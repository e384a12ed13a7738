package com.melvevio.supercat.level.enemies;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.melvevio.games.Clip;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.level.Bone;
import com.melvevio.supercat.level.Hero;
import com.melvevio.supercat.level.Level;

/**
 * A foe of the level. It patrols, turning at walls and edges (a flyer about where it was put),
 * and every checkHeroInterval turns to a hero within rangeX/rangeY. Touching it hurts the hero;
 * the hero's stomp or a bone takes health, and at none it drops out of the level.
 */
public class Enemy extends Entity {

    private static final int[] WALK = {0, 1, 2, 3};

    public float health = 1, damage = 1, speed = 90, rangeX = 400, rangeY = 150, checkHeroInterval = 0.5f;
    protected final Level level;
    private Clip clip;
    private boolean flyer;
    private float checkTime, clipTime, homeX = Float.NaN;

    /** An enemy that draws its own art (the boss). */
    public Enemy(Level level) {
        this.level = level;
    }

    /** A map enemy: variant 1 walks, 2 walks slower and takes two stomps, 3 flies; art by biome. */
    public Enemy(Level level, int variant) {
        this(level);
        int fw = variant == 3 ? 130 : 80, fh = variant == 2 ? 84 : 80;
        clip = new Clip(EnemyArt.sheet(level.id, variant), fw, fh);
        clip.setFPS(8);
        clip.playFrames(WALK, true);
        setSize(fw - 24, fh - 12);
        flyer = variant == 3;
        noGravity = flyer;
        setNoLandCollision(flyer);
        if (variant == 2) { health = 2; speed = 60; }
        if (flyer) speed = 120;
    }

    @Override
    public void update(float dt) {
        clipTime += dt;
        if (hasDied()) return;
        Hero hero = level.getHero();
        if ((checkTime -= dt) <= 0) {
            checkTime = checkHeroInterval;
            if (hero != null && !hero.hasDied() && Math.abs(hero.getX() - getX()) < rangeX
                    && Math.abs(hero.getY() - getY()) < rangeY) setMoveRight(hero.getX() > getX());
        }
        boolean right = isMoveRight();
        float ahead = getX() + (right ? 1 : -1) * (getWidth() / 2 + 4);
        if (Float.isNaN(homeX)) homeX = getX();
        if (flyer ? Math.abs(ahead - homeX) > 200 && ahead > homeX == right
                : !isInAir() && (!level.isHole(ahead, getY()) || level.isHole(ahead, getY() - getHeight() / 2 - 8)))
            setMoveRight(!right);
        setVX(isMoveRight() ? speed : -speed);
    }

    /** Far from the hero it stands still; once beaten it is gone. */
    @Override
    public void onSkipUpdate(float dt) {
        setVX(0);
        if (hasDied()) world.removeEntity(this);
    }

    /** The hero ran into it. */
    public void touchHero(Hero hero) {
        if (!hasDied()) hero.attackedBy(damage, 0, getX(), getY());
    }

    /** Struck by the hero (a stomp) or a thrown bone. */
    public void attackedBy(Entity source) {
        if (hasDied()) return;
        health -= source instanceof Bone ? ((Bone) source).getDamage() : level.getHero().getDamage();
        if (health > 0) {
            SuperCat.media.playSound("enemy_hit.ogg");
            return;
        }
        die();
        setNoCollision(true);
        setNoLandCollision(true);
        noGravity = false;
        setVY(300);
        SuperCat.media.playSound("enemy_die.ogg");
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (clip == null) { super.draw(batch, parentAlpha); return; }
        clip.setPosition(getX(), getY() + 6);
        clip.setScaleX(getScaleX());
        clip.setColor(1, 1, 1, hasDied() ? 0.5f : getColor().a);
        clip.drawClip(batch, clipTime, parentAlpha);
        clipTime = 0;
    }
}
