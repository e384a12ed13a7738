/*
 * Shows achievements four to a page on a board, with a completed-count pill, a page indicator and
 * a Next button that wraps back to the first page. build removes every actor listed in rows and
 * recreates the rows for the current page, so it runs on each page change and after each claim.
 * Rows that are done but unclaimed accept taps that claim the reward, show a coin message for two
 * seconds and rebuild. The back button and the Back or Escape key both report ON_BACK.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Achievements;
import com.melvevio.supercat.Data;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.WildUI;

import java.util.ArrayList;

public class AchievementScreen extends StageGame {

	public static final int ON_BACK = 1;

	private static final int PER_PAGE = 4;

	/**
	 * Holds every actor build adds, so the next build can remove exactly those; fixed actors such
	 * as the title and the three labels stay outside it.
	 */
	private final ArrayList<Actor> rows = new ArrayList<Actor>();
	private int page = 0;
	private Label counter;
	private Label pageLabel;
	private Label msg;
	private float msgLeft;

	// ляв и долен ръб на дъската
	private float boxLeft, boxBottom;

	@Override
	protected void create() {
		boxLeft = WildUI.boxX(getWidth());
		boxBottom = WildUI.boxY(getHeight());

		// Refreshed before build so the counter and the row states reflect current progress.
		SuperCat.data.refreshAchievements();

		Image bg = WildUI.background(getWidth(), getHeight(), "images/ui/bg_ach.jpg");
		if (bg != null) addBackground(bg, false, false);

		Label title = WildUI.heading("ACHIEVEMENTS");
		addChild(title);
		title.setPosition(boxLeft + (WildUI.BW - title.getWidth()) / 2,
				boxBottom + WildUI.BH - title.getHeight() - 4);

		// дъската зад заглавието
		Image board = WildUI.board(title);
		if (board != null) {
			addChild(board);
			title.toFront();
		}
		float rowTop = boxBottom + WildUI.BH - 52 - 6;
		Image c = WildUI.patchFile("images/ui/pill_cream.png", 26, 130, 52);
		if (c != null) {
			addChild(c);
			c.setPosition(boxLeft + WildUI.BW - 130 - 10, rowTop);
		}
		counter = WildUI.label("", SuperCat.fontUI, WildUI.INK);
		addChild(counter);
		pageLabel = WildUI.label("", SuperCat.fontOut, WildUI.CREAM);
		addChild(pageLabel);
		msg = WildUI.label("", SuperCat.fontOut, WildUI.GOLD);
		addChild(msg);

		Group back = WildUI.backButton(new Runnable() {
			public void run() {
				call(ON_BACK);
			}
		});
		back.setPosition(boxLeft + 10, boxBottom + WildUI.BH - 60);
		addChild(back);

		nextButton();
		build();
	}

	private void nextButton() {
		// Ceiling division: ten achievements give (10 + 3) / 4 = 3 pages, so page cycles 0, 1, 2,
		// 0.
		final int pages = (Achievements.ALL.length + PER_PAGE - 1) / PER_PAGE;
		Image b = WildUI.btnGreen(132, 52);
		// Without the button image there is no Next button, and only the first page can be shown.
		if (b == null) return;
		b.setPosition(boxLeft + WildUI.BW - 142, boxBottom + 10);
		addChild(b);
		Label l = WildUI.label("Next", SuperCat.fontOut, WildUI.WHITE);
		addChild(l);
		l.setPosition(b.getX() + (132 - l.getWidth()) / 2,
				boxBottom + 10 + (52 - l.getHeight()) / 2 - 1);
		ClickListener cl = new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				SuperCat.media.playSound("button.mp3");
				page = (page + 1) % pages;
				build();
			}
		};
		b.addListener(cl);
		l.addListener(cl);
	}

	private void build() {
		for (Actor a : rows) removeChild(a);
		rows.clear();

		int done = SuperCat.data.countAchDone();
		int pages = (Achievements.ALL.length + PER_PAGE - 1) / PER_PAGE;
		WildUI.setText(counter, done + " / " + Achievements.ALL.length);
		WildUI.fit(counter, 112);
		counter.setPosition(boxLeft + WildUI.BW - 140 + (130 - counter.getWidth()) / 2,
				boxBottom + WildUI.BH - 62 + (52 - counter.getHeight()) / 2);

		WildUI.setText(pageLabel, (page + 1) + " / " + pages);
		pageLabel.setPosition(boxLeft + (WildUI.BW - pageLabel.getWidth()) / 2, boxBottom + 22);

		float top = boxBottom + WildUI.BH - 80;
		// The space between top and 66 above the board bottom is split into four slots with a
		// 6-unit gap; with a board height of 400 that is (400 - 80 - 66) / 4 - 6 = 57.5.
		float rowH = (top - (boxBottom + 66)) / PER_PAGE - 6;
		float pw = WildUI.BW - 28;

		for (int r = 0; r < PER_PAGE; r++) {
			int idx = page * PER_PAGE + r;
			if (idx >= Achievements.ALL.length) break;
			final Achievements.Ach ach = Achievements.ALL[idx];
			// Row r sits r + 1 slot heights below top, so row 0 is directly under top and later
			// rows stack downward.
			float ry = top - (r + 1) * (rowH + 6);

			boolean isDone = SuperCat.data.isAchDone(ach.id);
			boolean claimed = SuperCat.data.isAchClaimed(ach.id);

			Image p = WildUI.panel(pw, rowH);
			if (p != null) {
				p.setPosition(boxLeft + 14, ry);
				if (isDone && !claimed) p.setColor(new Color(1, 0.98f, 0.80f, 1f));   // жълтеникаво — за взимане
				else if (claimed) p.setColor(new Color(0.80f, 0.94f, 0.82f, 1f));
				addChild(p);
				rows.add(p);
			}

			// текст
			Label title = WildUI.label(ach.title, SuperCat.fontUI, WildUI.INK);
			Label desc = WildUI.label(ach.desc, SuperCat.fontUI, WildUI.MUTED_INK);
			desc.setFontScale(0.66f);
			desc.pack();
			float tblock = title.getHeight() + 3 + desc.getHeight();
			float ty = ry + (rowH - tblock) / 2;
			desc.setPosition(boxLeft + 34, ty);
			title.setPosition(boxLeft + 34, ty + desc.getHeight() + 3);
			addChild(title);
			rows.add(title);
			addChild(desc);
			rows.add(desc);

			// The shown reward is capped by Data.MAX_ACH_REWARD, the same cap the tap label below
			// uses.
			int reward = Math.min(ach.reward, Data.MAX_ACH_REWARD);
			Image coin = WildUI.image("images/ui/coin_gold.png", 22, 22);
			if (coin != null) {
				coin.setPosition(desc.getX() + desc.getWidth() + 12, desc.getY() + (desc.getHeight() - 22) / 2);
				addChild(coin);
				rows.add(coin);
			}
			Label rw = WildUI.label("+" + reward, SuperCat.fontUI, WildUI.AMBER);
			rw.setFontScale(0.66f);
			rw.pack();
			rw.setPosition(desc.getX() + desc.getWidth() + 38, desc.getY());
			addChild(rw);
			rows.add(rw);

			// прогрес бар отдясно
			int prog = Math.min(SuperCat.data.getAchProgress(ach.id), ach.target);
			float bw = pw * 0.36f;
			float bx = boxLeft + 14 + pw - bw - 20;
			float by = ry + (rowH - 38) / 2;
			Image bbg = WildUI.barBg(bw, 38);
			if (bbg != null) {
				bbg.setPosition(bx, by);
				addChild(bbg);
				rows.add(bbg);
			}
			// A zero target gives no fill instead of dividing by zero. Fill is drawn only above 3%
			// or when claimed; 1 of 50 is 0.02, so that bar stays empty.
			float frac = ach.target > 0 ? Math.min(1f, prog / (float) ach.target) : 0;
			if (frac > 0.03f || claimed) {
				Image fill;
				// Claimed rows get a full-width fill; other rows get a gold strip when done, or
				// the plain one otherwise, cut to frac of the width.
				if (claimed) fill = WildUI.barFill(bw, 38);
				else fill = WildUI.image("images/ui/bar_" + (isDone ? "gold" : "fill") + ".png", bw * frac, 38);
				if (fill != null) {
					fill.setPosition(bx, by);
					addChild(fill);
					rows.add(fill);
				}
			}
			// Three states: claimed, ready to tap with the capped reward, or progress shown as
			// count over target.
			String stat = claimed ? "CLAIMED" : isDone ? "TAP  +" + Math.min(ach.reward, Data.MAX_ACH_REWARD) : prog + " / " + ach.target;
			Label tl = WildUI.label(stat, claimed ? SuperCat.fontOut : SuperCat.fontUI,
					claimed ? WildUI.WHITE : WildUI.INK);
			WildUI.fit(tl, bw - 16);
			tl.setPosition(bx + (bw - tl.getWidth()) / 2, by + (38 - tl.getHeight()) / 2 - 1);
			addChild(tl);
			rows.add(tl);

			// The same listener sits on the panel, the status text and the bar background,
			// widening the tap area. Only a positive claim result plays the sound, shows the
			// message and rebuilds, and the rebuild removes these actors along with their
			// listener.
			if (isDone && !claimed) {
				ClickListener cl = new ClickListener() {
					public void clicked(InputEvent e, float x, float y) {
						int got = SuperCat.data.claimAch(ach.id);
						if (got > 0) {
							SuperCat.media.playSound("coin.mp3");
							WildUI.setText(msg, "+" + got + " coins!");
							msg.setPosition(boxLeft + (WildUI.BW - msg.getWidth()) / 2, boxBottom + 50);
							msgLeft = 2f;
							build();
						}
					}
				};
				if (p != null) p.addListener(cl);
				tl.addListener(cl);
				if (bbg != null) bbg.addListener(cl);
			}
		}
	}

	@Override
	protected void update(float delta) {
		super.update(delta);
		// Counts down only while a message is showing, and blanks it on the frame the timer
		// crosses zero.
		if (msgLeft > 0 && (msgLeft -= delta) <= 0) WildUI.setText(msg, "");
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
		return touchUp(screenX, screenY, pointer, button);
	}

	@Override
	public boolean keyDown(int keycode) {
		// Back on Android and Escape on desktop leave the screen the same way as the back button.
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			call(ON_BACK);
			return true;
		}
		return super.keyDown(keycode);
	}
}
