/*
 * Defines the fixed catalogue of consumable items a player buys, each with an id, display name,
 * description and coin price, and finds one by its id.
 */
package com.melvevio.supercat;

/** Consumable items a player can buy and bring into a level. */
public class Items {

    public static final String MAGNET = "magnet";
    public static final String SHIELD = "shield";
    public static final String SPEED = "speed";
    public static final String DOUBLE = "x2";
    public static final String HEAD = "head";
    public static final String LIFE = "life";

    public static class Item {
        public final String id, name, desc;
        public final int price;

        Item(String id, String name, String desc, int price) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
        }
    }

    /**
     * get returns the first entry with a matching id, so ids in this array should stay unique.
     */
    public static final Item[] ALL = {
            new Item(MAGNET, "Magnet", "Pulls coins for 5 sec", 20),
            new Item(SHIELD, "Shield", "Blocks one hit", 30),
            new Item(SPEED, "Speed Boost", "Run faster for 10 sec", 30),
            new Item(DOUBLE, "Double Coins", "x2 coins for one level", 45),
            new Item(LIFE, "Extra Life", "Get up where you fell", 60),
            new Item(HEAD, "Head Start", "Start deeper in the level", 80)
    };

    /** The item with this id, or null. */
    public static Item get(String id) {
        // Scans ALL in order; a null id never equals an item id, so it falls through to null like
        // any unknown id.
        for (Item item : ALL) if (item.id.equals(id)) return item;
        return null;
    }
}
