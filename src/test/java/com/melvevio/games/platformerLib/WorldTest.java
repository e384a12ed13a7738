/*
 * Tests World on a small tile map: an entity landing, a wall stopping it, a gap letting it fall
 * through, and the view being held inside the map. Each test builds a fresh world, places 60×100
 * entities and advances time in fixed sixtieth-of-a-second steps.
 */
package com.melvevio.games.platformerLib;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorldTest {

    /** Ground on row 0 with a hole at columns 8-9, a wall of two tiles at column 5. */
    private static World world() {
        TiledMapTileLayer land = new TiledMapTileLayer(12, 6, 64, 64);
        // Tiles are 64 pixels. The hole therefore spans x 512 to 640, and the wall spans x 320 to
        // 384 and y 64 to 192.
        for (int c = 0; c < 12; c++) if (c != 8 && c != 9) solid(land, c, 0);
        solid(land, 5, 1);
        solid(land, 5, 2);
        World w = new World(land, new World.Listener() {
            public void onEvent(Entity source, int code) { }
            public void onContact(Entity a, Entity b) { }
        });
        w.setView(384, 192, 1280, 720);
        return w;
    }

    private static void solid(TiledMapTileLayer land, int c, int r) {
        TiledMapTileLayer.Cell cell = new TiledMapTileLayer.Cell();
        cell.setTile(new StaticTiledMapTile(new TextureRegion()));
        land.setCell(c, r, cell);
    }

    private static Entity box(World w, float x, float y) {
        Entity e = new Entity();
        e.setSize(60, 100);
        e.setPosition(x, y);
        w.addEntity(e);
        return e;
    }

    private static void steps(World w, int n) {
        for (int i = 0; i < n; i++) w.step(1 / 60f);
    }

    @Test
    public void anEntityFallsOntoLandAndStandsThere() {
        World w = world();
        Entity e = box(w, 100, 300);
        assertTrue(e.isInAir());
        steps(w, 60);
        // Positions are centres: the ground's top is at 64, and half the box height is 50.
        assertEquals(64 + 50, e.getY(), 0.001f);
        assertFalse(e.isInAir());
        steps(w, 30);
        assertEquals(64 + 50, e.getY(), 0.001f);
    }

    @Test
    public void aWallStopsItFromEitherSide() {
        World w = world();
        Entity e = box(w, 100, 114);
        e.setVX(300);
        steps(w, 90);
        // The box stops at the wall's left face, 320 minus half its width, which is 290. Coming
        // from the right, it rests at 384 plus 30, which is 414.
        assertEquals(5 * 64 - 30, e.getX(), 0.001f);
        e.setPosition(500, 114);
        e.setVX(-300);
        steps(w, 30);
        assertEquals(6 * 64 + 30, e.getX(), 0.001f);
    }

    @Test
    public void aHoleHasNoLandAndWhatWalksInFallsThrough() {
        World w = world();
        assertTrue(w.isSolid(100, 32));
        assertFalse(w.isSolid(8 * 64 + 10, 32));
        assertFalse(w.isSolid(-10, 32));
        assertFalse(w.isSolid(100, -10));
        // Centred at 576, the box spans 546 to 606, entirely over the hole. After one second it
        // has dropped below zero.
        Entity e = box(w, 9 * 64, 114);
        steps(w, 60);
        assertTrue(e.isInAir());
        assertTrue(e.getY() < 0);
    }

    @Test
    public void theViewStaysWithinTheMapAndAShortMapShowsFromItsBottom() {
        World w = world();
        // This map is only 384 high, less than the 720 view. However high the requested centre,
        // the view stays at the bottom.
        w.setView(384, 5000, 1280, 720);
        assertEquals(0, w.getY(), 0.001f);
        TiledMapTileLayer tall = new TiledMapTileLayer(30, 20, 64, 64);
        World t = new World(tall, null);
        t.setView(1000, 5000, 1280, 720);
        // A 1280-high map scrolled all the way up offsets the world by 1280 − 720 = 560.
        assertEquals(-(20 * 64 - 720), t.getY(), 0.001f);
        t.setView(1000, -300, 1280, 720);
        assertEquals(0, t.getY(), 0.001f);
    }
}
