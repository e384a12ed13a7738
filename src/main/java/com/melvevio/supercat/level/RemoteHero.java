package com.melvevio.supercat.level;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.melvevio.games.Clip;
import com.melvevio.supercat.Skins;
import com.melvevio.supercat.SuperCat;

/**
 * The opponent's hero for ghost mode: pure interpolation, no physics. Holds a buffer of their
 * network states and renders a fixed DELAY in the past, lerping between the two
 * states that bracket that render time — no prediction or rewind needed.
 * Animation mirrors the remote hero's {@code anim} state.
 */
public class RemoteHero extends Actor {

    private static final int CAP = 32;
    private static final float DELAY = 0.12f;   // render this far in the past
    private static final float MAX_DRIFT = 0.5f; // extra lag allowed beyond DELAY before the render clock is pulled forward
    private static final float GHOST = 0.55f;   // draw alpha

    // Frame indices per animation state.
    private static final int[] IDLE = {1,2,3,2,1,0};
    private static final int[] RUN  = {5,6,7,8,9,8,7,6};
    private static final int[] JUMP = {10,11};
    private static final int[] HURT = {18,19,19};
    private static final int[] DIE  = {20,21,22};

    /**
     * Ring buffer of the last CAP states, with head as the newest slot. bt holds the local arrival
     * time, not the sender's time.
     */
    private final float[] bx = new float[CAP], by = new float[CAP], bt = new float[CAP];
    private final int[] ba = new int[CAP];
    private final boolean[] bf = new boolean[CAP];
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * head starts at -1 so the first write lands in slot 0.
     */
    private int head = -1, count = 0;
    private int lastSeq = 0;
    private float clock = 0f, now = 0f;   // render clock vs arrival clock
    private boolean placed = false;
    private boolean flip = true;
    private int anim = -1;

    private final Clip clip;
    private final String nick;

    public RemoteHero(String skin, String nick) {
        TextureRegion sheet = Skins.region(skin);
        if (sheet == null) sheet = Skins.region(Skins.DEFAULT);   // fall back to the default skin
        clip = new Clip(sheet, 100, 120);
        clip.setFPS(12);
        setAnim(0);
        setSize(100f, 120f);
        this.nick = nick == null ? "" : nick;
    }

    /** Apply one network state. Out-of-order/duplicate packets are dropped by sequence. */
    public void net(int seq, float x, float y, int anim, boolean flip) {
        // A seq of 0 or below skips this check and resets lastSeq, so the next positive seq is
        // also accepted.
        if (seq > 0 && seq <= lastSeq) return;
        lastSeq = seq;
        head = (head + 1) % CAP;
        bx[head] = x; by[head] = y; ba[head] = anim; bf[head] = flip; bt[head] = now;
        if (count < CAP) count++;
        if (!placed) {
            placed = true;
            setPosition(x, y); this.flip = flip; setAnim(anim);
            // The first state places the ghost at once and starts the render clock DELAY behind
            // arrival.
            clock = now - DELAY;
        }
    }

    private void setAnim(int a) {
        if (a == anim) return;
        anim = a;
        play(clip, a);
    }

    /** Plays an anim code (0 idle, 1 run, 2 jump, 3 hurt, 4 die) on a clip of a hero sheet. */
    static void play(Clip clip, int a) {
        if (a == 1) { clip.setFPS(15); clip.playFrames(RUN, true); }
        else if (a == 2) { clip.setFPS(8); clip.playFrames(JUMP, false); }
        else if (a == 3) { clip.setFPS(12); clip.playFrames(HURT, false); }
        else if (a == 4) { clip.setFPS(10); clip.playFrames(DIE, false); }
        else { clip.setFPS(8); clip.playFrames(IDLE, true); }
    }

    /**
     * The double modulo keeps the index in 0..CAP-1 when head - age is negative. Age 0 is the
     * newest sample.
     */
    private int idx(int age) { return ((head - age) % CAP + CAP) % CAP; }

    @Override public void act(float dt) {
        super.act(dt);
        now += dt;
        if (!placed) return;
        clock += dt;
        // Keep the render clock between (newest - DELAY - MAX_DRIFT) and the newest sample time.
        final float newest = bt[head];
        final float minClock = newest - DELAY - MAX_DRIFT;
        // If packets stall, the clock stops at the newest sample and the ghost holds. If it falls
        // more than 0.62 s behind, it jumps forward.
        if (clock < minClock) clock = minClock;
        if (clock > newest) clock = newest;

        // Bracket the render-time state between two buffered samples and lerp.
        int i = -1, j = -1;
        // Walks adjacent pairs from newest to oldest. The first pair whose times contain clock is
        // used.
        for (int k = 0; k < count - 1; k++) {
            int ai = idx(k), aj = idx(k + 1);
            if (bt[aj] <= clock && clock <= bt[ai]) { i = ai; j = aj; break; }
        }
        float nx, ny; int na; boolean nf;
        if (i < 0) {             // no bracketing pair: hold the last known state
            nx = bx[head]; ny = by[head]; na = ba[head]; nf = bf[head];
        } else {
            float span = bt[i] - bt[j];
            // Equal arrival times, such as two packets in one frame, would divide by about zero,
            // so the newer sample is used. For example, bt[j] = 1.00, bt[i] = 1.10 and clock =
            // 1.03 give a = 0.3.
            float a = span <= 0.0001f ? 1f : (clock - bt[j]) / span;
            if (a < 0f) a = 0f; else if (a > 1f) a = 1f;
            nx = bx[j] + (bx[i] - bx[j]) * a;
            ny = by[j] + (by[i] - by[j]) * a;
            // Anim and flip are discrete, so they come from the newer sample instead of being
            // blended.
            na = ba[i]; nf = bf[i];
        }
        setPosition(nx, ny); flip = nf; setAnim(na);
    }

    @Override public void draw(Batch batch, float parentAlpha) {
        clip.setPosition(getX(), getY());
        // flip true draws the sheet as is, and false mirrors it horizontally.
        clip.setScaleX(flip ? 1 : -1);
        // Tint the ghost pale blue and fade it.
        clip.setColor(0.78f, 0.88f, 1f, GHOST * parentAlpha);
        clip.drawClip(batch, Gdx.graphics.getDeltaTime(), GHOST * parentAlpha);
        drawNick(batch, parentAlpha);
    }

    /** The opponent's nickname floating above their ghost. */
    private void drawNick(Batch batch, float parentAlpha) {
        if (nick.length() == 0) return;
        BitmapFont font = SuperCat.fontUI;
        if (font == null) return;
        float old = font.getData().scaleX;
        font.getData().setScale(0.5f);
        layout.setText(font, nick);
        float x = getX() - layout.width / 2f;
        float y = getY() + 62f;
        font.setColor(0f, 0f, 0f, 0.55f * parentAlpha);
        font.draw(batch, nick, x + 1.5f, y - 1.5f);
        font.setColor(1f, 0.84f, 0.35f, parentAlpha);
        font.draw(batch, nick, x, y);
        font.getData().setScale(old);
    }
}
