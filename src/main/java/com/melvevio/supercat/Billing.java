package com.melvevio.supercat;

/** Rozhranie nákupov (IAP). */
public interface Billing {

	/** ID coinových balíčkov. */
	String[] COIN_PRODUCTS = { "coins_pouch_100", "coins_bag_500", "coins_chest_1200", "coins_barrel_3000", "coins_vault_8000" };
	/**
	 * Parallel to COIN_PRODUCTS, COINS and NAMES: index i of each array describes the same pack,
	 * so reordering one means reordering all.
	 */
	String[] COIN_ICONS    = { "pouch", "bag", "chest", "barrel", "vault" };

	/** Všetky produkty (coins + skins + season pass). */
	String[] PRODUCTS = {
			"coins_pouch_100", "coins_bag_500", "coins_chest_1200", "coins_barrel_3000", "coins_vault_8000",
			"skin_bunny", "skin_fox", "skin_frog", "skin_turtle", "skin_hedgehog", "skin_panda",
			"season_pass_1",
	};
	/** ID kože ↔ produkt. */
	String[] SKIN_IDS     = { "bunny", "fox", "frog", "turtle", "hedgehog", "panda" };
	/**
	 * Must stay index-aligned with SKIN_IDS and be the same length; productForSkin and
	 * skinForProduct map by position.
	 */
	String[] SKIN_PRODUCT = { "skin_bunny", "skin_fox", "skin_frog", "skin_turtle", "skin_hedgehog", "skin_panda" };

	/** Coin odmena za balíček (rovnaké poradie ako COIN_PRODUCTS). */
	int[] COINS = { 100, 350, 800, 1800, 4200 };
	/** Zobrazovaný názov balíčka (rovnaké poradie ako COIN_PRODUCTS). */
	String[] NAMES = { "Pouch", "Bag", "Chest", "Barrel", "Vault" };

	/** Cena pre produkt. */
	String priceOf(String productId);

	/** Spustí kúpu. */
	void buy(String productId);

	/** Či je billing pripravený. */
	boolean ready();

	void resume();

	void setListener(Listener l);

	interface Listener {
		/** Výsledok kúpy produktu. */
		void onPurchase(boolean success, String message);
		/** Ceny boli načítané. */
		void onPricesReady();
	}

	/** Prázdna implementácia. */
	class None implements Billing {
		/**
		 * Stub: never ready, prices are empty, buy does nothing and no listener is ever called.
		 */
		@Override public String priceOf(String productId) { return ""; }
		@Override public void buy(String productId) {}
		@Override public boolean ready() { return false; }
		@Override public void resume() {}
		@Override public void setListener(Listener l) {}
	}

	/** productId kože z jej id ("bunny" → "skin_bunny"). */
	static String productForSkin(String skinId) {
		// Returns null for an unknown skin id.
		for (int i = 0; i < SKIN_IDS.length; i++) if (SKIN_IDS[i].equals(skinId)) return SKIN_PRODUCT[i];
		return null;
	}
	/** id kože z productId ("skin_bunny" → "bunny"). */
	static String skinForProduct(String productId) {
		for (int i = 0; i < SKIN_PRODUCT.length; i++) if (SKIN_PRODUCT[i].equals(productId)) return SKIN_IDS[i];
		return null;
	}
	/** Coin odmena pre produkt (0 ak nie je coinový balíček). */
	static int coinsOf(String productId) {
		// Skins, the season pass and unknown ids give 0. The pack name isn't the payout:
		// "coins_bag_500" sits at index 1 and grants COINS[1] = 350.
		for (int i = 0; i < COIN_PRODUCTS.length; i++) if (COIN_PRODUCTS[i].equals(productId)) return COINS[i];
		return 0;
	}
	/** Názov pre produkt. */
	static String nameOf(String productId) {
		// Never returns null for a non-null id; skins and the season pass fall back to their raw
		// product id.
		for (int i = 0; i < COIN_PRODUCTS.length; i++) if (COIN_PRODUCTS[i].equals(productId)) return NAMES[i];
		return productId;
	}
}
