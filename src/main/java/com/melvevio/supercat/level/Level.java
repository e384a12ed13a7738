package com.melvevio.supercat.level;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.melvevio.games.StageGame;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.games.platformerLib.World;
import com.melvevio.supercat.Data;
import com.melvevio.supercat.Items;
import com.melvevio.supercat.Rank;
import com.melvevio.supercat.SeasonPass;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.level.controls.Joystick;
import com.melvevio.supercat.level.enemies.Enemy;
import com.melvevio.supercat.level.ui.Dialog;
import com.melvevio.supercat.level.ui.PauseDialog;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * One level (1-12, 13 = VULKAN): its map's world with the hero, enemies, the boss, missiles,
 * elevators and hazards, the camera on the hero, the HUD with the power-ups, and the controls.
 * Reaching the exit (past a beaten boss) saves the result and shows it; both panels and QUIT
 * report back through call(). In race mode (started from the lobby) the mate runs the same level
 * as a ghost, fed through the lobby's socket, and the server's result ends the race.
 */
public class Level extends StageGame implements World.Listener, Dialog.Listener {

    public static final int ON_QUIT = 1;   // QUIT in the pause dialog
    public static final int ON_DONE = 2;   // the result or fail panel closed
    private static final int OK = 3;       // the panels' button
    static final int BOSS_STRIKE = 200, BOSS_REWARD = 100;
    private static final float MAGNET_TIME = 5, SPEED_TIME = 10;

    public final int id;
    public final boolean race;
    private TiledMap map;
    private World world;
    private Hero hero;
    private Entity exit;
    /** Every coin of the map by its index; a taken one is null. */
    private final Array<Entity> coins = new Array<>();
    private int coinsTaken, bossPaid;
    private float time, magnet;
    private boolean paused, over, x2;
    private Boss boss;
    private Vulkan vulkan;
    private HeroFx fx;
    private Rectangle head;
    private Image bossBar;

    private final Pool<Dust> dusts = new Pool<Dust>() {
        protected Dust newObject() { return new Dust(); }
    };
    private final Pool<Hit> hits = new Pool<Hit>() {
        protected Hit newObject() { return new Hit(this); }
    };
    private final Pool<Missile> missiles = new Pool<Missile>() {
        protected Missile newObject() { return new Missile(Level.this); }
    };

    private Joystick joystick;
    private ClickListener leftPad, rightPad, jumpPad;
    private boolean keyLeft, keyRight, keyJump, jumpTap;
    private Label coinLabel, timeLabel, livesLabel;
    private final Array<Image> hearts = new Array<>();

    public Level(int id) {
        this(id, false);
    }

    public Level(int id, boolean race) {
        this.id = id;
        this.race = race;
    }

    @Override
    protected void create() {
        addBackground(SuperCat.createImage("sky"), true, true);
        map = new TmxMapLoader().load("maps/level" + id + ".tmx");
        world = new World((TiledMapTileLayer) map.getLayers().get("land"), this);
        addChild(world);
        hero = new Hero();
        if (id == SeasonPass.VULKAN_LEVEL) vulkan = new Vulkan(this);
        for (MapObject o : map.getLayers().get("objects").getObjects()) {
            Rectangle r = ((RectangleMapObject) o).getRectangle();
            String type = o.getProperties().get("type", "", String.class);
            if (vulkan == null || !vulkan.add(type, r, o.getProperties())) place(type, r, o.getProperties());
        }
        if (vulkan != null && !vulkan.isEmpty()) world.addActor(vulkan);
        // The exit stays shut, dimmed, until the boss is beaten.
        if (boss != null) exit.setColor(0.4f, 0.4f, 0.4f, 1);
        world.addEntity(hero);
        fx = new HeroFx(hero);
        world.addActor(fx);
        HeroDecor decor = new HeroDecor(hero, SuperCat.data.getDecor());
        if (decor.valid()) world.addActor(decor);
        follow();
        hud();
        controls();
        if (race) raceCreate();
    }

    /** Puts what a map object names into the world. */
    private void place(String type, Rectangle r, MapProperties p) {
        if (type.equals("start")) stand(hero, r);
        else if (type.equals("head")) head = r;
        else if (type.equals("exit")) exit = add("exit", r);
        else if (type.equals("coin")) coins.add(add("coin", r));
        else if (type.equals("enemy")) put(new Enemy(this, Integer.parseInt(String.valueOf(p.get("variant", "1", Object.class)))), r);
        else if (type.equals("boss")) put(boss = new Boss(this), r);
        else if (type.equals("missile_launcher")) put(new MissileLauncher(this), r);
        else if (type.equals("elevator")) world.addPlatform(new Elevator(this, r));
    }

    private void put(Entity e, Rectangle r) {
        stand(e, r);
        world.addEntity(e);
    }

    /** A still thing with an atlas image, standing on the rectangle's bottom. */
    private Entity add(String image, Rectangle r) {
        Entity e = new Entity();
        Image img = SuperCat.createImage(image);
        e.setImage(img);
        e.setSize(img.getWidth(), img.getHeight());
        e.noGravity = true;
        e.setNoLandCollision(true);
        stand(e, r);
        world.addEntity(e);
        return e;
    }

    private static void stand(Entity e, Rectangle r) {
        e.setPosition(r.x + r.width / 2, r.y + e.getHeight() / 2);
    }

    public Hero getHero() { return hero; }

    /** True where the world point has no land under it. */
    public boolean isHole(float x, float y) { return !world.isSolid(x, y); }

    public Missile getMissile() { return missiles.obtain(); }

    /** A launcher's missile goes into the world just under the launcher. */
    public void addMissile(MissileLauncher src, Missile m) {
        world.addEntity(m);
        m.setZIndex(src.getZIndex());
    }

    private void follow() {
        world.setView(hero.getX(), hero.getY() + 120, getWidth(), getHeight());
    }

    // --- HUD and controls ---

    private void hud() {
        for (int i = 0; i < Hero.MAX_HP; i++) {
            Image h = SuperCat.createImage("heart");
            h.setBounds(24 + i * 52, getHeight() - 70, 44, 44);
            h.setTouchable(Touchable.disabled);
            hearts.add(h);
            addChild(h);
        }
        // The extra lives (the life item) after the hearts.
        Image life = WildUI.image("images/ui/item_life.png", 40, 40);
        if (life != null) { life.setPosition(24 + Hero.MAX_HP * 52 + 10, getHeight() - 68); addChild(life); }
        livesLabel = hudLabel(24 + Hero.MAX_HP * 52 + 56, getHeight() - 72);
        showLives();
        // In a race the race clock stands under the hearts, so the coins go lower.
        float coinY = getHeight() - (race ? 170 : 128);
        Image coin = WildUI.coin(44);
        if (coin != null) { coin.setPosition(24, coinY); addChild(coin); }
        coinLabel = hudLabel(78, coinY - 2);
        timeLabel = hudLabel(getWidth() / 2 - 50, getHeight() - 70);
        pad("btn_pause", getWidth() - 100, getHeight() - 100, 76);
        float x = getWidth() - 190;
        for (String item : new String[]{Items.HEAD, Items.DOUBLE, Items.SPEED, Items.SHIELD, Items.MAGNET})
            if (SuperCat.data.itemCount(item) > 0 && (head != null || !item.equals(Items.HEAD))) x -= itemButton(item, x);
        if (boss != null) {
            Image bg = WildUI.barBg(420, 30);
            if (bg != null) { bg.setPosition(getWidth() / 2 - 210, getHeight() - 170); addChild(bg); }
            bossBar = WildUI.barFill(420, 30);
            if (bossBar != null) { bossBar.setPosition(getWidth() / 2 - 210, getHeight() - 170); addChild(bossBar); }
        }
        hudText();
    }

    /** A power-up the player owns: a tap uses one (head start and x2 once a level). */
    private float itemButton(final String item, float x) {
        final Image b = WildUI.image("images/ui/item_" + item + ".png", 70, 70);
        if (b == null) return 0;
        b.setPosition(x, getHeight() - 96);
        addChild(b);
        final Label n = hudLabel(x + 52, getHeight() - 104);
        n.setText(String.valueOf(SuperCat.data.itemCount(item)));
        final Label name = hudLabel(x, getHeight() - 122);
        name.setText(Items.get(item).name);
        name.setFontScale(0.32f);
        name.pack();
        name.setX(x + 35 - name.getWidth() / 2);
        b.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float ex, float ey) {
                if (paused || over || !SuperCat.data.useItem(item)) return;
                SuperCat.media.playSound("powerup.mp3");
                use(item);
                int left = SuperCat.data.itemCount(item);
                n.setText(String.valueOf(left));
                if (left == 0 || item.equals(Items.HEAD) || item.equals(Items.DOUBLE)) { b.remove(); n.remove(); name.remove(); }
            }
        });
        return 84;
    }

    private void use(String item) {
        if (item.equals(Items.MAGNET)) magnet = MAGNET_TIME;
        else if (item.equals(Items.SHIELD)) hero.setShield();
        else if (item.equals(Items.SPEED)) hero.speedUp(SPEED_TIME);
        else if (item.equals(Items.DOUBLE)) x2 = true;
        else if (item.equals(Items.HEAD)) stand(hero, head);
    }

    private Label hudLabel(float x, float y) {
        Label l = WildUI.label("", SuperCat.fontOut, WildUI.WHITE);
        l.setFontScale(0.6f);
        l.setPosition(x, y);
        l.setTouchable(Touchable.disabled);
        addChild(l);
        return l;
    }

    private void hudText() {
        coinLabel.setText(coinsTaken + " / " + coins.size);
        coinLabel.pack();
        int s = (int) time;
        timeLabel.setText(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60);
        timeLabel.pack();
        for (int i = 0; i < hearts.size; i++) hearts.get(i).setColor(1, 1, 1, i < hero.getHp() ? 1 : 0.25f);
    }

    /** The extra lives left; they change only when one is used. */
    private void showLives() {
        livesLabel.setText("x" + SuperCat.data.itemCount(Items.LIFE));
    }

    /** The stick or the arrows chosen in the settings, and the jump button. */
    private void controls() {
        if (SuperCat.data.getControlStyle() == Data.CTRL_JOYSTICK) {
            joystick = new Joystick(160, 30);
            joystick.setPosition(20, 20);
            addChild(joystick);
        } else {
            leftPad = pad("btn_left", 40, 40, 130);
            rightPad = pad("btn_right", 200, 40, 130);
        }
        jumpPad = pad("btn_jump", getWidth() - 190, 40, 150);
    }

    /** A button that looks pressed while held; the pause button opens the pause dialog. */
    private ClickListener pad(final String image, float x, float y, float size) {
        final Image b = SuperCat.createImage(image);
        b.setBounds(x, y, size, size);
        ClickListener l = new ClickListener() {
            @Override
            public boolean touchDown(InputEvent e, float x, float y, int p, int button) {
                b.setColor(0.6f, 0.6f, 0.6f, 1);
                return super.touchDown(e, x, y, p, button);
            }

            @Override
            public void touchUp(InputEvent e, float x, float y, int p, int button) {
                b.setColor(1, 1, 1, 1);
                super.touchUp(e, x, y, p, button);
            }

            @Override
            public void clicked(InputEvent e, float x, float y) {
                if (image.equals("btn_pause")) openPause();
            }
        };
        b.addListener(l);
        addChild(b);
        return l;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            if (!paused) openPause();
            return true;
        }
        if (keycode == Input.Keys.LEFT) keyLeft = true;
        else if (keycode == Input.Keys.RIGHT) keyRight = true;
        else if (keycode == Input.Keys.SPACE || keycode == Input.Keys.UP) keyJump = jumpTap = true;
        return super.keyDown(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.LEFT) keyLeft = false;
        else if (keycode == Input.Keys.RIGHT) keyRight = false;
        else if (keycode == Input.Keys.SPACE || keycode == Input.Keys.UP) keyJump = false;
        return super.keyUp(keycode);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) { return false; }

    /** A cancelled touch lets go of what it held. */
    @Override
    public boolean touchCancelled(int sx, int sy, int p, int b) { return touchUp(sx, sy, p, b); }

    private void openPause() {
        if (paused || over) return;
        paused = true;
        PauseDialog d = new PauseDialog(getWidth(), getHeight());
        d.setListener(this);
        addChild(d);
    }

    /** The app going to the background pauses the level too. */
    @Override
    public void pause() { openPause(); }

    @Override
    public void onButton(Dialog dialog, int code) {
        if (code == PauseDialog.RESUME) {
            dialog.remove();
            paused = false;
        } else if (code == PauseDialog.QUIT) call(ON_QUIT);
        else call(ON_DONE);
    }

    // --- the game ---

    @Override
    protected void update(float dt) {
        super.update(dt);
        if (race) raceTick(dt);
        if (paused || race && raceHud.frozen()) return;
        dt = Math.min(dt, 1 / 30f);
        boolean left = keyLeft || joystick != null && joystick.isLeft() || leftPad != null && leftPad.isPressed();
        boolean right = keyRight || joystick != null && joystick.isRight() || rightPad != null && rightPad.isPressed();
        if (over) hero.control(0, false);
        else hero.control(left == right ? 0 : left ? -1 : 1, keyJump || jumpTap || jumpPad.isPressed());
        jumpTap = false;
        world.step(dt);
        if (vulkan != null) vulkan.tick(dt, hero);
        pullCoins(dt);
        // Below the map the cat has fallen into a hole.
        if (!hero.hasDied() && hero.getY() < -hero.getHeight()) hero.die();
        if (!over) {
            time += dt;
            // A life gets the cat up where it fell; in a race the mate is told both.
            if (hero.hasDied() && SuperCat.data.useItem(Items.LIFE)) {
                if (race) Lobby.down(hero.getX(), hero.getY(), hero.isInAir() ? 1 : 0);
                hero.revive();
                showLives();
                if (race) Lobby.revive(hero.getX(), hero.getY());
            }
            else if (hero.hasDied()) {
                over = true;
                SuperCat.media.playSound("die.mp3");
                // In a race the server's result decides and shows it.
                if (race) Lobby.died();
                else delayCall("fail", 1.2f);
            }
        }
        if (!hero.hasDied()) follow();
        fx.set(magnet > 0, hero.isShielded(), hero.isFast(), x2);
        if (bossBar != null) {
            bossBar.setWidth(Math.max(40, 420 * boss.healthRatio()));
            bossBar.setVisible(!boss.hasDied());
        }
        hudText();
    }

    /** The magnet draws near coins to the cat. */
    private void pullCoins(float dt) {
        if (magnet <= 0) return;
        magnet -= dt;
        for (Entity c : coins) {
            if (c == null) continue;
            float dx = hero.getX() - c.getX(), dy = hero.getY() - c.getY(), d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d < 320 && d > 1) c.setPosition(c.getX() + dx / d * 700 * dt, c.getY() + dy / d * 700 * dt);
        }
    }

    @Override
    public void onEvent(Entity source, int code) {
        if (source instanceof Dust) free((Dust) source, dusts);
        else if (source instanceof Missile) free((Missile) source, missiles);
        else if (code == BOSS_STRIKE) strike((Enemy) source);
        else if (code == Boss.DROP_BONES) {
            for (int i = -1; i <= 1; i += 2) {
                Bone b = new Bone();
                b.setPosition(source.getX() + i * 240, source.getY() + 320);
                world.addEntity(b);
            }
        } else if (code == Boss.DEFEATED) {
            bossPaid = SuperCat.data.payBossReward(BOSS_REWARD);
            exit.setColor(1, 1, 1, 1);
        }
    }

    private <T extends Entity> void free(T e, Pool<T> pool) {
        if (e.world == null) return;
        world.removeEntity(e);
        pool.free(e);
    }

    /** The boss's blow reaches a cat close in front of it. */
    private void strike(Enemy e) {
        if (Math.abs(hero.getX() - e.getX()) < e.getWidth() / 2 + 130 && Math.abs(hero.getY() - e.getY()) < e.getHeight() / 2 + 40) {
            hero.attackedBy(e.damage, 0, e.getX(), e.getY());
            hit(hero.getX(), hero.getY());
        }
    }

    @Override
    public void onContact(Entity a, Entity b) {
        if (b == hero || b instanceof Bone && a != hero) { Entity t = a; a = b; b = t; }
        if (a == hero) touch(b);
        else if (a instanceof Bone && ((Bone) a).isThrown() && b instanceof Enemy && !b.hasDied()) {
            ((Enemy) b).attackedBy(a);
            hit(a.getX(), a.getY());
            world.removeEntity(a);
            if (b.hasDied()) beaten((Enemy) b);
        }
    }

    /** The cat runs into something. */
    private void touch(Entity b) {
        if (hero.hasDied() || over) return;
        int ci = coins.indexOf(b, true);
        if (ci >= 0) takeCoin(ci);
        else if (b == exit) { if (boss == null || boss.hasDied()) finish(); }
        else if (b instanceof Enemy && !b.hasDied()) {
            // Coming down on its top is a stomp; anything else hurts the cat.
            Enemy e = (Enemy) b;
            if (hero.getVY() < 0 && hero.getBottom() > e.getY()) {
                // A stomp that lands (not on a boss still reeling) bounces the cat up.
                float health = e.health;
                e.attackedBy(hero);
                if (e.health == health) return;
                hero.setVY(700);
                hit(hero.getX(), hero.getBottom());
                for (int i = 0; i < 3; i++) dust(hero.getX() + (i - 1) * 24, hero.getBottom());
                if (e.hasDied()) beaten(e);
            } else e.touchHero(hero);
        } else if (b instanceof Missile) {
            hero.attackedBy(1, 0, b.getX(), b.getY());
            hit(b.getX(), b.getY());
            free((Missile) b, missiles);
        } else if (b instanceof Bone && !((Bone) b).isThrown() && boss != null && !boss.hasDied())
            ((Bone) b).throwAt(boss.getX(), boss.getY());
    }

    private void beaten(Enemy e) {
        SuperCat.data.addMission("m_enemies", 1);
        Burst b = new Burst("images/fx/burst.png", e.getX(), e.getY(), 150, 0.45f);
        if (b.valid()) world.addActor(b);
    }

    private void hit(float x, float y) {
        Hit h = hits.obtain();
        h.setPosition(x, y);
        world.addEntity(h);
    }

    private void dust(float x, float y) {
        Dust d = dusts.obtain();
        d.setPosition(x, y);
        world.addEntity(d);
    }

    private void takeCoin(int i) {
        world.removeEntity(coins.get(i));
        coins.set(i, null);
        coinsTaken++;
        SuperCat.media.playSound("coin.mp3");
        if (race) Lobby.coinTaken(i);
    }

    /** Saves the run once: time, stars, rewards, progress, missions; then shows the result. */
    private void finish() {
        over = true;
        int ms = (int) (time * 1000);
        boolean allCoins = coinsTaken == coins.size, unhurt = !hero.wasHurt();
        // 100 = finished, 10 = every coin taken, 1 = not hurt.
        int stars = 100 + (allCoins ? 10 : 0) + (unhurt ? 1 : 0);
        Data data = SuperCat.data;
        data.setBestTime(id, ms);
        Session.postScore(id, ms);
        data.setStars(id, stars);
        int bonus = data.awardStarBonus(id, stars);
        int reward = data.payLevelReward(id, coinsTaken * (x2 ? 2 : 1));
        if (id <= 12) data.setProgress(id + 1);
        data.addMission("m_level", 1);
        data.addMission("m_coins", coinsTaken);
        data.addMission("m_stars", 1 + (allCoins ? 1 : 0) + (unhurt ? 1 : 0));
        if (unhurt) {
            data.addMission("m_nodeath", 1);
            data.setAchProgress("no_death", 1);
        }
        data.refreshAchievements();
        SuperCat.media.playSound("win.mp3");
        // In a race the server's result shows instead.
        if (race) { Lobby.finish(ms); return; }
        panel("LEVEL COMPLETE", "Time " + ms / 1000 + "." + ms % 1000 / 100 + " s    Coins +" + (reward + bonus + bossPaid),
                new boolean[]{true, allCoins, unhurt});
    }

    @Override
    protected void onDelayCall(String name) {
        if (name.equals("fail")) panel("LEVEL FAILED", "Try again from the level list", null);
        else if (race) racePanel(name.equals("won"));
    }

    /** The result (with its three stars) or the fail panel; OK goes back. */
    private void panel(String title, String text, boolean[] stars) {
        Dialog d = new Dialog(getWidth(), getHeight());
        d.setBgSize(610, 340);
        d.titleText(title);
        float cx = getWidth() / 2, by = (getHeight() - 340) / 2;
        for (int i = 0; stars != null && i < 3; i++) {
            Image s = WildUI.image(stars[i] ? "images/ui/star_on.png" : "images/ui/star_off.png", 64, 64);
            if (s != null) { s.setPosition(cx - 112 + i * 80, by + 170); d.addActor(s); }
        }
        Label l = WildUI.label(text, SuperCat.fontOut, WildUI.INK);
        l.setFontScale(0.5f);
        l.pack();
        l.setPosition(cx - l.getWidth() / 2, by + 110);
        d.addActor(l);
        d.button("OK", cx - 95, by + 30, 190, 60, true, OK);
        d.setListener(this);
        addChild(d);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (map != null) map.dispose();
    }

    // --- race mode ---

    private static final float SEND = 1 / 15f;   // seconds between two states to the mate
    private RaceHud raceHud;
    private RemoteHero remote;
    private MateArrow arrow;
    private float pulse, sendTime;

    /** Takes over the lobby's socket; adds the mate's ghost, the nick tag, the arrow and the countdown. */
    private void raceCreate() {
        Lobby.setListener(raceListener);
        remote = new RemoteHero(Lobby.mateSkin, Lobby.mateNick);
        remote.setVisible(false);   // until the mate's first state
        world.addActorBefore(hero, remote);
        world.addActor(new NickTag(hero, Session.nick));
        arrow = new MateArrow();
        if (arrow.valid()) addChild(arrow);
        raceHud = new RaceHud();
        addChild(raceHud);
        timeLabel.setVisible(false);   // the race clock is the hud's
    }

    /** Each frame, paused or not: the countdown and clock, a ping every 20 s, our state, the arrow. */
    private void raceTick(float dt) {
        raceHud.tick(dt);
        if (!over) time = raceHud.clock();
        pulse += dt;
        if (pulse > 20) { pulse = 0; Lobby.ping(); }
        sendTime += dt;
        if (sendTime > SEND && !raceHud.isOver()) {
            sendTime = 0;
            Lobby.state(hero.getX(), hero.getY(), hero.getAnim(), hero.getScaleX() > 0, coinsTaken);
        }
        if (!remote.isVisible()) arrow.hide();
        else arrow.aim(remote.getX() + world.getX(), remote.getY() + world.getY(), getWidth(), getHeight(),
                Vector2.dst(hero.getX(), hero.getY(), remote.getX(), remote.getY()));
    }

    /** The result panel, once the banner has shown a while; OK goes back to the lobby. */
    private void racePanel(boolean won) {
        panel(won ? "VICTORY" : "DEFEAT", (won ? "+" + Rank.WIN : "-" + Rank.LOSS) + " rank points    "
                + Rank.name() + " " + Rank.points(), null);
    }

    private final Lobby.Listener raceListener = new Lobby.Listener() {
        @Override
        public void onState(int uid, int seq, float x, float y, int anim, boolean faceRight, int coins) {
            if (uid == Lobby.myUid) return;
            remote.setVisible(true);
            remote.net(seq, x, y, anim, faceRight);
            raceHud.lead(hero.getX(), x);
        }

        /** The first at the exit wins; the race is over for both, the socket has no more to say. */
        @Override
        public void onResult(int winner) {
            Lobby.setListener(null);
            boolean won = winner == Lobby.myUid;
            over = true;
            raceHud.finish(won);
            Rank.add(won);
            SuperCat.data.addMission("m_duo", 1);
            delayCall(won ? "won" : "lost", 2f);
        }

        /** The mate left or the connection broke: the race ends with the reason. */
        @Override
        public void onClosed(String reason) {
            Lobby.setListener(null);
            over = true;
            panel("RACE OVER", reason == null || reason.isEmpty() ? "Connection lost" : reason, null);
        }

        // The mate's other news shows on its ghost through its states; the lobby's is not for a race.
        @Override public void onDied(int uid) { }
        @Override public void onCoinTaken(int uid, int ci) { }
        @Override public void onDown(int uid, float x, float y) { }
        @Override public void onRevive(int uid, float x, float y) { }
        @Override public void onFinished(int uid, int ms) { }
        @Override public void onRoom(ArrayList<Lobby.PlayerInfo> players, boolean started, String code) { }
        @Override public void onChat(int uid, String nick, String avatar, String avatarUrl, String m) { }
        @Override public void onMatching(int waiting) { }
        @Override public void onStart(int level, double at) { }
        @Override public void onRooms(ArrayList<Lobby.RoomInfo> rooms, int online) { }
    };
}
