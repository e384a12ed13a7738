package com.melvevio.games;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Base of the game: owns the virtual size every stage is laid out in, the batch the stages share,
 * and the input that goes to the current screen.
 */
public abstract class GdxGame extends Game {

    private static float width, height;
    private static SpriteBatch batch;

    /** Input processors put in front of the screen (e.g. a keyboard text input). */
    private final InputMultiplexer input = new InputMultiplexer();
    private InputProcessor screenInput;

    public GdxGame(float width, float height) {
        GdxGame.width = width;
        GdxGame.height = height;
    }

    public static float getWidth() { return width; }

    public static float getHeight() { return height; }

    static SpriteBatch batch() {
        if (batch == null) batch = new SpriteBatch();
        return batch;
    }

    @Override
    public void create() {
        // BACK is handled by the screens, so Android must not close the activity on it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(input);
    }

    /** Puts a processor in front of every screen's own input. */
    protected void addInputProcessor(InputProcessor p) {
        input.addProcessor(0, p);
    }

    @Override
    public void setScreen(Screen screen) {
        if (screenInput != null) input.removeProcessor(screenInput);
        screenInput = screen instanceof InputProcessor ? (InputProcessor) screen : null;
        if (screenInput != null) input.addProcessor(screenInput);
        super.setScreen(screen);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (batch != null) batch.dispose();
        batch = null;
    }
}
