package com.melvevio.supercat;

import com.badlogic.gdx.graphics.Color;

/**
 * Kozmetika — štyri kategórie:
 *  • frame — rám avatara,
 *  • title — titul pod menom,
 *  • name  — farebné meno hráča,
 *  • badge — odznak pri mene.
 */
public class Cosmetics {

	/**
	 * Kinds double as indices into SLOT, so their values must match SLOT's order.
	 */
	public static final int FRAME = 0, TITLE = 1, NAME = 2, BADGE = 3;

	public static class Item {
		public final int kind;
		public final String id, label, small;
		public final int tier;
		Item(int kind, String id, String label, String small, int tier) {
			this.kind = kind; this.id = id; this.label = label; this.small = small; this.tier = tier;
		}
	}

	/**
	 * Ids must be unique; byId returns the first match.
	 */
	public static final Item[] ALL = {
		new Item(BADGE, "badge_season",   "Season Pass badge", "Badge",    1),
		new Item(FRAME, "frame_season",   "Season frame",      "Season",   5),
		new Item(FRAME, "bunny_season",   "Bunny frame",       "Bunny",   10),
		new Item(TITLE, "title_season",   "Season I",          "Title",   15),
		new Item(NAME,  "name_lava",      "Lava name",         "Lava",    19),
		new Item(FRAME, "cat_season",     "Cat frame",         "Cat",     20),
		new Item(FRAME, "frame_vulkan",   "Vulkan Champion",   "Vulkan",  24),
	};

	/** Kľúče slotov (cos_frame atď.). */
	private static final String[] SLOT = { "cos_frame", "cos_title", "cos_name", "cos_badge" };

	public static Item byId(String id) {
		if (id == null) return null;
		for (Item it : ALL) if (it.id.equals(id)) return it;
		return null;
	}

	/** Či hráč túto kozmetiku vlastní. */
	public static boolean owned(String id) {
		return SuperCat.data.ownsCosmetic(id);
	}

	/** Aktuálne nasadená kozmetika v danom slote (alebo "" = nič). */
	public static String equipped(int slot) {
		// A stored id counts only while still owned; otherwise the slot reads as empty.
		String id = SuperCat.data.getEquipped(SLOT[slot]);
		return (id.length() > 0 && owned(id)) ? id : "";
	}

	/** Prepínač nasadenia (druhý tap odloží). */
	public static void equip(String id) {
		Item it = byId(id);
		if (it == null || !owned(id)) return;
		String cur = equipped(it.kind);
		// Tapping the equipped item clears the slot; another item of the same kind replaces it.
		SuperCat.data.setEquipped(SLOT[it.kind], cur.equals(id) ? "" : id);
	}

	/** Cesta k rámu avatara alebo null. */
	public static String framePath() {
		// The whole item id is appended: "frame_season" gives "images/ui/frame_frame_season.png".
		String id = equipped(FRAME);
		return id.length() == 0 ? null : "images/ui/frame_" + id + ".png";
	}

	/** Nasadený titul (text) alebo "". */
	public static String title() {
		// An empty slot makes byId("") return null, giving "".
		Item it = byId(equipped(TITLE));
		return it == null ? "" : it.label;
	}

	/** Či má hráč nasadený badge. */
	public static boolean hasBadge() {
		return equipped(BADGE).length() > 0;
	}

	/** Farba mena (lava = oranžovočervená), inak null. */
	public static Color nameColor() {
		// libGDX packs this int as RGBA8888, so the trailing FF is full opacity. A new Color is
		// built on every call.
		return equipped(NAME).equals("name_lava") ? new Color(0xFF7A1EFF) : null;
	}
}
