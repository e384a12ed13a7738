package com.melvevio.supercat.level;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvevio.games.platformerLib.Entity;

/** A moving platform that rides to and fro across its map rectangle, carrying what stands on it. */
public class Elevator extends Entity {

    private static final float SPEED = 120;
    private final float x0, y0, x1, y1;
    private boolean back;

    public Elevator(Level level, Rectangle path) {
        Image img = ElevatorArt.image(level.id, "platform");
        setImage(img);
        setSize(img.getWidth(), img.getHeight());
        noGravity = true;
        setNoLandCollision(true);
        setNoCollision(true);
        edgeUpdateLimRatio = 3;
        // From the bottom left to the top right of the rectangle.
        x0 = path.x + getWidth() / 2;
        y0 = path.y + getHeight() / 2;
        x1 = Math.max(x0, path.x + path.width - getWidth() / 2);
        y1 = Math.max(y0, path.y + path.height - getHeight() / 2);
        setPosition(x0, y0);
    }

    @Override
    public void update(float dt) {
        float tx = back ? x0 : x1, ty = back ? y0 : y1, dx = tx - getX(), dy = ty - getY();
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d <= SPEED * dt) {
            back = !back;
            setV(dx / dt, dy / dt);
        } else setV(dx / d * SPEED, dy / d * SPEED);
    }
}
