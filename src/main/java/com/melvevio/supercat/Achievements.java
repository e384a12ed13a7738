/*
 * Holds a fixed, static catalog of achievement records and finds one by its string id; nothing
 * here tracks progress or grants rewards.
 */
package com.melvevio.supercat;

/** Zoznam odznakov. */
public class Achievements {

	/**
	 * Each entry is an immutable record: all five fields are final and set once in the
	 * constructor; target and reward are plain counts whose use lies outside this class.
	 */
	public static class Ach {
		public final String id, title, desc;
		public final int target, reward;
		public Ach(String id, String title, String desc, int target, int reward) {
			this.id = id; this.title = title; this.desc = desc;
			this.target = target; this.reward = reward;
		}
	}

	/**
	 * Ids here are all distinct, so get finds at most one match for any id.
	 */
	public static final Ach[] ALL = {
		new Ach("first_win",  "First Steps",   "Complete level 1",          1,    3),
		new Ach("lvl5",       "Getting Warm",  "Complete 5 levels",         5,    5),
		new Ach("lvl_all",    "Champion",      "Complete every level",      8,   10),
		new Ach("coins_100",  "Coin Hunter",   "Collect 100 coins",         100,  3),
		new Ach("coins_500",  "Rich Cat",      "Collect 500 coins",         500,  5),
		new Ach("coins_2000", "Treasure",      "Collect 2000 coins",        2000,10),
		new Ach("stars_9",    "Star Seeker",   "Earn 9 stars",              9,    5),
		new Ach("stars_24",   "Perfectionist", "Earn 24 stars",             24,  10),
		new Ach("streak_3",   "Loyal",         "Play 3 days in a row",      3,    4),
		new Ach("streak_7",   "Devoted",       "Play 7 days in a row",      7,    8),
		new Ach("skins_3",    "Collector",     "Own 3 skins",               3,    5),
		new Ach("no_death",   "Untouchable",   "Finish a level unhurt",     1,    5),
	};

	/**
	 * Linear scan of ALL using equals; an unknown id returns null, and so does a null argument,
	 * since equals(null) is false.
	 */
	public static Ach get(String id) {
		for (Ach a : ALL) if (a.id.equals(id)) return a;
		return null;
	}
}
