/*
 * Keeps the player's saved progress, currency, purchases, cosmetics, daily rewards, missions and
 * achievements in a DataManager store under short string keys, mostly as ints with 0 meaning
 * unset. Getters read the store on every call, so no separate in-memory copy has to be kept in
 * step. Mutators write through DataManager and usually flush at once, and most of them also call
 * markDirty, which starts a 1.5 s quiet timer that tickSync counts down before calling
 * Session.push. Date-based features share today(), a whole-day number counted from the epoch in
 * UTC. snapshot and restore turn the same keys into a map for backup and merge a backup back in
 * with per-key rules.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonValue;
import com.melvevio.DataManager;
import com.melvevio.Encryptor;
import com.melvevio.supercat.net.Session;

import java.util.HashMap;

/** Uložené data hráče přes DataManager. */
public class Data {

    /**
     * The single backing store; every public method here reads or writes it, so values are only as
     * current as the last save or flush.
     */
    private DataManager manager;

    public Data(){
        // Every key in this class lives in the store opened with this name and flag.
        manager = new DataManager("cat3", false);
        // The encryptor derives an MD5 check string from each int value and a time, so DataManager
        // can detect stored values that were changed outside this class.
        manager.setEncryptor(new Encryptor() {
            public String encrypt(int value, long time) {
                return DataManager.md5(String.valueOf(value * 2 + time - 11233));
            }
        });
        manager.setListener(new DataManager.Listener() {
            // When the store reports tampering, all saved data is wiped and the call then never
            // returns.
            public void onTampered() {
                manager.clear();
                while(true){}
            }
        });
    }

    public void flush(){
        manager.flush();
    }

    public int getProgress(){
        // Defaults to 1, so a fresh save has the first level unlocked, and countCompleted
        // subtracts this 1.
        return manager.getInt("prgs", 1);
    }

    public void setProgress(int value){
        // Progress only moves forward, so a lower or equal value, for example from replaying an
        // early level, is ignored.
        if (value <= getProgress()) return;
        manager.saveInt("prgs", value);
    }

    public void setStars(int level, int stars){
        // Stars for a level are packed as decimal digits: 100 for one star, 10 for another and 1
        // for the third. This splits the stored value into three flags.
        int oldStars = getStars(level);
        boolean oldStar3 = false;
        boolean oldStar2 = false;
        boolean oldStar1 = false;

        if (oldStars >= 100){
            oldStar3 = true;
            oldStars %= 100;
        }
        if (oldStars >= 10){
            oldStar2 = true;
            oldStars %= 10;
        }
        if (oldStars > 0) oldStar1 = true;

        boolean newStar3 = false;
        boolean newStar2 = false;
        boolean newStar1 = false;

        // The new value is decoded the same way. For example, 110 sets the 100 and 10 flags and
        // leaves the units flag unset.
        if (stars >= 100){
            stars %= 100;
            newStar3 = true;
        }
        if (stars >= 10){
            stars %= 10;
            newStar2 = true;
        }
        if (stars > 0) newStar1 = true;

        // OR-ing keeps every star ever earned, so a worse replay never removes one. Old 101 with
        // new 010 gives 111.
        boolean star3 = newStar3 | oldStar3;
        boolean star2 = newStar2 | oldStar2;
        boolean star1 = newStar1 | oldStar1;

        int res = 0;
        if (star3) res += 100;
        if (star2) res += 10;
        if (star1) res += 1;

        // The level number is added before saving, so even zero stars on level 5 is stored as 5
        // (non-zero). getStars subtracts it again, and 111 on level 5 is stored as 116.
        manager.saveInt("slt"+level, res + level);
        markDirty();
    }

    public int getStars(int level){
        int data = manager.getInt("slt"+level, 0);
        // A missing key reads 0 and means no stars. Any other value has the level offset removed.
        if (data == 0){
            return 0;
        }else{
            return data - level;
        }
    }

    public boolean isStar(int level, int starNum){
        int data = getStars(level);

        // The hundreds digit answers starNum 1, the tens digit starNum 2 and the units digit
        // starNum 3. For example, 011 gives true for 2 and 3 but false for 1.
        if (data >= 100){
            if (starNum == 1) return true;
            data %= 100;
        }
        if (data >= 10){
            if (starNum == 2) return true;
            data %= 10;
        }

        return data > 0 && starNum == 3;
    }

    public boolean isRemoveAds(){
        // Only this exact stored value counts as ads removed, and any other int, including the
        // default 0, reads as false.
        return manager.getInt("asdrr",0) == 552890441;
    }

    public void setRemoveAds(){
        manager.saveInt("asdrr", 552890441);
    }

    public boolean hasEntitlement(String id){
        return manager.getInt("ent_"+id, 0) == 1;
    }

    public void setEntitlement(String id, boolean value){
        // Entitlements are flushed straight away but not marked dirty, so changing one alone does
        // not schedule a Session push.
        manager.saveInt("ent_"+id, value ? 1 : 0);
        flush();
    }

    // --- Patrónský pás -----------------------------------------------------

    /* 25 značek jako bity ve dvou intech: 1–16 v pass_a, 17–25 v pass_b */
    public boolean passClaimed(int n){
        // Numbers outside 1..25 are never claimed. Bits 0..15 of pass_a hold claims 1..16 and bits
        // 0..8 of pass_b hold 17..25, so n = 20 tests bit 3 of pass_b.
        if (n < 1 || n > 25) return false;
        if (n <= 16) return (manager.getInt("pass_a",0) & (1 << (n-1))) != 0;
        return (manager.getInt("pass_b",0) & (1 << (n-17))) != 0;
    }

    public boolean markPassClaimed(int n){
        // Returns false for an invalid number or a repeat claim, so callers can grant the reward
        // only on true. The OR keeps all earlier claims in the same int.
        if (n < 1 || n > 25 || passClaimed(n)) return false;
        if (n <= 16) manager.saveInt("pass_a", manager.getInt("pass_a",0) | (1 << (n-1)));
        else manager.saveInt("pass_b", manager.getInt("pass_b",0) | (1 << (n-17)));
        flush();
        return true;
    }

    // --- Kosmetika ---------------------------------------------------------

    public boolean ownsCosmetic(String id){
        return manager.getInt("cos_"+id, 0) == 1;
    }

    public void unlockCosmetic(String id){
        manager.saveInt("cos_"+id, 1);
        flush();
        markDirty();
    }

    public String getEquipped(String slot){
        // The slot name itself is the key, and an empty string means nothing is equipped.
        // setEquipped stores null as empty for the same reason.
        return manager.getString(slot, "");
    }

    public void setEquipped(String slot, String value){
        manager.saveString(slot, value == null ? "" : value);
        flush();
        markDirty();
    }

    // --- Body hodnosti -----------------------------------------------------

    public int getRankPoints(){
        return manager.getInt("rank_pts", 0);
    }

    public void setRankPoints(int v){
        // Negative values are clamped to 0 before saving.
        manager.saveInt("rank_pts", Math.max(0, v));
        flush();
    }

    // --- Vulkán ------------------------------------------------------------

    public boolean vulkanUnlocked(){
        // Once set to 1 by unlockVulkan, nothing in this class clears the flag again.
        return manager.getInt("vulkan", 0) == 1;
    }

    public void unlockVulkan(){
        manager.saveInt("vulkan", 1);
        flush();
        markDirty();
    }

    /** Plná odměna za level jen poprvé; při opakování jen desetina, nejméně 5. */
    public int payLevelReward(int level, int full){
        // lvl_paid is one int bit mask, bit level-1 per level, so it can tell levels 1 to 32
        // apart.
        int taken = manager.getInt("lvl_paid", 0);
        int bit = 1 << (level - 1);
        if ((taken & bit) != 0){
            // A repeat pays a tenth of the full reward with a floor of 5. Full 200 pays 20, and
            // full 40 pays 5. addCoins flushes, so this branch needs no flush of its own.
            int dust = Math.max(5, full / 10);
            addCoins(dust);
            return dust;
        }
        // The level is marked paid before the coins are added, so the bit and the payout are
        // written in the same pass.
        manager.saveInt("lvl_paid", taken | bit);
        addCoins(full);
        flush();
        return full;
    }

    public boolean levelRewardTaken(int level){
        return (manager.getInt("lvl_paid", 0) & (1 << (level - 1))) != 0;
    }

    /** Odměna za bosse se vyplácí jen jednou. */
    public int payBossReward(int full){
        // A single flag covers the boss. After the first payout every later call returns 0 and
        // adds nothing.
        if (manager.getInt("boss_paid", 0) == 1) return 0;
        manager.saveInt("boss_paid", 1);
        addCoins(full);
        flush();
        return full;
    }

    public boolean bossRewardTaken(){
        return manager.getInt("boss_paid",0) == 1;
    }

    // --- Zvuk --------------------------------------------------------------
    public boolean isMuted(){
        // The master mute overrides both the music and the sound switches, as applyAudio combines
        // them.
        return manager.getBoolean("muted", false);
    }

    public void setMute(boolean value){
        // Each audio setter applies the new state to the media player before flushing, so the
        // change takes effect at once.
        manager.setBoolean("muted", value);
        applyAudio();
        manager.flush();
    }

    public boolean isMusicOn(){
        return manager.getBoolean("mus_on", true);
    }

    public void setMusicOn(boolean value){
        manager.setBoolean("mus_on", value);
        applyAudio();
        manager.flush();
    }

    public boolean isSoundOn(){
        return manager.getBoolean("sfx_on", true);
    }

    public void setSoundOn(boolean value){
        manager.setBoolean("sfx_on", value);
        applyAudio();
        manager.flush();
    }

    public void applyAudio(){
        boolean allOff = isMuted();
        // Music is silenced when muted or when music is off. With muted false and music on,
        // setMusicMute(false) is called.
        SuperCat.media.setMusicMute(allOff || !isMusicOn());
        SuperCat.media.setSoundMute(allOff || !isSoundOn());
    }

    // --- Mince -------------------------------------------------------------

    public int getCoins(){
        return manager.getInt("coins", 0);
    }

    public void addCoins(int amount){
        // Zero and negative amounts are ignored, so addCoins can never reduce the balance.
        if (amount <= 0) return;
        int coins = getCoins() + amount;
        manager.saveInt("coins", coins);
        markDirty();
        // coins_total counts every coin ever earned and is not reduced by spendCoins. The coin
        // achievements are fed from it.
        manager.saveInt("coins_total", getTotalCoins() + amount);
        flush();
    }

    public boolean spendCoins(int amount){
        int coins = getCoins();
        // A purchase fails without change when the amount is not positive or the balance is short.
        // With 30 coins, spendCoins(40) returns false and leaves 30.
        if (amount <= 0 || coins < amount) return false;
        manager.saveInt("coins", coins - amount);
        markDirty();
        flush();
        return true;
    }

    public int getTotalCoins(){
        return manager.getInt("coins_total", 0);
    }

    // --- Pronájem kůží -----------------------------------------------------

    public static final int RENT_DAYS = 14;

    /** Výchozí kůže "cat" patří hráči vždy. */
    public boolean ownsSkinForever(String id){
        // The default skin "cat" is owned without any stored key. Other skins need sk_<id> set to
        // 1.
        if ("cat".equals(id)) return true;
        return manager.getInt("sk_"+id, 0) == 1;
    }

    private int rentUntil(String id){
        // Returns the day number on which the rental ends. 0 means never rented.
        return manager.getInt("skx_"+id, 0);
    }

    /** Vlastněná navždy, nebo pronajatá s nevypršeným nájmem. */
    public boolean ownsSkin(String id){
        if (ownsSkinForever(id)) return true;
        // The rental counts while its end day is after today, so a rental ending on day 20014
        // stops counting once today() reaches 20014.
        return rentUntil(id) > today();
    }

    public int skinDaysLeft(String id){
        if (ownsSkinForever(id)) return 0; // 0 = vlastní navždy
        // Returns 0 both for skins owned forever and for expired rentals, so callers tell them
        // apart with ownsSkinForever.
        return Math.max(0, (int)(rentUntil(id) - today()));
    }

    public boolean skinRented(String id){
        return !ownsSkinForever(id) && rentUntil(id) > today();
    }

    /* Prodlužuje od konce běžícího nájmu, jinak od dneška. */
    public void rentSkin(String id){
        // Renting again extends from the current end if it is still in the future. With today
        // 20000 and end 20005, the new end is 20019 rather than 20014.
        long from = Math.max(today(), rentUntil(id));
        manager.saveInt("skx_"+id, (int)(from + Data.RENT_DAYS));
        markDirty();
        flush();
    }

    public void unlockSkin(String id){
        manager.saveInt("sk_"+id, 1);
        markDirty();
        flush();
    }

    /** Skin, kterému vypršel nájem, nesmí zůstat vybraný. */
    public void dropExpiredSkin(){
        // Only the saved selection is reset. getSkin already falls back to "cat" on read, and this
        // also rewrites the stored key.
        String id = manager.getString("skin_sel", "cat");
        if ("cat".equals(id)) return;
        if (ownsSkin(id)) return;
        manager.saveString("skin_sel", "cat");
        flush();
        Gdx.app.log("WildHop", "наемът на " + id + " изтече");
    }

    // --- Dekorace ----------------------------------------------------------

    public boolean ownsDecor(String id){
        // null and "none" mean no decoration and always count as owned, so they can always be
        // selected.
        if (id == null || "none".equals(id)) return true;
        return manager.getInt("dc_"+id, 0) == 1;
    }

    public void unlockDecor(String id){
        manager.saveInt("dc_"+id, 1);
        markDirty();
        flush();
    }

    /** Koupí za mince; false tehdy, když už to vlastnil nebo na to neměl. */
    public boolean buyDecor(String id){
        // Coins are spent before the unlock, so a failed payment never unlocks anything, and an
        // owned or unknown item costs nothing.
        Decor.Item item = Decor.get(id);
        if (item == null || ownsDecor(id)) return false;
        if (!spendCoins(item.price)) return false;
        unlockDecor(id);
        return true;
    }

    public String getDecor(){
        // A stored choice that is no longer owned reads as "none".
        String id = manager.getString("decor_sel", "none");
        return ownsDecor(id) ? id : "none";
    }

    public void setDecor(String id){
        if (!ownsDecor(id)) return;
        // setDecor(null) passes the ownership check and is saved as "none".
        manager.saveString("decor_sel", id == null ? "none" : id);
        markDirty();
        flush();
    }

    /** Kolik dekorací hráč vlastní. */
    public int countDecor(){
        // Only ids listed in Decor.ALL are counted.
        int n = 0;
        for (Decor.Item item : Decor.ALL) if (ownsDecor(item.id)) n++;
        return n;
    }

    // --- Ovládání ---------------------------------------------------------

    public int getControlStyle(){
        // Any stored value other than CTRL_JOYSTICK reads as CTRL_ARROWS, and a fresh save
        // defaults to the joystick.
        return manager.getInt("ctrl_style", CTRL_JOYSTICK) == CTRL_JOYSTICK ? CTRL_JOYSTICK : CTRL_ARROWS;
    }

    public void setControlStyle(int style){
        // Unknown styles are normalised the same way before saving, so only 0 or 1 is ever stored.
        manager.saveInt("ctrl_style", style == CTRL_JOYSTICK ? CTRL_JOYSTICK : CTRL_ARROWS);
        markDirty();
        flush();
    }

    public static final int CTRL_ARROWS = 0;
    public static final int CTRL_JOYSTICK = 1;

    public String getSkin(){
        // The selection is checked against ownership on every read, so an expired rental falls
        // back to "cat" here even if dropExpiredSkin has not run.
        String id = manager.getString("skin_sel", "cat");
        // uložený výběr už nemusí být vlastněný (např. vypršel nájem)
        return ownsSkin(id) ? id : "cat";
    }

    public void setSkin(String id){
        // Selecting a skin that is not owned or rented is silently ignored.
        if (!ownsSkin(id)) return;
        manager.saveString("skin_sel", id);
        markDirty();
        flush();
    }

    /* Nastaví skin bez kontroly vlastnictví. */
    public void forceSkin(String id){
        // Unlike setSkin this skips the ownership check and does not call markDirty, but getSkin
        // still reverts to "cat" on read if the skin is not owned.
        manager.saveString("skin_sel", id);
        flush();
    }

    public int countSkins(){
        // Starts at 1 for the always-owned "cat", which the loop skips so it is not counted twice.
        // Rented skins count while their rental runs.
        int n = 1;
        for (Skins.Skin s : Skins.ALL) {
            if (!"cat".equals(s.id) && ownsSkin(s.id)) n++;
        }
        return n;
    }

    // --- Vybavení ---------------------------------------------------------

    public int itemCount(String id){
        // Each item stack is an int under it_<id>, and 0 means none.
        return manager.getInt("it_"+id, 0);
    }

    public boolean buyItem(String id){
        Items.Item item = Items.get(id);
        // Unknown ids and failed payments return false before the count changes.
        if (item == null || !spendCoins(item.price)) return false;
        manager.saveInt("it_"+id, itemCount(id) + 1);
        markDirty();
        flush();
        return true;
    }

    public void addItem(String id, int amount){
        // null ids and non-positive amounts are ignored, so grants can only increase a stack.
        if (id == null || amount <= 0) return;
        manager.saveInt("it_"+id, itemCount(id) + amount);
        markDirty();
        flush();
    }

    public boolean useItem(String id){
        int n = itemCount(id);
        // Returns false with an empty stack, so the caller must apply the item's effect only on
        // true.
        if (n <= 0) return false;
        manager.saveInt("it_"+id, n - 1);
        markDirty();
        flush();
        return true;
    }

    // --- Denní odměna -----------------------------------------------------

    private long today(){
        // Whole days since the epoch in UTC, so every date-based feature rolls over at UTC
        // midnight, not local midnight.
        return System.currentTimeMillis() / 86400000L;
    }

    public boolean canClaimDaily(){
        // daily_day holds the day of the last claim. A fresh save reads 0, so the first claim is
        // always allowed.
        return today() > manager.getInt("daily_day", 0);
    }

    /** Aktuální den série denních odměn (1–7). */
    public int getStreak(){
        return manager.getInt("daily_streak", 0);
    }

    /**
     * The two arrays are indexed by streak day 1..7 through dayIdx. Day 2 pays 0 coins plus a
     * "magnet", and day 7 pays 10 coins plus a "life".
     */
    private static final int[] DAILY_COINS = {3, 0, 5, 0, 7, 0, 10};
    private static final String[] DAILY_ITEM = {
        null, "magnet", null, "shield", null, "speed", "life"
    };

    private static int dayIdx(int day){
        // Clamps to indices 0..6, so day 0 reads as day 1 and day 9 as day 7.
        return Math.max(0, Math.min(6, day - 1));
    }

    public int getDailyReward(int day){
        return DAILY_COINS[dayIdx(day)];
    }

    public String getDailyItem(int day){
        return DAILY_ITEM[dayIdx(day)];
    }

    public long msUntilNextDaily(){
        if (canClaimDaily()) return 0;
        // Milliseconds left until the next UTC midnight. At 18:00 UTC this is 6 hours.
        return 86400000L - (System.currentTimeMillis() % 86400000L);
    }

    public int claimDaily(){
        if (!canClaimDaily()) return 0;
        long now = today();
        // The streak must be computed before daily_day is overwritten, because nextDailyDay
        // compares today with the previous claim day.
        int streak = nextDailyDay();
        manager.saveInt("daily_day", (int)now);
        manager.saveInt("daily_streak", streak);
        markDirty();
        int coins = getDailyReward(streak);
        // Only the coins are returned. An item reward is granted through addItem without being
        // reported to the caller.
        if (coins > 0) addCoins(coins);
        String item = getDailyItem(streak);
        if (item != null) addItem(item, 1);
        // daily_best only rises, and the streak achievements read it.
        if (streak > getBestStreak()) manager.saveInt("daily_best", streak);
        flush();
        return coins;
    }

    /** Den série (1–7), který by vyplatilo vyzvednutí právě teď. */
    public int nextDailyDay(){
        // A claim exactly one day after the last one continues the streak, and any gap restarts at
        // 1. After day 7 the next day wraps to 1, since 8 becomes 1.
        int streak = (today() - manager.getInt("daily_day", 0) == 1) ? getStreak() + 1 : 1;
        return streak > 7 ? 1 : streak;
    }

    public int getBestStreak(){
        return manager.getInt("daily_best", 0);
    }

    // --- Odměna pro nováčky -----------------------------------------------
    /* Balíček na každý z prvních tří dnů od prvního spuštění. */
    public static final int NEW_DAYS = 3;
    /**
     * Indexed by newcomer day 1..3: day 1 gives 30 coins and a magnet, and day 3 gives 100 coins
     * plus "speed" and "x2".
     */
    private static final int[] NEW_COINS = {30, 50, 100};
    private static final String[][] NEW_ITEMS = {
        {"magnet"}, {"shield"}, {"speed", "x2"}
    };

    private int firstDay(){
        // 0 means the first run has not been recorded yet.
        return manager.getInt("new_first", 0);
    }

    public void markFirstRun(){
        // Only the first call records a day, so later launches never move the start of the
        // newcomer period.
        if (firstDay() != 0) return;
        manager.saveInt("new_first", (int)today());
        markDirty();
        flush();
    }

    /** Kolikátý den dárků je dnes k mání; 0 = už vyzvednuto, mimo období, nebo první start nezapsán. */
    public int newcomerDay(){
        // Only today's gift is offered. With first = 20000 and today = 20002, day 3 is offered,
        // and a missed day 2 is not offered later.
        int first = firstDay();
        if (first == 0) return 0; // první start ještě nezapsán
        int day = (int)(today() - first) + 1;
        if (day < 1 || day > NEW_DAYS) return 0; // dárky jsou jen do třetího dne
        if (manager.getInt("new_take"+day, 0) == 1) return 0;
        return day;
    }

    public boolean newcomerWaiting(){
        return newcomerDay() > 0;
    }

    public int newcomerCoins(int day){
        // The index is clamped to 0..2, so out-of-range days read as the nearest valid package.
        return NEW_COINS[Math.max(0, Math.min(2, day - 1))];
    }

    public String[] newcomerItems(int day){
        return NEW_ITEMS[Math.max(0, Math.min(2, day - 1))];
    }

    /** Vyzvedne dnešní balíček; vrací mince. */
    public int claimNewcomer(){
        int day = newcomerDay();
        // The day's flag is set before coins and items are granted, so a second call the same day
        // finds newcomerDay 0 and pays nothing.
        if (day == 0) return 0;
        manager.saveInt("new_take"+day, 1);
        int coins = newcomerCoins(day);
        addCoins(coins);
        for (String id : newcomerItems(day)) addItem(id, 1);
        markDirty();
        flush();
        return coins;
    }

    // --- Denní mise --------------------------------------------------------
    /* Tři různé mise ze šesti, vybrané čistě podle dnešního data. */
    public static final String[] MISSION_ID = {
        "m_coins", "m_level", "m_enemies", "m_stars", "m_nodeath", "m_duo"
    };
    /**
     * The text, target and reward arrays run in parallel with MISSION_ID and are all indexed by
     * the same mission index.
     */
    public static final String[] MISSION_TEXT = {
        "Collect 60 coins", "Finish 2 levels", "Beat 15 enemies",
        "Earn 3 stars", "Finish a level unhurt", "Play a duo match"
    };
    public static final int[] MISSION_TARGET = {60, 2, 15, 3, 1, 1};
    public static final int[] MISSION_REWARD = {5, 8, 5, 8, 10, 10};

    /** Tři dnešní indexy misí. */
    public int[] todayMissions(){
        // The day number is read as three base-6 digits, with any collision stepped forward. Day
        // 20000 gives a = 2, b = 3 and c = 3, and c moves to 4, so today's missions are {2, 3, 4}.
        long day = today();
        int a = (int)(day % MISSION_ID.length);
        int b = (int)((day / MISSION_ID.length) % MISSION_ID.length);
        int c = (int)((day / (MISSION_ID.length * MISSION_ID.length)) % MISSION_ID.length);
        if (b == a) b = (b + 1) % MISSION_ID.length;
        while (c == a || c == b) c = (c + 1) % MISSION_ID.length;
        return new int[]{a, b, c};
    }

    private String mkey(int idx){
        // The day number is part of the key, so progress and claim flags start from 0 each new UTC
        // day without any explicit reset.
        return "ms_" + MISSION_ID[idx] + "_" + today();
    }

    public int missionProgress(int idx){
        return manager.getInt(mkey(idx), 0);
    }

    public boolean missionDone(int idx){
        // Progress is capped at the target by addMission, so done means it has reached exactly the
        // target.
        return missionProgress(idx) >= MISSION_TARGET[idx];
    }

    public boolean missionTaken(int idx){
        return manager.getInt(mkey(idx) + "_t", 0) == 1;
    }

    /** Připočte pokrok všem dnešním misím s daným klíčem. */
    public void addMission(String id, int n){
        // Only missions chosen for today receive progress. Events for other mission ids are
        // ignored.
        for (int idx : todayMissions()) {
            if (!MISSION_ID[idx].equals(id)) continue;
            if (missionTaken(idx)) return;
            // Progress is capped at the target. With target 60 and current 55, adding 10 stores
            // 60.
            int v = Math.min(MISSION_TARGET[idx], missionProgress(idx) + n);
            manager.saveInt(mkey(idx), v);
            markDirty();
            flush();
        }
    }

    /** Vyzvedne odměnu splněné mise; vrací mince. */
    public int claimMission(int idx){
        // Pays once per mission per day: the claim flag is written before the coins are added.
        if (!missionDone(idx) || missionTaken(idx)) return 0;
        manager.saveInt(mkey(idx) + "_t", 1);
        addCoins(MISSION_REWARD[idx]);
        flush();
        return MISSION_REWARD[idx];
    }

    /** Kolik misí je hotových, ale dosud nevyzvednutých. */
    public int missionsReady(){
        int n = 0;
        // Counts only today's three missions.
        for (int idx : todayMissions()) if (missionDone(idx) && !missionTaken(idx)) n++;
        return n;
    }

    // --- Úspěchy ----------------------------------------------------------

    public static final int MAX_ACH_REWARD = 20;

    public int getAchProgress(String id){
        // Achievement progress is stored under ac_<id> and the claim flag under acc_<id>.
        return manager.getInt("ac_" + id, 0);
    }

    public void setAchProgress(String id, int value){
        // Lower or equal values are ignored, so recomputing from smaller counts never erases
        // progress.
        if (value <= getAchProgress(id)) return; // pokrok jde jen dopředu
        manager.saveInt("ac_" + id, value);
    }

    public boolean isAchDone(String id){
        Achievements.Ach a = Achievements.get(id);
        // Unknown ids are never done.
        return a != null && getAchProgress(id) >= a.target;
    }

    public boolean isAchClaimed(String id){
        return manager.getInt("acc_" + id, 0) == 1;
    }

    /** Vyzvedne odměnu splněného úspěchu; vrací mince. */
    public int claimAch(String id){
        // The claim flag is written before the payout, and the reward is capped at MAX_ACH_REWARD.
        // An achievement worth 50 pays 20.
        if (!isAchDone(id) || isAchClaimed(id)) return 0;
        Achievements.Ach a = Achievements.get(id);
        if (a == null) return 0;
        manager.saveInt("acc_" + id, 1);
        markDirty(); // stav vyzvednutí patří do savefile
        int reward = Math.min(a.reward, MAX_ACH_REWARD); // strop odměny za úspěch
        addCoins(reward);
        return reward;
    }

    public int countAchDone(){
        int n = 0;
        // Counts only achievements listed in Achievements.ALL.
        for (Achievements.Ach a : Achievements.ALL) if (isAchDone(a.id)) n++;
        return n;
    }

    // --- Časový rekord levelu ---------------------------------------------
    // 0 = ještě nezaznamenáno.

    public int getBestTime(int level){
        return manager.getInt("bt" + level, 0);
    }

    /** Zapíše rekord, jen když je lepší (kratší) nebo zatím neexistuje. */
    public void setBestTime(int level, int ms){
        // Times are in milliseconds, and a stored 0 means no record yet.
        int best = getBestTime(level);
        // Non-positive times are ignored, so they can never replace a real record.
        if (ms <= 0) return;
        if (best == 0 || ms < best){
            manager.saveInt("bt" + level, ms);
            markDirty();
            flush();
        }
    }

    // --- Statistiky -------------------------------------------------------

    /** Kolik levelů je dokončeno — odvozeno od odemčeného postupu. */
    public int countCompleted(){
        // Progress starts at 1 with the first level unlocked, so progress 4 means 3 levels
        // completed.
        return Math.max(0, getProgress() - 1);
    }

    /** Kolik hvězd je celkem získáno. */
    public int countStars(){
        // Counts stars on levels 1 to 40, and levels above 40 are not included.
        int n = 0;
        for (int lvl = 1; lvl <= 40; lvl++){
            for (int s = 1; s <= 3; s++) if (isStar(lvl, s)) n++;
        }
        return n;
    }

    // --- Odložená synchronizace -------------------------------------------
    /* Po změně se stav odešle přes Session až po 1,5 s klidu. */
    private boolean dirty;
    /**
     * Seconds left until the push. Every markDirty resets it to 1.5, so a burst of changes leads
     * to a single push 1.5 s after the last one.
     */
    private float pushIn;

    public void markDirty(){
        dirty = true;
        pushIn = 1.5f;
    }

    public void tickSync(float dt){
        // dt is subtracted only while there are pending changes. Once the timer runs out, dirty is
        // cleared before Session.push so the next change schedules a new push.
        if (!dirty) return;
        pushIn -= dt;
        if (pushIn > 0) return;
        dirty = false;
        Session.push();
    }

    // --- Bonus za hvězdy --------------------------------------------------

    private static final int[] STAR_WORTH = {2, 3, 5};

    /** Vyplatí mince za hvězdy dosud neproplacené. Vrací mince. */
    public int awardStarBonus(int level, int stars){
        // Decodes the same digit layout as isStar: the 100s digit is star 1 worth 2 coins, the 10s
        // star 2 worth 3, and the 1s star 3 worth 5. A per-star sb flag pays each star only once,
        // so 110 pays 5, and a later 111 pays only the extra 5.
        int add = 0;
        for (int bit = 1; bit <= 3; bit++){
            boolean has = (bit == 1 && stars >= 100)
                || (bit == 2 && stars % 100 >= 10)
                || (bit == 3 && stars % 10 > 0);
            if (!has) continue;
            String k = "sb" + level + "_" + bit;
            if (manager.getInt(k, 0) == 1) continue;
            manager.saveInt(k, 1);
            add += STAR_WORTH[bit - 1];
        }
        if (add > 0){
            addCoins(add);
            flush();
        }
        return add;
    }

    // --- Záloha a obnova ---------------------------------------------------
    /* Snímek uložených hodnot pro zálohu. */
    public HashMap<String, Object> snapshot(){
        // Values are Integers or Strings. FLAT keys and item counts are always included even when
        // 0, while level, skin, decoration and achievement entries are added only when set.
        HashMap<String, Object> m = new HashMap<>();
        for (String k : FLAT) {
            m.put(k, manager.getInt(k, 0));
        }
        m.put("skin_sel", manager.getString("skin_sel", "cat"));
        for (Cosmetics.Item item : Cosmetics.ALL) m.put("cos_"+item.id, manager.getInt("cos_"+item.id, 0));
        String[] slots = {"cos_frame", "cos_title", "cos_name", "cos_badge"};
        for (String s : slots) m.put(s, manager.getString(s, ""));

        // Covers levels 1 up to the larger of 12 and SeasonPass.VULKAN_LEVEL, the same range
        // restorable accepts.
        int maxLevel = Math.max(12, SeasonPass.VULKAN_LEVEL);
        for (int lvl = 1; lvl <= maxLevel; lvl++){
            int s = manager.getInt("slt"+lvl, 0);
            if (s != 0) m.put("slt"+lvl, s);
            int t = manager.getInt("bt"+lvl, 0);
            if (t != 0) m.put("bt"+lvl, t);
        }
        for (Skins.Skin s : Skins.ALL) {
            if (manager.getInt("sk_"+s.id, 0) == 1) m.put("sk_"+s.id, 1);
            int rent = manager.getInt("skx_"+s.id, 0);
            if (rent != 0) m.put("skx_"+s.id, rent);
        }
        for (Decor.Item d : Decor.ALL) {
            if (manager.getInt("dc_"+d.id, 0) == 1) m.put("dc_"+d.id, 1);
        }
        // getDecor is used, so an unowned stored choice is saved as "none".
        m.put("decor_sel", getDecor());
        for (Items.Item it : Items.ALL) m.put("it_"+it.id, itemCount(it.id));
        for (Achievements.Ach a : Achievements.ALL) {
            int p = manager.getInt("ac_"+a.id, 0);
            if (p != 0) m.put("ac_"+a.id, p);
            if (manager.getInt("acc_"+a.id, 0) == 1) m.put("acc_"+a.id, 1);
        }
        return m;
    }

    /* Celočíselné klíče, které snapshot ukládá vždy. */
    private static final String[] FLAT = {
        "coins", "coins_total", "prgs", "daily_day", "daily_streak", "daily_best",
        "boss_paid", "lvl_paid", "pass_a", "pass_b", "vulkan", "rank_pts",
        "new_first", "new_take1", "new_take2", "new_take3"
    };

    /* Sloučí zálohu s místními daty: časy berou nižší nenulovou hodnotu,
     * vybavení se přebírá, hvězdy a masky odměn se sjednocují,
     * ostatní hodnoty vyšší. */
    public void restore(JsonValue p){
        // Keys are handled in the order they appear in the backup. Selections are accepted only if
        // they are owned locally at that moment, and any other key must pass restorable.
        if (p == null) return;
        for (JsonValue e = p.child; e != null; e = e.next) {
            String k = e.name();
            if (k == null) continue;
            if (k.equals("skin_sel")) {
                String v = e.asString();
                if (v != null && ownsSkin(v)) manager.saveString("skin_sel", v);
                continue;
            }
            if (k.equals("decor_sel")) {
                String v = e.asString();
                if (v != null && ownsDecor(v)) manager.saveString("decor_sel", v);
                continue;
            }
            if (!restorable(k)) continue;

            int n;
            try {
                // Values that cannot be read as ints are skipped, and the rest of the backup is
                // still processed.
                n = e.asInt();
            } catch (Exception ex) {
                continue;
            }
            int cur = manager.getInt(k, 0);
            if (k.startsWith("bt")){
                // časy: nejlepší je nejnižší, 0 znamená žádný záznam
                if (cur != 0){
                    // For best times the lower non-zero value wins. Local 5000 and backup 4200
                    // keep 4200, and a backup 0 keeps the local 5000.
                    if (n == 0) n = cur;
                    else n = Math.min(cur, n);
                }
            }else if (k.startsWith("slt")){
                // Stars are the digits 100, 10 and 1 over the level number: each star either side
                // has is kept, so local 101 and backup 110 merge to 111.
                if (cur != 0){
                    // The level number is split off the key and its offset removed from both sides
                    // before the digit-wise maximum, then added back. Local 104 and backup 113 for
                    // level 3 give 114.
                    int lvl = Integer.parseInt(k.substring(3)), a = cur - lvl, b = n - lvl;
                    n = lvl + Math.max(a / 100, b / 100) * 100
                            + Math.max(a / 10 % 10, b / 10 % 10) * 10 + Math.max(a % 10, b % 10);
                }
            }else if (k.equals("lvl_paid") || k.startsWith("pass_")){
                // Bit masks of claimed rewards: a claim on either side stays claimed.
                n |= cur;
            }else if (!k.startsWith("it_")){
                // Item counts are taken from the backup as they are, even if lower. Every other
                // key keeps the higher value, so merging never lowers coins or unlocks.
                n = Math.max(cur, n);
            }
            // Only changed values are written, then everything is flushed once and achievement
            // progress is recomputed from the merged data.
            if (n != cur) manager.saveInt(k, n);
        }
        flush();
        refreshAchievements();
    }

    /* Číselné klíče, které může obsahovat snapshot. */
    private boolean restorable(String k){
        // Acts as a whitelist: a key is restorable only if snapshot could have produced it,
        // matched against the current catalogs.
        for (String f : FLAT) if (f.equals(k)) return true;
        for (Cosmetics.Item item : Cosmetics.ALL) if (k.equals("cos_"+item.id)) return true;
        int maxLevel = Math.max(12, SeasonPass.VULKAN_LEVEL);
        for (int lvl = 1; lvl <= maxLevel; lvl++){
            if (k.equals("slt"+lvl) || k.equals("bt"+lvl)) return true;
        }
        for (Skins.Skin s : Skins.ALL) if (k.equals("sk_"+s.id) || k.equals("skx_"+s.id)) return true;
        for (Decor.Item d : Decor.ALL) if (k.equals("dc_"+d.id)) return true;
        for (Items.Item it : Items.ALL) if (k.equals("it_"+it.id)) return true;
        for (Achievements.Ach a : Achievements.ALL) if (k.equals("ac_"+a.id) || k.equals("acc_"+a.id)) return true;
        return false;
    }

    /** Dopočítá pokrok úspěchů z uložených dat. */
    public void refreshAchievements(){
        // Derives progress from completed levels, total coins, stars, best streak and skins owned.
        // setAchProgress only raises values, so a recount that comes out lower leaves stored
        // progress as it is.
        setAchProgress("first_win", countCompleted() >= 1 ? 1 : 0);
        setAchProgress("lvl5", countCompleted());
        setAchProgress("lvl_all", countCompleted());
        setAchProgress("coins_100", getTotalCoins());
        setAchProgress("coins_500", getTotalCoins());
        setAchProgress("coins_2000", getTotalCoins());
        setAchProgress("stars_9", countStars());
        setAchProgress("stars_24", countStars());
        setAchProgress("streak_3", getBestStreak());
        setAchProgress("streak_7", getBestStreak());
        setAchProgress("skins_3", countSkins());
        flush();
    }
}
