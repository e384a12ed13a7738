/*
 * Picks a texture region for an enemy species and variant. file maps the pair to an image path or
 * null. sheet loads and caches one Texture per path, falling back to the shared SuperCat region
 * "enemy"+variant when there is no path, the file is absent or loading throws. Cache entries are
 * never removed here.
 */
package com.melvevio.supercat.level.enemies;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.melvevio.supercat.SuperCat;

import java.util.HashMap;

/**
 * Nạp sprite sheet kẻ địch theo loài + variant, có cache theo đường dẫn.
 */
public class EnemyArt {
    private static final HashMap<String, TextureRegion> cache = new HashMap<String, TextureRegion>();

    /** Sheet riêng cho loài+variant; không có file riêng thì dùng region "enemy"+variant. */
    public static TextureRegion sheet(int speciesId, int variant) {
        String path = file(speciesId, variant);
        if (path == null) return SuperCat.getRegion("enemy" + variant);
        // The cache is checked before the filesystem, so repeat calls for a loaded path skip the
        // exists check.
        TextureRegion r = cache.get(path);
        if (r != null) return r;
        try {
            FileHandle f = Gdx.files.internal(path);
            if (!f.exists()) return SuperCat.getRegion("enemy" + variant);
            Texture t = new Texture(f);
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            r = new TextureRegion(t);
            // Only successful loads are cached, so a missing file is re-checked on every call.
            cache.put(path, r);
            return r;
        } catch (Exception e) {
            return SuperCat.getRegion("enemy" + variant);
        }
    }

    private static String file(int speciesId, int variant) {
        if (speciesId < 9) return null;          // chỉ loài ID ≥ 9 có sheet riêng
        // Variant 1: species 13 and 11 get their own sheets, and any other species of 9 or more,
        // e.g. 12, gets the boar sheet.
        if (variant == 1) return speciesId == 13 ? "images/enemies/crawler_80x80.png"
                : speciesId == 11 ? "images/enemies/scorpion_80x80.png"
                : "images/enemies/boar_80x80.png";
        // Variant 2 has sheets only for species 13 and 10; other species return null and use the
        // fallback.
        if (variant == 2) return speciesId == 13 ? "images/enemies/spitter_80x84.png"
                : speciesId == 10 ? "images/enemies/snowman_80x84.png" : null;
        if (variant == 3) return speciesId == 13 ? "images/enemies/emberbat_130x80.png"
                : "images/enemies/bat_130x80.png";
        // Variants other than 1 to 3 always fall back.
        return null;
    }
}
