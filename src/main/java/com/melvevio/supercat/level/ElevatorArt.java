package com.melvevio.supercat.level;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvevio.supercat.SuperCat;

import java.util.HashMap;

/**
 * Resolves the elevator art for the current level — a themed set per biome
 * (images/elevator/<biome>_<part>.png), falling back to the generic elevator_<part> image
 * when the level has no biome or the themed file is missing or fails to load.
 */
public class ElevatorArt {

    /**
     * One TextureRegion per path, shared by every Image made for it. Nothing here ever removes an
     * entry.
     */
    private static final HashMap<String, TextureRegion> cache = new HashMap<String, TextureRegion>();

    /** New Scene2D image for one part on this level's biome, falling back to generic. LibGDX-GL thread only. */
    public static Image image(int levelId, String part) {
        String biome = biome(levelId);
        // Only levels 9–13 have a biome. All others always get the generic art.
        if (biome == null) return SuperCat.createImage("elevator_" + part);
        String path = "images/elevator/" + biome + "_" + part + ".png";

        // Missing or failing files are not cached, so each call for them checks the file again.
        TextureRegion tr = cache.get(path);
        if (tr == null) {
            try {
                FileHandle fh = Gdx.files.internal(path);
                if (!fh.exists()) return SuperCat.createImage("elevator_" + part);
                Texture t = new Texture(fh);
                // Linear filtering, no mipmaps.
                t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                tr = new TextureRegion(t);
                cache.put(path, tr);
            } catch (Exception e) {
                return SuperCat.createImage("elevator_" + part);
            }
        }
        // Each call returns a fresh Image, but the texture underneath is shared.
        return new Image(tr);
    }

    /** Elevator biome per level id, or null for levels without themed art. */
    private static String biome(int id) {
        switch (id) {
            case 9:  return "meadow";
            case 10: return "winter";
            case 11: return "desert";
            case 12: return "night";
            case 13: return "vulkan";
        }
        return null;
    }
}
