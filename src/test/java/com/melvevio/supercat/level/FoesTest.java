/*
 * Plays levels through Headless and checks what enemies, the boss, power-ups and lava do to the
 * cat. Small helpers find actors of a class anywhere in the stage tree and advance a level by
 * fixed 1/60 s frames. Others put the hero on, beside or inside a target, or tap a power-up's icon
 * through the screen's touch handlers. Each test opens a level with LevelTest.show, moves the cat
 * with these helpers and renders. It then reads the hero, the entities and SuperCat.data, the save
 * data that all tests share, with level work going through Headless.run or Headless.get.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.Headless;
import com.melvevio.supercat.Items;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.level.enemies.Enemy;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FoesTest {

    /** Every actor of that class in the level's stage. */
    static <T> List<T> all(Level l, Class<T> c) {
        // Searches the whole tree depth first, each group before its children, so get(0) is the
        // first match in that order; an empty result means no match, and callers that call get(0)
        // on it throw.
        return Headless.get(() -> {
            List<T> found = new ArrayList<>();
            collect(l.getStage().getRoot(), c, found);
            return found;
        });
    }

    private static <T> void collect(Group g, Class<T> c, List<T> found) {
        for (Actor a : g.getChildren()) {
            // An actor that matches and is also a Group is both kept and searched, so matching
            // actors nested inside it are found too.
            if (c.isInstance(a)) found.add(c.cast(a));
            if (a instanceof Group) collect((Group) a, c, found);
        }
    }

    static void frames(Level l, int n) {
        // A fixed step ties results to the frame count: 60 frames are one simulated second, and n
        // of 0 renders nothing.
        Headless.run(() -> { for (int i = 0; i < n; i++) l.render(1 / 60f); });
    }

    /** Puts the cat just above the entity's top, coming down. */
    static void dropOn(Level l, Entity e) {
        Headless.run(() -> {
            Hero h = l.getHero();
            // Positions are treated as centres: enemy y 100, height 40 and cat height 60 give 160,
            // so the cat's bottom is at 130, 10 above the enemy's top at 120.
            h.setPosition(e.getX(), e.getY() + e.getHeight() / 2 + h.getHeight() / 2 + 10);
            // A downward speed of 200, so the next frames bring the cat down onto the entity's
            // top.
            h.setVY(-200);
        });
    }

    /** The cat standing beside the entity, touching it from the left. */
    static void besides(Level l, Entity e) {
        Headless.run(() -> {
            Hero h = l.getHero();
            // The cat's centre goes 20 left of the entity's left edge, with the two bottoms level;
            // the cat reaches the entity only if its half width is at least 20.
            h.setPosition(e.getX() - e.getWidth() / 2 - 20, e.getY() - e.getHeight() / 2 + h.getHeight() / 2);
        });
    }

    /** The first map object of that type in the level's map. */
    static Rectangle object(int id, String type) {
        return Headless.get(() -> {
            // Loads the TMX from disk on each call, apart from the running level, and returns the
            // first object on layer objects whose type property matches, or null when none does; a
            // match that is not a rectangle object throws ClassCastException.
            TiledMap m = new TmxMapLoader().load("maps/level" + id + ".tmx");
            for (MapObject o : m.getLayers().get("objects").getObjects())
                if (type.equals(o.getProperties().get("type"))) return ((RectangleMapObject) o).getRectangle();
            return null;
        });
    }

    /** The cat standing on the bottom of the rectangle, in its middle. */
    static void standAt(Level l, Rectangle r) {
        // The rectangle's x and y are its lower-left corner; a rectangle at x 100, width 64 puts
        // the cat's centre at 132, with its bottom on the rectangle's bottom.
        Headless.run(() -> l.getHero().setPosition(r.x + r.width / 2, r.y + l.getHero().getHeight() / 2));
    }

    @Test
    public void aStompBeatsAnEnemyWhileRunningIntoOneHurts() {
        Level l = LevelTest.show(4);
        List<Enemy> foes = all(l, Enemy.class);
        // Two are needed: the first is stomped, the second walked into.
        assertTrue(foes.size() >= 2);
        Enemy a = foes.get(0), b = foes.get(1);
        // -1 when the mission is not among today's, which is why the count is checked only when
        // kills is 0 or more.
        int kills = LevelTest.mission(SuperCat.data, "m_enemies");
        dropOn(l, a);
        frames(l, 10);
        assertTrue(a.hasDied());
        // A stomp leaves the cat at full health and sends it upward.
        assertEquals(Hero.MAX_HP, l.getHero().getHp(), 0);
        assertTrue(l.getHero().getVY() > 0);
        if (kills >= 0) assertEquals(kills + 1, LevelTest.mission(SuperCat.data, "m_enemies"));
        // One simulated second passes before the cat is put beside the second enemy.
        frames(l, 60);
        besides(l, b);
        frames(l, 2);
        assertFalse(b.hasDied());
        // A side contact costs exactly 1 hp and leaves that enemy alive.
        assertEquals(Hero.MAX_HP - 1, l.getHero().getHp(), 0);
    }

    @Test
    public void theBossStrikesDropsBonesTakesThemAndPaysOnce() {
        Level l = LevelTest.show(12);
        Boss boss = all(l, Boss.class).get(0);
        Rectangle exit = object(12, "exit");
        // The exit stays shut while the boss stands.
        standAt(l, exit);
        frames(l, 2);
        assertNull(Headless.label("LEVEL COMPLETE"));
        // A stomp below 9 health shakes two bones loose; one thrown at it takes 3.
        Headless.run(() -> boss.health = 9);
        dropOn(l, boss);
        frames(l, 3);
        // The stomp takes 1: 9 becomes 8.
        assertEquals(8, boss.health, 0);
        // The cat goes 450 left of the boss at its current height, then 100 frames pass before the
        // bones are counted.
        Headless.run(() -> l.getHero().setPosition(boss.getX() - 450, l.getHero().getY()));
        frames(l, 100);
        List<Bone> bones = all(l, Bone.class);
        assertEquals(2, bones.size());
        besides(l, bones.get(0));
        frames(l, 70);
        // 70 frames after the cat is put beside a bone, health is 8 minus 3.
        assertEquals(5, boss.health, 0);
        // Standing in front of it, the cat takes its blow (2) when it attacks.
        float hp = l.getHero().getHp();
        besides(l, boss);
        // Renders until the cat's hp changes, for at most 300 frames (5 s), so the wait follows
        // the attack rather than a fixed frame count.
        Headless.run(() -> { for (int i = 0; i < 300 && l.getHero().getHp() == hp; i++) l.render(1 / 60f); });
        assertEquals(hp - 2, l.getHero().getHp(), 0);
        // Beaten: the reward once, and the exit opens.
        int coins = Headless.get(SuperCat.data::getCoins);
        boolean paidBefore = Headless.get(SuperCat.data::bossRewardTaken);
        Headless.run(() -> boss.health = 1);
        dropOn(l, boss);
        frames(l, 3);
        assertTrue(boss.hasDied());
        // 100 coins only if the reward was not taken earlier in this save, otherwise nothing, so
        // the check holds on a fresh or a used save.
        assertEquals(paidBefore ? 0 : 100, Headless.get(SuperCat.data::getCoins) - coins);
        assertTrue(Headless.get(SuperCat.data::bossRewardTaken));
        standAt(l, exit);
        frames(l, 2);
        assertNotNull(Headless.label("LEVEL COMPLETE"));
        // The managed texture count after the first fight, compared again after the replay.
        int textures = Headless.get(Texture::getNumManagedTextures);

        Level again = LevelTest.show(12);
        Boss second = all(again, Boss.class).get(0);
        coins = Headless.get(SuperCat.data::getCoins);
        Headless.run(() -> second.health = 1);
        dropOn(again, second);
        frames(again, 3);
        assertTrue(second.hasDied());
        // Beating the boss a second time pays nothing, since bossRewardTaken is now set.
        assertEquals(coins, (int) Headless.get(SuperCat.data::getCoins));
        // The replay's boss, effects and burst load no texture of their own.
        assertEquals(textures, (int) Headless.get(Texture::getNumManagedTextures));
    }

    /** Taps the power-up's icon, which sits over its name. */
    static void useItem(String name) {
        // A stage point 60 above the label's local origin, read before the touch.
        Vector2 p = Headless.get(() -> Headless.label(name).localToStageCoordinates(new Vector2(0, 60)));
        Headless.run(() -> {
            Level l = (Level) Headless.screen();
            // Resizing first gives the stage-to-screen conversion a known viewport; the tap lands
            // 10 right of that point.
            l.resize(1280, 720);
            Vector2 s = l.getStage().stageToScreenCoordinates(new Vector2(p.x + 10, p.y));
            l.touchDown((int) s.x, (int) s.y, 0, 0);
            l.touchUp((int) s.x, (int) s.y, 0, 0);
        });
    }

    @Test
    public void aShieldTakesOneHit() {
        Headless.run(() -> SuperCat.data.addItem(Items.SHIELD, 1));
        Level l = LevelTest.show(5);
        // Read after addItem, so owned is at least 1 before use.
        int owned = Headless.get(() -> SuperCat.data.itemCount(Items.SHIELD));
        useItem("Shield");
        assertEquals(owned - 1, (int) Headless.get(() -> SuperCat.data.itemCount(Items.SHIELD)));
        assertTrue(l.getHero().isShielded());
        Enemy e = all(l, Enemy.class).get(0);
        besides(l, e);
        frames(l, 2);
        assertFalse(l.getHero().isShielded());
        // The shielded touch costs no hp but ends the shield.
        assertEquals(Hero.MAX_HP, l.getHero().getHp(), 0);
        // The next touch hurts.
        Headless.run(() -> {
            // The cat is put back beside the enemy before each frame; the loop stops at the first
            // lost hp or after 120 frames (2 s).
            for (int i = 0; i < 120 && l.getHero().getHp() == Hero.MAX_HP; i++) {
                besides(l, e);
                l.render(1 / 60f);
            }
        });
        assertEquals(Hero.MAX_HP - 1, l.getHero().getHp(), 0);
    }

    @Test
    public void headStartPutsTheCatDownAheadUnhurt() {
        Headless.game();
        Headless.run(() -> SuperCat.data.addItem(Items.HEAD, 1));
        Level l = LevelTest.show(2);
        useItem("Head Start");
        frames(l, 30);
        // The cat's x ends within 1 of the head object's x.
        assertEquals(object(2, "head").x, Headless.get(l.getHero()::getX), 1);
        assertEquals(Hero.MAX_HP, l.getHero().getHp(), 0);
    }

    @Test
    public void aLifeGetsTheCatUpWhereItFell() {
        Headless.run(() -> SuperCat.data.addItem(Items.LIFE, 1));
        int lives = Headless.get(() -> SuperCat.data.itemCount(Items.LIFE));
        Level l = LevelTest.show(6);
        Headless.run(() -> {
            l.keyDown(Input.Keys.RIGHT);
            // Holds right until a life is used or 300 frames pass.
            for (int i = 0; i < 300 && SuperCat.data.itemCount(Items.LIFE) == lives; i++) l.render(1 / 60f);
            l.keyUp(Input.Keys.RIGHT);
        });
        // Fallen into the first hole and back up at its edge.
        assertEquals(lives - 1, (int) Headless.get(() -> SuperCat.data.itemCount(Items.LIFE)));
        Hero h = l.getHero();
        assertFalse(h.hasDied());
        // 8 below the cat's bottom is not a hole, so it is back on ground.
        assertFalse(l.isHole(Headless.get(h::getX), Headless.get(h::getBottom) - 8));
        assertEquals(Hero.MAX_HP, h.getHp(), 0);
        // With only the added life, none is left now, so 200 more frames without jumping end in
        // LEVEL FAILED.
        if (lives == 1) {
            LevelTest.run(l, 200, false, null);
            assertNotNull(Headless.label("LEVEL FAILED"));
        }
    }

    @Test
    public void lavaHurtsAgainOnlyAfterItsCooldown() {
        Level l = LevelTest.show(13);
        Rectangle lava = object(13, "lava_pool");
        Hero h = l.getHero();
        // Holds the hp after each of 60 frames, with the cat put back on the lava before each.
        float[] hp = new float[60];
        Headless.run(() -> {
            for (int i = 0; i < 60; i++) {
                standAt(l, lava);
                l.render(1 / 60f);
                hp[i] = h.getHp();
            }
        });
        // The first frame costs 1, frame 30 shows no second hit and frame 59 does, so the cooldown
        // ends between half a second and one second.
        assertEquals(Hero.MAX_HP - 1, hp[0], 0);
        assertEquals(Hero.MAX_HP - 1, hp[30], 0);
        assertEquals(Hero.MAX_HP - 2, hp[59], 0);
    }
}
