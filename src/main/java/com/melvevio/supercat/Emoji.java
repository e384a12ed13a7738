package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.ObjectMap;

/** Colour emoji from pre-rendered sheets (images/emoji*.png, indexed by
 *  images/emoji.idx); `match` walks an emoji sequence (skin tones, ZWJ
 *  sequences, flags, keycaps) down to the longest one we have a picture for. */
public class Emoji {

    /**
     * Stays null until load runs. dispose sets it back to null so the next lookup loads again.
     */
    private static ObjectMap<String, TextureRegion> map;
    private static Texture[] pages;

    /** Loads the sheets and the index once; errors are only logged. */
    public static void load() {
        // A second call keeps the textures already made instead of loading them twice.
        if (map != null) return;
        map = new ObjectMap<String, TextureRegion>(4096);
        try {
            String[] lines = Gdx.files.internal("images/emoji.idx").readString("UTF-8").split("\n");
            // The first line is "pages size": the sheet count and the square cell edge in pixels.
            String[] head = lines[0].trim().split(" ");
            int pageCount = Integer.parseInt(head[0]);
            int size = Integer.parseInt(head[1]);
            pages = new Texture[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pages[i] = new Texture(Gdx.files.internal("images/emoji" + i + ".png"));
                pages[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0) continue;
                // Each later line is "key page x y": the key as byCode takes it, the sheet number,
                // then the cell's top-left corner in pixels.
                int a = line.indexOf(' ');
                int b = line.indexOf(' ', a + 1);
                int c = line.indexOf(' ', b + 1);
                String key = line.substring(0, a);
                int page = Integer.parseInt(line.substring(a + 1, b));
                int x = Integer.parseInt(line.substring(b + 1, c));
                int y = Integer.parseInt(line.substring(c + 1));
                // A page number beyond the header's count throws and ends the loop. Entries put
                // before it stay usable.
                map.put(key, new TextureRegion(pages[page], x, y, size, size));
            }
        } catch (Exception e) {
            // The map stays set, possibly partial or empty, so later lookups return null instead
            // of loading again.
            Gdx.app.error("Emoji", "показалецът не се зарежда: " + e);
        }
    }

    public static void dispose() {
        if (pages != null) for (Texture page : pages) if (page != null) page.dispose();
        pages = null;
        map = null;
    }

    /** The picture for a map key (the code points in hex, joined by '-');
     *  null when there is no such emoji. */
    public static TextureRegion byCode(String key) {
        // Loads on first use. After a failed load this returns null for every key.
        if (map == null) load();
        return map.get(key);
    }

    /** An emoji found in a text: `region` is its picture and `chars` is how
     *  much text the emoji takes. */
    public static class Hit {
        public TextureRegion region;
        public int chars;
    }

    /** Finds the emoji that starts `text` at `at`, if there is one. */
    public static Hit match(String text, int at) {
        if (map == null) load();
        // At most 16 code points are gathered, so longer sequences are cut there.
        int cp[] = new int[16];
        int points = 0, rawChars = 0;
        while (at + rawChars < text.length() && points < 16) {
            int code = text.codePointAt(at + rawChars);
            // A code point joins if it is the first, is a modifier, follows a modifier (so the
            // part after a ZWJ joins), or is the second regional indicator of a flag.
            if (points == 0 || isMod(code) || isMod(cp[points - 1])
                    || (cp[0] >= 0x1F1E6 && cp[0] <= 0x1F1FF && points == 1)) {
                cp[points] = code;
                // rawChars counts UTF-16 chars, so surrogate pairs are stepped over whole. For
                // example, two code points above U+FFFF give 4.
                rawChars = text.offsetByCodePoints(at, points + 1) - at;
                points++;
            } else {
                break;
            }
        }
        // Only when at is already at the end of text.
        if (points == 0) return null;
        // longest known sequence first, with and without variation selectors;
        // a lone code below U+2000 is not an emoji and stays plain text
        for (int len = points; len >= 1 && (len != 1 || cp[0] >= 0x2000); len--) {
            TextureRegion region = map.get(key(cp, len, false));
            if (region == null) region = map.get(key(cp, len, true));
            if (region != null) {
                Hit hit = new Hit();
                hit.region = region;
                int n = 0;
                // Counts the chars of the matched prefix only, so codes after a shorter match are
                // left in the text for the caller.
                for (int i = 0; i < len; i++) n += Character.charCount(cp[i]);
                hit.chars = n;
                return hit;
            }
        }
        if (cp[0] >= 0x2000) {
            TextureRegion region = map.get(Integer.toHexString(cp[0]));
            if (region != null) {
                Hit hit = new Hit();
                hit.region = region;
                hit.chars = rawChars;
                return hit;
            }
        }
        return null;
    }

    /**
     * Modifiers are VS16 (U+FE0F), ZWJ (U+200D), the combining keycap (U+20E3), the five skin
     * tones (U+1F3FB to U+1F3FF) and tag characters (U+E0020 to U+E007F).
     */
    private static boolean isMod(int c) {
        return c == 0xFE0F || c == 0x200D || c == 0x20E3
                || (c >= 0x1F3FB && c <= 0x1F3FF) || (c >= 0xE0020 && c <= 0xE007F);
    }

    /**
     * Lower-case hex joined by '-'. For example, {0x1F44B, 0x1F3FD} gives "1f44b-1f3fd". dropVS
     * leaves out U+FE0F for keys indexed without it.
     */
    private static String key(int[] cp, int len, boolean dropVS) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (dropVS && cp[i] == 0xFE0F) continue;
            if (b.length() > 0) b.append('-');
            b.append(Integer.toHexString(cp[i]));
        }
        return b.toString();
    }
}
