package com.melvevio.supercat.level;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.melvevio.games.Clip;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.Skins;
import com.melvevio.supercat.SuperCat;

/**
 * The player's cat: runs and jumps as the controls say, in the selected skin's sheet, with hit
 * points. Its anim codes (0 idle, 1 run, 2 jump, 3 hurt, 4 die) are the ones sent online.
 */
public class Hero extends Entity {

    public static final float MAX_HP = 3;
    private static final float SPEED = 360, JUMP_V = 1000, HURT_TIME = 0.5f;

    private final Clip clip;
    private int anim = -1, dir;
    private boolean jump, hurt, down, shield;
    private float hp = MAX_HP, hurtTime, clipTime, fast, safeX, safeY;

    public Hero() {
        clip = new Clip(Skins.selectedRegion(), 100, 120);
        setSize(60, 100);
        edgeUpdateLimRatio = 100;
        setAnim(0);
    }

    /** What the controls ask for: dir -1 left, 0 stand, 1 right; jump while on land. */
    public void control(int dir, boolean jump) {
        this.dir = dir;
        this.jump = jump;
    }

    @Override
    public void update(float dt) {
        clipTime += dt;
        if (hasDied()) { setVX(0); setAnim(4); return; }
        // Where a life puts the cat back: the last firm land it stood on.
        if (!isInAir() && hurtTime <= 0 && world.isSolid(getX(), getBottom() - 8)) { safeX = getX(); safeY = getY(); }
        if (fast > 0) fast -= dt;
        // A knocked back cat does not steer for 0.3 s.
        if (hurtTime > 0) hurtTime -= dt;
        if (hurtTime <= HURT_TIME - 0.3f) {
            setVX(dir * SPEED * (fast > 0 ? 1.5f : 1));
            if (dir != 0) setMoveRight(dir > 0);
        }
        if (jump && !isInAir()) {
            setVY(JUMP_V);
            SuperCat.media.playSound("jump.mp3");
        }
        setAnim(hurtTime > HURT_TIME - 0.3f ? 3 : isInAir() ? 2 : dir != 0 ? 1 : 0);
    }

    private void setAnim(int a) {
        if (a == anim) return;
        anim = a;
        RemoteHero.play(clip, a);
    }

    /**
     * Takes dmg hit points from a blow at srcX, srcY (kind 0: a plain hit), or the shield takes
     * it; then blinks a while unhurtable.
     */
    public void attackedBy(float dmg, int kind, float srcX, float srcY) {
        if (hasDied() || hurtTime > 0) return;
        if (shield) {
            shield = false;
            hurtTime = HURT_TIME - 0.3f;
            SuperCat.media.playSound("shield.mp3");
            return;
        }
        hurtTime = HURT_TIME;
        hurt = true;
        hp -= dmg;
        setV(getX() < srcX ? -260 : 260, 420);
        SuperCat.media.playSound("hurt.mp3");
        if (hp <= 0) {
            hp = 0;
            die();
        }
    }

    @Override
    public void die() { down = true; }

    @Override
    public boolean hasDied() { return down; }

    /** Gets up with full hit points on the last land it stood on (the life item). */
    public void revive() {
        down = false;
        hp = MAX_HP;
        hurtTime = HURT_TIME;
        setPosition(safeX, safeY);
        setV(0, 0);
    }

    public void setShield() { shield = true; }

    public boolean isShielded() { return shield; }

    /** Runs faster for the given seconds. */
    public void speedUp(float seconds) { fast = seconds; }

    public boolean isFast() { return fast > 0; }

    /** What a stomp takes from an enemy. */
    public float getDamage() { return 1; }

    public float getHp() { return hp; }

    /** The anim code now drawn, as sent online. */
    public int getAnim() { return anim; }

    /** True once the cat lost a hit point in this level. */
    public boolean wasHurt() { return hurt; }

    public float getBottom() { return getY() - getHeight() / 2; }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The sheet's frames stand on the box bottom; an unhurtable cat blinks.
        clip.setPosition(getX(), getY() + 4);
        clip.setScaleX(getScaleX());
        boolean blink = hurtTime > 0 && !hasDied() && (int) (hurtTime * 12) % 2 == 0;
        clip.setColor(1, 1, 1, blink ? 0.35f : getColor().a);
        clip.drawClip(batch, clipTime, parentAlpha);
        clipTime = 0;
    }
}
