/*
 * Keeps a ranked-points total in SuperCat.data and maps it to one of five named tiers through
 * ascending thresholds. add applies a win or a loss, saves the new total and reports a promotion,
 * playing a sound when one happens.
 */
package com.melvevio.supercat;

public class Rank {

    public static final String KEY = "rank_pts";
    public static final String[] NAMES = {"Bronze", "Silver", "Gold", "Diamond", "WildHop Master"};
    public static final int[] FROM = {0, 100, 250, 500, 900};
    public static final int WIN = 25;
    public static final int LOSS = 8;

    public static int points() {
        return SuperCat.data.getRankPoints();
    }

    public static int tier(int pts) {
        int t = 0;
        // Every threshold is checked and the last one reached wins, so FROM must stay ascending;
        // for example, 260 points passes 0, 100 and 250, giving tier 2 (Gold).
        for (int i = 0; i < FROM.length; i++) if (pts >= FROM[i]) t = i;
        return t;
    }

    public static String name() {
        return NAMES[tier(points())];
    }

    /** Колко точки остават до следващото ниво */
    public static int toNext() {
        int pts = points();
        int t = tier(pts);
        if (t >= FROM.length - 1) return 0;
        return FROM[t + 1] - pts;
    }

    /** Добавя точки. Връща true ако е нов ранг */
    public static boolean add(boolean won) {
        int before = tier(points());
        // A loss is floored at zero: 5 points minus LOSS 8 stores 0, not -3.
        int after = Math.max(0, points() + (won ? WIN : -LOSS));
        SuperCat.data.setRankPoints(after);
        boolean up = tier(after) > before;
        if (up) SuperCat.media.playSound("rank_up.wav");
        return up;
    }
}
