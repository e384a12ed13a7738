/*
 * Starts the game. create() shows the please-wait poster, and the first render, after that poster
 * has drawn, loads fonts, the atlas, skins and the session, then goes to sign-in or, once the
 * player's data is pulled, to the menu. Each screen's callback lands in call(), which picks the
 * next screen from the screen's type and result code. show() swaps screens and frees the old one a
 * frame later. Shared resources live in static fields that other classes read as SuperCat.data,
 * SuperCat.media and so on, and each platform service starts as a do-nothing version.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.GdxGame;
import com.melvevio.games.Media;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.level.Level;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.AchievementScreen;
import com.melvevio.supercat.screens.AuthScreen;
import com.melvevio.supercat.screens.BlockedScreen;
import com.melvevio.supercat.screens.DailyScreen;
import com.melvevio.supercat.screens.FriendsScreen;
import com.melvevio.supercat.screens.InboxScreen;
import com.melvevio.supercat.screens.Intro;
import com.melvevio.supercat.screens.LevelList;
import com.melvevio.supercat.screens.LobbyScreen;
import com.melvevio.supercat.screens.MissionScreen;
import com.melvevio.supercat.screens.NickScreen;
import com.melvevio.supercat.screens.PassScreen;
import com.melvevio.supercat.screens.ProfileScreen;
import com.melvevio.supercat.screens.ScoresScreen;
import com.melvevio.supercat.screens.SettingsScreen;
import com.melvevio.supercat.screens.ShopScreen;

import java.util.function.Supplier;

/**
 * The game: loads fonts, art and sounds behind the please-wait poster, signs the player in, and
 * turns every screen's result code into the next screen.
 */
public class SuperCat extends GdxGame implements StageGame.Callback {

    /**
     * Null until load() runs.
     */
    public static BitmapFont fontUI, fontOut, font64;
    public static Media media;
    public static Data data;

    // Platform parts; the platform replaces them before create().
    public static Billing billing = new Billing.None();
    public static VoiceChat voice = new VoiceChat.None();
    public static TextInput textInput = new TextInput.None();
    public static LoginUI loginUI = new LoginUI.None();
    public static Sharer sharer = new Sharer.None();
    public static GoogleLogin googleLogin = new GoogleLogin.None();
    public static FbLogin fbLogin = new FbLogin.None();
    /** Asks the platform for a test notification (Settings); nothing where there are none. */
    public static Runnable testNotify = new Runnable() { public void run() { } };

    /**
     * Null until load() runs, so getRegion and createImage can only be used after that.
     */
    private static TextureAtlas atlas;
    private boolean loaded;

    public SuperCat(float width, float height) {
        super(width, height);
    }

    public static Image createImage(String name) {
        TextureRegion r = getRegion(name);
        // A missing region still yields an actor: an empty Image.
        return r == null ? new Image() : new Image(r);
    }

    public static TextureRegion getRegion(String name) {
        return atlas.findRegion(name);
    }

    @Override
    public void create() {
        super.create();
        // Only a platform text input that takes events is put in front of the screens, so it sees
        // keys and touches first.
        if (textInput instanceof InputProcessor) addInputProcessor((InputProcessor) textInput);
        media = new Media();
        data = new Data();
        show(new Preload());
    }

    /** Runs after the poster has been drawn once. */
    private void load() {
        fontUI = font("fonts/ui.fnt");
        fontOut = font("fonts/out.fnt");
        font64 = font("fonts/big.fnt");
        atlas = new TextureAtlas(Gdx.files.internal("images/game.atlas"));
        Skins.preload();
        data.applyAudio();
        Session.load();
        Session.shopConfig();
        // A signed-in player keeps seeing the poster until the pull finishes and its callback
        // shows the menu.
        if (!Session.loggedIn()) show(new AuthScreen());
        else Session.pull(new Runnable() { public void run() { show(new Intro()); } });
    }

    private static BitmapFont font(String file) {
        BitmapFont f = new BitmapFont(Gdx.files.internal(file));
        for (TextureRegion r : f.getRegions())
            r.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return f;
    }

    @Override
    public void render() {
        // Draws the current screen first, so on the first frame the poster is on screen before
        // load() starts.
        super.render();
        if (!loaded) {
            loaded = true;
            load();
            // The loading frame skips the sync tick; every later frame passes its delta to
            // tickSync.
            return;
        }
        data.tickSync(Gdx.graphics.getDeltaTime());
    }

    /** Shows a screen; the one before is freed after the current frame. */
    public void show(StageGame next) {
        // Set before setScreen, because the screen's create runs on show and may already report.
        next.setCallback(this);
        final StageGame old = (StageGame) getScreen();
        setScreen(next);
        // show is usually reached from the old screen's own callback, while that screen is still
        // acting or handling input. Disposing it later keeps its stage alive until that returns.
        if (old != null) Gdx.app.postRunnable(new Runnable() { public void run() { old.dispose(); } });
    }

    @Override
    public void call(StageGame s, int code, int value) {
        // A screen that is no longer shown has nothing more to say.
        if (s != getScreen()) return;
        // The branches are tried in order, so a LevelList ON_SELECT is caught before the LevelList
        // ON_VULKAN branch, and a race Level before the plain Level. A race Level leaves the lobby
        // and returns to the LobbyScreen; other levels return to the LevelList. Anything unmatched
        // goes to back(s).
        if (s instanceof AuthScreen) show(Session.nickSet ? new Intro() : new NickScreen());
        else if (s instanceof NickScreen) show(new Intro());
        else if (s instanceof Intro) fromMenu(code);
        else if (s instanceof LevelList && code == LevelList.ON_SELECT) show(new Level(((LevelList) s).getSelectedId()));
        else if (s instanceof LobbyScreen && code == LobbyScreen.ON_START) show(new Level(value, true));
        else if (s instanceof Level && ((Level) s).race) { Lobby.leave(); show(new LobbyScreen()); }
        else if (s instanceof Level) show(new LevelList());
        else if (s instanceof LevelList && code == LevelList.ON_VULKAN) open(new PassScreen(), LevelList::new);
        else if (s instanceof ShopScreen && code == ShopScreen.ON_DAILY) open(new DailyScreen(), ShopScreen::new);
        else if (s instanceof PassScreen && code == PassScreen.ON_BUY) billing.buy("season_pass_1");
        else if (s instanceof ProfileScreen) {
            // A code other than the four listed counts as Back.
            if (code == ProfileScreen.ON_FRIENDS) open(new FriendsScreen(), ProfileScreen::new);
            else if (code == ProfileScreen.ON_INBOX) open(new InboxScreen(), ProfileScreen::new);
            else if (code == ProfileScreen.ON_BLOCKED) open(new BlockedScreen(), ProfileScreen::new);
            else if (code == ProfileScreen.ON_LOGOUT) show(new AuthScreen());
            else back(s);
        }
        else if (s instanceof FriendsScreen && code == FriendsScreen.ON_JOIN) show(new LobbyScreen(((FriendsScreen) s).getJoinRoom()));
        else if (s instanceof SettingsScreen && code == SettingsScreen.ON_LOGOUT) logout();
        else if (s instanceof SettingsScreen && code == SettingsScreen.ON_TEST_NOTIFY) testNotify.run();
        else back(s);
    }

    /** The screen opened from another one, and what makes that one again for its Back. */
    private StageGame child;
    /**
     * Only the most recent open() is remembered; each open overwrites the pair.
     */
    private Supplier<StageGame> parent;

    private void open(StageGame next, Supplier<StageGame> back) {
        child = next;
        parent = back;
        show(next);
    }

    private void back(StageGame s) {
        // Example: LevelList's ON_VULKAN opens a PassScreen with LevelList::new, so that
        // PassScreen's Back builds a new LevelList. A PassScreen opened from the menu is not the
        // child, so its Back goes to Intro.
        show(s == child ? parent.get() : new Intro());
    }

    private void fromMenu(int code) {
        // An unlisted code does nothing, and the menu stays up.
        switch (code) {
            case Intro.ON_LEVELS: show(new LevelList()); break;
            case Intro.ON_RACE: show(new LobbyScreen()); break;
            case Intro.ON_SHOP: show(new ShopScreen()); break;
            case Intro.ON_DAILY: show(new DailyScreen()); break;
            case Intro.ON_MISSIONS: show(new MissionScreen()); break;
            case Intro.ON_ACHIEVEMENTS: show(new AchievementScreen()); break;
            case Intro.ON_PASS: show(new PassScreen()); break;
            case Intro.ON_SCORES: show(new ScoresScreen()); break;
            case Intro.ON_PROFILE: show(new ProfileScreen()); break;
            case Intro.ON_SETTINGS: show(new SettingsScreen()); break;
            case Intro.ON_INBOX: show(new InboxScreen()); break;
        }
    }

    /** Signs out the way the profile does, then back to sign-in. */
    private void logout() {
        // Pushes the session before Session.clear() so it still has the player's data.
        Session.push();
        Lobby.close();
        fbLogin.logout();
        // The token is read here, before clear(); the reply is ignored and the screen changes
        // without waiting for it.
        Net.post("/auth/logout", Net.map("token", Session.token), new Net.Cb() {
            public void done(boolean ok, JsonValue d, String err) { }
        });
        Session.clear();
        show(new AuthScreen());
    }

    @Override
    public void pause() {
        super.pause();
        // data is null until create() runs.
        if (data != null) data.flush();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Before load() the fonts, atlas and other loaded parts do not exist, so there is nothing
        // more to free.
        if (!loaded) return;
        Lobby.close();
        data.flush();
        WildUI.dispose();
        Skins.dispose();
        Emoji.dispose();
        media.dispose();
        fontUI.dispose();
        fontOut.dispose();
        font64.dispose();
        atlas.dispose();
    }
}
