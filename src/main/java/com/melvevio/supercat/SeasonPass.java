/*
 * Defines a 25-reward pass gated by a single purchased entitlement and hands out its rewards.
 * progress turns saved level progress and the star count into the highest reachable tier.
 * claimable combines ownership, that limit and the stored claim flag. claim marks the tier as
 * claimed before granting coins, an item, a cosmetic or the map through SuperCat.data.
 */
package com.melvevio.supercat;

/**
 * Season Pass. Купува се еднократно (product season_pass_1), нивата 1-25,
 * прогрес от собствените ти постижения (завършени нива + звезди).
 */
public class SeasonPass {

    public static final String PRODUCT = "season_pass_1";
    public static final int TIERS = 25;
    public static final int VULKAN_LEVEL = 13;
    public static final int VULKAN_TIER = 25;
    /**
     * Reward kinds that claim switches on to choose how a tier is paid out.
     */
    public static final int COINS = 0, ITEM = 1, COSMETIC = 2, MAP = 3;

    /**
     * One reward: its kind, an id used for items and cosmetics, a coin amount used only by COINS,
     * and a display label.
     */
    public static class Tier {
        public final int kind;
        public final String id;
        public final int amount;
        public final String label;
        Tier(int kind, String id, int amount, String label) {
            this.kind = kind; this.id = id; this.amount = amount; this.label = label;
        }
    }

    // 25 нива
    public static final Tier[] ALL = {
            new Tier(COSMETIC, "badge_season", 0, "Season Pass badge"),
            new Tier(COINS, null, 10, "10 coins"),
            new Tier(ITEM, "magnet", 1, "1x Magnet"),
            new Tier(COINS, null, 10, "10 coins"),
            new Tier(COSMETIC, "frame_season", 0, "Season frame"),
            new Tier(ITEM, "shield", 1, "1x Shield"),
            new Tier(COINS, null, 15, "15 coins"),
            new Tier(ITEM, "speed", 1, "1x Speed Boost"),
            new Tier(COINS, null, 15, "15 coins"),
            new Tier(COSMETIC, "bunny_season", 0, "Bunny frame"),
            new Tier(COINS, null, 20, "20 coins"),
            new Tier(ITEM, "x2", 1, "1x Double Coins"),
            new Tier(COINS, null, 20, "20 coins"),
            new Tier(ITEM, "life", 1, "1x Extra Life"),
            new Tier(COSMETIC, "title_season", 0, "Title: Season I"),
            new Tier(COINS, null, 20, "20 coins"),
            new Tier(ITEM, "head", 1, "1x Head Start"),
            new Tier(COINS, null, 20, "20 coins"),
            new Tier(COSMETIC, "name_lava", 0, "Lava name style"),
            new Tier(COSMETIC, "cat_season", 0, "Cat frame"),
            new Tier(COINS, null, 25, "25 coins"),
            new Tier(ITEM, "magnet", 1, "Magnet + Shield"),
            new Tier(COINS, null, 20, "20 coins"),
            new Tier(COSMETIC, "frame_vulkan", 0, "Vulkan Champion frame"),
            new Tier(MAP, "vulkan", 0, "VULKAN CRATER - permanent")
    };

    public static boolean owned() { return SuperCat.data.hasEntitlement(PRODUCT); }

    /** До кое ниво си спечелил (само ако е купен) */
    public static int progress() {
        if (!owned()) return 0;
        // 2 нива за всяко завършено ниво + 1 за всеки 2 звезди
        int p = Math.max(0, SuperCat.data.getProgress() - 1);
        int stars = SuperCat.data.countStars();
        // The result is clamped to 1..TIERS. For example, progress 4 with 5 stars gives p = 3 and
        // 3*2 + 1 + 5/2 = 9.
        return Math.max(1, Math.min(TIERS, p * 2 + 1 + stars / 2));
    }

    public static boolean claimed(int tier) { return SuperCat.data.passClaimed(tier); }

    public static boolean claimable(int tier) {
        // Tier numbers are 1-based, matching the ALL[tier - 1] lookup in claim.
        return owned() && tier <= progress() && !claimed(tier);
    }

    /** Взима наградата. Връща текст-описание или null */
    public static String claim(int tier) {
        if (!claimable(tier)) return null;
        // If the claim mark is refused, nothing is granted, so the reward depends on that mark
        // succeeding.
        if (!SuperCat.data.markPassClaimed(tier)) return null;
        Tier t = ALL[tier - 1];
        switch (t.kind) {
            case COINS:
                SuperCat.data.addCoins(t.amount);
                return "+" + t.amount + " coins";
            case ITEM:
                SuperCat.data.addItem(t.id, 1);
                // The tier 22 entry names only the magnet, so its shield is added here by tier
                // number; reordering ALL would misplace it.
                if (tier == 22) SuperCat.data.addItem("shield", 1); // Magnet + Shield
                return t.label;
            case COSMETIC:
                SuperCat.data.unlockCosmetic(t.id);
                return t.label + " unlocked";
            case MAP:
                SuperCat.data.unlockVulkan();
                return "Vulkan Crater unlocked!";
        }
        // Reached only for a kind outside the four constants.
        return null;
    }

    /** Отключен ли е Vulkan Crater */
    public static boolean vulkanOpen() {
        return SuperCat.data.vulkanUnlocked();
    }
}
