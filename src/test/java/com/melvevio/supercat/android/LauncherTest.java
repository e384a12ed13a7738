/*
 * Starts the real launcher on an 800x480 dp screen and checks what it sets up. It checks the game
 * listener, the virtual game size, and each platform service SuperCat holds. It also checks the
 * notifications permission requested at start and the packed icon and name resources.
 */
package com.melvevio.supercat.android;

import android.Manifest;

import com.melvevio.games.GdxGame;
import com.melvevio.supercat.R;
import com.melvevio.supercat.Sharer;
import com.melvevio.supercat.SuperCat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void startsTheGameAndHandsItTheAndroidClasses() {
        AndroidLauncher app = Launch.start().get();
        assertTrue(app.getApplicationListener() instanceof SuperCat);
        // 800x480 dp is a 5:3 screen, and with a height of 720 the game width comes to 720 * 5 / 3
        // = 1200.
        assertEquals(1200, GdxGame.getWidth(), 0.01);
        assertEquals(720, GdxGame.getHeight(), 0);
        assertTrue(SuperCat.textInput instanceof AndroidTextInput);
        assertTrue(SuperCat.loginUI instanceof AndroidLoginUI);
        assertTrue(SuperCat.billing instanceof AndroidBilling);
        assertTrue(SuperCat.googleLogin instanceof AndroidGoogleLogin);
        assertTrue(SuperCat.fbLogin instanceof AndroidFbLogin);
        assertTrue(SuperCat.voice instanceof AndroidVoiceChat);
        assertTrue(SuperCat.sharer instanceof Sharer.None);
        // The permission requested last at startup must be POST_NOTIFICATIONS alone.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        // The manifest and resources packed by aapt, with R.java's ids.
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
        assertEquals("WildHop", app.getString(R.string.app_name));
    }
}
