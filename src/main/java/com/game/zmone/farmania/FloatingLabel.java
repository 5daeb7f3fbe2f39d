/*
 * Draws a tappable counter: an optional texture region with the count, or "+" when the count is 0,
 * centred on it in an optional font. isHit tests a point against the region's box widened by
 * hitMargin and, on a hit, starts a press animation. render plays that animation over fadeOutTime
 * and then draws the label normally again. While pulsing is set, render grows the region again
 * over each pulseDuration. render must be called every frame because it advances the animation
 * clock by the frame delta.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class FloatingLabel {
    private int regionHeight;
    private boolean dismissed;
    private int regionWidth;
    private Game owner;
    private int count;
    private TextureRegion region;
    private BitmapFont font;
    private Vector2 position;
    private double animTime;
    private double fadeOutTime;
    private double pulseDuration;
    private int shakeAmount;
    public boolean pulsing;
    private int hitMargin;

    public FloatingLabel(Game owner, int x, int y, int count) {
        this.owner = owner;
        this.count = count;
        this.region = null;
        this.font = null;
        this.position = new Vector2(x, y);
        this.animTime = 0.0d;
        this.fadeOutTime = 0.3f;
        this.pulseDuration = 0.8f;
        this.shakeAmount = 5;
        this.pulsing = false;
        this.hitMargin = 0;
    }

    public int getCount() {
        return this.count;
    }

    public void setHitMargin(int margin) {
        this.hitMargin = margin;
    }

    public void setFont(BitmapFont font) {
        this.font = font;
    }

    public void setRegion(TextureRegion region) {
        this.region = region;
        if (this.region != null) {
            this.regionWidth = this.region.getRegionWidth();
            this.regionHeight = Math.abs(this.region.getRegionHeight());
            // Press depth is 5% of the region height, for example 3 pixels for a height of 60.
            this.shakeAmount = Math.round(0.05f * this.regionHeight);
        }
    }

    /**
     * Sets the drawn size explicitly; shakeAmount still comes from the region's own height.
     */
    public void setRegion(TextureRegion region, int width, int height) {
        setRegion(region);
        this.regionWidth = width;
        this.regionHeight = height;
    }

    // Returns true when the point lies inside the label; a hit starts the press animation.
    public boolean isHit(int x, int y) {
        boolean result = true;
        // The box runs from position - hitMargin to position + size + 2 * hitMargin on each axis,
        // with the edges themselves counted as outside.
        if (!(x <= this.position.x - this.hitMargin) && !(x >= this.position.x + this.regionWidth + this.hitMargin * 2)
                && !(y <= this.position.y - this.hitMargin) && !(y >= this.position.y + this.regionHeight + this.hitMargin * 2)) {
            this.animTime = 0.0d;
            this.dismissed = true;
        } else {
            result = false;
        }
        return result;
    }

    public int getX() {
        return (int) this.position.x;
    }

    public void setPosition(int x, int y) {
        this.position.x = (float) x;
        this.position.y = (float) y;
    }

    public int getY() {
        return (int) this.position.y;
    }

    public void increment() {
        this.count++;
    }

    public boolean isVisible() {
        return !this.dismissed;
    }

    public void render() {
        SpriteBatch b = this.owner.getBatch();
        if (this.region != null) {
            if (!this.dismissed) {
                if (!this.pulsing || this.animTime > this.pulseDuration) {
                    b.draw(this.region, this.position.x, this.position.y, this.regionWidth, this.regionHeight);
                } else {
                    int dy = Math.round(Easing.tween((float) this.animTime, 0.0f, 3.0f, (float) this.pulseDuration));
                    // dx keeps the aspect ratio: a 60x30 region with dy 3 grows by 6 on each side
                    // horizontally.
                    int dx = Math.round((float) dy * this.regionWidth / this.regionHeight);
                    b.draw(this.region, this.position.x - dx, this.position.y - dy, this.regionWidth + dx * 2, this.regionHeight + dy * 2);
                }
            } else {
                // During the press the region is drawn 2 * dx narrower and 2 * dy taller, with dx
                // 3.3 times dy.
                int dy = Math.round(Easing.tween((float) this.animTime, 0.0f, (float) this.shakeAmount, (float) this.fadeOutTime));
                int dx = Math.round(3.3f * dy);
                b.draw(this.region, this.position.x + dx, this.position.y - dy, this.regionWidth - dx * 2, this.regionHeight + dy * 2);
            }
        }
        if (this.font != null) {
            String text = "" + this.count;
            if (this.count == 0) {
                text = "+";
            }
            GlyphLayout textBounds = new GlyphLayout(this.font, text);
            // The text is centred on the region width and drawn at position.y + 4.
            this.font.draw(b, text, this.position.x + (this.regionWidth - textBounds.width) / 2.0f, 4 + this.position.y);
        }
        if (!this.dismissed) {
            if (this.pulsing) {
                // The pulse clock wraps by subtracting pulseDuration, so the pulse repeats for as
                // long as pulsing stays set.
                this.animTime += Gdx.graphics.getDeltaTime();
                if (this.animTime > this.pulseDuration) {
                    this.animTime -= this.pulseDuration;
                }
            }
            return;
        }
        // Once the press has run for fadeOutTime, the label leaves the pressed state and isVisible
        // returns true again.
        this.animTime += Gdx.graphics.getDeltaTime();
        if (this.animTime >= this.fadeOutTime) {
            this.dismissed = false;
            this.animTime = 0.0d;
        }
    }
}
