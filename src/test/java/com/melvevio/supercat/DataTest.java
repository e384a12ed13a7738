/*
 * Tests Data's save rules against the "cat3" preferences, which are cleared before each test. A
 * second DataManager on the same store writes signed values directly, which lets a test set up
 * past days such as yesterday's daily claim or a rental ending today. TODAY is the count of whole
 * days since the epoch.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.JsonReader;
import com.melvevio.DataManager;
import com.melvevio.Encryptor;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.*;

/** The store and the rules in Data that the game's jobs rest on. */
public class DataTest {

    private static final long TODAY = System.currentTimeMillis() / 86400000L;
    private Data d;
    private DataManager raw;

    @Before
    public void fresh() {
        Headless.game();
        Headless.run(() -> {
            Gdx.app.getPreferences("cat3").clear();
            d = new Data();
            // Writes saved values the way Data signs them, for days in the past.
            raw = new DataManager("cat3", false);
            raw.setEncryptor(new Encryptor() {
                public String encrypt(int value, long time) {
                    return DataManager.md5(String.valueOf(value * 2 + time - 11233));
                }
            });
        });
    }

    @Test
    public void storeKeepsValuesAndReportsOnlyAChangedSignedValue() {
        Headless.run(() -> {
            final int[] tampered = {0};
            DataManager m = new DataManager("store", false);
            m.setEncryptor((v, t) -> DataManager.md5(v + ":" + t));
            m.setListener(() -> tampered[0]++);
            m.saveInt("coins", 42);
            m.saveString("skin", "fox");
            m.flush();

            DataManager again = new DataManager("store", false);
            again.setEncryptor((v, t) -> DataManager.md5(v + ":" + t));
            again.setListener(() -> tampered[0]++);
            assertEquals(42, again.getInt("coins", 0));
            assertEquals("fox", again.getString("skin", ""));
            assertEquals(7, again.getInt("never_written", 7));
            assertEquals(0, tampered[0]);

            Preferences p = Gdx.app.getPreferences("store");
            p.putInteger("coins", 9999);
            // Writing 9999 straight into the preferences skips the signature. The read then
            // returns the default 0, and the listener fires once.
            assertEquals(0, again.getInt("coins", 0));
            assertEquals(1, tampered[0]);
        });
    }

    @Test
    public void starsMergeAndRewardsPayOnce() {
        Headless.run(() -> {
            d.setStars(5, 101);
            d.setStars(5, 10);
            // Setting 101 and then 10 gives 111, with stars 1 to 3 all set. The bonus for that set
            // pays 10, and only once.
            assertEquals(111, d.getStars(5));
            assertTrue(d.isStar(5, 1) && d.isStar(5, 2) && d.isStar(5, 3));
            assertEquals(10, d.awardStarBonus(5, 111));
            assertEquals(0, d.awardStarBonus(5, 111));

            assertEquals(120, d.payLevelReward(3, 120));
            assertTrue(d.levelRewardTaken(3));
            // Replaying level 3 pays 12 for a 120 reward and 5 for a 30 one. The expected total is
            // 197 coins.
            assertEquals(12, d.payLevelReward(3, 120));
            assertEquals(5, d.payLevelReward(3, 30));
            assertEquals(50, d.payBossReward(50));
            assertEquals(0, d.payBossReward(50));
            assertEquals(10 + 120 + 12 + 5 + 50, d.getCoins());

            d.setBestTime(2, 9000);
            d.setBestTime(2, 12000);
            // A slower time or a zero does not replace the best; a faster time does.
            d.setBestTime(2, 0);
            assertEquals(9000, d.getBestTime(2));
            d.setBestTime(2, 8000);
            assertEquals(8000, d.getBestTime(2));
        });
    }

    @Test
    public void rentRunsFourteenDaysAndExtendsFromItsEnd() {
        Headless.run(() -> {
            assertFalse(d.ownsSkin("fox"));
            d.rentSkin("fox");
            assertTrue(d.ownsSkin("fox"));
            assertEquals(14, d.skinDaysLeft("fox"));
            d.rentSkin("fox");
            // A second rental adds 14 days to the end of the first, giving 28.
            assertEquals(28, d.skinDaysLeft("fox"));
            raw.saveInt("skx_frog", (int) TODAY);
            // An expiry stored as today already counts as not owned. Picking an unowned skin
            // leaves the default "cat".
            assertFalse(d.ownsSkin("frog"));
            d.setSkin("frog");
            assertEquals("cat", d.getSkin());
        });
    }

    @Test
    public void dailyStreakGrowsOnConsecutiveDaysAndRestartsAfterAGapOrDaySeven() {
        Headless.run(() -> {
            assertEquals(3, d.claimDaily());
            assertEquals(0, d.claimDaily());
            assertFalse(d.canClaimDaily());

            raw.saveInt("daily_day", (int) TODAY - 1);
            raw.saveInt("daily_streak", 3);
            // A claim yesterday at streak 3 makes today day 4, and that day's gift includes a
            // shield.
            assertEquals(4, d.nextDailyDay());
            d.claimDaily();
            assertEquals(4, d.getStreak());
            assertEquals(1, d.itemCount("shield"));

            raw.saveInt("daily_day", (int) TODAY - 2);
            assertEquals(1, d.nextDailyDay());
            raw.saveInt("daily_day", (int) TODAY - 1);
            raw.saveInt("daily_streak", 7);
            // Both a two-day gap and a finished day 7 restart the streak at day 1.
            assertEquals(1, d.nextDailyDay());
            assertEquals(3, d.claimDaily());
            assertEquals(1, d.getStreak());
            // The best streak is 4, the highest reached by a claim; the 7 written directly is not
            // counted.
            assertEquals(4, d.getBestStreak());
        });
    }

    @Test
    public void newcomerGiftsCoverTheFirstThreeDaysOnce() {
        Headless.run(() -> {
            assertEquals(0, d.newcomerDay());
            d.markFirstRun();
            // A newcomer's first day pays 30 and a magnet. Two days after the first run, day 3
            // pays 100, and three days after, nothing is waiting.
            assertEquals(1, d.newcomerDay());
            assertEquals(30, d.claimNewcomer());
            assertEquals(1, d.itemCount("magnet"));
            assertEquals(0, d.claimNewcomer());

            raw.saveInt("new_first", (int) TODAY - 2);
            assertEquals(3, d.newcomerDay());
            assertEquals(100, d.claimNewcomer());
            raw.saveInt("new_first", (int) TODAY - 3);
            assertFalse(d.newcomerWaiting());
        });
    }

    @Test
    public void missionsCapAtTheirTargetAndAchievementsPayOnce() {
        Headless.run(() -> {
            int idx = d.todayMissions()[0];
            String id = Data.MISSION_ID[idx];
            assertEquals(0, d.claimMission(idx));
            d.addMission(id, 1000);
            // Progress past the target is capped, so adding 1000 leaves exactly the target.
            assertEquals(Data.MISSION_TARGET[idx], d.missionProgress(idx));
            assertEquals(1, d.missionsReady());
            assertEquals(Data.MISSION_REWARD[idx], d.claimMission(idx));
            assertEquals(0, d.claimMission(idx));

            d.setProgress(2);
            d.refreshAchievements();
            assertTrue(d.isAchDone("first_win"));
            assertEquals(3, d.claimAch("first_win"));
            assertEquals(0, d.claimAch("first_win"));
            assertEquals(0, d.claimAch("lvl5"));
        });
    }

    @Test
    public void restoreMergesABackupIntoTheLocalSave() {
        Headless.run(() -> {
            d.addCoins(50);
            d.setBestTime(1, 9000);
            d.addItem("magnet", 3);
            Map<String, Object> snap = d.snapshot();
            assertEquals(50, snap.get("coins"));
            assertEquals(9000, snap.get("bt1"));

            d.restore(new JsonReader().parse(
                "{\"coins\":20,\"bt1\":7000,\"bt2\":5000,\"it_magnet\":1,\"sk_fox\":1,\"skin_sel\":\"fox\",\"prgs\":4,\"junk\":9}"));
            // Restore keeps the larger coin count (50 over 20) and the smaller best time (7000
            // over 9000). It adds bt2, which was missing locally, and takes the backup's item
            // count, progress and skin.
            assertEquals(50, d.getCoins());
            assertEquals(7000, d.getBestTime(1));
            assertEquals(5000, d.getBestTime(2));
            assertEquals(1, d.itemCount("magnet"));
            assertEquals(4, d.getProgress());
            assertEquals("fox", d.getSkin());

            // Stars and claimed rewards are flags: a flag on either side stays.
            d.setStars(5, 101);
            d.payLevelReward(3, 120);
            d.restore(new JsonReader().parse("{\"slt5\":115,\"lvl_paid\":1}"));
            // Stars of 101 locally and 115 in the backup merge to 111.
            assertEquals(111, d.getStars(5));
            assertTrue(d.levelRewardTaken(1) && d.levelRewardTaken(3));
        });
    }
}
