package com.melvevio.supercat;

/**
 * Cross-platform voice-chat seam: mic capture, playback of received frames,
 * mute/deaf toggles and a permission gate. {@link None} is the no-op
 * implementation for platforms without a backend.
 */
public interface VoiceChat {
    /**
     * Receives the permission outcome; None always answers false.
     */
    interface Callback { void done(boolean granted); }

    /** Receives one audio frame from the mic to push to others. */
    interface Sink { void onFrame(byte[] frame, int length); }

    /** True if a capture+playback backend exists on this platform. */
    boolean available();

    boolean isSpeaking();

    boolean isDeaf();

    boolean isMicMuted();

    void setMicMuted(boolean muted);

    void setDeaf(boolean deaf);

    /** Ask for microphone permission; invoke [callback] with the result. */
    void requestPermission(Callback callback);

    /** Begin capturing the mic, delivering frames to [sink]. */
    void start(Sink sink);

    /** Stop capture. */
    void stop();

    /** Play back one received audio frame. */
    void play(byte[] frame, int offset, int length);

    /** No-op: nothing available, nothing happens. */
    class None implements VoiceChat {
        @Override public boolean available() { return false; }
        @Override public boolean isSpeaking() { return false; }
        @Override public boolean isDeaf() { return false; }
        /**
         * Reports muted rather than live, so a platform without a backend never looks like it has
         * an open mic.
         */
        @Override public boolean isMicMuted() { return true; }
        @Override public void setMicMuted(boolean m) { }
        @Override public void setDeaf(boolean d) { }
        /**
         * Answers at once with false so a caller waiting on permission is never left hanging; a
         * null callback is allowed and ignored.
         */
        @Override public void requestPermission(Callback cb) { if (cb != null) cb.done(false); }
        @Override public void start(Sink sink) { }
        @Override public void stop() { }
        @Override public void play(byte[] frame, int offset, int length) { }
    }
}
