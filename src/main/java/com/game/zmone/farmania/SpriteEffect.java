/*
 * Plays a frame-by-frame sprite sequence from a texture atlas, stepping frames by the accumulated
 * frame delta on each draw and counting full passes against a loop budget. The limited constructor
 * maps thunder names to a numeric kind and rotates and offsets every frame, so one shared thunder
 * sequence can face four ways. isFinished reports when the budget is spent.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.game.zmone.farmania.animation.Animation;

import java.util.List;

public class SpriteEffect implements Animation {       

    public double totalTime;
	/***************************************************************************************************
		INSTANCE VARIABLES
	***************************************************************************************************/	
	private Game stage;
	public MatchList hitCells;
	public Cell position, origin;
	private int baseX;
	private int baseY;
	private Array<Sprite> sprites;
	/**
	 * Keeps the leftover after each frame step so timing does not drift.
	 */
	private float frameTime, frameTimer = 0;
	private int frameIndex = 0;
	private int loops;
	private List frameDurations;
    public int kind = 0;
    public int delay = 0;

	/***************************************************************************************************
		SPRITE EFFECT CONSTRUCTOR 
	***************************************************************************************************/
	public SpriteEffect(
			Game stage, 
			TextureAtlas atlas, 
			String sequenceName, 
			int x, 
			int y, 
			float frameTime
		) {
		this.stage = stage;
		this.baseX = x;
		this.baseY = y;
		sprites = atlas.createSprites(sequenceName);
		for(int i = 0; i < sprites.size; i++) {
			sprites.get(i).setPosition(baseX, baseY);
		}	
		this.frameTime = frameTime;
		// A loop budget so large that isFinished stays false for any practical play time.
		loops = 999999;
	}		

	/***************************************************************************************************
		SPRITE EFFECT CONSTRUCTOR with limit 
	***************************************************************************************************/
	public SpriteEffect(
			Game stage, 
			TextureAtlas atlas, 
			String sequenceName, 
			int x, 
			int y, 
			float frameTime,
		    int loops
		) {
		this.stage = stage;
		this.baseX = x;
		this.baseY = y;
		
		// Thunder variants share the "thunder" sequence and differ only by kind, which picks the
		// rotation and offset below; "boom" keeps its own name, and any other name leaves kind at
		// 0 with no transform.
		if(sequenceName.equals("thunder1")) {
			kind = 3;
			sequenceName = "thunder";			
		}
		else if(sequenceName.equals("thunder2")) {
			kind = 13;
			sequenceName = "thunder";			
		}
		else if(sequenceName.equals("boom")) {
			kind = 4;
		}
		else if(sequenceName.equals("thunderH1")) {
			kind = 2;
			sequenceName = "thunder";
		}
		else if(sequenceName.equals("thunderH2")) {
			kind = 12;
			sequenceName = "thunder";
		}
    		
		sprites = atlas.createSprites(sequenceName);
		for(int i = 0; i < sprites.size; i++) {
			if(kind == 2) {
				
				// Pivot at x 55 on the bottom edge; a 90-degree turn plus a shift right by the
				// frame height lines the frame up horizontally from the base point.
				sprites.get(i).setOrigin(55, 0);
				sprites.get(i).setRotation(90);				
				sprites.get(i).setPosition(
						baseX + Math.abs(sprites.get(i).getHeight()), baseY);				
			}
			else if(kind == 12) {
				sprites.get(i).setOrigin(55, 0);
				sprites.get(i).setRotation(-90);
				sprites.get(i).setPosition
				(baseX - Math.abs(sprites.get(i).getHeight()), baseY);				
			}
			else if(kind == 3) {
				sprites.get(i).setOrigin(55, 0);
				sprites.get(i).setRotation(180);				
				sprites.get(i).setPosition(
						baseX, this.baseY + Math.abs(sprites.get(i).getHeight()));				
			}
			else if(kind == 13) {
				// Kind 13 stays unrotated and shifts down by its height, mirroring kind 3, which
				// turns 180 degrees and shifts up.
				sprites.get(i).setOrigin(55, 0);				 
				sprites.get(i).setPosition(
						baseX, this.baseY - Math.abs(sprites.get(i).getHeight()));				
			}			
			else {
				sprites.get(i).setPosition(baseX, baseY);
			}
		}			
		this.frameTime = frameTime;
		this.loops = loops;
	}		
			
	/***************************************************************************************************
	 * Set position of current item
	 * @param x
	 * @param y
	 ***************************************************************************************************/
	public void setPosition(int x, int y) {
		// Puts each frame exactly at the new point, without the height offsets the limited
		// constructor adds for thunder kinds.
		baseX = x;
		baseY = y;		
		for(int i = 0; i < sprites.size; i++) {
			sprites.get(i).setPosition(baseX, baseY);
		}
	}
	
	/***************************************************************************************************
		ISFINISHED - has the sprite sequence finished yet?
	***************************************************************************************************/	
	@Override
	public boolean isFinished() {
		return loops <= 0;
	}		

    /***************************************************************************************************
		DRAW - draws the current frame
	***************************************************************************************************/
	@Override
	public void draw() {
		
		// The sequence needs at least one frame, since the current frame is fetched from the
		// sprite array by index.
		SpriteBatch batch = stage.getBatch();
		
		//advance frame? 
		frameTimer += Gdx.graphics.getDeltaTime();
        totalTime += Gdx.graphics.getDeltaTime();
		
		// A frame advances only once the timer exceeds frameTime, and a long delta can step
		// several frames: frameTime 0.05 and delta 0.12 step two frames and leave 0.02.
		while(frameTimer > frameTime) {
			frameTimer -= frameTime;
			frameIndex++;			
			if(frameIndex >= sprites.size) {
				frameIndex = 0;
				loops--;
				// Nothing is drawn in the call that uses up the last loop.
				if(loops <= 0) {
					return;
				}
			}
			if(frameDurations != null) {
				frameTime = (Float)frameDurations.get(frameIndex);
			}			
		}
		
		//draw current frame
		sprites.get(frameIndex).draw(batch);
		
	}		
	
	public void setSize(int width, int height) {		
		for(int i = 0; i < sprites.size; i++) {			
			// Every frame gets the same size; position and rotation stay as they were.
			sprites.get(i).setSize(width, height);
		}
	}	
}
