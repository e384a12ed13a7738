package com.melvevio.supercat.level;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SeasonPass;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.level.enemies.Enemy;

/**
 * Boss enemy: walks toward the hero, periodically strikes, and is hurt by bones or the hero.
 *
 * Art is "titan" on level 13 and "golem" otherwise, with the states
 * idle (default) / punch / defeated. A missing image is skipped and the current pose is kept.
 */
public class Boss extends Enemy {

    /**
     * Longer than any one shown hit pose: 0.4 s flinch, 0.55 s punch.
     */
    private static final float HIT_IMMUNE = 0.7f;  // invulnerability after a hit
    private static final float STOP_DX = 105f;     // close enough → stop walking
    private static final float FACE_DX = 40f;      // turn to face the hero beyond this distance

    public static final int DEFEATED = 300;
    public static final int DROP_BONES = 301;      // fired when the phase changes

    private Image idle, punch, defeated;
    private int phase = 0;                         // 0 = healthy, 1 = mid, 2 = enraged (faster + attacks sooner)

    private float attackTime;                      // time until the next attack
    private float immuneTime;                      // post-hit invulnerability window
    private float poseTime;                        // forced punch pose timer
    private float staggerTime;                     // brief lockout after being struck

    // ---- upright sprite sized to the logic box ----
    private static final float BOX_W = 130f;
    private static final float BOX_H = 150f;
    private static final float DRAW_W = 263f;
    private static final float DRAW_H = 201.81873f;

    public Boss(Level level) {
        super(level);
        // Starting health 12 is also the divisor in healthRatio(), so change both together.
        health = 12f;
        damage = 2f;
        speed = 55f;
        rangeX = 900f;
        rangeY = 300f;
        checkHeroInterval = 0.6f;
        setSize(BOX_W, BOX_H);
        drawEdgeTol = 260f;       // big sprite — wider draw culling tolerance
        edgeUpdateLimRatio = 3f;

        String chap = level.id == SeasonPass.VULKAN_LEVEL ? "titan" : "golem";
        idle = load("images/boss/" + chap + "_idle.png");
        punch = load("images/boss/" + chap + "_punch.png");
        defeated = load("images/boss/" + chap + "_defeated.png");
        pose(idle);

        // The first attack comes 2.2 s after spawn, before the phase interval takes over.
        attackTime = 2.2f;
    }

    // Loads a pose image with Linear filtering, sized to DRAW_W×DRAW_H; null if missing or failing.
    private Image load(String path) {
        try {
            FileHandle fh = Gdx.files.internal(path);
            if (!fh.exists()) return null;
            // WildUI's shared texture, already Linear-filtered, so a replay loads nothing new.
            Texture t = WildUI.loadTexture(path);
            t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            Image img = new Image(new TextureRegion(t));
            img.setSize(DRAW_W, DRAW_H);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    // Swaps the displayed art and offsets it relative to the logic box.
    private void pose(Image img) {
        if (img == null) return;
        setImage(img);
        // The vertical offset uses BOX_H, not DRAW_H, so a pose's lower edge stays at the same
        // height whatever the art's height.
        contentY = -BOX_H / 2f;
        contentX = -DRAW_W / 2f;
    }

    /** 0..1 for the health bar. */
    public float healthRatio() { return Math.max(0f, health) / 12f; }

    @Override
    public void update(float dt) {
        super.update(dt);

        // The immunity countdown keeps running during stagger, so at 0.7 s a new hit can land
        // while the 0.8 s stagger is still on and restart it.
        if (immuneTime > 0f) immuneTime -= dt;
        if (hasDied()) return;

        // Stagger is checked before the pose timer, so a flinch (stagger 0.8 s plus pose 0.4 s)
        // holds the punch pose for about 1.2 s. Returning here also pauses the attack countdown.
        if (staggerTime > 0f) { staggerTime -= dt; setVX(0); return; }
        if (poseTime > 0f) { poseTime -= dt; setVX(0); if (poseTime <= 0f) pose(idle); return; }

        // Phase by health: above 8, above 4, then enraged (faster + attacks sooner).
        float spd = health > 8f ? 55f : health > 4f ? 78f : 100f;
        float interval = health > 8f ? 3.0f : health > 4f ? 2.2f : 1.5f;
        // Health only goes down in the shown code, so DROP_BONES fires at most twice. A hit that
        // takes health from 9 to 3 skips phase 1 and fires once.
        int newPhase = health > 8f ? 0 : health > 4f ? 1 : 2;
        if (newPhase != phase) { phase = newPhase; fireEvent(DROP_BONES); }

        // Hunt the hero while on the ground.
        Hero hero = level.getHero();
        // Only on the ground, so a jump or fall keeps its horizontal velocity.
        if (hero != null && !isInAir()) {
            float dx = hero.getX() - getX();
            // FACE_DX is below STOP_DX, so the boss stands still without turning while the hero is
            // within 40 units. This stops it flipping back and forth when the hero is right above
            // it.
            if (Math.abs(dx) > FACE_DX) setMoveRight(dx > 0);          // turn to face the cat
            boolean right = isMoveRight();
            // The edge check uses the current facing, which may be away from the hero inside
            // FACE_DX.
            if (Math.abs(dx) <= STOP_DX || edgeAhead(right)) {
                setVX(0);                                              // close enough / cliff ahead → stand still
            } else {
                setVX(right ? spd : -spd);                             // walk toward the hero
            }
        }

        // Attack when ready, showing the punch pose.
        attackTime -= dt;
        if (attackTime <= 0f) {
            // The countdown restarts with the current phase's interval: 3.0, 2.2 or 1.5 s.
            attackTime = interval;
            pose(punch);
            poseTime = 0.55f;
            setVX(0);
            fireEvent(Level.BOSS_STRIKE);
            SuperCat.media.playSound("attack.ogg", 0f, 0.8f);
        }
    }

    /** True if there's a hole just ahead in direction [right], so the boss stops instead of walking off. */
    private boolean edgeAhead(boolean right) {
        final float lead = 89f;
        float probeX = getX() + (right ? lead : -lead);
        // Probes 89 units ahead, 8 units below the point half a box height beneath getY().
        return level.isHole(probeX, getY() - BOX_H / 2f - 8f);
    }

    @Override
    public void touchHero(Hero hero) {}

    @Override
    public void attackedBy(Entity source) {
        if (hasDied()) return;

        if (immuneTime > 0) return;        // post-hit grace

        // Only bones and the hero harm it; other hits are ignored.
        float dmg;
        if (source instanceof Bone) dmg = ((Bone) source).getDamage();
        else if (source == level.getHero()) dmg = level.getHero().getDamage();
        else return;

        // Zero or negative damage returns before immunity or stagger is set.
        if (dmg <= 0) return;

        health -= dmg;
        immuneTime = HIT_IMMUNE;
        staggerTime = 0.8f;
        setVX(0);
        if (health <= 0) {
            // Clamped so healthRatio() reads exactly 0.
            health = 0f;
            pose(defeated);
            die();
            // Gravity off and velocity zero hold the body where it fell.
            noGravity = true;
            setV(0, 0);
            fireEvent(DEFEATED);
            SuperCat.media.playSound("enemy_die.ogg", 0f, 0.9f);
        } else {
            pose(punch);                    // flinch
            poseTime = 0.4f;
            SuperCat.media.playSound("enemy_hit.ogg", 0f, 0.8f);
        }
    }

    @Override public void onSkipUpdate(float dt) {}
}
