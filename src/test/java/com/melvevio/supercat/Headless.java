package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.desktop.DesktopTextInput;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Net;
import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.AuthScreen;
import com.melvevio.supercat.server.GameServer;
import org.mockito.Mockito;

import java.nio.IntBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The real game on libGDX's headless backend, with a GL that answers every shader as compiled,
 * the desktop keyboard as its text input, and the game server stand-in on free loopback ports.
 * One game runs per test JVM; tests reach it on its render thread through run and get.
 */
public class Headless {

    private static SuperCat game;
    private static Thread renderThread;
    private static volatile Throwable died;

    /** Starts the game once, with its saves in a fresh folder, and waits until it has loaded. */
    public static synchronized SuperCat game() {
        if (game != null) return game;
        GL20 gl = Mockito.mock(GL20.class, Mockito.withSettings().defaultAnswer(inv -> {
            String m = inv.getMethod().getName();
            if (m.equals("glGetShaderiv") || m.equals("glGetProgramiv")) {
                int pname = inv.getArgument(1);
                if (pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS)
                    ((IntBuffer) inv.getArgument(2)).put(0, 1);
                return null;
            }
            // A texture needs a handle, or its dispose() frees nothing.
            if (m.equals("glCreateShader") || m.equals("glCreateProgram") || m.equals("glGenTexture")) return 1;
            return Mockito.RETURNS_DEFAULTS.answer(inv);
        }));
        Gdx.gl = Gdx.gl20 = gl;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        try {
            // Saves go to <user.home>/.prefs, so a fresh home keeps the player's own apart.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
            // Net reads where the server is when it is first loaded, which is after this.
            String[] server = GameServer.start(0, 0);
            System.setProperty("supercat.server", server[0]);
            System.setProperty("supercat.ws", server[1]);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        SuperCat.textInput = new DesktopTextInput();
        game = new SuperCat(1280, 720);
        new HeadlessApplication(game, config);
        renderThread = get(Thread::currentThread);
        renderThread.setUncaughtExceptionHandler((t, e) -> died = e);
        waitFor(() -> SuperCat.fontUI != null && !(game.getScreen() instanceof Preload), 20);
        return game;
    }

    /** Runs r on the render thread and waits for it. */
    public static void run(Runnable r) {
        get(() -> { r.run(); return null; });
    }

    public static <T> T get(Callable<T> c) {
        if (Thread.currentThread() == renderThread) {
            try { return c.call(); } catch (Exception e) { throw new AssertionError(e); }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            // Tells why the render thread did not answer: what ended it, or where it is stuck.
            if (died != null || renderThread == null) throw new AssertionError("the render thread died", died);
            AssertionError stuck = new AssertionError("the render thread is stuck, " + renderThread.getState());
            stuck.setStackTrace(renderThread.getStackTrace());
            throw stuck;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the condition, checked on the render thread, holds. */
    public static void waitFor(BooleanSupplier ok, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Gdx.app != null && get(ok::getAsBoolean)) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    public static StageGame screen() {
        return get(() -> (StageGame) game.getScreen());
    }

    /** Shows a screen the way the game does. */
    public static <T extends StageGame> T show(T s) {
        run(() -> game.show(s));
        return s;
    }

    /** The label on the current screen with exactly this text, else the first that contains it. */
    public static Label label(String words) {
        return get(() -> {
            Group root = ((StageGame) game.getScreen()).getStage().getRoot();
            Label l = find(root, words, true);
            return l != null ? l : find(root, words, false);
        });
    }

    private static Label find(Group g, String words, boolean exact) {
        for (int i = g.getChildren().size - 1; i >= 0; i--) {
            Actor a = g.getChildren().get(i);
            if (!a.isVisible()) continue;
            if (a instanceof Label) {
                String t = ((Label) a).getText().toString();
                if (exact ? t.equals(words) : t.contains(words)) return (Label) a;
            }
            if (a instanceof Group) {
                Label l = find((Group) a, words, exact);
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Taps the middle of the label with those words, as a finger on the screen would. */
    public static void tap(String words) {
        Label l = label(words);
        if (l == null) throw new AssertionError("no label '" + words + "'");
        tap(l);
    }

    public static void tap(Actor a) {
        // Measured in the same frame as the tap: a focused field slides the whole stage.
        run(() -> {
            Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
            tapAt(p.x, p.y);
        });
    }

    /** Taps the current screen at a point of its stage. */
    public static void tapAt(float x, float y) {
        run(() -> {
            StageGame s = (StageGame) game.getScreen();
            s.resize(1280, 720);
            Vector2 p = s.getStage().stageToScreenCoordinates(new Vector2(x, y));
            s.touchDown((int) p.x, (int) p.y, 0, 0);
            s.touchUp((int) p.x, (int) p.y, 0, 0);
        });
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int keycode) {
        run(() -> {
            StageGame s = (StageGame) game.getScreen();
            s.keyDown(keycode);
            s.keyUp(keycode);
        });
    }

    /** Types into the open text field as the desktop keyboard does; '\n' is Enter. */
    public static void type(String text) {
        run(() -> { for (char c : text.toCharArray()) ((DesktopTextInput) SuperCat.textInput).keyTyped(c); });
    }

    /** Posts to the server through Net and waits; a failure throws its error text. */
    public static JsonValue post(String path, Object... keysAndValues) {
        CompletableFuture<JsonValue> f = new CompletableFuture<>();
        run(() -> Net.post(path, Net.map(keysAndValues), (ok, json, err) -> {
            if (ok) f.complete(json); else f.completeExceptionally(new AssertionError(err));
        }));
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in as a new guest, as AuthScreen takes the reply. */
    public static void guest() {
        JsonValue r = post("/auth/guest");
        run(() -> Session.apply(r));
    }

    /** Back to how the game starts for a new player: signed out, on the sign-in screen. */
    public static void signOut() {
        run(() -> {
            Lobby.close();
            Session.clear();
            SuperCat.loginUI = new LoginUI.None();
            game.show(new AuthScreen());
        });
    }
}
