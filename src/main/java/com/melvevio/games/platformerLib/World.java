package com.melvevio.games.platformerLib;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;

/**
 * The level's world in pixels, y up: the land (the solid cells of a tile layer) and the actors on
 * it. step() moves the entities against the land and reports their events and contacts to the
 * listener; the group's position is the camera, so entities far from the view are skipped and not
 * drawn. Other actors (effects) in it are acted and drawn as they are.
 */
public class World extends Group {

    public interface Listener {
        void onEvent(Entity source, int code);

        /** Two entities that both collide overlap. */
        void onContact(Entity a, Entity b);
    }

    public static final float GRAVITY = -2200f, MAX_FALL = -1200f;

    final Listener listener;
    private final TiledMapTileLayer land;
    private final float tile;
    private float viewX, viewY, viewW, viewH;
    private final Array<Entity> platforms = new Array<>();

    public World(TiledMapTileLayer land, Listener listener) {
        this.land = land;
        this.listener = listener;
        tile = land.getTileWidth();
        setSize(land.getWidth() * tile, land.getHeight() * land.getTileHeight());
        setTouchable(Touchable.disabled);
    }

    public void addEntity(Entity e) {
        e.world = this;
        addActor(e);
    }

    /** An entity that others stand on and ride, such as an elevator. */
    public void addPlatform(Entity p) {
        platforms.add(p);
        addEntity(p);
    }

    public void removeEntity(Entity e) {
        e.world = null;
        platforms.removeValue(e, true);
        removeActor(e);
    }

    /** True where a solid tile covers the point; everything outside the map is open. */
    public boolean isSolid(float x, float y) {
        return x >= 0 && y >= 0 && land.getCell((int) (x / tile), (int) (y / tile)) != null;
    }

    /**
     * Centres the view of the given size on the point, kept within the map's sides and above its
     * bottom, and moves there.
     */
    public void setView(float cx, float cy, float w, float h) {
        viewW = w;
        viewH = h;
        viewX = Math.max(0, Math.min(cx - w / 2, getWidth() - w));
        viewY = Math.max(0, Math.min(cy - h / 2, getHeight() - h));
        setPosition(-viewX, -viewY);
    }

    /** The world is stepped by its owner, not by the stage. */
    @Override
    public void act(float delta) { }

    public void step(float dt) {
        // Platforms first, so what stands on them moves with them in the same step.
        for (int i = 0; i < platforms.size; i++) step(platforms.get(i), dt);
        // The snapshot keeps its size; what is added meanwhile waits for the next step.
        int n = getChildren().size;
        Actor[] all = getChildren().begin();
        for (int i = 0; i < n; i++) {
            if (!(all[i] instanceof Entity)) all[i].act(dt);
            else if (!platforms.contains((Entity) all[i], true)) step((Entity) all[i], dt);
        }
        for (int i = 0; i < n; i++) {
            if (!(all[i] instanceof Entity)) continue;
            Entity a = (Entity) all[i];
            for (int j = i + 1; j < n; j++) {
                if (!(all[j] instanceof Entity)) continue;
                Entity b = (Entity) all[j];
                if (a.world == this && b.world == this && !a.noCollision && !b.noCollision && overlaps(a, b))
                    listener.onContact(a, b);
            }
        }
        getChildren().end();
    }

    private void step(Entity e, float dt) {
        e.movedX = e.movedY = 0;
        if (e.world != this) return;
        if (!near(e, viewW * (e.edgeUpdateLimRatio - 1) / 2, viewH * (e.edgeUpdateLimRatio - 1) / 2)) {
            e.onSkipUpdate(dt);
            return;
        }
        e.update(dt);
        if (e.world != this) return;
        float x0 = e.getX(), y0 = e.getY();
        move(e, dt);
        e.movedX = e.getX() - x0;
        e.movedY = e.getY() - y0;
    }

    private static boolean overlaps(Entity a, Entity b) {
        return Math.abs(a.getX() - b.getX()) * 2 < a.getWidth() + b.getWidth()
                && Math.abs(a.getY() - b.getY()) * 2 < a.getHeight() + b.getHeight();
    }

    private boolean near(Entity e, float tolX, float tolY) {
        return Math.abs(e.getX() - viewX - viewW / 2) * 2 < viewW + e.getWidth() + tolX * 2
                && Math.abs(e.getY() - viewY - viewH / 2) * 2 < viewH + e.getHeight() + tolY * 2;
    }

    private void move(Entity e, float dt) {
        if (e.standOn != null) e.setPosition(e.getX() + e.standOn.movedX, e.getY() + e.standOn.movedY);
        e.standOn = null;
        if (!e.noGravity) e.vy = Math.max(e.vy + GRAVITY * dt, MAX_FALL);
        float hw = e.getWidth() / 2, hh = e.getHeight() / 2;
        float x = e.getX() + e.vx * dt, y = e.getY() + e.vy * dt;
        if (e.noLandCollision) {
            e.inAir = true;
            e.setPosition(x, y);
            return;
        }
        // Across first, against the column the leading edge enters.
        if (e.vx != 0) {
            float edge = e.vx > 0 ? x + hw : x - hw;
            if (solidColumn(edge, e.getY() - hh + 1, e.getY() + hh - 1)) {
                float col = (float) Math.floor(edge / tile) * tile;
                x = e.vx > 0 ? col - hw : col + tile + hw;
                e.vx = 0;
            }
        }
        // Then up or down, against the row the feet or the head enter.
        e.inAir = true;
        float edge = e.vy > 0 ? y + hh : y - hh;
        if (solidRow(edge, x - hw + 1, x + hw - 1)) {
            float row = (float) Math.floor(edge / tile) * tile;
            if (e.vy > 0) y = row - hh;
            else {
                y = row + tile + hh;
                e.inAir = false;
            }
            e.vy = 0;
        }
        // A platform catches what comes down on its top.
        for (int i = 0; i < platforms.size; i++) {
            Entity p = platforms.get(i);
            float top = p.getY() + p.getHeight() / 2;
            if (p != e && p.world == this && e.vy <= 0 && e.getY() - hh >= top - 1 && y - hh <= top
                    && Math.abs(x - p.getX()) * 2 < e.getWidth() + p.getWidth()) {
                y = top + hh;
                e.vy = 0;
                e.inAir = false;
                e.standOn = p;
            }
        }
        e.setPosition(x, y);
    }

    private boolean solidColumn(float x, float y0, float y1) {
        for (float y = y0; ; y = Math.min(y + tile, y1)) {
            if (isSolid(x, y)) return true;
            if (y >= y1) return false;
        }
    }

    private boolean solidRow(float y, float x0, float x1) {
        for (float x = x0; ; x = Math.min(x + tile, x1)) {
            if (isSolid(x, y)) return true;
            if (x >= x1) return false;
        }
    }

    /** The land's visible cells, then the actors, entities only near the view. */
    @Override
    protected void drawChildren(Batch batch, float parentAlpha) {
        int c0 = (int) (viewX / tile), r0 = (int) (viewY / tile);
        for (int r = r0; r <= (int) ((viewY + viewH) / tile); r++)
            for (int c = c0; c <= (int) ((viewX + viewW) / tile); c++) {
                TiledMapTileLayer.Cell cell = land.getCell(c, r);
                TextureRegion t = cell == null ? null : cell.getTile().getTextureRegion();
                if (t != null) batch.draw(t, c * tile, r * tile, tile, tile);
            }
        Actor[] all = getChildren().begin();
        for (int i = 0, n = getChildren().size; i < n; i++) {
            Actor a = all[i];
            if (a.isVisible() && (!(a instanceof Entity) || near((Entity) a, ((Entity) a).drawEdgeTol, ((Entity) a).drawEdgeTol)))
                a.draw(batch, parentAlpha * getColor().a);
        }
        getChildren().end();
    }
}
