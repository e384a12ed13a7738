/*
 * Checks voice chat on Android under Robolectric. The microphone permission request is answered
 * through the dialog, and the result must reach the listener only after the render thread runs. A
 * fake audio source must then produce captured frames. A start right after a stop must leave
 * exactly one recording thread and one playing thread, counted by thread name.
 */
package com.melvevio.supercat.android;

import android.Manifest;
import android.content.pm.PackageManager;

import com.melvevio.supercat.SuperCat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {

    /**
     * Stops voice after each test, so recorder and player threads from one test are not counted in
     * the next.
     */
    @After
    public void stop() { SuperCat.voice.stop(); }

    @Test
    public void asksForTheMicrophoneAndGrantedSendsFrames() throws InterruptedException {
        AndroidLauncher app = Launch.start().get();
        // Launch.answer takes the next started dialog, so the startup request must be answered
        // first for the next answer to reach the microphone request.
        Launch.answer(app, PackageManager.PERMISSION_DENIED);   // the notifications, asked at start
        final AtomicBoolean granted = new AtomicBoolean();
        SuperCat.voice.requestPermission(g -> granted.set(g));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        Launch.answer(app, PackageManager.PERMISSION_GRANTED);
        // The grant stays false until render runs the work posted to the render thread.
        assertFalse(granted.get());   // the answer goes through the render thread
        Launch.render();
        assertTrue(granted.get());

        // A loud voice: a square wave of amplitude 3000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first; i / 20 flips the sign every
                // 20 bytes (10 samples), and the i + 1 < len guard skips an odd trailing byte.
                for (int i = 0; i + 1 < len; i += 2) {
                    short s = (short) ((i / 20) % 2 == 0 ? 3000 : -3000);
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                // Reports the whole buffer as read.
                return len;
            }
        });
        final AtomicInteger frames = new AtomicInteger();
        SuperCat.voice.start((frame, length) -> frames.incrementAndGet());
        // Waits up to 250 * 20 ms, about 5 s, for the first frame to arrive.
        for (int i = 0; i < 250 && frames.get() == 0; i++) Thread.sleep(20);
        assertTrue(frames.get() > 0);
    }

    @Test
    public void startRightAfterStopLeavesOneRecorderAndOnePlayer() throws InterruptedException {
        AndroidLauncher app = Launch.start().get();
        // Granting the permission directly lets start record without a dialog.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SuperCat.voice.start((frame, length) -> { });
        SuperCat.voice.stop();
        SuperCat.voice.start((frame, length) -> { });
        // Polls for up to about 2 s while the stopped session's threads may still be ending, then
        // requires exactly one of each.
        for (int i = 0; i < 100 && (alive("wh-voice-rec") > 1 || alive("wh-voice-play") > 1); i++)
            Thread.sleep(20);
        assertEquals(1, alive("wh-voice-rec"));
        assertEquals(1, alive("wh-voice-play"));
    }

    /**
     * Counts live threads by exact name; Thread.getAllStackTraces lists only threads that are
     * alive.
     */
    private static int alive(String name) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (name.equals(t.getName())) n++;
        return n;
    }
}
