package com.melvevio.supercat;

/** Cosmetic items worn on the cat (one per slot).
 *  ox/oy place the item relative to the cat and size is the longest edge
 *  of the item. */
public class Decor {

    /**
     * Slot numbers kept in Item.slot. The class rule is one item per slot, so HEAD items exclude
     * each other, and so do BACK items.
     */
    public static final int HEAD = 0, NECK = 1, BACK = 2, TRAIL = 3;

    public static final String NONE = "none";
    public static final String CROWN = "crown";
    public static final String SCARF = "scarf";
    public static final String PACK = "pack";
    public static final String WINGS = "wings";
    public static final String HALO = "halo";
    public static final String TRAILS = "trail";

    public static class Item {
        public final String id, name, desc;
        public final int price, slot;
        public final float ox, oy, size;

        Item(String id, String name, String desc, int price, int slot, float ox, float oy, float size) {
            this.id = id; this.name = name; this.desc = desc; this.price = price;
            this.slot = slot; this.ox = ox; this.oy = oy; this.size = size;
        }
    }

    /**
     * Listed by rising price. Crown and Halo share HEAD, and Backpack and Wings share BACK.
     */
    public static final Item[] ALL = {
            new Item(CROWN, "Flower Crown", "A ring of meadow flowers", 400, HEAD, 0f, 30f, 46f),
            new Item(SCARF, "Scarf", "Warm red knitted scarf", 700, NECK, -4f, 6f, 40f),
            new Item(PACK, "Backpack", "Leather bag with a leaf", 1100, BACK, 20f, 2f, 44f),
            new Item(WINGS, "Butterfly Wings", "Shiny wings on the back", 1600, BACK, 22f, 12f, 58f),
            new Item(HALO, "Golden Halo", "Glowing ring above you", 2200, HEAD, 0f, 52f, 48f),
            new Item(TRAILS, "Star Trail", "Stars follow every step", 3000, TRAIL, 18f, -18f, 22f)
    };

    /** The item with this id, or null for none. */
    public static Item get(String id) {
        // A null id means nothing is worn. No item has the id NONE, so get(NONE) also gives null.
        if (id == null) return null;
        for (Item item : ALL) if (item.id.equals(id)) return item;
        return null;
    }
}
