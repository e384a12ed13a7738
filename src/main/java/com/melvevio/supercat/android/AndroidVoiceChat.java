/*
 * Captures microphone PCM and drops frames that are muted or too quiet. The remaining 20 ms frames
 * are encoded to AMR-NB with a platform MediaCodec, and each encoded packet goes to the Sink given
 * to start(). In the other direction, play() copies incoming packets into a bounded queue, which a
 * second thread decodes and writes to an AudioTrack. start() needs RECORD_AUDIO, which
 * requestPermission() asks for and onPermissionResult() reports through the stored callback. The
 * two threads share only volatile flags, the sink and the queue; each creates and releases its own
 * recorder or track and codec.
 */
package com.melvevio.supercat.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvevio.supercat.VoiceChat;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Реализация на VoiceChat за Android — само с вградени API, без външни
 * бибилиотеки:
 *  • AudioRecord  → хваща звука от микрофона като PCM;
 *  • MediaCodec   → го кодира до AMR-NB (~12 kbps);
 *  • MediaCodec   → обратното при получаването;
 *  • AudioTrack   → пуска го.
 *
 * Кодекът никога не получава flush() или FLAG_END_OF_STREAM: при mute просто
 * не подаваме данни, а кодерът се затваря веднъж в края на нишката.
 * Грешките в звука се ловят в самите нишки, та да не спират играта.
 *
 * Потоци:
 *  • recThread  — четене на PCM, проверка за сила на звука, кодиране в
 *    MediaCodec. При mute просто не подава данни (без EOS);
 *  • playThread — взима кутии от входящата опашка, декодира ги, пуска
 *    AudioTrack.
 */
public class AndroidVoiceChat implements VoiceChat {

    private static final String TAG = "WildHopVoice";
    /**
     * Sample rate in Hz; the recorder, the track and both codec formats all use it, and 8000 Hz is
     * the rate AMR-NB works at.
     */
    private static final int RATE = 8000;
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AMR_NB;
    private static final int BITRATE = 12200; // AMR-NB MR122
    /**
     * 160 samples at 8000 Hz is 20 ms; as 16-bit mono PCM that is 320 bytes, the size of each read
     * in recordLoop.
     */
    private static final int FRAME = 160;     // 20 ms на кадър

    /**
     * Request code handed to requestPermissions; onPermissionResult ignores results that carry any
     * other code.
     */
    private static final int PERM = 7311;

    private final Activity activity;
    private volatile boolean running = false;
    private volatile boolean micMuted = false;
    private volatile boolean deaf = false;
    /**
     * Wall-clock milliseconds of the last frame that passed the loudness gate; written by the
     * record thread and read by isSpeaking().
     */
    private volatile long lastSpeak = 0;

    private Sink sink;
    /**
     * Holds the callback between requestPermission and onPermissionResult; a second request before
     * the answer replaces the first, whose callback is then never called.
     */
    private Callback pendingPerm;
    /**
     * A loop keeps running only while its own thread is the one stored here, so clearing or
     * replacing these fields retires the old threads.
     */
    private volatile Thread recThread, playThread;

    // Входящи AMR кутии от комуникационния поток → плейбек нишката.
    private final ArrayBlockingQueue<byte[]> inbox = new ArrayBlockingQueue<>(48);

    public AndroidVoiceChat(Activity activity) {
        this.activity = activity;
    }

    private boolean granted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean available() {
        return granted();
    }

    @Override
    public void requestPermission(final Callback callback) {
        // With permission already granted the callback is answered at once on the caller's thread
        // and no dialog is shown.
        if (granted()) {
            if (callback != null) callback.done(true);
            return;
        }
        pendingPerm = callback;
        // The request is posted to the UI thread; the answer arrives later through the activity,
        // which has to pass it on to onPermissionResult.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO}, PERM);
            }
        });
    }

    /** Приема резултата от заявката за разрешение за микрофона. */
    public void onPermissionResult(int requestCode, int[] results) {
        if (requestCode != PERM) return;
        // A null or empty results array counts as denied.
        boolean ok = results != null && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED;
        // The field is cleared before the call so each stored callback runs at most once.
        Callback cb = pendingPerm;
        pendingPerm = null;
        if (cb != null) cb.done(ok);
    }

    @Override
    public void start(Sink sink) {
        // A second start() while running does nothing and keeps the first sink.
        if (running) return;
        if (!granted()) {
            Log.w(TAG, "няма разрешение за микрофон");
            return;
        }
        this.sink = sink;
        running = true;
        // Drops packets left from an earlier session so playback starts with fresh audio.
        inbox.clear();

        recThread = new Thread(new Runnable() {
            @Override
            public void run() { recordLoop(); }
        }, "wh-voice-rec");
        // Only the record thread gets a raised priority; the play thread keeps the default.
        recThread.setPriority(Thread.MAX_PRIORITY - 1);
        recThread.start();

        playThread = new Thread(new Runnable() {
            @Override
            public void run() { playLoop(); }
        }, "wh-voice-play");
        playThread.start();
    }

    @Override
    public void stop() {
        // Nothing is joined here. The recorder notices within about one 20 ms read, and the player
        // within its 120 ms poll. A start() right after stop() can create new threads while the
        // old ones still hold the mic and codecs; the old ones then exit, as they are no longer
        // recThread and playThread.
        running = false; // нишките сами затварят AudioRecord/AudioTrack
        inbox.clear();
        recThread = null;
        playThread = null;
        sink = null;
    }

    @Override
    public void setMicMuted(boolean muted) {
        micMuted = muted;
    }

    @Override
    public boolean isMicMuted() {
        return micMuted;
    }

    @Override
    public void setDeaf(boolean deaf) {
        this.deaf = deaf;
        // Going deaf empties the queue; play() also refuses packets while deaf, and playLoop stops
        // writing decoded PCM.
        if (deaf) inbox.clear();
    }

    @Override
    public boolean isDeaf() {
        return deaf;
    }

    @Override
    public boolean isSpeaking() {
        // True for 350 ms after the last loud frame, e.g. lastSpeak at t=1000 gives true up to
        // t=1349.
        return System.currentTimeMillis() - lastSpeak < 350;
    }

    @Override
    public void play(byte[] data, int off, int len) {
        // Packets are dropped while stopped, deaf or empty; otherwise the bytes are copied so the
        // caller may reuse its array.
        if (!running || deaf || len <= 0) return;
        byte[] packet = new byte[len];
        System.arraycopy(data, off, packet, 0, len);
        // When all 48 slots are full the oldest packet is removed to make room, so a backlog keeps
        // the newest audio.
        if (!inbox.offer(packet)) {
            // препълнена опашка → изхвърляме най-стария
            inbox.poll();
            inbox.offer(packet);
        }
    }

    // ── Микрофон + кодиране ───────────────────────────────────────────────

    private void recordLoop() {
        AudioRecord rec = null;
        MediaCodec enc = null;
        try {
            // At least 8 frames of buffer (160*2*8 = 2560 bytes, 160 ms), more if the device
            // minimum is higher.
            int buf = Math.max(AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 8);
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf);
            // Returning here still runs the finally block, which releases the recorder.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "микрофонът не тръгна");
                return;
            }
            MediaFormat f = MediaFormat.createAudioFormat(MIME, RATE, 1);
            f.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            enc = MediaCodec.createEncoderByType(MIME);
            enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
            rec.startRecording();

            byte[] pcm = new byte[FRAME * 2];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Ends when stop() clears running or when this thread is no longer recThread.
            while (running && Thread.currentThread() == recThread) {
                int got = rec.read(pcm, 0, pcm.length);
                // A zero or negative result (an error code) skips the frame.
                if (got <= 0) continue;
                // Reading continues while muted so the recorder buffer keeps draining; skipped
                // frames never reach the encoder and no end-of-stream is queued.
                if (micMuted || !loudEnough(pcm, got)) continue;
                lastSpeak = System.currentTimeMillis();

                // Waits up to 8000 µs (8 ms) for an input buffer; if none frees up, this frame is
                // dropped.
                int in = enc.dequeueInputBuffer(8000);
                if (in >= 0) {
                    ByteBuffer b = enc.getInputBuffer(in);
                    b.clear();
                    b.put(pcm, 0, got);
                    // Presentation time in microseconds, taken from nanoTime.
                    enc.queueInputBuffer(in, 0, got, System.nanoTime() / 1000, 0);
                }
                // Drains every output ready now (timeout 0), so packets go out in the same pass as
                // their frame; any negative code, including format-changed and try-again, ends the
                // drain.
                for (;;) {
                    int out = enc.dequeueOutputBuffer(info, 0);
                    if (out < 0) break;
                    ByteBuffer ob = enc.getOutputBuffer(out);
                    // Zero-size outputs, and all output when no sink is set, are released without
                    // sending.
                    if (info.size > 0 && sink != null) {
                        byte[] packet = new byte[info.size];
                        ob.position(info.offset);
                        ob.get(packet, 0, info.size);
                        sink.onFrame(packet, packet.length);
                    }
                    // Every output buffer goes back to the codec whether sent or not; otherwise
                    // the encoder would run out of buffers.
                    enc.releaseOutputBuffer(out, false);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "записът падна: " + e);
        } finally {
            // Each stop and release has its own try, so a failed stop still lets its object, and
            // the encoder, be freed.
            if (rec != null) try {
                rec.stop();
            } catch (Throwable ignored) {
            }
            if (rec != null) try {
                rec.release();
            } catch (Throwable ignored) {
            }
            if (enc != null) try {
                enc.stop();
            } catch (Throwable ignored) {
            }
            if (enc != null) try {
                enc.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Root mean square of little-endian 16-bit samples against 420, e.g. samples 500 and -300 give
     * sqrt((250000+90000)/2) ≈ 412, so that frame counts as silence.
     */
    private boolean loudEnough(byte[] pcm, int len) {
        long sum = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            // The low byte is masked to unsigned and the high byte shifted up; the short cast
            // keeps the sample's sign.
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (long) s * s;
        }
        // Divides by the sample count; max(1, …) avoids dividing by zero when a read returns a
        // single byte.
        double rms = Math.sqrt((double) sum / Math.max(1, len / 2));
        return rms > 420;
    }

    // ── Получаване + пускане ──────────────────────────────────────────────

    private void playLoop() {
        AudioTrack trk = null;
        MediaCodec dec = null;
        try {
            // At least 8000 bytes of track buffer, i.e. 4000 samples or 500 ms at 8000 Hz mono
            // 16-bit.
            int buf = Math.max(AudioTrack.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 8000);
            trk = new AudioTrack(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    buf, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            trk.play();

            MediaFormat f = MediaFormat.createAudioFormat(MIME, RATE, 1);
            dec = MediaCodec.createDecoderByType(MIME);
            dec.configure(f, null, null, 0);
            dec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (running && Thread.currentThread() == playThread) {
                // The 120 ms timeout lets the loop notice stop() or retirement even when no
                // packets arrive.
                byte[] data = inbox.poll(120, TimeUnit.MILLISECONDS);
                if (data == null) continue;
                // Same 8 ms wait as the encoder; the packet is dropped if no input buffer frees
                // up.
                int in = dec.dequeueInputBuffer(8000);
                if (in >= 0) {
                    ByteBuffer b = dec.getInputBuffer(in);
                    b.clear();
                    b.put(data);
                    dec.queueInputBuffer(in, 0, data.length, System.nanoTime() / 1000, 0);
                }
                for (;;) {
                    int out = dec.dequeueOutputBuffer(info, 0);
                    if (out < 0) break;
                    ByteBuffer ob = dec.getOutputBuffer(out);
                    if (info.size > 0) {
                        byte[] pcm = new byte[info.size];
                        ob.position(info.offset);
                        ob.get(pcm, 0, info.size);
                        // While deaf the decoder output is still drained and released, just not
                        // written to the track.
                        if (!deaf) trk.write(pcm, 0, pcm.length);
                    }
                    dec.releaseOutputBuffer(out, false);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "възпроизвеждането падна: " + e);
        } finally {
            if (trk != null) try {
                trk.stop();
            } catch (Throwable ignored) {
            }
            if (trk != null) try {
                trk.release();
            } catch (Throwable ignored) {
            }
            if (dec != null) try {
                dec.stop();
            } catch (Throwable ignored) {
            }
            if (dec != null) try {
                dec.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
