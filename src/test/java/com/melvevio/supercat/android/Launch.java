package com.melvevio.supercat.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.badlogic.gdx.utils.Array;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The real AndroidLauncher under Robolectric. Robolectric has no EGL, so only libGDX's GL start is
 * stood in: the launcher gets libGDX's parts less the GL view, and the test plays the render thread.
 */
public class Launch {

    public static class Launcher extends AndroidLauncher {
        @Override
        protected void start(ApplicationListener game, AndroidApplicationConfiguration config) {
            listener = game;
            graphics = Mockito.mock(AndroidGraphics.class);
            input = Mockito.mock(AndroidInput.class);
            audio = Mockito.mock(AndroidAudio.class);
            files = createFiles();
            net = new AndroidNet(this, config);
            setApplicationLogger(new AndroidApplicationLogger());
            Gdx.app = this;
            Gdx.graphics = graphics;
            Gdx.input = input;
            Gdx.audio = audio;
            Gdx.files = files;
            Gdx.net = net;
            setContentView(new View(this));
        }
    }

    public static ActivityController<Launcher> start() {
        return Robolectric.buildActivity(Launcher.class).setup();
    }

    /** Answers the permission dialog on screen as the player would, granting or denying all. */
    public static void answer(Activity app, int result) {
        Intent dialog = shadowOf(app).getNextStartedActivity();
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app.getApplication()).grantPermissions(names);
        shadowOf(app).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the UI thread's posted work, then what was posted to the render thread. */
    public static void render() {
        for (int i = 0; i < 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Array<Runnable> posted = ((Launcher) Gdx.app).getRunnables();
            Runnable[] run;
            synchronized (posted) {
                run = posted.toArray(Runnable.class);
                posted.clear();
            }
            for (Runnable r : run) r.run();
        }
    }

    /** Plays the render thread until the condition holds, as the server answers meanwhile. */
    public static void renderUntil(java.util.function.BooleanSupplier ok) {
        for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) {
            render();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        if (!ok.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The shown view with exactly this text or hint, under v. */
    public static TextView view(View v, String text) {
        if (v instanceof TextView && v.isShown() && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = view(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
}
