/*
 * Poolable dust particle with no collision or gravity that fades out over a random lifetime and
 * then fires REMOVE; skipping its update also fires REMOVE, and reset picks a new lifetime and
 * rotation for reuse.
 */
package com.melvevio.supercat.level;

import com.badlogic.gdx.utils.Pool;
import com.melvevio.games.platformerLib.Entity;
import com.melvevio.supercat.SuperCat;

public class Dust extends Entity implements Pool.Poolable{

	public static final int REMOVE = 1;
	
	private float time,lifetime;
	public Dust() {
		super();

		this.setImage(SuperCat.createImage("dust"));

		setNoCollision(true);
		setNoLandCollision(true);

		noGravity = true;

		reset();
	}
	
	
	public void update(float dt) {
		
		time-=dt;
		// Alpha is the fraction of life left, for example 0.5 s left of 1.0 s gives 0.5.
		float alpha = time/lifetime;
		setColor(1,1,1,alpha);
		
		if (time<0){
			
			fireEvent(REMOVE);
		}
		
	}
	
	@Override
	public void onSkipUpdate(float dt) {
		fireEvent(REMOVE);
	}


	@Override
	public void reset() {
		// lifetime keeps the starting time (0.75–1.5 s), so alpha falls from 1 to 0.
		time = lifetime = (float)(0.75 + Math.random() * 0.75);
		setRotation((float)(Math.random() * 360));		
	}
	
	
}
