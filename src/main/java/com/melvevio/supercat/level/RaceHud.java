package com.melvevio.supercat.level;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.melvevio.supercat.SuperCat;

/**
 * Race-VS overlay: countdown before the start and the HUD timer after.
 * It also owns the countdown freeze state ({@link #frozen()} is true until the countdown hits GO).
 */
public class RaceHud extends Actor {

    private static final float BEAT = 1f;

    /**
     * Starts at -3 s, which gives three one-second beats before GO.
     */
    private float t = -(BEAT * 3f);           // counts up; negative = countdown still running
    private int said = -1;                    // last countdown number announced (as a count of pending seconds)
    private boolean ahead;                    // who leads on course distance
    private boolean aheadKnown;
    private boolean over;
    private float overTime;                   // seconds since match end (banner animation)
    private String overText = "";
    private boolean win;

    private final GlyphLayout gl = new GlyphLayout();

    public RaceHud() { setTouchable(Touchable.disabled); }

    /** True while movement/scroll must stay frozen by the countdown; false once the match is over. */
    public boolean frozen() { return t < 0f && !over; }
    /**
     * Clamped so the timer reads 0 during the countdown.
     */
    public float clock() { return Math.max(0f, t); }

    /** Advance the countdown. Announces 3/2/1/GO at the right beats. */
    public void tick(float dt) {
        // Once the match is over the race clock stops, and only the banner time advances.
        if (over) { overTime += dt; return; }
        t += dt;
        // -t counts down to 0; show the number for ceil(-t) while negative.
        int pending = (int) Math.ceil(-t);
        // Comparing with said makes each number play once, however many ticks fall inside its
        // second. After t >= 0, said = 0 stops GO from repeating.
        if (t < 0f && pending != said && pending >= 1 && pending <= 3) {
            said = pending;
            SuperCat.media.playSound("count_" + pending + ".wav");
        } else if (t >= 0f && said != 0) {
            said = 0;
            SuperCat.media.playSound("count_go.wav");
        }
    }

    /** Feed both progresses — plays a sting when the lead flips. */
    public void lead(float mine, float theirs) {
        if (over) return;
        // A tie counts as ahead.
        boolean nowAhead = mine >= theirs;
        // The first reading only sets the baseline, so no sting plays at the start.
        if (!aheadKnown) { aheadKnown = true; ahead = nowAhead; return; }
        if (nowAhead != ahead) {
            ahead = nowAhead;
            SuperCat.media.playSound(ahead ? "ahead.wav" : "behind.wav");
        }
    }

    /** Match decided: show the banner and play the fanfare once. */
    public void finish(boolean youWon) {
        // Only the first call counts. Later calls can't change the result or replay the fanfare.
        if (over) return;
        over = true;
        win = youWon;
        overTime = 0f;
        overText = win ? "VICTORY" : "DEFEAT";
        SuperCat.media.playSound(win ? "victory.wav" : "defeat.wav");
    }

    public boolean isOver() { return over; }

    @Override public void draw(Batch batch, float parentAlpha) {
        BitmapFont f = SuperCat.fontUI;
        if (f == null) return;
        // Falls back to 800x480 when the actor is not on a stage.
        float w = getStage() == null ? 800f : getStage().getWidth();
        float h = getStage() == null ? 480f : getStage().getHeight();

        // The banner fades in over about a third of a second, because overTime * 3 reaches 1 at 0.33
        // s.
        if (over) { big(batch, f, overText, w, h, win ? 1f : 0.55f, win ? 0.84f : 0.55f, win ? 0.35f : 0.60f,
                Math.min(1f, overTime * 3f), 3.2f); return; }

        if (t < 0f) {
            int n = (int) Math.ceil(-t);
            // For example, t = -2.75 gives n = 3 and s = 0.25, so the scale is 4.95. Each digit
            // shrinks from 5.4 towards 3.6 during its second.
            float s = 1f - (-t - (n - 1));                       // 0..1 within the current second
            big(batch, f, String.valueOf(n), w, h, 1f, 1f, 1f, 1f, 5.4f - s * 1.8f);
            return;
        }

        // GO! fades out over 0.8 s while the timer is already drawn.
        if (t < 0.8f) big(batch, f, "GO!", w, h, 0.55f, 1f, 0.55f, 1f - t / 0.8f, 5.0f);

        // HUD timer + who leads (top-centre).
        int secs = (int) clock();
        text(batch, f, String.format("%02d:%02d", secs / 60, secs % 60), 18f, h - 76f, 0.8f, 1f, 1f, 1f, parentAlpha);
        if (aheadKnown) {
            String msg = ahead ? "YOU'RE AHEAD" : "OPPONENT AHEAD";
            // The message is measured at the same 0.62 scale that text() draws at, so bx centres
            // it.
            f.getData().setScale(0.62f); gl.setText(f, msg);
            float bx = (w - gl.width) / 2f, by = h - 46f;
            f.getData().setScale(1f);
            if (ahead) text(batch, f, msg, bx, by, 0.62f, 0.55f, 1f, 0.55f, parentAlpha);
            else text(batch, f, msg, bx, by, 0.62f, 1f, 0.72f, 0.45f, parentAlpha);
        }
    }

    /**
     * Draws a shadow 2 px down-right, then the text, and restores the shared font's scale.
     */
    private void text(Batch b, BitmapFont f, String s, float x, float y, float scale, float r, float g, float bl, float al) {
        float old = f.getData().scaleX;
        f.getData().setScale(scale);
        f.setColor(0f, 0f, 0f, 0.6f * al); f.draw(b, s, x + 2f, y - 2f);
        f.setColor(r, g, bl, al); f.draw(b, s, x, y);
        f.getData().setScale(old);
    }

    private void big(Batch b, BitmapFont f, String s, float w, float h, float r, float g, float bl, float al, float scale) {
        float old = f.getData().scaleX;
        f.getData().setScale(scale); gl.setText(f, s);
        float x = (w - gl.width) / 2f, y = h / 2f + gl.height / 2f;
        f.setColor(0f, 0f, 0f, 0.55f * al); f.draw(b, s, x + 4f, y - 4f);
        f.setColor(r, g, bl, al); f.draw(b, s, x, y);
        f.getData().setScale(old);
    }
}
