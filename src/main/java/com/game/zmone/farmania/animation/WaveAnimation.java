package com.game.zmone.farmania.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.game.zmone.farmania.Cell;
import com.game.zmone.farmania.Easing;
import com.game.zmone.farmania.Game;

import java.util.ArrayList;
import java.util.List;

/**
 * Sprites named by one atlas region fly out from (startX, startY) over 0.9 s; non-rotating sprites
 * get random targets, rotating ones fixed targets and spin.
 */
public class WaveAnimation implements Animation {
	private double time;
	private int startY;
	private int  startX;
	private double duration;
	private Array<Sprite> sprites;
	private List<Integer> targetX;
	private List<Integer> targetY;
	private List<Boolean> mirrored;
	private Game game;
	public Cell origin;
	private boolean rotating;
	public int offsetX = 0;
	public int offsetY = 0;
	
	public WaveAnimation(Game game, TextureAtlas atlas, String name, int startX, int startY, boolean rotating) {
		this.game = game;
		this.startX = startX;
		this.startY = startY;
		this.rotating = rotating;
		sprites = atlas.createSprites(name);
		// targetX, targetY and mirrored exist only in non-rotating mode; the rotating branch never
		// reads them.
		if(!rotating) {
			targetX = new ArrayList<Integer>(sprites.size);
			targetY = new ArrayList<Integer>(sprites.size);
			mirrored = new ArrayList<Boolean>(sprites.size);
		}
		
		for( int i = 0; i< sprites.size; i++) {
			sprites.get(i).setPosition(this.startX, this.startY);
			// Only non-rotating sprites are scaled to 0.9 and given a random x target (106-320)
			// and y target (480-960).
			if(!rotating) {
			sprites.get(i).setScale(0.9f);
			// moi mang trong khoang 106 - 320
			targetX.add(MathUtils.random(106, 320));
			// moi mang delay time lon nhat bang 960
			targetY.add(MathUtils.random(480, 960));
			mirrored.add(MathUtils.random(1, 2) == 1);
			}
		}
		time = 0;
		// 0.45 * 2 = 0.9 s in total; horizontal motion ends at two thirds of this, 0.6 s.
		duration = 0.45f * 2;
	}
	@Override
	public boolean isFinished() {
		// Finished once time reaches duration, including the frame that crosses it.
		return !(time < duration);
	}
	@Override
	public void draw() {
		SpriteBatch b = game.getBatch();
		
		// Time advances before the check, so the frame that passes duration draws nothing.
		time += Gdx.graphics.getDeltaTime();
		if( time < duration) {
			int spriteCount = sprites.size;
			if(!rotating) {
				float rotation = (float) (180 * (time/duration));
				// Each sprite's random targetY value is passed to easeVertical as its vertical end
				// value.
				for( int i = 0; i< spriteCount; i++) {
					// Display thay doi len xuong theo he so goc i
					float y = Easing.easeVertical(time, startY, targetY.get(i), duration);
					float currentX;
					// After two thirds of duration, x holds at the sprite's target offset.
					if( time >= 2 * duration / 3) {
						currentX = targetX.get(i);
					} else { 
						currentX = Easing.easeHorizontal(time, startX, targetX.get(i), 2 * duration/3) - startX;
					}
					
					// Blocks are symetric, they move from center to right side. We invert the movement for some of them
					if( mirrored.get(i)) {
						// Rolled once per sprite in the constructor, so a sprite keeps its side.
						rotation = -rotation;
						currentX = -currentX;
					}
					
					sprites.get(i).setPosition(currentX + startX, y);
					sprites.get(i).draw(b);
				}
			} else {
				for( int i = 0; i< spriteCount; i++) {
					// 720 degrees over the duration is two full turns.
					float rotation = (float) (720 * (time/duration));
					float targetX;
					float currentX;
					float y;
					// Odd sprites end at y 640 with x offset 100; even ones at y 960 with offset
					// 150.
					if( i % 2 != 0) {
						y = 640;
						targetX = 100;
					} else {
						y = 960;
						targetX = 150;
					}
					y = Easing.easeVertical(time, startY, y, duration);
					if( time >= 2 * duration / 3) {
						currentX = targetX;
					} else { 
						currentX = Easing.easeHorizontal(time, startX, targetX, 2 * duration/3) - startX;
					}
					// Blocks are symetric, they move from center to right side. We invert the movement for some of them
					if( i < spriteCount/2) {
						// The first half is mirrored left and spins the other way.
						rotation = -rotation;
						currentX = -currentX;
					}
					
					sprites.get(i).setPosition(startX + currentX, y);
					sprites.get(i).setRotation(rotation);
					sprites.get(i).draw(b);
				}
			}
		}
	}
	

}
