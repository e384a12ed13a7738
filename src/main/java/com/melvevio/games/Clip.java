package com.melvevio.games;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** A sprite-sheet animation: frames cut row by row from the top left, drawn around a centre. */
public class Clip {

    private final TextureRegion[] frames;
    private final Color color = new Color(1, 1, 1, 1);
    private int[] playing = {0};
    private boolean loop;
    private float fps = 10, time, x, y, scaleX = 1;

    public Clip(TextureRegion sheet, int frameW, int frameH) {
        TextureRegion[][] cells = sheet.split(frameW, frameH);
        int n = 0;
        for (TextureRegion[] row : cells) n += row.length;
        frames = new TextureRegion[n];
        n = 0;
        for (TextureRegion[] row : cells) for (TextureRegion r : row) frames[n++] = r;
    }

    public void setFPS(float fps) { this.fps = fps; }

    /** Plays the listed frames from the first; a clip that does not loop stops on its last. */
    public void playFrames(int[] frames, boolean loop) {
        playing = frames;
        this.loop = loop;
        time = 0;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** 1 draws as is, -1 mirrors about the centre. */
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }

    public void setColor(float r, float g, float b, float a) { color.set(r, g, b, a); }

    public void drawClip(Batch batch, float delta, float alpha) {
        time += delta;
        int i = (int) (time * fps);
        i = loop ? i % playing.length : Math.min(i, playing.length - 1);
        int f = playing[i];
        if (f < 0 || f >= frames.length) return;
        TextureRegion r = frames[f];
        float w = r.getRegionWidth(), h = r.getRegionHeight();
        Color old = batch.getColor().cpy();
        batch.setColor(color.r, color.g, color.b, color.a * alpha);
        batch.draw(r, x - w / 2, y - h / 2, w / 2, h / 2, w, h, scaleX, 1, 0);
        batch.setColor(old);
    }
}
