package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.HashMap;
import java.util.Map;

/**
 * Скин = чисто козметика: сменя само текстурата на героя.
 */
public class Skins {

    public static class Skin {
        public final String id;
        public final String name;
        /** null = основният скин, иначе файл от assets */
        public final String file;
        /** цена в коинс */
        public final int price;
        public Skin(String id, String name, String file, int price) {
            this.id = id;
            this.name = name;
            this.file = file;
            this.price = price;
        }
    }

    /** ID-то на основния скин */
    public static final String DEFAULT = "cat";

    public static final Skin[] ALL = {
            new Skin(DEFAULT, "Cat", null, 0),
            new Skin("bunny", "Bunny", "images/skins/skin_bunny.png", 90),
            new Skin("fox", "Fox", "images/skins/skin_fox.png", 150),
            new Skin("frog", "Frog", "images/skins/skin_frog.png", 210),
            new Skin("turtle", "Turtle", "images/skins/skin_turtle.png", 270),
            new Skin("hedgehog", "Hedgehog", "images/skins/skin_hedgehog.png", 360),
            new Skin("panda", "Panda", "images/skins/skin_panda.png", 450),
    };

    /** Седмична отстъпка: един платен скин е на -50% наем цяла седмица.
     *  Ротира сам по номера на седмицата от 1970. */
    public static String weeklyId() {
        // This is the whole week count since the epoch. For example, week 2800 with 6 paid skins
        // gives 2800 % 6 = 4, so the fifth paid skin, hedgehog, is the deal.
        long week = System.currentTimeMillis() / (7L * 24 * 3600 * 1000);
        int paid = 0;
        for (Skin s : ALL) if (s.price > 0) paid++;
        // Without paid skins there is no deal, and this also avoids a modulo by zero.
        if (paid == 0) return null;
        int pick = (int) (week % paid), idx = 0;
        for (Skin s : ALL) {
            if (s.price <= 0) continue;
            if (idx++ == pick) return s.id;
        }
        return null;
    }

    /** Наемна цена, с отстъпка ако е седмичният */
    public static int rentPrice(Skin s) {
        // A null or free skin rents for 0.
        if (s == null || s.price <= 0) return 0;
        boolean deal = s.id.equals(weeklyId());
        // For example, 90 halves to 45. The minimum of 1 keeps a 1-coin skin from becoming free.
        return deal ? Math.max(1, s.price / 2) : s.price;
    }

    public static Skin get(String id) {
        for (Skin s : ALL) if (s.id.equals(id)) return s;
        // An unknown id falls back to the first skin, so this never returns null.
        return ALL[0];
    }

    private static final Map<String, Texture> cache = new HashMap<String, Texture>();

    /** Регион за даден скин. Основният = обикновеният "hero" регион */
    public static TextureRegion region(String id) {
        Skin s = get(id);
        // The default skin uses the shared "hero" region and is never put in the cache.
        if (s.file == null) return SuperCat.getRegion("hero");
        Texture t = cache.get(id);
        if (t == null) {
            // липсващ файл: връщаме null вместо да зареждаме текстура
            if (!Gdx.files.internal(s.file).exists()) {
                Gdx.app.error("Skins", "ЛИПСВА файлът на скина: " + s.file);
                // A missing file yields null, and selectedRegion() falls back to the default skin.
                return null;
            }
            t = new Texture(Gdx.files.internal(s.file));
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            cache.put(id, t);
        }
        // Every call returns a new region over the same cached texture, so disposing one texture
        // affects all regions made from it.
        return new TextureRegion(t);
    }

    /**
     * Регионът на избрания скин. Ако не се зареди, връщаме се на
     * обикновеното коте и го записваме като избран скин.
     */
    public static TextureRegion selectedRegion() {
        String id = SuperCat.data.getSkin();
        TextureRegion r = region(id);
        if (r == null) {
            Gdx.app.error("Skins", "скинът '" + id + "' не се зарежда — връщам на котка");
            // The stored choice is reset to the default, so the broken skin isn't asked for again.
            SuperCat.data.forceSkin(DEFAULT);
            r = region(DEFAULT);
        }
        return r;
    }

    /** Зарежда текстурите на скиновете предварително */
    public static void preload() {
        for (Skin s : ALL) {
            if (s.file == null) continue;
            if (!Gdx.files.internal(s.file).exists()) {
                Gdx.app.error("Skins", "ЛИПСВА " + s.file);
                continue;
            }
            // Skins that are already cached are skipped, so calling this twice loads nothing new.
            if (!cache.containsKey(s.id)) {
                Texture t = new Texture(Gdx.files.internal(s.file));
                t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                cache.put(s.id, t);
            }
        }
    }

    public static void dispose() {
        // Clearing the cache lets later region() calls load fresh textures instead of using
        // disposed ones.
        for (Texture t : cache.values()) t.dispose();
        cache.clear();
    }
}
