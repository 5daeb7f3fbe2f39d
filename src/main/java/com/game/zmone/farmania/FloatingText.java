/*
 * Draws a short-lived label or image that scales, fades and moves according to a TextAnimation,
 * timed by the frame delta that draw adds up. The constructors choose text or image drawing, the
 * animation and its duration, and for Transition a target point. Each draw call recomputes scale,
 * alpha and position from elapsed time alone and renders on the stage's batch. isFinished turns
 * true once elapsed reaches the duration, except for ZoomInOut and ZoomStar.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class FloatingText
{
	/**
	 * Each text keeps its own duration: 1.0 unless its constructor sets another.
	 */
	private float duration = 1.0f;
	
	private Game stage;
	private String text;
	private BitmapFont font;
	private Vector2 position;
	private Vector2 target;
	public int points = 0;
	private float wobble = 1.2f;
	TextureRegion region;
	private float elapsed;
	private boolean useRegion;
	private TextAnimation animation;
        
    public FloatingText(Game stage, BitmapFont font, String text, float x, float y) {
        this.stage = stage;
        this.font = font;
        this.text = text;
        position = new Vector2(x, y);        
        elapsed = 0;
        useRegion = false;
        animation = TextAnimation.Floating;
    }

    /**
     * Builds a Transition text that moves from (x, y) to (tx, ty) over 0.7 s and stores p in
     * points.
     */
    public FloatingText(Game stage, 
                         BitmapFont font, 
                         String text, 
                         float x, 
                         float y, 
                         float tx, 
                         float ty, 
                         int p) {
    	this.stage = stage;
        this.font = font;
        this.text = text;
        position = new Vector2(x, y);        
        elapsed = 0;
        useRegion = false; 

        target = new Vector2(tx, ty);
        points = p;
        animation = TextAnimation.Transition;
        duration = 0.7f;
    }   
    
    public FloatingText(Game stage, 
                        BitmapFont font, 
                        String text, 
                        float x, 
                        float y, 
                        TextAnimation animation) {
    	this.stage = stage;
    	position = new Vector2(x, y);        
    	elapsed = 0;
    	useRegion = false;    	
    	this.font = font;
    	this.text = text;    	
        this.duration = 0.9f;
    	this.animation = animation;
    	// ZoomOut texts last 0.5 s; every other animation keeps 0.9 s.
    	if(this.animation == TextAnimation.ZoomOut) {
    		this.duration = 0.5f;
    	}   	    	
    	else if(this.animation == TextAnimation.ZoomOut) {
    		this.duration = 1.0f;
    	}
    }
       
	public FloatingText(Game stage, 
                         TextureRegion region,  
                         float x, 
                         float y,
                         TextAnimation animation) {
    	this.stage = stage;
        this.region = region;
        position = new Vector2(x, y);        
        elapsed = 0;
        useRegion = true;                
        this.duration = 0.9f;
    	this.animation = animation;
    	// Image durations: ZoomInOut 2 s per pulse cycle, ZoomOut 1.3 s, ZoomStar 0.4 s, anything
    	// else 0.9 s.
    	if(this.animation == TextAnimation.ZoomInOut) {
    		this.duration = 2;
    	}
    	if(this.animation == TextAnimation.ZoomOut) {
    		this.duration = 1.3f;
    	}
    	if(this.animation == TextAnimation.ZoomStar) {
    		this.duration = 0.4f;
    	}
    }
	
	public void draw() {
		
		SpriteBatch batch = stage.getBatch();
		elapsed += Gdx.graphics.getDeltaTime();

		float sx = 1, alpha = 1;
		float x = position.x;
		float y = position.y;
		
		// ZoomInOut restarts its clock at the end of each cycle, so the pulse repeats for as long
		// as it is drawn.
		if(this.animation == TextAnimation.ZoomInOut && elapsed > duration) {
			elapsed = 0;
		}
										
		if(animation == TextAnimation.Transition) {
			if(elapsed > duration / 3f) {
				// Scale stays at 1 for the first third, then eases from wobble (1.2) with change
				// -0.4 over the remaining two thirds, while the position eases toward the target
				// over the whole duration.
				sx = Easing.easeOut(elapsed - (duration / 3f), wobble, -(wobble / 3f), duration* 2f / 3f);
			}else{
				sx = 1;
				alpha = 1;
			}
			x = Easing.easeOut(elapsed, position.x, target.x - position.x, duration);
			y = Easing.easeOut(elapsed, position.y, target.y - position.y, duration);
		}else if(animation == TextAnimation.ZoomOut) {
			// Growth uses the time left before the last 0.6 s; with the 1.3 s image duration the
			// zoom takes 0.7 s and then holds at 1.3.
			if(elapsed < duration - 0.6) {
				sx = Easing.expand(elapsed, 0.1f, 1.3f, duration - 0.6);
			}else{
				sx = 1.3f;
				alpha = 1;
			}
		}else if(animation == TextAnimation.ZoomFall) {
			sx = Easing.drop(elapsed, 1, 6f, duration);
			// Alpha drops linearly from 1 to 0 as elapsed reaches duration.
			alpha = 1 - (elapsed / duration);
		}else if(animation == TextAnimation.ZoomIn) {
			sx = Easing.easeOut(elapsed, 1, -0.9f, duration);
		}else if(animation == TextAnimation.ZoomStar && elapsed <= duration) {
			sx = Easing.easeOut(elapsed, 4f, -3f, duration);
			alpha = 0.2f + (elapsed / duration);
			if(alpha > 1) {
				alpha = 1;
			}
		}else if(animation == TextAnimation.ZoomInOut) {
			sx = Easing.pulse(elapsed, 1, 0.042f, duration);
		}else if(animation == TextAnimation.Floating) {
			sx = Easing.rise(elapsed, 0.1f, 1, duration - 0.2f);
			if(elapsed >= duration - 0.2) {
				// Fades over the final 0.2 s: with duration 1.0, alpha is 1 at 0.8 s, 0.5 at 0.9 s
				// and 0 at 1.0 s.
				alpha = 1 - ((float)(0.2 + (elapsed - duration)) / 0.2f);
			}
		}else if(animation == TextAnimation.Perfect) {
			if(elapsed >= duration - 0.3f) {
				sx = 1;
			}else
			{
				sx = Easing.easeInOut(elapsed, 0.7f, 0.3f, duration - 0.3f);
			}
			if(elapsed >= duration - 0.3) {
				// Same fade over the last 0.3 s, while scale eases toward 1 before that window and
				// y moves by -80 across the whole duration.
				alpha = 1 - ((float)(0.3 + (elapsed - duration)) / 0.3f);
			}else{
				alpha = 1;
			}
			y = Easing.easeOut(elapsed, position.y , -80, duration);
		}
		
		int tx = 0, ty = 0;		
		if(useRegion == false) {
			// The font is scaled before measuring so the layout size matches what is drawn, and
			// the text is centred on the computed point.
			font.getData().setScale(sx);
			GlyphLayout b = new GlyphLayout(font, text);
			tx = Math.round(b.width);
			ty = Math.round(b.height);
		}
		else {
			tx = Math.round(sx * region.getRegionWidth());
			ty = Math.round(sx * Math.abs(region.getRegionHeight()));
		}
		if(useRegion == false) {
			font.setColor(new Color(1f, 1f, 1f, alpha));
			font.draw(batch, text, x - tx / 2, y - ty / 2f);
			// Scale and colour go back to 1 and opaque white so later drawing with this font is
			// not scaled or faded.
			font.getData().setScale(1f);
			font.setColor(new Color(1f, 1f, 1f, 1f));		
		}else{
			batch.setColor(new Color(1f, 1f, 1f, alpha));
			batch.draw(region, x - tx / 2, y - ty / 2f, tx, ty);
			batch.setColor(new Color(1f, 1f, 1f, 1f));
		}		
	}
	
	public void setPosition(int x, int y) { position.x = x; position.y = y; }
	
	public boolean isFinished() { 
		// Always false for ZoomInOut and ZoomStar, whatever the elapsed time.
		return !(elapsed < duration) && 
		animation != TextAnimation.ZoomInOut && animation != TextAnimation.ZoomStar;
	};
	
}
