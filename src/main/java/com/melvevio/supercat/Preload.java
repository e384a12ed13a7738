/*
 * Shows a centred please-wait image as its whole scene while other assets load, and disposes that
 * image's texture when the scene is hidden.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.melvevio.games.StageGame;

/** Small scene showing a please-wait image while other assets are loaded. */
public class Preload extends StageGame {
    private Texture texture;

    @Override
    protected void create() {
        texture = new Texture(Gdx.files.internal("please_wait.png"));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image poster = new Image(texture);
        addChild(poster);
        centerActorXY(poster);
    }

    @Override
    public void hide() {
        // Depends on create having run first, since texture is only assigned there.
        texture.dispose();
    }


    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled exactly like a release.
        return touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Scroll input is left unconsumed.
        return false;
    }
}
