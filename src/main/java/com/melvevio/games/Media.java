/*
 * Plays short sounds by file name, loading each one from sounds/ on first use and keeping it for
 * later plays. A file that is absent or fails to load is remembered as null, so later plays of it
 * are silent without touching the disk again. Only the sound flag stops playback here; the music
 * flag is just stored and reported.
 */
package com.melvevio.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;

/** Plays the game's sounds from sounds/; a file that is missing is skipped. */
public class Media {

    /**
     * Keyed by the name passed to playSound; a null value marks a file already found missing or
     * unloadable.
     */
    private final HashMap<String, Sound> sounds = new HashMap<>();
    private boolean soundMute, musicMute;

    public void playSound(String file) { playSound(file, 0, 1); }

    /** Plays a sound at the given stereo pan (0 = centre) and volume. */
    public void playSound(String file, float pan, float volume) {
        if (soundMute) return;
        if (!sounds.containsKey(file)) {
            FileHandle h = Gdx.files.internal("sounds/" + file);
            Sound s = null;
            try {
                if (h.exists()) s = Gdx.audio.newSound(h);
            } catch (Exception e) {
                Gdx.app.error("Media", "sound " + file + " did not load: " + e.getMessage());
            }
            // Stored even when null, so the next call finds the key and skips the lookup.
            sounds.put(file, s);
        }
        Sound s = sounds.get(file);
        // Arguments are volume, pitch and pan; pitch 1 plays at normal speed.
        if (s != null) s.play(volume, 1, pan);
    }

    public void setSoundMute(boolean mute) { soundMute = mute; }

    public boolean isSoundMute() { return soundMute; }

    public void setMusicMute(boolean mute) { musicMute = mute; }

    public boolean isMusicMute() { return musicMute; }

    public void dispose() {
        for (Sound s : sounds.values()) if (s != null) s.dispose();
        // After clearing, a later playSound loads its file again.
        sounds.clear();
    }
}
