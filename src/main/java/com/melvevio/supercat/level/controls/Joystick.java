/*
 * Scene2d group that works as an on-screen joystick and reports only a horizontal direction. Touch
 * down brightens the images and moves the knob toward the touch point. Dragging keeps moving it,
 * and touch up zeroes dx, dims the images and recenters the knob. dx is the knob's horizontal
 * offset divided by the base radius, with a dead zone applied. getX is overridden to return dx,
 * and isLeft/isRight read its sign.
 */
package com.melvevio.supercat.level.controls;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.supercat.WildUI;

/**
 * Joystick ảnh (baseplate + knob). Dim 86 % khi rảnh, sáng khi chạm/kéo.
 * getX trả hướng ngang -1..1, có dead zone.
 */
public class Joystick extends Group {
    private static final float DIM_ALPHA = 0.86f;   // alpha baseplate khi rảnh
    private static final float DEAD_ZONE = 0.18f;
    private final float baseR;
    private final float knobR;
    private final float pad;
    private final Image base;
    private final Image knob;
    private float dx;
    private boolean touched;

    public Joystick(float size, float pad) {
        this.baseR = size / 2f;
        // Knob radius is 26% of size; for size 100 the knob image is 52x52.
        this.knobR = size * 0.26f;
        setTransform(false);
        this.pad = pad;
        // hitbox = ảnh baseplate cộng viền pad mỗi phía
        setSize(pad * 2 + size, pad * 2 + size);

        base = WildUI.image("images/ui/joy_base.png", size, size);
        // Each image is only styled and added when non-null, and later methods guard the same way.
        if (base != null) {
            base.getColor().a = DIM_ALPHA;
            base.setPosition(pad, pad);
            // Children ignore touches so hits land on the group and its listener gets group-local
            // coordinates.
            base.setTouchable(Touchable.disabled);
            addActor(base);
        }
        knob = WildUI.image("images/ui/joy_knob.png", knobR * 2, knobR * 2);
        if (knob != null) {
            knob.setTouchable(Touchable.disabled);
            addActor(knob);
        }
        // Relies on setSize having run, since centering uses the group's width and height.
        center();

        addListener(new ClickListener() {
            @Override public boolean touchDown(InputEvent e, float x, float y, int p, int b) {
                touched = true;
                light(true);
                move(x, y);
                // Returning true keeps the later drag and up events for this pointer coming to
                // this listener.
                return true;
            }
            @Override public void touchDragged(InputEvent e, float x, float y, int p) {
                if (touched) move(x, y);
            }
            @Override public void touchUp(InputEvent e, float x, float y, int p, int b) {
                touched = false;
                // Without zeroing here the last direction would persist after release.
                dx = 0;
                light(false);
                center();
            }
        });
    }

    private void light(boolean on) {
        if (base != null) base.getColor().a = on ? 1f : DIM_ALPHA;
        if (knob != null) knob.getColor().a = on ? 1f : 0.95f;
    }

    private void center() {
        if (knob != null)
            knob.setPosition(getWidth() / 2 - knobR, getHeight() / 2 - knobR);
    }

    private void move(float localX, float localY) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: size 100, pad 10 gives width 120, cx 60, baseR 50; touch at (130,60) gives
        // v=(70,0), clamped to (50,0), so nx=1. A touch at x=68 gives nx=0.16, inside the dead
        // zone, so dx=0.
        Vector2 v = new Vector2(localX - cx, localY - cy);
        // giới hạn knob trong bán kính baseplate
        if (v.len() > baseR) v.scl(baseR / v.len());
        if (knob != null)
            knob.setPosition(cx + v.x - knobR, cy + v.y - knobR);
        float nx = v.x / baseR;
        // Only the horizontal component is used; vertical drag moves the knob but never changes
        // dx.
        dx = (Math.abs(nx) < DEAD_ZONE) ? 0 : nx;
    }

    public boolean isRight() { return dx > 0; }
    public boolean isLeft() { return dx < 0; }

    /** Hướng ngang hiện tại (-1..1), không phải toạ độ actor. */
    @Override
    public float getX() { return dx; }
}
