package com.melvevio.games.platformerLib;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable;

/**
 * A thing in the world, placed by the centre of its logic box (the actor's size). Its image is
 * drawn at contentX/contentY from that centre, turned and mirrored about it. The world moves it by
 * its velocity, pulls it down unless noGravity, and stops it at solid tiles unless told not to.
 */
public class Entity extends Actor {

    /** The world it is in, or null. */
    public World world;
    public boolean noGravity;
    /** Updated while within this many screens of the camera; skipped (onSkipUpdate) beyond. */
    public float edgeUpdateLimRatio = 2f;
    /** Px beyond the screen within which it is still drawn. */
    public float drawEdgeTol = 128f;
    /** Offset of the image from the centre. */
    protected float contentX, contentY;

    float vx, vy, movedX, movedY;
    boolean inAir = true, noCollision, noLandCollision;
    /** The platform it stood on after the last step, which carries it along. */
    Entity standOn;
    private boolean died, moveRight = true;
    private Image image;

    public Entity() {
        setTouchable(Touchable.disabled);
    }

    /** Shows this image centred on the entity. */
    public void setImage(Image image) {
        this.image = image;
        contentX = -image.getWidth() / 2;
        contentY = -image.getHeight() / 2;
    }

    public void setNoCollision(boolean noCollision) { this.noCollision = noCollision; }

    public void setNoLandCollision(boolean noLandCollision) { this.noLandCollision = noLandCollision; }

    /** Per-frame logic while in update range; the world moves the entity after it. */
    public void update(float dt) { }

    /** Called instead of update while the entity is out of its update range. */
    public void onSkipUpdate(float dt) { }

    /** Hands a code to the world's listener. */
    public void fireEvent(int code) {
        if (world != null) world.listener.onEvent(this, code);
    }

    public void die() { died = true; }

    public boolean hasDied() { return died; }

    public boolean isInAir() { return inAir; }

    public void setV(float vx, float vy) {
        this.vx = vx;
        this.vy = vy;
    }

    public void setVX(float vx) { this.vx = vx; }

    public void setVY(float vy) { this.vy = vy; }

    public float getVX() { return vx; }

    public float getVY() { return vy; }

    /** Faces right or left; the image is mirrored through scaleX. */
    public void setMoveRight(boolean right) {
        moveRight = right;
        setScaleX(right ? Math.abs(getScaleX()) : -Math.abs(getScaleX()));
    }

    public boolean isMoveRight() { return moveRight; }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Drawable d = image == null ? null : image.getDrawable();
        if (d == null) return;
        Color c = getColor();
        batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
        float w = image.getWidth(), h = image.getHeight(), x = getX() + contentX, y = getY() + contentY;
        if (d instanceof TransformDrawable)
            ((TransformDrawable) d).draw(batch, x, y, -contentX, -contentY, w, h, getScaleX(), getScaleY(), getRotation());
        else d.draw(batch, x, y, w, h);
        batch.setColor(1, 1, 1, 1);
    }
}
