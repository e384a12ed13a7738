/*
 * Shows today's daily missions as a column of cards, each with its text, a progress bar, a counter
 * and a coin claim button. create builds the fixed parts once: the wallpaper, the title, the
 * status line and the back button. build lays out one row per id from todayMissions(). A row that
 * is done but not yet taken claims its coins when tapped, then rebuilds every row. The status line
 * shows a claim message, and update restores the default text after a countdown.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Data;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/* Daily missions screen: today's missions, their progress and coin claims. */
public class MissionScreen extends StageGame {

    private Label status;
    private float boxLeft, boxBottom;
    /**
     * Holds every actor that build adds, so the next build can remove exactly those; the title,
     * status line and back button stay outside it and survive rebuilds.
     */
    private final ArrayList<Actor> body = new ArrayList<Actor>();

    public static final int ON_BACK = 1;

    @Override protected void create() {
        boxLeft = WildUI.boxX(getWidth()); boxBottom = WildUI.boxY(getHeight());

        // full-screen mission wallpaper
        Image bg = WildUI.background(getWidth(), getHeight(), "images/ui/bg_mission.jpg");
        if (bg != null) addBackground(bg, false, false);

        float pw = 320, ph = pw / 4.5f;
        Image title = WildUI.image("images/ui/title_missions.png", pw, ph);
        if (title != null) { title.setPosition(boxLeft + (WildUI.BW - pw) / 2f, boxBottom + WildUI.BH - ph - 2); addChild(title); }

        status = WildUI.label("New missions every day", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);
        // The label is only sized and centred inside say, because fit and the x position depend on
        // the text width.
        say("New missions every day", WildUI.CREAM);

        Group back = WildUI.backButton(new Runnable() { public void run() { call(ON_BACK); } });
        back.setPosition(boxLeft + 10, boxBottom + WildUI.BH - 60f);
        addChild(back);

        build();
    }

    private void say(String t, Color c) {
        WildUI.setText(status, t);
        status.setColor(c);
        WildUI.fit(status, WildUI.BW - 60f);
        status.setPosition(boxLeft + (WildUI.BW - status.getWidth()) / 2f, boxBottom + 74f);
    }

    private void build() {
        // Removing the previous rows first keeps a rebuild after a claim from stacking a second
        // copy of every card.
        for (Actor a : body) removeChild(a);
        body.clear();
        final int[] ids = SuperCat.data.todayMissions();
        float top = boxBottom + WildUI.BH - 84f;
        final float W = WildUI.BW - 44f, X = boxLeft + 22f;

        for (int row = 0; row < ids.length; row++) {
            final int mi = ids[row];
            // Rows step down 98 units from 84 below the box top, and cards are 88 tall, which
            // leaves a 10-unit gap; row 0 sits at top - 98 and row 1 at top - 196.
            float y = top - (row + 1) * 98f;
            boolean done = SuperCat.data.missionDone(mi);
            boolean taken = SuperCat.data.missionTaken(mi);
            int prog = SuperCat.data.missionProgress(mi);
            int target = Data.MISSION_TARGET[mi];

            Image cardP = WildUI.panel(W, 88);
            if (cardP != null) {
                cardP.setPosition(X, y);
                // A taken row is tinted green and a finished, unclaimed row yellow; any other row
                // keeps the panel's own colour.
                if (taken) cardP.setColor(new Color(0.82f, 0.94f, 0.84f, 1));
                else if (done) cardP.setColor(new Color(1f, 0.97f, 0.78f, 1));
                addChild(cardP); body.add(cardP);
            }

            Label q = WildUI.label(Data.MISSION_TEXT[mi], SuperCat.fontUI, WildUI.INK);
            q.setFontScale(0.82f); q.pack();
            q.setPosition(X + 18, y + 88 - q.getHeight() - 12);
            addChild(q); body.add(q);

            float barW = W * 0.42f, barH = 26, barY = y + 16;
            Image barbg = WildUI.barBg(barW, barH);
            if (barbg != null) { barbg.setPosition(X + 18, barY); addChild(barbg); body.add(barbg); }
            // The fraction is clamped to 1, and a target of 0 gives 0; for example, 3 of 5 fills
            // 0.6 of barW. Fractions up to 0.02, such as 1 of 100, draw no fill.
            float fr = target > 0 ? Math.min(1f, (float) prog / target) : 0;
            if (fr > 0.02f) {
                Image bar = WildUI.image("images/ui/bar_" + (done ? "gold" : "fill") + ".png", barW * fr, barH);
                if (bar != null) { bar.setPosition(X + 18, barY); addChild(bar); body.add(bar); }
            }
            // The counter is capped at the target, so progress of 7 on a target of 5 shows as "5 /
            // 5".
            int shown = Math.min(prog, target);
            Label t = WildUI.label(shown + " / " + target, SuperCat.fontUI, WildUI.INK);
            t.setFontScale(0.56f); t.pack();
            t.setPosition(X + 18 + (barW - t.getWidth()) / 2f, barY + (barH - t.getHeight()) / 2f);
            addChild(t); body.add(t);

            final boolean ready = done && !taken;
            // Only a ready row gets the gold button; taken rows and unfinished rows both get grey.
            Image btn = taken ? WildUI.btnGrey(190, 48) : (ready ? WildUI.btnGold(190, 48) : WildUI.btnGrey(190, 48));
            if (btn != null) { btn.setPosition(X + W - 208, y + 20); addChild(btn); body.add(btn); }
            Label br = WildUI.label(taken ? "TAKEN" : "+" + Data.MISSION_REWARD[mi] + " coins",
                ready ? SuperCat.fontUI : SuperCat.fontOut, ready ? WildUI.INK : WildUI.WHITE);
            WildUI.fit(br, 170); br.setPosition(X + W - 208 + (190 - br.getWidth()) / 2f, y + 20 + (48 - br.getHeight()) / 2f - 1);
            addChild(br); body.add(br);

            // The same listener sits on the button, its label and the whole card, so a tap
            // anywhere on a ready row claims.
            if (ready) {
                ClickListener cl = new ClickListener() {
                    public void clicked(InputEvent ev, float x, float y2) {
                        int amt = SuperCat.data.claimMission(mi);
                        // Feedback, the push and the rebuild happen only when claimMission returns
                        // a positive amount. The rebuild replaces the row with new actors, so it
                        // shows as taken and has no listener.
                        if (amt > 0) {
                            SuperCat.media.playSound("coin.mp3");
                            say("+" + amt + " coins!", WildUI.GOLD);
                            msgLeft = 2.5f; Session.push(); build();
                        }
                    }
                };
                if (btn != null) btn.addListener(cl); br.addListener(cl);
                if (cardP != null) cardP.addListener(cl);
            }
        }
    }

    // seconds left before the status line returns to its default text
    private float msgLeft = 0;
    /**
     * The timer counts down only while it is positive, so the default text is restored once, on
     * the frame where it crosses zero.
     */
    @Override protected void update(float dt) { super.update(dt); if (msgLeft > 0 && (msgLeft -= dt) <= 0) say("New missions every day", WildUI.CREAM); }
    @Override public boolean keyDown(int keycode){ if(keycode==com.badlogic.gdx.Input.Keys.BACK||keycode==com.badlogic.gdx.Input.Keys.ESCAPE){ call(ON_BACK); return true; } return super.keyDown(keycode); }
    @Override public boolean scrolled(float amountX, float amountY){ return false; }
    /**
     * A cancelled touch is passed on as touchUp, so it is handled like a normal release.
     */
    @Override public boolean touchCancelled(int screenX,int screenY,int pointer,int button){ return touchUp(screenX,screenY,pointer,button); }
}
