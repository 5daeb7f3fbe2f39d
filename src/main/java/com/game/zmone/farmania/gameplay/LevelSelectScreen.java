/*
 * Shows a paged grid of 120 level cells, 12 per page in 4 rows of 3 across 10 pages 640 units
 * wide, with the unlock flags and star counts read from the "Settings" preferences. update drives
 * the screen state: Loading waits for the asset manager, then calls show and loadLevels and enters
 * StarFade, which fades the cells in and then scrolls toward the page of the last unlocked level
 * through TransitionLevel before settling in Wait. The touch handlers track a horizontal drag in
 * dragOffset, relay the cells out live, and on release either snap to a page or treat a short drag
 * as a tap that selects a cell. Each later update starts the game once the selected cell's level
 * is unlocked. show reads its regions from atlas, which only loadAssets sets, so loadAssets must
 * run first.
 */
package com.game.zmone.farmania.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.game.zmone.farmania.Cell;
import com.game.zmone.farmania.Easing;
import com.game.zmone.farmania.FloatingLabel;
import com.game.zmone.farmania.Game;
import com.game.zmone.farmania.LevelConfig;

import java.util.ArrayList;
import java.util.List;

public class LevelSelectScreen extends BaseScreen {
	private Sound clickSound;
	private Music menuMusic;
	private Preferences settings;
	/**
	 * Level type names from LevelConfig, looked up by levelPage plus cell index.
	 */
	private ArrayList levelTypes;
	private boolean soundEnabled;
	private BitmapFont font;
	
	private TextureAtlas atlas;
	private TextureRegion background, scoreIcon, brewIcon, blockIcon, killIcon, fallIcon, cellTypeIcon, emptyCellIcon;
	private TextureRegion  starIcon, pagingIcon, pagingActiveIcon, headerIcon;
	/**
	 * Holds 120 FloatingLabels; the cell for page i, row j, column k is at i*12 + j*3 + k.
	 */
	private List cells;
	/**
	 * Live drag distance, touchStartX minus the current x, so it is positive when the finger moves
	 * left; it is subtracted from every page's x.
	 */
	private int dragOffset = 0;
	/**
	 * Built by loadLevels in the same order as cells: -1 marks a locked level, otherwise the
	 * stored star count.
	 */
	private List starCounts;
	private final int cellsPerPage = 12;
	private final double cyclePeriod;
	/**
	 * Settled scroll position, snapped to a multiple of 640 when a transition ends, so scrollX /
	 * 640 is the current page.
	 */
	private int scrollX;
	/**
	 * Distance the running TransitionLevel eases over; it is added to scrollX when the transition
	 * ends.
	 */
	private int transitionDistance;
	private final int rowGap = 100;
	private int levelPage;
	private FloatingLabel selectedCell;
	private boolean touching;
	private Vector3 touchPoint; 
	private float touchStartX;
	
	private ScreenState state = ScreenState.Loading;
	private double stateTime;
	private final double fallDuration;
	private final double starFadeDuration;
	private final double transitionDuration;
	private double cycleTime;
	
	/**
	 * col is used as the x and row as the y of the top-left cell of page 0.
	 */
	private Cell origin;
	
	// Scaling information
	private final int cellWidth = 167;
	private final int columnStep = 200;
	

	public LevelSelectScreen(Game game) {
		super(game);	
		
		background = null;
		font = null;
		levelPage = 0;
		touchPoint = new Vector3();
		origin = new Cell(58, 170);
		
		stateTime = 0;
		fallDuration = 1.4f;
		starFadeDuration = 1.5;
		cyclePeriod = 1.2f;
		transitionDuration = 0.3f;		
		
		cells = new ArrayList();
		// 120 cells are 10 pages of 12; they start off-screen at -120, -120 until positioned.
		for( int i = 0; i< 120; i++) {
			cells.add(new FloatingLabel(this.game,-120,-120,0));
		}
		
		starCounts = new ArrayList(12);
	}
	
	/**
	 * Positions all level cells for the current scroll and drag, shifted left by the given offset.
	 * @param offset
	 */
	private void layoutCells( int offset) {
		for( int i = 0; i < 10; i++) {
			// Example: on page 1 with scrollX 640 and no drag or offset, pageX is 58 + 640 - 640 =
			// 58, so that page sits at the left edge.
			int pageX = origin.col + i * 640 - scrollX - dragOffset - offset;
			for( int j = 0; j < 4; j++) {
				for( int k = 0; k < 3; k++)  {
					((FloatingLabel)cells.get(j*3+k+i*cellsPerPage)).setPosition(k*columnStep + pageX, origin.row + j*182);
				}
			}
		}
	}
	
	/**
	 * Assigns each level cell its type icon and star count.
	 */
	private void loadLevels() {
		levelTypes = LevelConfig.loadLevelNames();
		
		starCounts.clear();
		for( int i = 0; i < 10; i++) {
			int pageX = origin.col + i * 640;
			for( int j = 0; j < 4; j++) {
				for( int k = 0; k < 3; k++)  {
					int index = j * 3 + k + i * cellsPerPage;
					FloatingLabel cell = (FloatingLabel)cells.get(j*3+k+i*cellsPerPage);
					cell.setPosition(k*columnStep + pageX, origin.row + j*182);
					// The key uses the 1-based level number, so index 0 reads "Active1".
					if(!settings.getBoolean("Active" + (index+1+levelPage), false)) {
						cell.setRegion(emptyCellIcon);
						// -1 tells render to draw no stars for this cell.
						starCounts.add(-1);
					} else {
						// Set icon according to level type
						String type = (String)levelTypes.get(levelPage + index);
						// A type matching none of these strings leaves the cell with whatever
						// region it already had.
						if( type.equals("Score")) {
							cell.setRegion(scoreIcon);
						} else if(type.equals("Brew")) {
							cell.setRegion(brewIcon);
						} else if(type.equals("Block")) {
							cell.setRegion(blockIcon);
						} else if(type.equals("Kill")) {
							cell.setRegion(killIcon);
						} else if(type.equals("Fall")) {
							cell.setRegion(fallIcon);
						} else if(type.equals("CellType")) {
							cell.setRegion(cellTypeIcon);
						}
						starCounts.add(settings.getInteger("Star" + (index+1+levelPage), 0));
					}
				}
			}
		}
	}
	
	private void playClick()
	{
		if( soundEnabled) {
			clickSound.play();
		}
	}
	
	@Override
	public void show() {
		cycleTime = 0;
		scrollX = 0;
		touchStartX = 0;
		AssetManager am = game.getAssetManager();		
		font = am.get("fonts/move.fnt", BitmapFont.class);
		clickSound = am.get("sounds/click.ogg", Sound.class);
		menuMusic = am.get("sounds/menu_background.mp3", Music.class);
		settings = Gdx.app.getPreferences("Settings");
		// Level 1 is always unlocked; the flag is written out by the flush further down.
		settings.putBoolean("Active1", true);
		selectedCell = null;
		// Menu music
		if(!settings.getBoolean("Music", true)) {
			if(menuMusic.isPlaying())
				menuMusic.stop();
		} else if(!menuMusic.isPlaying()) {
			menuMusic.setLooping(true);
			menuMusic.play();
		}
		// Sound effects
		soundEnabled = settings.getBoolean("Effect", true);
		
		// Images needed
		scoreIcon = atlas.findRegion("level_type1");
		brewIcon = atlas.findRegion("level_type2");
		blockIcon = atlas.findRegion("level_type3");
		killIcon = atlas.findRegion("level_type4");
		fallIcon = atlas.findRegion("level_type5");
		cellTypeIcon = atlas.findRegion("level_type6");
		emptyCellIcon = atlas.findRegion("level_type0");
		atlas.findRegion("star1_active");
		starIcon = atlas.findRegion("star1");
		atlas.findRegion("star2");
		atlas.findRegion("star3_active");
		atlas.findRegion("star3");
		pagingIcon  = atlas.findRegion("paging");
		pagingActiveIcon = atlas.findRegion("paging_active");
		headerIcon = atlas.findRegion("level_header");
		atlas.findRegion("star_shadow");
		settings.flush();
		// Sends touch and key events to this screen's handlers below.
		Gdx.input.setInputProcessor(this);
	}
	
	@Override
	public void update(double delta) {
		if( state == ScreenState.Loading) {
			// AssetManager.update returns true only when every queued asset has loaded.
			if( game.getAssetManager().update()) {
				show();
				loadLevels();
				stateTime = 0;
				state = ScreenState.StarFade;
			}
		} else {
			if( state == ScreenState.Wait) {
			} else if(state == ScreenState.Fall) {
				stateTime += delta;
				if(stateTime >= fallDuration) {
					stateTime = 0;
					state = ScreenState.StarFade;
				}
			} else if(state == ScreenState.StarFade) {
				stateTime += delta;
				if(stateTime < starFadeDuration) {
					
				} else {
					stateTime = 0;
					// Ends as the last unlocked level number, 120 when every level is unlocked.
					int lastUnlocked = 120;
					for(int i = 1; i <= 120; i ++) {
						if( !settings.getBoolean("Active" + (i + levelPage), false)) {
							lastUnlocked = i - 1;
							break;
						}
					}
					// Integer division gives the page of the last unlocked level. Example: levels
					// 1 to 13 unlocked gives (13 - 1) / 12 * 640 = 640, one page; 12 or fewer
					// gives 0, so the screen goes straight to Wait.
					transitionDistance = (lastUnlocked - 1) / cellsPerPage * 640;
					if( transitionDistance <= 0) {
						state = ScreenState.Wait;
					} else {
						state = ScreenState.TransitionLevel;
					}
				}
			} else if(state == ScreenState.TransitionLevel) {
				stateTime += delta;
				if(stateTime < transitionDuration) {
					// The offset grows from 0 to transitionDistance, so pages slide while scrollX
					// stays fixed.
					layoutCells((int)Math.round(Easing.easeScroll(stateTime, 0f, transitionDistance, transitionDuration)));
				} else {
					state = ScreenState.Wait;
					stateTime = 0;
					// Folds the drag and the transition into scrollX. Example: dragOffset 150 plus
					// transitionDistance 490 from 0 gives 640, page 1.
					scrollX += dragOffset + transitionDistance;
					scrollX = Math.round(scrollX / 640) * 640;
					// Cleared because its distance is now part of scrollX.
					dragOffset = 0;
					layoutCells(0);
				}
			}
			// With nothing selected indexOf gives -1, so the key checked is "Active0"; a selected
			// locked level is dropped.
			int activeIndex = cells.indexOf(selectedCell) + 1;
			if( settings.getBoolean("Active"+(activeIndex+levelPage), false)) {
				settings.putInteger("CurrentLevel", activeIndex+levelPage);
				settings.flush();
				if( menuMusic.isPlaying()) { menuMusic.stop();}
				game.setState("StateGame");
			} else {
				selectedCell = null;
			}
			
			cycleTime += delta;
			// Keeps cycleTime in the range 0 to cyclePeriod.
			if(cycleTime >= cyclePeriod) {
				cycleTime -= cyclePeriod;
			}
		}
	}

	@Override
	public void loadAssets() {
		AssetManager am = game.getAssetManager();
		
		atlas = am.get("mainui.pack", TextureAtlas.class);
		
		background = loadRegion(am, "images/levelbg.jpg");
		// Crops the background image to 512 by 835 and flips it vertically before handing it to
		// the base screen.
		background.setRegion(0, 0, 512, 835);
		background.flip(false, true);
		super.background = background;
	}

	@Override
	public void pause() {
		if( menuMusic.isPlaying()) {
			menuMusic.stop();
		}		
	}

	@Override
	public void render() {
		SpriteBatch sp = game.getBatch();
		if( state != ScreenState.Loading) {
			sp.draw(headerIcon, 0, 0, 640, 123);
			// Taken from the settled scrollX, so the highlighted paging dot changes only after a
			// transition ends.
			int currentPage = (int)scrollX / 640;
			for( int i = 0; i < 10; i++) {
				for( int j = 0; j < 4; j++) {
					for( int k = 0; k < 3; k++)  {
						int index = j * 3 + k + i * cellsPerPage;
						FloatingLabel cell = (FloatingLabel)cells.get(j*3+k+i*cellsPerPage);
						// During StarFade the alpha climbs from 0 to 1 over starFadeDuration; all
						// other states draw fully opaque.
						float alpha = (state == ScreenState.StarFade) ? (float)(stateTime/starFadeDuration) : 1 ;
						sp.setColor(1, 1, 1, alpha);
						cell.render();
						int starCount = (int)starCounts.get(index);
						if(starCount >= 0) {
							double stars_X = cell.getX();
							double stars_Y = cell.getY() - 3;
							// Render correct star count
							if( starCount == 1) {
								// Stars are laid out about the cell: one at +40, two at +20 and
								// +60, three at +10, +40 and +70.
								sp.draw(starIcon, (int)(stars_X + 40), (int)stars_Y + 6 - 10);
							} else if(starCount == 2) {
								sp.draw(starIcon, (int)(stars_X + 20), (int)stars_Y + 6 - 10);
								sp.draw(starIcon, (int)(stars_X + 60), (int)stars_Y + 6 - 10);
							} else if(starCount == 3) {
								sp.draw(starIcon, (int)(stars_X + 10), (int)stars_Y + 6 - 10);
								sp.draw(starIcon, (int)(stars_X + 40), (int)stars_Y + 6 - 10);
								sp.draw(starIcon, (int)(stars_X + 70), (int)stars_Y + 6 - 10);
							}
						}
						// Store level number text bounds for center-align text
						GlyphLayout tb = new GlyphLayout(font, "" +(index+1+levelPage));
						// cell.getX() + 60 is taken as the cell's horizontal center, so half the
						// text width is subtracted.
						font.draw(sp, "" +(index+levelPage+1), cell.getX()+60-tb.width/2, cell.getY()+118-8);
						// Resets the batch tint so the paging icons and later draws are not faded.
						sp.setColor(1, 1, 1, 1);
					}
				}
				// Paging dots sit 50 units apart, one per page, with the current page's dot drawn
				// active.
				if( i != currentPage) {
					sp.draw(pagingIcon, 60+8+i*50, 1060-149, 58,50);
				} else {
					sp.draw(pagingActiveIcon, 60+8+i*50, 1060-149, 58,50);
				}
			}
		} 
	}

	@Override
	public void resume() {
		// Back to Loading, so update reruns show and loadLevels; settings is null before show
		// runs and after dispose.
		state = ScreenState.Loading;
		// Menu music
		if(settings != null) {
			if(settings.getBoolean("Music", true) && !menuMusic.isPlaying()) {
				menuMusic.setLooping(true);
				menuMusic.play();
			}
		}		
	}

	@Override
	public void dispose() {
		// Only references are cleared here; after this settings is null, which resume checks.
		font = null;
		clickSound = null;
		menuMusic = null;
		settings = null;
		// Images needed		
		scoreIcon = null;
		emptyCellIcon = null;
		
	}
	@Override
	public boolean keyDown(int keycode) {
		// Back leaves for the menu and moves this screen to Wait.
		if(keycode == Keys.BACK) {
			state = ScreenState.Wait;
			game.setState("StateMenu");
		}
			return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Start to grab cells
		if( button == Buttons.LEFT && selectedCell == null && state != ScreenState.Loading) {
			touchPoint.x = x;
			touchPoint.y = y;
			game.unproject(touchPoint);
			touching = true;
			touchStartX = touchPoint.x;
		}
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		touchPoint.x = x;
		touchPoint.y = y;
		game.unproject(touchPoint);
		// Drags only count after a touchDown began one; each move relays the cells at once.
		if( touching) {
			dragOffset = (int)(touchStartX - touchPoint.x);
			layoutCells(0);
		}
		return false;
	}
	
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if( button == Buttons.LEFT && touching) {
			touchPoint.x = x;
			touchPoint.y = y;
			game.unproject(touchPoint);
			// A release during StarFade cuts the fade short by switching to TransitionLevel.
			if((state == ScreenState.Wait || state == ScreenState.StarFade) && touching) {
				// Starting new cell move
				if( dragOffset > 100 && scrollX < 640 * 9) {
					transitionDistance = 640 - dragOffset;
				} else if(dragOffset < -100 && scrollX > 0) {
					transitionDistance = -(dragOffset+640);
				} else {
					transitionDistance = -dragOffset;
				}
				stateTime = 0;
				state = ScreenState.TransitionLevel;
				// Under 20 px counts as a tap; the first cell whose isHit holds for the point
				// is selected, while the small snap-back still runs.
				if( Math.abs(dragOffset) < 20) {
					for( int i = 0; i< 120; i++) {
						if(((FloatingLabel)cells.get(i)).isHit((int)touchPoint.x, (int)touchPoint.y)) {
							selectedCell = (FloatingLabel)cells.get(i);
							playClick();
							break;
						}
					}
					
				}
			}
			// Cleared on every left release so later drags need a new touchDown.
			touching = false;
		}
		return false;
	}

}
