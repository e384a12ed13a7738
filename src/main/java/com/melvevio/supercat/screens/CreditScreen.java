/*
 * Full-screen dialog that shows the credits image centred; a click anywhere on the dialog removes
 * it from its parent.
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvevio.games.GdxGame;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.level.ui.Dialog;

public class CreditScreen extends Dialog {
	public CreditScreen()  {
		super(GdxGame.getWidth(),GdxGame.getHeight());
		
		Image image = SuperCat.createImage("out/credit_screen");
		addActor(image);
		
		// Centred from the image's own size; an image larger than the screen gets negative
		// offsets.
		image.setX((getWidth()-image.getWidth()) /2);
		image.setY((getHeight()-image.getHeight()) /2);
		
		addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				
				// The outer instance is named because plain this is the listener.
				CreditScreen.this.remove();
			
			}
			
		});
		
	}
}
