/*
 * Gives each screen a scene2d stage in the game's virtual size, drawn with the batch GdxGame
 * shares among screens. The stage holds two groups: the background group is added first, so it
 * always draws under the content group. create() runs the first time the screen is shown. Each
 * render clears to black, runs update (which fires due delayed calls), then acts and draws the
 * stage. Results leave through call(), which forwards to the callback only if one is set, and
 * every input event the screen receives is handed straight to the stage.
 */
package com.melvevio.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * One screen of the game: a scene2d stage in the game's virtual size, with a background layer
 * under the content. Results go to the owner through {@link #call(int)}.
 */
public abstract class StageGame implements Screen, InputProcessor {

    /** Receives the result codes of a screen. */
    public interface Callback {
        /**
         * screen is the sender, code says what happened, value carries a number with it (0 when
         * call(code) is used).
         */
        void call(StageGame screen, int code, int value);
    }

    protected final Stage stage;
    private final Group background = new Group();
    private final Group content = new Group();
    private Callback callback;
    private boolean created;
    private final Array<String> delayNames = new Array<>();
    /**
     * Parallel to delayNames: the same index is one pending call, counting down in seconds.
     */
    private final Array<Float> delayTimes = new Array<>();

    public StageGame() {
        // The world stays at the virtual width and height and is stretched to the window, so the
        // aspect ratio can change.
        stage = new Stage(new StretchViewport(GdxGame.getWidth(), GdxGame.getHeight()), GdxGame.batch());
        // The groups themselves take no touches, but their children still can.
        background.setTouchable(Touchable.childrenOnly);
        content.setTouchable(Touchable.childrenOnly);
        stage.addActor(background);
        stage.addActor(content);
    }

    /** Builds the screen; runs once, when it is first shown. */
    protected abstract void create();

    /** Per-frame logic before the stage acts: runs the delayed calls. */
    protected void update(float delta) {
        if (delayNames.size == 0) return;
        Array<String> due = new Array<>();
        // Walks backwards so removeIndex does not shift entries not yet visited. A timer reaching
        // exactly 0 fires. Example: times [0.1, 0.5] with delta 0.2 leave the second at 0.3 and
        // make the first due.
        for (int i = delayNames.size - 1; i >= 0; i--) {
            float t = delayTimes.get(i) - delta;
            if (t > 0) { delayTimes.set(i, t); continue; }
            // Inserting at the front restores the order in which the due calls were scheduled.
            due.insert(0, delayNames.removeIndex(i));
            delayTimes.removeIndex(i);
        }
        // Runs after the scan, so an onDelayCall that schedules another delayCall only adds to the
        // lists; the new timer starts counting next frame.
        for (String name : due) onDelayCall(name);
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    public Stage getStage() { return stage; }

    public float getWidth() { return stage.getViewport().getWorldWidth(); }

    public float getHeight() { return stage.getViewport().getWorldHeight(); }

    /** Puts an image behind all content; the flags stretch it to the stage's width and height. */
    public void addBackground(Image bg, boolean fitWidth, boolean fitHeight) {
        // Sizes come from the viewport's world size, which is the game's virtual size.
        if (fitWidth) bg.setWidth(getWidth());
        if (fitHeight) bg.setHeight(getHeight());
        background.addActor(bg);
    }

    public void removeBackground(Image bg) { background.removeActor(bg); }

    public void addChild(Actor a) { content.addActor(a); }

    public void removeChild(Actor a) { content.removeActor(a); }

    public void centerActorXY(Actor a) {
        // Example: a 200x100 actor on an 800x480 stage goes to (300, 190).
        a.setPosition((getWidth() - a.getWidth()) / 2, (getHeight() - a.getHeight()) / 2);
    }

    protected void call(int code) { call(code, 0); }

    protected void call(int code, int value) {
        if (callback != null) callback.call(this, code, value);
    }

    /** onDelayCall(name) runs after the given seconds of screen time. */
    protected void delayCall(String name, float seconds) {
        delayNames.add(name);
        delayTimes.add(seconds);
    }

    protected void onDelayCall(String name) { }

    // --- Screen ---

    @Override
    public void show() {
        // A screen shown again after hide keeps what it built and is not rebuilt.
        if (created) return;
        created = true;
        create();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        update(delta);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) { stage.getViewport().update(width, height, true); }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void hide() { }

    @Override
    public void dispose() { stage.dispose(); }

    // --- InputProcessor: everything goes to the stage ---

    @Override
    public boolean keyDown(int keycode) { return stage.keyDown(keycode); }

    @Override
    public boolean keyUp(int keycode) { return stage.keyUp(keycode); }

    @Override
    public boolean keyTyped(char character) { return stage.keyTyped(character); }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return stage.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return stage.touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return stage.touchDragged(screenX, screenY, pointer);
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) { return stage.mouseMoved(screenX, screenY); }
}
