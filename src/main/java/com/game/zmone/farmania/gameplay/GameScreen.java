/*
 * Runs one level of a libGDX match game: the player drags a chain of adjacent same-kind cells and
 * releases it to clear them, spending a move. Touch handlers build selectedCells, and selectCell
 * previews the specials the chain will fire. touchUp hands the chain to update(), whose GameState
 * machine removes cells one by one, lets bolts and explosions hit cells through applyCellEffect,
 * refills through BoardGrid and checks the goal. Score is credited in render() as finished popups
 * are removed. All states share stateTimer, and loadAssets must run before show().
 */
package com.game.zmone.farmania.gameplay;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.game.zmone.aiseo.AdsHelper;
import com.game.zmone.farmania.BoardGrid;
import com.game.zmone.farmania.Cell;
import com.game.zmone.farmania.Cell2;
import com.game.zmone.farmania.CellCover;
import com.game.zmone.farmania.CellKind;
import com.game.zmone.farmania.Easing;
import com.game.zmone.farmania.FloatingLabel;
import com.game.zmone.farmania.FloatingText;
import com.game.zmone.farmania.Game;
import com.game.zmone.farmania.GoalMode;
import com.game.zmone.farmania.LevelConfig;
import com.game.zmone.farmania.MatchList;
import com.game.zmone.farmania.SpriteEffect;
import com.game.zmone.farmania.TextAnimation;
import com.game.zmone.farmania.animation.Animation;
import com.game.zmone.farmania.animation.CellSlot;
import com.game.zmone.farmania.animation.WaveAnimation;
import com.game.zmone.farmania.screen.GameOverScreen;
import com.game.zmone.farmania.screen.LevelIntroScreen;
import com.game.zmone.farmania.screen.PauseScreen;
import com.game.zmone.farmania.screen.WinScreen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Gameplay board screen.
 */
public class GameScreen extends BaseScreen {

	/**
	 * Values matched against SpriteEffect.kind. effectsSettled counts any kind above effect_sprite
	 * as still running. When an effect_score_popup finishes, render turns it into a floating
	 * number and adds its delay to score. A kind-1 sprite therefore neither holds the board nor
	 * pays points.
	 */
	private static final int effect_bolt_h_primary = 2;
	private static final int effect_bolt_h_secondary = 12;
	private static final int effect_bolt_v_primary = 3;
	private static final int effect_bolt_v_secondary = 13;
	private static final int effect_explosion = 4;
	private static final int effect_message = 5;
	private static final int effect_sprite = 1;
	private static final int effect_score_popup = 6;

	/**
	 * Top-left corner of cell (0, 0); cell (c, r) is drawn at x + c × 80, y + r × 89. It is static
	 * and mutable: InitialGame moves x from 640 to 4 each level. Touch mapping, effect spawning
	 * and every draw read the current value, so they follow the slide.
	 */
	private static final Vector2 boardOrigin = new Vector2(640f, 100);

	/**
	 * Vertical offsets that animFrame steps through every animFrameLimit seconds; render subtracts
	 * the current one from each monster that is not wobbling, giving a 0, 2, 0, -2 bob.
	 */
	private static final int[] shakeOffsets = { 0, 2, 0, -2 };

	/**
	 * Seconds spent in Wait since the last board touch; touchDown resets it. It decides when
	 * showHint runs and when render shakes the hint cells.
	 */
	private double idleTimer;
	private double fallDelay;

	/**
	 * Shared timer for whichever state is active. Most states add deltaTime and move on when it
	 * passes their limit, and callers preset it to tune the next wait. Setting it to animTime
	 * makes the next state fire on its first check, while a negative value lengthens it. For
	 * example, -1.3 before BeforeGameOver gives a 1.6 s wait with animTime 0.3.
	 */
	private double stateTimer;
	private double animTime;
	private double idleTimeout;
	private TextureAtlas iconAtlas;
	private TextureAtlas mainAtlas;
	private TextureAtlas effectAtlas;

	private double transitionTime;
	private double initialDuration;

	/**
	 * In normal play, the chain shown as a hint, or null when showHint finds none. In a tutorial
	 * (level.hasSpecial) it is a copy of the current step's cells: it limits selection in
	 * selectCell and decides which cells render redraws above the blur.
	 */
	private MatchList targetCells;
	/**
	 * Sprite of the curse flying from a monster to witchCell; update moves it, and render draws it
	 * only while witchActive.
	 */
	private SpriteEffect pointEffect;
	/**
	 * Target cell of the current curse, chosen by board.findRandomCell; witchSource holds the
	 * monster cell it starts from.
	 */
	private Cell witchCell;
	private double witchTimer;

	private double animFrameTimer = 0;
	private int animFrame = 0;
	private boolean witchActive;
	private GameState previousState;
	/**
	 * Curses sent this level; initLevel resets it, and sending stops once it exceeds
	 * level.levelType.
	 */
	private int witchSpawnCount;

	/**
	 * Score value on screen. It catches up to score a little each frame, and the star bar and
	 * footer bar read it, so they fill gradually too.
	 */
	private int displayedScore;
	/**
	 * Bonus points from long chains fly in two phases. While pointsPending, they spread out from
	 * their chain cells over pointsTimer. While pointsReturning, they fly to target cells over
	 * maxMoveTimer. pointsElapsed times whichever phase is running, and FallingCell does not hand
	 * control back while either flag is set.
	 */
	private boolean pointsReturning;
	private double pointsElapsed;
	private double pointsTimer;
	private BitmapFont levelFont;
	private BitmapFont instructionFont;
	private BitmapFont scoreFont;

	private BitmapFont missionFont;
	private boolean missionComplete;
	private double lowTimeTimer;
	private Cell witchSource;
	private boolean pointsPending;

	private Music musicPlayer;
	private Sound matchSound;
	private Sound disSound;
	private boolean musicEnabled;
	private Music killMusicPlayer;
	private boolean effectsEnabled;
	private Sound lowerTimeSound;
	/**
	 * True once playEffect has started the looping low-time sound, so updateLowTimeSound starts it
	 * only once and stops it only while it runs.
	 */
	private boolean lowTimePlaying;
	private Sound selectSound;
	public LevelConfig level;
	private Sound fallSound;
	private BitmapFont comboFont;
	public Preferences settings;
	private Sound explosionSound;
	private Sound thunderSound;
	private Sound specialSound;
	private Sound completeSound;
	private Sound coinSound;
	private Sound screamingSound;

	private Sound screamingDieSound;
	private Sound letGoSound;
	private Sound yeahSound;
	private Sound breakSound;
	/**
	 * Three timers that advance only while inside [0, maxTimer); initLevel sets them to -1, which
	 * keeps them still.
	 */
	private double comboTimer1;
	private double comboTimer2;
	private double comboTimer3;

	private ArrayList messages;
	private ArrayList particles;
	/**
	 * SpriteEffects for bonus points in flight. During the spread phase, position holds the chain
	 * cell and origin a pixel spot in board space. startPointsReturn swaps this, so position holds
	 * pixels and origin the target cell.
	 */
	private List movingPoints = new ArrayList();
	/**
	 * One "special" marker for each full six cells of the current chain; selectCell keeps the list
	 * in step and touchUp clears it.
	 */
	private List selectionMarkers = new ArrayList();
	/**
	 * Running animations, SpriteEffect and WaveAnimation alike. update drives bolts and explosions
	 * from here; render draws each one and removes it when finished, paying out score for popups.
	 */
	private List effects = new ArrayList();
	private Vector3 touchPoint = null;
	private int frameIndex = 0;
	private double frameTimer = 0;
	/**
	 * Seconds per frame of the animated chain connector while a chain is being dragged.
	 */
	private double frameInterval = 0.07f;
	/**
	 * Set by selectCell from the specials inside the current chain. They are read when the chain's
	 * last cell is removed, which fires the matching bolts or explosion from that cell, and then
	 * all three are cleared.
	 */
	private boolean hasThunderH;
	/**
	 * Index of the next chain cell that DisappearingGems1 removes; applyCellEffect compares it
	 * with the last index to pay the special bonus.
	 */
	private int disappearIndex;
	private BoardGrid board;
	/**
	 * Points credited since the last chain was released, summed in render from finished popups.
	 * FallingCell grades it for the praise message and then resets it.
	 */
	private int comboScore = 0;
	private boolean hasThunderV;
	private boolean hasExplosion;
	private TextureRegion footerRegion;
	private TextureRegion blurRegion;
	private TextureRegion footerProgressRegion;
	private TextureRegion starRegion;
	private TextureRegion starActiveRegion;
	private TextureRegion infoBackgroundRegion;
	private boolean splashShown;

	/**
	 * Seconds that SplashTime lasts before AutoMove starts spending leftover moves.
	 */
	private double finishDelay = 1.5;
	private GameOverScreen gameOverScreen;

	private WinScreen finishScreen;
	/**
	 * Starts far above maxTimer so it stays still. reduceCellType, hitCell and chain breaking
	 * reset it to 0 when a goal counter advances, after which update counts it back up to
	 * maxTimer.
	 */
	private double effectTimer = 999.0; // effect trigger timer
	private double moveInterval;
	private BitmapFont brewFont;
	private TextureRegion timeTextRegion;
	private PauseScreen pauseScreen;
	private ParticleEffect fadeEffect;
	public int movesLeft;
	private int score;
	/**
	 * Seconds left in a timed level; it only drops in Wait and SelectedCell.
	 */
	private double timeLeft; // time left

	private double animFrameLimit = 0.3f;
	private boolean timedMode;
	/**
	 * Cells that the specials in the current chain would hit, rebuilt on every selectCell call.
	 * render tints them, and the tutorial pass shows them above the blur.
	 */
	private MatchList highlightedCells;
	private double maxMoveTimer;
	private FloatingLabel pauseButton;
	private double beatTimer = 0.0;

	private TextureRegion headerRegion;
	private TextureRegion headerPanelRegion;
	/**
	 * Maps a region name to its AtlasRegion from the icon atlas; show fills it from a fixed list.
	 * render looks regions up by kind name plus suffixes such as "_open", "_ice", "_block" or "2",
	 * and names not put here come back null.
	 */
	Hashtable textureRegions = new Hashtable();
	Hashtable textureCache = new Hashtable();
	Hashtable fontCache = new Hashtable();
	private double cursorTimer;
	private double pulseTimer;

	/**
	 * pulseTimer wraps at pulseInterval and shakeTimer at blinkInterval; render uses shakeTimer
	 * for the hint shake.
	 */
	private double pulseInterval = 1.2f;
	private double blinkInterval = 1.0;
	/**
	 * Chain being dragged, in drag order. Its last element is the cell the next one must touch,
	 * and after release DisappearingGems1 removes cells in this order.
	 */
	private MatchList selectedCells;
	private double maxTimer = 1.0;
	/**
	 * Frames of the chain connector. Each segment draws the frame at frameIndex plus its own
	 * index, so the frames ripple along the chain.
	 */
	private Array connectSprites;
	private TextureRegion moveRegion;
	private TextureRegion moveBaseRegion;
	private TextureRegion moveBaseRegionAlt;
	private TextureRegion backgroundRegion;
	/**
	 * Period of the red blinking of the moves or time counter while it is low.
	 */
	private double warnPulse = 1.5;
	private double shakeTimer;
	/**
	 * Period of the wobble a hit monster shows; every period adds one to the cell's hold counter.
	 */
	private double iceTimer = 0.3f;

	private int comboCount = 0;
	private SpriteEffect boomEffect;
	private ArrayList winParticles;

	private LevelIntroScreen introScreen;
	/**
	 * CellSlots of specials to fire. selectCell fills it to preview a chain's reactions, and
	 * AutoMovePoint1 rebuilds it before firing every special on the board. applyCellEffect reads a
	 * triggered special's direction from its slot rather than from the tile.
	 */
	private List matchGroups;
	/**
	 * Loading makes update wait for the asset manager and makes render draw nothing; hide() sets
	 * it back.
	 */
	private GameState state = GameState.Loading;

	/**
	 * Builds the objects kept for the screen's whole life, among them the board and the pause
	 * button, and sets timing defaults through resetState. Fonts, sounds and the level are only
	 * taken up later, in show().
	 */
	public GameScreen(Game pGame) {
		super(pGame);
		pauseButton = new FloatingLabel(game, 572, 3, 0);
		pauseButton.setHitMargin(5);

		board = new BoardGrid(this);
		messages = new ArrayList();
		touchPoint = new Vector3();
		particles = new ArrayList();
		winParticles = new ArrayList();
		effectsEnabled = true;
		level = new LevelConfig();
		lowTimePlaying = false;

		highlightedCells = new MatchList();
		matchGroups = new ArrayList();
		resetState();
	}

	/**
	 * update calls this once the asset manager reports that everything is loaded. It fills the
	 * font and texture caches that loadAssets cleared, so iconAtlas and mainAtlas must already be
	 * set. It then loads the level through initLevel and registers the screen for input.
	 */
	@Override
	public void show() {
		super.show();
		pulseTimer = 0;
		shakeTimer = 0;
		AssetManager assetManager = game.getAssetManager();
		scoreFont = assetManager.get("fonts/score1.fnt", BitmapFont.class);
		missionFont = assetManager.get("fonts/mission.fnt", BitmapFont.class);

		instructionFont = assetManager.get("fonts/intruction.fnt", BitmapFont.class);
		brewFont = assetManager.get("fonts/score8.fnt", BitmapFont.class);
		levelFont = assetManager.get("fonts/score3.fnt", BitmapFont.class);
		comboFont = assetManager.get("fonts/combo.fnt", BitmapFont.class);
		// The only names that reach textureRegions. render builds names from kindName() plus
		// suffixes, so a kind or suffix not listed here yields a null region. The main board pass
		// checks for null before drawing.
		String regionNames[] = { "Type1", "Type12", "Type1_block",

				"Type1_ice", "Type1_open",

				"Type2", "Type22", "Type2_block", "Type2_ice", "Type2_open",

				"Type3", "Type32", "Type3_block", "Type3_ice", "Type3_open",

				"Type4", "Type42", "Type4_block", "Type4_ice", "Type4_open",

				"Type5", "Type52", "Type5_block", "Type5_ice", "Type5_open",

				"grass1", "grass2", "grass3",

				"celltype1", "celltype2",

				"chain1", "chain2",

				"locker1", "locker2",

				"icon_ice1", "icon_ice2",

				"monster1", "monster2", "monster3"

				,"fall1","fall2",

				"brew_empty","brew_full",

				"blood1", "blood2","blood3",
				"btn_boom","btn_thunderh","btn_thunderv"
		};

		for (String regName : regionNames) {
			AtlasRegion region = iconAtlas.findRegion(regName);
			textureRegions.put(regName, region);
		}

		BitmapFont typeFont = assetManager.get("fonts/Type.fnt", BitmapFont.class);

		fontCache.put("Type", typeFont);
		fadeEffect = new ParticleEffect();
		fadeEffect.load(Gdx.files.internal("effects/fade.p"), mainAtlas);

		// Both sprites start off-screen at (-200, -200). pointEffect is moved onto the board when
		// a curse is sent, and boomEffect is moved when render marks the last chain cell.
		pointEffect = new SpriteEffect(game, mainAtlas, "point2", -200, -200, 0.3f);
		boomEffect = new SpriteEffect(game, mainAtlas,"boom",-200,-200,0.2f);
		moveRegion = mainAtlas.findRegion("move");
		moveBaseRegion = mainAtlas.findRegion("movebase");
		moveBaseRegionAlt = mainAtlas.findRegion("movebase");
		timeTextRegion = mainAtlas.findRegion("txt_time");
		mainAtlas.findRegion("star2_active");
		mainAtlas.findRegion("star2");
		mainAtlas.findRegion("star2_active");
		mainAtlas.findRegion("star2_active");
		headerRegion = mainAtlas.findRegion("play_header");
		headerPanelRegion = mainAtlas.findRegion("play_header1");
		mainAtlas.findRegion("star2_active");
		starRegion = mainAtlas.findRegion("star_bg");
		starActiveRegion = mainAtlas.findRegion("star_bg_active");
		footerRegion = mainAtlas.findRegion("play_footer");
		footerProgressRegion = mainAtlas.findRegion("play_footer1");

		AtlasRegion pauseRegion= mainAtlas.findRegion("btn_pause");
		pauseButton.setRegion(pauseRegion);
		blurRegion = mainAtlas.findRegion("blur");
		musicPlayer = assetManager.get("sounds/background.mp3", Music.class);
		killMusicPlayer = assetManager.get("sounds/background2.mp3", Music.class);
		matchSound = assetManager.get("sounds/match.ogg", Sound.class);
		disSound = assetManager.get("sounds/dis.ogg", Sound.class);
		selectSound = assetManager.get("sounds/select.ogg", Sound.class);
		lowerTimeSound = assetManager.get("sounds/lowerTime.ogg", Sound.class);
		fallSound = assetManager.get("sounds/fall.ogg", Sound.class);
		explosionSound = assetManager.get("sounds/explosion.ogg", Sound.class);
		thunderSound = assetManager.get("sounds/thunder.ogg", Sound.class);
		specialSound = assetManager.get("sounds/special.ogg", Sound.class);
		completeSound = assetManager.get("sounds/complete.ogg", Sound.class);
		coinSound = assetManager.get("sounds/coin.ogg", Sound.class);
		screamingSound = assetManager.get("sounds/screaming.ogg", Sound.class);
		screamingDieSound = assetManager.get("sounds/screaming_die.ogg", Sound.class);
		letGoSound = assetManager.get("sounds/let_go.ogg", Sound.class);
		yeahSound = assetManager.get("sounds/yeah.ogg", Sound.class);
		breakSound = assetManager.get("sounds/break.ogg", Sound.class);

		// initLevel stops lowerTimeSound and starts music, so it must follow the sound loading
		// above.
		initLevel();
		Gdx.input.setInputProcessor(this);
	}

	/**
	 * Advances the game by deltaTime each frame. The GameState branches run first. Then comes work
	 * done in every state: pulse and warning timers, bonus point flights, the score roll-up,
	 * monster wobble, bolts and explosions hitting cells, and monster curses. A branch may change
	 * state and let a later if-block in the same call act on the new state.
	 */
	@Override
	public void update(double deltaTime) {
		touchPoint.x = Gdx.input.getX();
		touchPoint.y = Gdx.input.getY();
		game.unproject(touchPoint);
		// AssetManager.update() loads a little each call and returns true once the queue is done;
		// only then are show() run and the intro entered.
		if (state == GameState.Loading) {
			if (game.getAssetManager().update()) {
				show();
				paused = false;
				state = GameState.Intro;
			}
			return;
		}

		// Particles advance with the real frame time from Gdx.graphics, not the deltaTime passed
		// in.
		int particleCount = particles.size();
		for (int i = 0; i < particleCount; i++) {
			ParticleEffect effect = (ParticleEffect) particles.get(i);
			effect.update(Gdx.graphics.getDeltaTime());
		}
		if (particleCount == 0) {
			// winParticles only advance while particles is empty.
			particleCount = winParticles.size();
			for (int i = 0; i < particleCount; i++) {
				ParticleEffect effect = (ParticleEffect) winParticles.get(i);
				effect.update(Gdx.graphics.getDeltaTime());
			}
		}

		// Runs before the state machine, so a clock that reaches zero this frame is handled by the
		// TimeFinished branch in the same call.
		updateTimer(deltaTime);
		removeFinishedMessages();
		removeFinishedParticles();

		// board slides in from the right
		if (state == GameState.InitialGame) {
			// Board slide: interpolateIn runs from 640 by -636 over initialDuration, ending at 4.
			// The else branch then sets exactly 4 and enters Wait, resetting idleTimer so the hint
			// clock starts fresh.
			stateTimer += deltaTime;
			if (stateTimer < initialDuration) {
				boardOrigin.x = Easing.interpolateIn(stateTimer, 640, -636, initialDuration);
			} else {
				boardOrigin.x = 4;
				state = GameState.Wait;
				stateTimer = 0;
				idleTimer = 0;
			}
		}

		// Hint cycle, skipped in tutorials. idleTimer climbs to idleTimeout (5 s), and showHint
		// runs on the frame it crosses. The shake lasts while idleTimer is between 5 and 8.6 s,
		// after which it wraps to 0, so a new hint is picked every 8.6 s of idling.
		if (!level.hasSpecial) {
			if (state == GameState.Wait) {
				if (idleTimer >= idleTimeout) {
					idleTimer += deltaTime;
					if (idleTimer >= 3.6 + idleTimeout) {
						idleTimer = 0;
					}
				} else {
					idleTimer += deltaTime;
					if (idleTimer >= idleTimeout) {
						showHint();
					}
				}
			}
		}

		// touchUp enters this state with stateTimer at animTime, so it fires on its first frame.
		// In a tutorial, finishing a chain moves on to the next step, or ends the tutorial after
		// the last one.
		if (state == GameState.DisappearingGems) {
			stateTimer += deltaTime;
			if (stateTimer >= animTime) {
				if (level.hasSpecial) {
					level.tipStep++;
					if (level.tipStep < level.shapeGroups.size()) {
						// targetCells is a copy of the step's list, so clearing it leaves
						// level.shapeGroups intact.
						targetCells.clear();
						MatchList tempList = (MatchList) level.shapeGroups.get(level.tipStep);
						targetCells = new MatchList();
						if (tempList.size() > 0) {
							targetCells.addAll(tempList.subList(0, tempList.size()));
						}
					} else {
						level.hasSpecial = false;
					}
				}
				// every sixth cell of the chain releases a point that becomes a special gem
				for (int i = 6; selectedCells.size() > i; i = i + 6) {
					Cell cell = (Cell) selectedCells.get(i);
					SpriteEffect pEffect = new SpriteEffect(game, mainAtlas, "point",
							(int) (40 + (boardOrigin.x + cell.col * 80)), (int) (44 + (boardOrigin.y + cell.row * 89)),
							0.3f);
					movingPoints.add(pEffect);
					int dc = 0;
					int dr = 0;

					// A point spreads toward the middle. A cell whose centre is in the left half
					// (x ≤ 320) sends it 0 to 150 px right, otherwise left. Vertically it moves up
					// to 200 px, split around y 350.
					if (cell.col * 80 + 40 <= 320) {
						dc = MathUtils.random(0, 150);
					} else {
						dc = MathUtils.random(-150, 0);
					}

					if (cell.row * 89 + 44 <= 350) {
						dr = MathUtils.random(0, 200);
					} else {
						dr = MathUtils.random(-200, 0);
					}
					// position keeps the chain cell and origin the pixel spot it spreads to, both
					// relative to boardOrigin; update adds boardOrigin while easing between them.
					pEffect.position = cell;
					pEffect.origin = new Cell(dc + (cell.col * 80 + 40), dr + (cell.row * 89 + 44));
					// All points share pointsElapsed, reset here, so points added in the same
					// frame spread in step.
					this.pointsElapsed = 0;
					pointsPending = true;
				}
				stateTimer = 0;
				disappearIndex = 0;
				state = GameState.DisappearingGems1;
			}
		} else if (state == GameState.DisappearingGems1) {
			stateTimer += deltaTime;
			if (stateTimer >= 0.06) {
				Cell applyCell = (Cell) selectedCells.get(disappearIndex);
				playEffect(CellState.Disappear);
				applyCellEffect(applyCell, false);
				disappearIndex++;
				stateTimer = 0;

				if (disappearIndex >= selectedCells.size()) {
					if (hasThunderH) {
						// Bolts spawn only toward a side that has cells: the rightward one needs
						// col < columns - 1 and the leftward one col > 0.
						if (applyCell.col < board.columns - 1) {
							SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunderH1",
									(int) (boardOrigin.x + applyCell.col * 80 - 20),
									(int) (30 + (boardOrigin.y + applyCell.row * 89)), 0.06f, effect_sprite);
							thunderEffect.origin = applyCell;
							thunderEffect.hitCells = new MatchList();
							effects.add(thunderEffect);
						}
						if (applyCell.col > 0) {
							SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunderH2",
									(int) (20 + (boardOrigin.x + applyCell.col * 80)),
									(int) (30 + (boardOrigin.y + applyCell.row * 89)), 0.06f, effect_sprite);
							thunderEffect.origin = applyCell;
							thunderEffect.hitCells = new MatchList();
							effects.add(thunderEffect);
						}
						playEffect(CellState.Thunder);
					}
					if (hasThunderV) {
						if (applyCell.row < board.rows - 1) {
							SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunder1",
									(int) (boardOrigin.x + applyCell.col * 80 - 15),
									(int) (boardOrigin.y + applyCell.row * 89 - 44), 0.06f, effect_sprite);
							thunderEffect.origin = applyCell;
							thunderEffect.hitCells = new MatchList();
							effects.add(thunderEffect);
						}
						if (applyCell.row > 0) {
							SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunder2",
									(int) (boardOrigin.x + applyCell.col * 80 - 15),
									(int) (44 + (boardOrigin.y + applyCell.row * 89)), 0.06f, effect_sprite);
							thunderEffect.origin = applyCell;
							thunderEffect.hitCells = new MatchList();
							effects.add(thunderEffect);
						}
						playEffect(CellState.Thunder);
					}
					// A 290 × 280 blast drawn centred on the cell centre: 145 and 140 are half its
					// size.
					if (hasExplosion) {
						SpriteEffect boomEffect = new SpriteEffect(game, effectAtlas, "boom",
								(int) (boardOrigin.x + 80 * (0.5f + applyCell.col) - 145),
								(int) (boardOrigin.y + 89 * (0.5f + applyCell.row) - 140), 0.025f, effect_sprite);
						boomEffect.setSize(290, 280);
						boomEffect.origin = applyCell;
						boomEffect.hitCells = new MatchList();
						effects.add(boomEffect);
						playEffect(CellState.Explostion);
					}
					// The flags are cleared so the next chain starts with none; selectCell sets
					// them again as cells are added.
					hasExplosion = false;
					hasThunderV = false;
					hasThunderH = false;
					state = GameState.DisappearingGems2;
				}
			}
		} else if (state == GameState.DisappearingGems2) {
			// Polls every 0.1 s until effectsSettled. Then stateTimer = animTime makes the
			// DisappearingEffect block below fire in this same call.
			stateTimer += deltaTime;
			if (stateTimer >= 0.1) {

				if (effectsSettled()) {
					stateTimer = animTime;
					state = GameState.DisappearingEffect;
				} else {
					stateTimer = 0;
				}

			}
		}

		// Collects falling items that reached the bottom row. Each one counts toward fall1 or
		// fall2 and floats away as a label, and its tile is cleared before the refill in
		// DisappearingEffect.
		if (state == GameState.DisappearingFall) {
			stateTimer += deltaTime;
			if (stateTimer >= animTime) {
				for (int xz = 0; xz < board.columns; xz++) {
					if (board.tileAt(xz, board.rows - 1).isFalling()) {

						if (board.tileAt(xz, board.rows - 1).isKind(CellKind.fall1)) {
							level.fall1Collected++;
						} else {
							if (board.tileAt(xz, 7).isKind(CellKind.fall2)) {
								level.fall2Collected++;
							}
						}
						messages.add(new FloatingText(game,
								(TextureRegion) textureRegions.get(board.tileAt(xz, 7).kindName()),
								40 + (boardOrigin.x + xz * 80), 40 + (560 + boardOrigin.y), TextAnimation.ZoomFall));
						board.clearTile(xz, 7);
					}

				}
				playEffect(CellState.Coin);
				stateTimer = 0;
				state = GameState.DisappearingEffect;
			}
		}

		// One refill pass: after the tile flags are reset, pending falls are scheduled and applied
		// and empty cells are filled. render animates the moves during FallingCell.
		if (state == GameState.DisappearingEffect) {
			stateTimer += deltaTime;
			if (stateTimer >= animTime) {
				board.resetTileFlags();
				board.scheduleFalls();

				board.applyFalls();
				board.fillEmptyCells();
				playEffect(CellState.Fall);
				state = GameState.FallingCell;
				stateTimer = 0;
			}
		}

		// Every fallDelay (0.15 s) it checks for more falls and loops until the board is still.
		// Then it waits for bonus points in flight, collects bottom-row items on Fall levels, and
		// finally asks for any playable chain.
		if (state == GameState.FallingCell) {
			stateTimer += deltaTime;
			if (stateTimer >= fallDelay) {
				state = GameState.Pending;
				board.resetTileFlags();
				if (board.hasPossibleFall()) {
					board.scheduleFalls();
					board.applyFalls();
					board.fillEmptyCells();
					playEffect(CellState.Fall);
					stateTimer = 0;
					state = GameState.FallingCell;
				} else if (pointsPending || pointsReturning) {
					// The board takes no new chain until the points in flight have landed.
					state = GameState.FallingCell;
				} else {
					// Fall levels scan the bottom row (row 7) of all eight columns for an item
					// that has arrived.
					boolean hasBottomFall = false;
					if (level.goalMode == GoalMode.Fall) {
						for (int chk = 0; chk < 8; chk++) {
							if (board.tileAt(chk, 7).isFalling()) {
								hasBottomFall = true;
							}
						}
					}
					stateTimer = 0;
					if (hasBottomFall) {
						stateTimer = animTime;
						state = GameState.DisappearingFall;
					} else {
						// A non-empty result means the board still has a playable chain; an empty
						// one sends it to RefreshBoard for a shuffle.
						MatchList nextMatches = board.findAnyMatch();

						if (!nextMatches.isEmpty()) {
							if (missionComplete == false) {
								// Thresholds are checked from the highest down, so one chain shows
								// at most one praise: 1200 or more gives Perfect, 1000 Awesome and
								// 800 Good.
								if (comboScore >= 1200) {
									messages.add(new FloatingText(game, comboFont, "Perfect!", 320, 380,
											TextAnimation.Perfect));
								} else if (comboScore >= 1000) {
									messages.add(new FloatingText(game, comboFont, "Awesome!", 320, 380,
											TextAnimation.Perfect));

								} else if (comboScore >= 800) {
									messages.add(new FloatingText(game, comboFont, "Good!", 320, 380,
											TextAnimation.Perfect));
								}
							}

							// The five-moves warning is skipped only on timed Score levels.
							if (!(level.goalMode == GoalMode.Score && level.timeLimit != 0)) {
								if (movesLeft == 5 && !missionComplete) {
									messages.add(new FloatingText(game, comboFont, "5 moves left", 320, 280,
											TextAnimation.Perfect));
								}
							}
							selectedCells.clear();
							highlightedCells.clear();
							comboCount = 0;
							comboScore = 0;

							// checkLevelProgress sets the next state itself when it returns true;
							// false means play goes on in Wait.
							if (!checkLevelProgress()) {
								state = GameState.Wait;
							}

						} else {
							state = GameState.RefreshBoard;
							messages.add(new FloatingText(game, comboFont, "Refresh!", 320, 280,
									TextAnimation.Perfect));
						}

					}
				}
			}
		} else if (state == GameState.TimeFinished) {
			gameOver();
		} else if (state == GameState.RefreshBoard) {
			// After transitionTime (0.7 s) of gems gathering to the centre, shuffleBoard decides.
			// True spreads the new layout back out in RefreshBoardOut; false ends the level
			// through BeforeFinish.
			stateTimer += deltaTime;
			if (stateTimer >= transitionTime) {
				boolean isReShuffle = board.shuffleBoard();
				stateTimer = 0;
				if (isReShuffle) {
					state = GameState.RefreshBoardOut;
				} else {
					state = GameState.BeforeFinish;
				}
			}
		} else if (state == GameState.RefreshBoardOut) {
			stateTimer += deltaTime;
			if (stateTimer >= transitionTime) {
				stateTimer = 0;

				selectedCells.clear();
				highlightedCells.clear();
				comboCount = 0;
				comboScore = 0;
				state = GameState.Wait;
			}
		} else if (state == GameState.AutoMove) {
			// Once the mission is complete, leftover moves become specials. Each round takes up to
			// three moves, and rounds repeat every moveInterval. Example: 7 moves left gives
			// rounds of 3, 3 and 1; the skip inside the loop stops a round at 0 moves.
			stateTimer += deltaTime;
			if (stateTimer >= moveInterval) {
				moveInterval = 0.2f;
				if (movesLeft <= 0) {

					stateTimer = 0;
					state = GameState.BeforeFinish;

				} else {
					// each remaining move flies to a random cell and turns it into a special gem
					for (int p = 0; p < 3; p++) {
						if (movesLeft <= 0) {
							continue;
						}
						Cell cell = board.findRandomIdleCell();

						// Each point starts above the screen at (270, -100), tagged effect_message
						// so AutoMovePoint can find it among the other effects.
						SpriteEffect pointEffect = new SpriteEffect(game, mainAtlas, "point", 270, -100, 0.3f);
						pointEffect.kind = effect_message;
						pointEffect.origin = cell;
						effects.add(pointEffect);
						movesLeft--;
					}
					stateTimer = 0;
					state = GameState.AutoMovePoint;
					playEffect(CellState.Special);
				}
			}
		} else if (state == GameState.SelectedCell) {
			// Steps the chain connector animation, wrapping frameIndex at the number of frames.
			frameTimer += deltaTime;
			if (frameTimer >= frameInterval) {
				frameTimer = 0;
				frameIndex++;
				if (frameIndex == connectSprites.size) {
					frameIndex = 0;
				}
			}
		} else if (state == GameState.AutoMovePoint) {
			// Flies each effect_message point for 0.5 s, then turns its target into a random
			// horizontal (2) or vertical (3) special. Removal runs backwards so the indexes of
			// entries still to visit stay valid.
			stateTimer += deltaTime;
			if (stateTimer >= 0.5) {
				for (int i = effects.size() - 1; i >= 0; i--) {

					if (effects.get(i) instanceof SpriteEffect) {
						SpriteEffect se = (SpriteEffect) effects.get(i);
						if (se.kind == effect_message) {
							board.tileAt(se.origin.col, se.origin.row).special = MathUtils.randomBoolean() ? 2 : 3;

							setCellEffect(se.origin.col, se.origin.row);
							effects.remove(i);
						}
					}
				}
				stateTimer = 0;
				state = GameState.AutoMovePoint1;
			} else {
				for (int i = 0; i < effects.size(); i++) {
					if (effects.get(i) instanceof SpriteEffect) {
						SpriteEffect se = (SpriteEffect) effects.get(i);
						if (se.kind == effect_message) {
							// Eases from the start point to the target cell centre. x goes from
							// 270 by (centre - 270); y goes from -100 by 100 + centre, ending at
							// -100 + 100 + centre.
							int cx = (int) Easing.easeInOut(stateTimer, 270,
									40 + (boardOrigin.x + se.origin.col * 80) - 270, 0.5);
							int cy = (int) Easing.easeInOut(stateTimer, -100,
									100 + (44 + (boardOrigin.y + se.origin.row * 89)), 0.5);
							se.setPosition(cx, cy);
						}

					}
				}
			}
		} else if (state == GameState.AutoMovePoint1) {
			// Fires every special on the board at once, scanning column by column. MissionComplete
			// enters with stateTimer -1, so that first pass waits 1.3 s.
			stateTimer += deltaTime;
			if (stateTimer >= 0.3f) {
				matchGroups.clear();

				for (int x = 0; x < board.columns; x++) {
					for (int y = 0; y < board.rows; y++) {
						if (board.tileAt(x, y).special > 1) {

							// Direction alternates. A special that directly follows a horizontal
							// slot in the same row gets a vertical slot, and one that follows a
							// vertical slot in the same column gets a horizontal slot, whatever
							// its own value. Example: with no other special between them in scan
							// order, horizontal specials at (1, 4) and (5, 4) fire one horizontal
							// and one vertical bolt.
							if (matchGroups.size() <= 0) {
								matchGroups.add(new CellSlot(new Cell(x, y), board.tileAt(x, y).special));
							} else {
								CellSlot cellSlot = (CellSlot) matchGroups.get(matchGroups.size() - 1);

								if (cellSlot.special == 2 && cellSlot.cell.row == y) {
									matchGroups.add(new CellSlot(new Cell(x, y), 3));
								} else {
									if (cellSlot.special == 3 && cellSlot.cell.col == x) {
										matchGroups.add(new CellSlot(new Cell(x, y), 2));
									} else {
										matchGroups.add(new CellSlot(new Cell(x, y), board.tileAt(x, y).special));
									}
								}
							}
							// applyCellEffect looks the cell up in matchGroups, so its slot has to
							// be added before this call.
							applyCellEffect(new Cell(x, y), true);
						}
					}
				}
				stateTimer = 0;
				state = GameState.AutoMovePoint2;

			}
		} else if (state == GameState.AutoMovePoint2) {
			// Waits for the bolts and popups, then refills. After falling, checkLevelProgress sees
			// missionComplete and comes back here through AutoMove until no moves remain.
			if (effectsSettled()) {
				stateTimer = 0;
				state = GameState.DisappearingEffect;
			}
		} else if (state == GameState.SplashTime) {
			// "Magic Time!" pause: render bounces the gems column by column for finishDelay
			// seconds before AutoMove starts.
			stateTimer += deltaTime;
			if (stateTimer >= finishDelay) {

				stateTimer = 0;
				state = GameState.AutoMove;
			}
		} else if (state == GameState.MissionComplete) {
			// After a 1 s pause the message and sound play; stateTimer -1 makes AutoMovePoint1
			// wait 1.3 s more.
			stateTimer += deltaTime;
			if (stateTimer >= 1) {
				messages.add(
						new FloatingText(game, comboFont, "Mission Complete!", 320, 280, TextAnimation.Perfect));

				playEffect(CellState.Complete);
				stateTimer = -1;
				state = GameState.AutoMovePoint1;
			}
		} else if (state == GameState.BeforeGameOver) {
			// stateTimer starts at -1.3, so the "No more moves!" message shows for 1.6 s.
			// gameOver() switches state, then objectiveLeft records what was left: a Score level
			// at 2450 of 3000 gives (3000 - 2450) / 10 = 55.
			stateTimer += deltaTime;
			if (stateTimer >= animTime) {
				gameOver();
				if (level.goalMode == GoalMode.Score) {
					level.objectiveLeft = (level.star1Score - score) / 10;
				} else if (level.goalMode == GoalMode.Block) {
					level.objectiveLeft = level.blockTarget - level.blocksCleared;
				} else if (level.goalMode == GoalMode.CellType) {
					level.objectiveLeft = level.cellTypeTarget - level.cellTypesCleared;
				} else if (level.goalMode == GoalMode.Fall) {
					level.objectiveLeft = level.keyCount - level.fall1Collected + level.boatCount
							- level.fall2Collected;
				} else if (level.goalMode == GoalMode.Kill) {
					level.objectiveLeft = level.monsterTarget - level.monstersKilled;
				}
			}
		} else if (state == GameState.BeforeFinish) {
			// The 1 s only starts counting once every effect has settled.
			if (effectsSettled()) {
				stateTimer += deltaTime;
				if (stateTimer >= 1) {
					finishGame();
				}
			}
		}

		// Board tile timers run only while the player can act.
		if (state == GameState.SelectedCell || state == GameState.Wait) {

			board.updateTimers(deltaTime);
		}
		// Both timers wrap by subtraction, so leftover time carries into the next cycle and the
		// phase does not drift.
		pulseTimer += deltaTime;
		if (pulseTimer >= pulseInterval) {
			pulseTimer = pulseTimer - pulseInterval;
		}

		shakeTimer += deltaTime;
		if (shakeTimer >= blinkInterval) {
			shakeTimer = shakeTimer - blinkInterval;
		}
		// cursorTimer counts up to animTime and then stops.
		if (cursorTimer < animTime) {
			cursorTimer += deltaTime;
		}

		// Drives the red blink of the counter until the mission is complete: on timed levels at 10
		// s or less, and on any level at 5 moves or fewer.
		if (!missionComplete && (timeLeft <= 10 && level.timeLimit > 0 || movesLeft <= 5)) {
			lowTimeTimer += deltaTime;
			if (lowTimeTimer >= warnPulse) {
				lowTimeTimer -= warnPulse;
			}
		}

		// Spread phase: each point eases from its cell centre (col × 80 + 40, row × 89 + 44)
		// toward its pixel spot over pointsTimer (1.3 s). At the end, startPointsReturn begins the
		// second phase.
		if (pointsPending) {
			if (pointsElapsed >= pointsTimer) {
				startPointsReturn();
			} else {
				pointsElapsed += deltaTime;
				for (int i = 0; !(i >= movingPoints.size()); i++) {

					SpriteEffect se = (SpriteEffect) movingPoints.get(i);
					int cx = (int) (Easing.easeInOut(pointsElapsed, se.position.col * 80 + 40,
							se.origin.col - (se.position.col * 80 + 40), pointsTimer) + boardOrigin.x);
					int cy = (int) (Easing.easeInOut(pointsElapsed, se.position.row * 89 + 44,
							se.origin.row - (se.position.row * 89 + 44), pointsTimer) + boardOrigin.y);
					se.setPosition(cx, cy);
				}
			}
		}

		// Return phase: position now holds pixels and origin a target cell, so the ease runs the
		// other way, to the cell centre, over maxMoveTimer (0.8 s). On arrival each target becomes
		// a random 2 or 3 special. A negative row marks a point that found no free cell, and it
		// lands nowhere.
		if (pointsReturning) {
			pointsElapsed += deltaTime;
			if (!(pointsElapsed < maxMoveTimer)) {
				pointsReturning = false;
				for (int i = movingPoints.size() - 1; i >= 0; i--) {
					if (((SpriteEffect) movingPoints.get(i)).origin.row >= 0) {
						board.tileAt(((SpriteEffect) movingPoints.get(i)).origin.col,
								((SpriteEffect) movingPoints.get(i)).origin.row).special = MathUtils.random(2, 3);
						// On tutorial step 1 of levels 2 and 8 the special is always horizontal
						// (2).
						if (level.hasSpecial && level.level == 2 && level.tipStep == 1) {
							board.tileAt(((SpriteEffect) movingPoints.get(i)).origin.col,
									((SpriteEffect) movingPoints.get(i)).origin.row).special = 2;
						} else if (level.hasSpecial && level.level == 8 && level.tipStep == 1) {
							board.tileAt(((SpriteEffect) movingPoints.get(i)).origin.col,
									((SpriteEffect) movingPoints.get(i)).origin.row).special = 2;
						}

						setCellEffect(((SpriteEffect) movingPoints.get(i)).origin.col,
								((SpriteEffect) movingPoints.get(i)).origin.row);
					}

					movingPoints.remove(i);
				}
			} else {
				for (int i = 0; !(i >= movingPoints.size()); i++) {
					SpriteEffect se = (SpriteEffect) movingPoints.get(i);
					int cx = (int) (Easing.easeInOut(pointsElapsed, se.position.col,
							se.origin.col * 80 + 40 - se.position.col, maxMoveTimer) + boardOrigin.x);
					int cy = (int) (Easing.easeInOut(pointsElapsed, se.position.row,
							se.origin.row * 89 + 44 - se.position.row, maxMoveTimer) + boardOrigin.y);
					se.setPosition(cx, cy);
				}

			}
		}

		// Score roll-up: each frame adds 10% of the gap, at least 5, without passing score.
		// Example: a gap of 300 adds 30, a gap of 20 adds 5, and a gap of 3 jumps straight to
		// score.
		if (displayedScore < score) {
			int per = (int) (0.1 * (score - displayedScore));
			if (per < 5) {
				per = 5;
			}
			if (displayedScore + per > score) {
				displayedScore = score;
			} else {
				displayedScore = per + displayedScore;
			}
		}

		// Each combo timer runs only within [0, maxTimer), so -1 parks it and reaching maxTimer
		// stops it.
		if (comboTimer1 >= 0 && comboTimer1 < maxTimer) {
			comboTimer1 += deltaTime;
		}
		if (comboTimer2 >= 0 && comboTimer2 < maxTimer) {
			comboTimer2 += deltaTime;
		}
		if (comboTimer3 >= 0 && comboTimer3 < maxTimer) {
			comboTimer3 += deltaTime;
		}
		if (effectTimer < maxTimer) {
			effectTimer += deltaTime;
		}

		// Wraps every second, restarting at this frame's deltaTime.
		if (beatTimer >= 1) {
			beatTimer = deltaTime;
		} else {
			beatTimer += deltaTime;
		}
		// Every animFrameLimit (0.3 s) the monster bob moves to the next of the four offsets.
		if (animFrameTimer >= animFrameLimit) {
			animFrameTimer = 0;
			animFrame++;
			if (animFrame >= shakeOffsets.length) {
				animFrame = 0;
			}
		} else {
			animFrameTimer += deltaTime;
		}

		// A hit monster wobbles: progress adds time, and each iceTimer period (0.3 s) adds one to
		// hold. When hold passes 4 the wobble stops. The loops cover a fixed 8 × 8 grid.
		for (int xn = 0; xn < 8; xn++) {
			for (int yn = 0; yn < 8; yn++) {

				if (board.tileAt(xn, yn).checked) {
					board.tileAt(xn, yn).progress += deltaTime;
					if (!(board.tileAt(xn, yn).progress <= iceTimer)) {

						board.tileAt(xn, yn).hold++;
						if (board.tileAt(xn, yn).hold > 4) {
							board.tileAt(xn, yn).checked = false;
						}
						board.tileAt(xn, yn).progress = 0;
					}
				}
			}
		}

		// bolts and explosions hit the cells they pass over
		int effectCount = effects.size();
		// Each bolt walks linearly from its origin across (columns - 1) cells in 0.5 s and hits
		// the cell its position rounds to. Example: from column 3 on an 8-wide board, at 0.25 s it
		// is at 3 + 3.5 = 6.5, which rounds to 7. hitCells remembers the cells already hit, so
		// each cell is hit once, and positions past the edge are skipped.
		for (int i = 0; i < effectCount; i++) {
			if (effects.get(i) instanceof SpriteEffect) {
				SpriteEffect se = (SpriteEffect) effects.get(i);

				Cell cur = null;
				if (se.kind > effect_sprite) {
					if (se.kind == effect_bolt_h_primary) {
						double cx = Easing.easeLinear(se.totalTime, se.origin.col,
								board.columns - 1, 0.5);
						cur = new Cell((int) Math.round(cx), se.origin.row);
						if (!(cur.col >= board.columns)) {
							if (!se.hitCells.contains(cur)) {
								se.hitCells.add(cur);
								applyCellEffect(cur, true);
							}
						}
					} else if (se.kind == effect_bolt_h_secondary) {
						double cx = Easing.easeLinear(se.totalTime, se.origin.col - 1,
								-board.columns + 1, 0.5);
						cur = new Cell((int) Math.round(cx), se.origin.row);
						if (!(cur.col < 0)) {
							if (!se.hitCells.contains(cur)) {
								se.hitCells.add(cur);
								applyCellEffect(cur, true);
							}
						}
					} else if (se.kind == effect_bolt_v_primary) {
						double cy = Easing.easeLinear(se.totalTime, se.origin.row,
								board.rows - 1, 0.5);
						cur = new Cell(se.origin.col, (int) Math.round(cy));
						if (!(cur.row >= board.rows)) {
							if (!se.hitCells.contains(cur)) {
								se.hitCells.add(cur);
								applyCellEffect(cur, true);
							}
						}
					} else if (se.kind == effect_bolt_v_secondary) {
						double cy = Easing.easeLinear(se.totalTime, se.origin.row - 1,
								-board.rows + 1, 0.5);
						cur = new Cell(se.origin.col, (int) Math.round(cy));

						if (!(cur.row < 0)) {
							if (!se.hitCells.contains(cur)) {
								se.hitCells.add(cur);
								applyCellEffect(cur, true);
							}
						}
					} else if (se.kind == effect_explosion) {
						// The explosion's 0 to 140 ramp over 0.4 s passes 80 after about 0.23 s
						// (80 / 140 × 0.4). Only then are the eight neighbours hit, and only once,
						// because hitCells is filled on that frame.
						double cx = Easing.easeLinear(se.totalTime, 0, 140, 0.4f);

						int cc = (int) (cx / 80);

						cur = new Cell(se.origin.col, cc);

						if (cx > 80) {
							if (se.hitCells.isEmpty()) {
								for (int m = se.origin.col - 1; m <= se.origin.col + 1; m++) {
									for (int n = se.origin.row - 1; n <= se.origin.row + 1; n++) {

										Cell hit = new Cell(m, n);

										if (m == se.origin.col && n == se.origin.row) {
											continue;
										}
										if (m < 0 || m >= board.columns || n < 0 || n >= board.rows) {
											continue;
										}
										se.hitCells.add(hit);
										applyCellEffect(hit, true);
									}
								}
							}
						}

					}

					se.totalTime += deltaTime;
				}
			}
		}

		// monsters periodically send a curse to a random cell
		if (level.levelType > 0 && witchSpawnCount <= level.levelType

				&& state != GameState.Intro && state != GameState.PauseGame && state != GameState.FinishGame
				&& state != GameState.GameOver && state != GameState.AutoMove
				&& level.hasSpecial == false) {

			// Each monster's curseTimer counts toward its curseInterval. When it is due, the state is
			// Wait and no curse is in flight, a coin flip decides whether to send one, and the
			// timer restarts either way. In any other state the timer stays due and fires on the
			// first idle frame. witchSpawnCount starts at 0 and the check is <=, so a levelType
			// of 3 allows four curses.
			for (int x = 0; x < board.columns; x++) {
				for (int y = 0; y < board.rows; y++) {
					if (board.isMonster(x, y)) {
						if ((board.tileAt(x, y).curseTimer >= board.tileAt(x, y).curseInterval)) {
							if (state == GameState.Wait && witchActive == false) {

								boolean exists = MathUtils.randomBoolean();

								if (exists) {
									witchCell = board.findRandomCell();
									if (witchCell != null) {
										// The curse starts at the monster cell's top-left corner,
										// and the flight below moves it by whole cells from there.
										pointEffect.setPosition((int) boardOrigin.x + x*80, (int) boardOrigin.y + y*89);
										witchSource = new Cell(x, y);
										witchActive = true;
										witchTimer = 0;

										witchSpawnCount++;
									}
								}

								board.tileAt(x, y).curseTimer = 0;
							}

						} else {
							board.tileAt(x, y).curseTimer += deltaTime;
						}

					}
				}
			}
		}

		// Curse flight: the sprite waits 0.2 s, then eases from the source cell to witchCell over
		// 0.6 s. At 0.8 s the roll below decides what the target becomes.
		if (witchActive) {
			if (witchTimer >= 0.8f) {
				witchActive = false;
				playEffect(CellState.WitchEffect);
				// The roll range depends on the level: up to 20 rolls 1..4, 21-50 rolls 1..5,
				// 51-80 rolls 1..9, and above 80 rolls 1..10. Early levels therefore only get
				// iceLevel 1 or a locker, and the chainLevel 1 outcome first appears at level
				// 21.
				int witchSpawnRate = MathUtils.random(1, level.level > 20
						? level.level > 50 ? level.level > 80 ? level.level > 100 ? 10 : 10 : 9 : 5
						: 4);
				switch (witchSpawnRate) {
				case 1:
				case 2:
					// overlayState 1 marks the cell as overlaid. render needs that before it draws
					// ice or chain layers, and it sends later hits to the layer branches of
					// applyCellEffect.
					board.tileAt(witchCell.col, witchCell.row).overlayState = 1;
					board.tileAt(witchCell.col, witchCell.row).iceLevel = 1;
					break;
				case 3:
				case 4:
					// A locker replaces the cell's kind, so any special decoration is dropped.
					board.tileAt(witchCell.col, witchCell.row).setKind(CellKind.locker);
					board.tileAt(witchCell.col, witchCell.row).decor = null;
					break;
				case 5:
					board.tileAt(witchCell.col, witchCell.row).overlayState = 1;
					board.tileAt(witchCell.col, witchCell.row).chainLevel = 1;
					break;
				case 6:
				case 7:
					board.tileAt(witchCell.col, witchCell.row).overlayState = 1;
					board.tileAt(witchCell.col, witchCell.row).iceLevel = 2;
					break;
				case 8:
				case 9:
					board.tileAt(witchCell.col, witchCell.row).setKind(CellKind.locker2);
					board.tileAt(witchCell.col, witchCell.row).decor = null;
					break;
				case 10:
					board.tileAt(witchCell.col, witchCell.row).overlayState = 1;
					board.tileAt(witchCell.col, witchCell.row).chainLevel = 2;
					break;
				case 11:
					board.tileAt(witchCell.col, witchCell.row).setKind(CellKind.monster1);
					level.monsterTarget++;
					board.tileAt(witchCell.col, witchCell.row).decor = null;
					break;
				case 12:
					board.tileAt(witchCell.col, witchCell.row).setKind(CellKind.monster2);
					level.monsterTarget++;
					board.tileAt(witchCell.col, witchCell.row).decor = null;
					break;
				default:
					break;
				}

				// A copy of the fade template plays at the target cell's centre;
				// removeFinishedParticles drops it once complete.
				ParticleEffect pe = new ParticleEffect(fadeEffect);
				pe.setPosition((int) (40 + (boardOrigin.x + witchCell.col * 80)),
						(int) (44 + (boardOrigin.y + witchCell.row * 89)));
				pe.start();
				particles.add(pe);
			} else {
				witchTimer += deltaTime;
				if (witchTimer > 0.2f) {
					double cx = Easing.easeInOut(witchTimer - 0.2f, 0,
							(witchCell.col - witchSource.col) * 80, 0.6f) + boardOrigin.x
							+ witchSource.col * 80;
					double cy = Easing.easeInOut(witchTimer - 0.2f, 0,
							(witchCell.row - witchSource.row) * 89, 0.6f) + boardOrigin.y
							+ witchSource.row * 89;

					pointEffect.setPosition((int) cx, (int) cy);
				}
			}
		}

	}

	/**
	 * Special 2 is a horizontal special, 3 a vertical one and 4 an explosion. A tile whose done flag
	 * is false gets a sprite decoration, and a done tile gets a pulsing badge instead.
	 */
	public void setCellEffect(int x, int y) {

		// Decorations are placed from the cell's top-left with the same offsets that render
		// applies each frame, so render can move them along with the board.
		Cell2 cs = board.tileAt(x, y);

		if (!cs.done) {
			if (cs.special == 2) {
				cs.decor = new SpriteEffect(game, mainAtlas, "thunderH", (int) (boardOrigin.x + x * 80 - 32),
						(int) (boardOrigin.y + y * 89 + 9), 0.3f);
			} else if (cs.special == 3) {
				cs.decor = new SpriteEffect(game, mainAtlas, "thunderV", (int) (5 + (boardOrigin.x + x * 80)),
						(int) (boardOrigin.y + y * 89 - 32), 0.3f);
			} else if (cs.special == 4) {
				cs.decor = new SpriteEffect(game, mainAtlas, "boom", (int) (boardOrigin.x + x * 80 - 23),
						(int) (boardOrigin.y + y * 89 - 23), 0.3f);
			}

		} else {
			if (cs.special == 2) {
				cs.attachment=new FloatingText(game,(TextureRegion) textureRegions.get("btn_thunderh"),(int) (boardOrigin.x + x * 80 - 32),
						(int) (boardOrigin.y + y * 89 + 9),TextAnimation.ZoomInOut);
			} else if (cs.special == 3) {
				cs.attachment=new FloatingText(game,(TextureRegion) textureRegions.get("btn_thunderv"),(int) (boardOrigin.x + x * 80 - 32),
						(int) (boardOrigin.y + y * 89 + 9),TextAnimation.ZoomInOut);
			} else if (cs.special == 4) {
				cs.attachment=new FloatingText(game,(TextureRegion) textureRegions.get("btn_boom"),(int) (boardOrigin.x + x * 80 - 32),
						(int) (boardOrigin.y + y * 89 + 9),TextAnimation.ZoomInOut);
			}

		}
	}

	/**
	 * Every cell gets the single "Type" font cached in show; the argument does not change the
	 * result.
	 */
	private BitmapFont getTypeFont(Cell cell) {
		return (BitmapFont) fontCache.get("Type");
	}

	/**
	 * Ends the spread phase. Each point's current pixel spot, computed with the same ease as the
	 * spread, becomes its start, and a random idle cell becomes its target. A target already taken
	 * by an earlier point is redrawn until it differs. With no cell left, the point gets (4, -4),
	 * whose negative row makes the return phase skip it, and pointsElapsed restarts for phase two.
	 */
	private void startPointsReturn() {
		if (pointsPending) {
			pointsPending = false;
			pointsReturning = true;
			for (int i = 0; i < movingPoints.size(); i++) {
				SpriteEffect se = (SpriteEffect) movingPoints.get(i);
				double cx = Easing.easeInOut(pointsElapsed, se.position.col * 80 + 40,
						se.origin.col - (se.position.col * 80 + 40), pointsTimer) + boardOrigin.x;
				double cy = Easing.easeInOut(pointsElapsed, se.position.row * 89 + 44,
						se.origin.row - (se.position.row * 89 + 44), pointsTimer) + boardOrigin.y;
				se.position = new Cell((int) cx, (int) cy);
				se.origin = board.findRandomIdleCell();

				if (level.hasSpecial && level.level == 2 && level.tipStep == 1) {
					se.origin = new Cell(5, 1);
				} else if (level.hasSpecial && level.level == 8 && level.tipStep == 1) {
					se.origin = new Cell(2, 4);
				}

				// Only earlier points are compared (b < i), so each new target is checked against
				// targets already fixed.
				if (i > 0 && se.origin != null) {
					boolean exist;
					do {
						exist = false;
						for (int b = 0; b < i; b++) {
							if (((SpriteEffect) movingPoints.get(b)).origin.isSameAs(se.origin)) {
								se.origin = board.findRandomIdleCell();
								exist = true;
							}
						}
					} while (exist && se.origin != null);
				}

				if (se.origin == null) {
					se.origin = new Cell(4, -4);
				}
				pointsElapsed = 0;
			}
		}
	}

	/**
	 * Returns true when it has set a new state. Before completion it starts MissionComplete, or
	 * BeforeGameOver when a move-limited level is out of moves. After completion it steers
	 * autoplay: BeforeFinish when no moves are left, otherwise SplashTime the first time and
	 * AutoMove after that.
	 */
	private boolean checkLevelProgress() {
		boolean result = false;

		if (missionComplete == false) {

			if (isMissionComplete()) {

				// Timed levels turn leftover seconds into moves at one per 3 s, rounded: 20 s left
				// gives round(6.67) = 7.
				if (timedMode == true) {
					movesLeft = (int) Math.round(timeLeft / 3.0);
				}
				level.objectiveLeft = movesLeft;
				missionComplete = true;
				stateTimer = 0;
				state = GameState.MissionComplete;
				result = true;

			} else {
				if (movesLeft <= 0 && timedMode == false) {
					messages.add(new FloatingText(game, comboFont, "No more moves!", 320, 280, TextAnimation.Perfect));
					// The negative start makes BeforeGameOver wait 1.3 s plus animTime.
					stateTimer = -1.3f;
					state = GameState.BeforeGameOver;
					result = true;
				}
			}
		} else {
			stateTimer = 0;
			if (movesLeft <= 0) {

				stateTimer = 0;
				state = GameState.BeforeFinish;

			} else {

				if (splashShown) {

					state = GameState.AutoMove;
				} else {

					messages.add(new FloatingText(game, comboFont, "Magic Time!", 390, 280, TextAnimation.Perfect));

					splashShown = true;
					state = GameState.SplashTime;
				}

			}
			result = true;
		}

		return result;
	}

	/**
	 * Removing an entry shifts later entries down, so i and the bound both step back to visit the
	 * entry that moved into this slot.
	 */
	private void removeFinishedMessages() {
		int k = messages.size();
		for (int i = 0; i < k; i++) {
			if (((FloatingText) messages.get(i)).isFinished()) {
				messages.remove(i);
				i--;
				k--;
			}
		}
	}

	private void removeFinishedParticles() {
		int k = particles.size();
		for (int i = 0; i < k; i++) {
			if (((ParticleEffect) particles.get(i)).isComplete()) {
				particles.remove(i);
				i--;
				k--;
			}
		}

		// The same sweep for winParticles.
		k = winParticles.size();
		for (int i = 0; i < k; i++) {
			if (((ParticleEffect) winParticles.get(i)).isComplete()) {
				winParticles.remove(i);
				i--;
				k--;
			}
		}

	}

	private void showHint() {
		targetCells = board.findAnyMatch();
		// null, not an empty list, means no hint. render tests for null before shaking hint
		// cells.
		if (targetCells.isEmpty()) {
			System.out.println("hint null");
			targetCells = null;
		}

	}

	/**
	 * Strips one layer of a cell's cover and plays a wave named by the layer count before the
	 * drop. At 0 the cover is gone, cellTypesCleared grows, and effectTimer restarts if idle.
	 */
	private boolean reduceCellType(int col, int row) {
		Cell2 ms = board.tileAt(col, row);
		if (ms.cover != CellCover.None) {
			WaveAnimation ue = new WaveAnimation(game, iconAtlas, "s_celltype" + ms.coverLevel,

					(int) (boardOrigin.x + col * 80), (int) (boardOrigin.y + row * 89), true);
			effects.add(ue);
			ms.coverLevel--;
			if (ms.coverLevel == 0) {
				ms.cover = CellCover.None;
				level.cellTypesCleared++;
				if (effectTimer > maxTimer) {
					effectTimer = 0;
				}
			}
		}
		return false;
	}

	/**
	 * Hits only orthogonal neighbours: the distance test keeps the four cells at Manhattan
	 * distance 1, and bounds are fixed to 0..7. The marked flag stops one obstacle from being hit
	 * twice while it stays set. In a chain through (2, 3), (3, 4) and (2, 5), the obstacle at (2,
	 * 4) loses only one layer. Without ice an obstacle loses one overlay state and becomes empty
	 * at 0; with ice it loses one ice layer.
	 */
	private void thawNeighbours(int px, int py) {

		for (int x = px - 1; x <= px + 1; x++) {
			for (int y = py - 1; y <= py + 1; y++) {
				if (x < 0 || x > 7 || y < 0 || y > 7) {
					continue;
				}
				int distance = Math.abs(x - px) + Math.abs(y - py);
				if (distance != 1) {
					continue;
				}
				if (board.isObstacle(x, y)) {
					if (board.tileAt(x, y).marked) {
						continue;
					}
					board.tileAt(x, y).marked = true;

					if (board.tileAt(x, y).iceLevel <= 0) {
						SpriteEffect ue = new SpriteEffect(game, iconAtlas,

								"s_" + board.tileAt(x, y).kindName() + board.tileAt(x, y).overlayState,

								(int) (boardOrigin.x + x * 80), (int) (boardOrigin.y + y * 89), 0.12f, effect_sprite);
						effects.add(ue);
						if (board.tileAt(x, y).overlayState > 0) {
							board.tileAt(x, y).overlayState--;
						}
						if (board.tileAt(x, y).overlayState <= 0) {
							board.tileAt(x, y).setKind(CellKind.sqEmpty);
						}
					} else {
						WaveAnimation ue = new WaveAnimation(game, iconAtlas,

								"s_icon_ice" + board.tileAt(x, y).iceLevel,

								(int) (boardOrigin.x + x * 80), (int) (boardOrigin.y + y * 89), true);

						effects.add(ue);
						board.tileAt(x, y).iceLevel--;
						playEffect(CellState.Break);
						if (board.tileAt(x, y).iceLevel == 0 && board.tileAt(x, y).chainLevel == 0) {
							board.tileAt(x, y).overlayState = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Below 10 s the looping warning starts once; at 10 s or more it stops if running. At 0 or
	 * less nothing changes.
	 */
	private void updateLowTimeSound() {
		if (timedMode) {
			if (timeLeft > 0) {
				if (timeLeft >= 10) {
					if (lowTimePlaying) {
						lowTimePlaying = false;
						lowerTimeSound.stop();
					}
				} else {
					if (!lowTimePlaying) {
						playEffect(CellState.LowerTime);
					}
				}
			}
		}
	}

	/**
	 * The clock runs only while the player can act, so animations cost no time; reaching 0 hands
	 * over to TimeFinished.
	 */
	private void updateTimer(double deltaTime) {
		if (timedMode) {
			if (state == GameState.Wait || state == GameState.SelectedCell) {
				timeLeft -= deltaTime;
				updateLowTimeSound();
				if (timeLeft <= 0 && state != GameState.TimeFinished) {
					state = GameState.TimeFinished;
				}
			}
		}
	}

	/**
	 * Stops the sounds and builds the game-over panel, which render, the overlays and touchDown
	 * defer to in GameOver. It shows an ad when the app runs as an Android Activity.
	 */
	private void gameOver() {
		lowerTimeSound.stop();
		setMusicPlaying(false);
		gameOverScreen = new GameOverScreen(game, score, level, this);
		paused = false;
		state = GameState.GameOver;
		if (Gdx.app instanceof Activity) {
			AdsHelper.showGameOverAd((Activity) Gdx.app);
		}
	}

	/**
	 * True when no SpriteEffect in the list has a kind above effect_sprite; WaveAnimations never
	 * hold the board.
	 */
	private boolean effectsSettled() {
		int s = effects.size();
		for (int i = 0; i < s; i++) {

			if (effects.get(i) instanceof SpriteEffect) {
				SpriteEffect se = (SpriteEffect) effects.get(i);

				if (se.kind > effect_sprite) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks the goal for the level's mode. On Score levels 2 and below, reaching star1Score is
	 * not enough: movesLeft must also be 0, so those levels play out every move.
	 */
	private boolean isMissionComplete() {
		if (level.goalMode == GoalMode.CellType) {
			return board.hasNoCovers();
		}

		if (level.goalMode == GoalMode.Kill) {
			// Kill and Fall levels also need the totals held in level to be 0, besides the board
			// check.
			if (board.hasNoMonsters() && level.monster2Total == 0) {

				return true;
			}
		} else if (level.goalMode == GoalMode.Fall) {

			if (board.noFallingTiles() && level.boatTotal == 0 && level.keyTotal == 0) {
				return true;
			}

		} else if (level.goalMode == GoalMode.Score) {
			if (score >= level.star1Score && (level.level > 2 || movesLeft == 0)) {
				return true;
			}

		} else if (level.goalMode == GoalMode.Block) {
			return board.hasNoChains();
		} else if (level.goalMode == GoalMode.Brew) {
			return board.hasNoBrews();
		}

		return false;
	}

	/**
	 * Saves the current state for resumeGame and builds the pause panel. It also silences the
	 * music and the warning sound, and shows an ad when running as an Android Activity.
	 */
	private void pauseGame() {

		pauseScreen = new PauseScreen(game, this, level.level);
		paused = false;
		setMusicPlaying(false);
		lowerTimeSound.stop();
		previousState = state;
		state = GameState.PauseGame;
		if (Gdx.app instanceof Activity) {
			AdsHelper.showPauseAd((Activity) Gdx.app);
		}
		return;
	}

	/**
	 * Ends in FinishGame, where renderBackground and drawFrontOverlay show the win panel and
	 * touches go to it.
	 */
	private void finishGame() {
		lowerTimeSound.stop();
		setMusicPlaying(false);

		finishScreen = new WinScreen(game, score, level, this);
		paused = false;
		state = GameState.FinishGame;

		if (Gdx.app instanceof Activity) {
			AdsHelper.showFinishAd((Activity) Gdx.app);
		}
	}

	/**
	 * Shared by the chain clear and by everything specials hit. With triggered false, the cell is
	 * a chain cell: it is cleared with a combo-scaled popup and thaws its neighbours. With
	 * triggered true, a bolt, explosion or autoplay hit it: monsters lose a level, plain or
	 * special cells are cleared, and overlaid cells lose one layer. delay is the points the
	 * resulting popup pays.
	 */
	private void applyCellEffect(Cell o, boolean triggered) {

		int delay = 0;
		// An empty cell can still carry a cover, and only hits reduce it.
		if (board.tileAt(o.col, o.row).isEmpty()) {
			if (triggered) {
				reduceCellType(o.col, o.row);
			}
			return;
		}

		if (!triggered) {
			// delay is both the popup's start offset and the points it awards, since render
			// adds it to score when the popup finishes. It doubles every three chain cells:
			// comboCount 0-2 gives 50, 3-5 gives 100, 6-8 gives 200 and 9-11 gives 400.
			delay = (int) Math.pow(2, (comboCount / 3));

			delay *= 50;
			comboCount++;

			// The last chain cell also pays for the specials it fires: 300 for one kind, 600 for
			// two and 900 for all three. Example: a chain holding a horizontal special and an
			// explosion pays 600 on its last cell.
			if (hasThunderH || hasThunderV || hasExplosion) {
				if (disappearIndex == selectedCells.size() - 1) {
					if (hasThunderH && hasThunderV && hasExplosion) {
						delay = 900;
					} else if (hasThunderH && hasThunderV || hasExplosion && hasThunderV || hasThunderH && hasExplosion) {
						delay = 600;
					} else {
						delay = 300;
					}
				}

			}

		} else {
			// chain reaction from a special gem
			if (board.tileAt(o.col, o.row).special <= 1) {
				// A plain cell hit by a special is worth 50.
				delay = 50;
			} else {
				// The slot, not the tile, gives the direction, so the remapping done in selectCell
				// and AutoMovePoint1 takes effect. The cell must already have a slot in
				// matchGroups.
				CellSlot typeReaction = findMatchGroup(o, matchGroups);
				if (typeReaction.special == 4) {
					SpriteEffect boom = new SpriteEffect(game, effectAtlas, "boom",
							(int) (boardOrigin.x + 80 * (0.5f + o.col) - 145),
							(int) (boardOrigin.y + 89 * (0.5f + o.row) - 140), 0.025f, effect_sprite);
					boom.setSize(290, 280);
					boom.origin = o;
					boom.hitCells = new MatchList();
					effects.add(boom);
					playEffect(CellState.Explostion);

				} else if (typeReaction.special == 3) {
					if (o.row < board.rows - 1) {
						SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunder1",
								(int) (boardOrigin.x + o.col * 80 - 15), (int) (boardOrigin.y + o.row * 89 - 44),
								0.06f, effect_sprite);
						thunderEffect.origin = o;
						thunderEffect.hitCells = new MatchList();
						effects.add(thunderEffect);
					}
					if (o.row > 0) {
						SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunder2",
								(int) (boardOrigin.x + o.col * 80 - 15), (int) (44 + (boardOrigin.y + o.row * 89)),
								0.06f, effect_sprite);
						thunderEffect.origin = o;
						thunderEffect.hitCells = new MatchList();
						effects.add(thunderEffect);
					}
					playEffect(CellState.Thunder);
				} else if (typeReaction.special == 2) {
					if (o.col < board.columns - 1) {
						SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunderH1",
								(int) (boardOrigin.x + o.col * 80 - 20), (int) (30 + (boardOrigin.y + o.row * 89)),
								0.06f, effect_sprite

						);
						thunderEffect.origin = o;
						thunderEffect.hitCells = new MatchList();
						effects.add(thunderEffect);
					}
					if (o.col > 0) {
						SpriteEffect thunderEffect = new SpriteEffect(game, effectAtlas, "thunderH2",
								(int) (20 + (boardOrigin.x + o.col * 80)), (int) (30 + (boardOrigin.y + o.row * 89)),
								0.06f, effect_sprite);
						thunderEffect.origin = o;
						thunderEffect.hitCells = new MatchList();
						effects.add(thunderEffect);
					}
					playEffect(CellState.Thunder);
				}
				// A special that is hit pays 300.
				delay = 300;
			}

		}

		// Covers under overlaid cells stay until the overlay is gone.
		if (board.tileAt(o.col, o.row).overlayState == 0) {
			reduceCellType(o.col, o.row);
		}

		if (!triggered) {
			thawNeighbours(o.col, o.row);
		}

		if (!triggered) {
			// Holes stay, and brew cells with charge left are not cleared.
			if (!board.tileAt(o.col, o.row).isKind(CellKind.Hole)&&board.tileAt(o.col, o.row).charge<=0) {
				board.clearTile(o.col, o.row);
				SpriteEffect ue = new SpriteEffect(game, mainAtlas, "dis", (int) (boardOrigin.x + o.col * 80 - 10),
						(int) (boardOrigin.y + o.row * 89 - 15), 0.12f, 1);
				ue.delay = delay;
				ue.kind = effect_score_popup;
				ue.origin = o;
				ue.setSize(110, 110);
				effects.add(ue);
			}
		} else {

			if (board.isMonster(o.col, o.row)) {

				hitCell(o.col, o.row);
			} else {

				// Without an overlay, regular cells and specials are cleared and other kinds stay.
				if (board.tileAt(o.col, o.row).overlayState <= 0) {

					if (board.tileAt(o.col, o.row).special <= 1) {
						if (BoardGrid.isRegular(board.tileAt(o.col, o.row).getKind())) {
							board.clearTile(o.col, o.row);
							SpriteEffect ue = new SpriteEffect(game, mainAtlas, "dis",
									(int) (boardOrigin.x + o.col * 80 - 10), (int) (boardOrigin.y + o.row * 89 - 15), 0.12f, 1);
							ue.delay = delay;
							ue.kind = effect_score_popup;
							ue.origin = o;
							ue.setSize(110, 110);
							effects.add(ue);
						}
					} else {

						board.clearTile(o.col, o.row);
						SpriteEffect ue = new SpriteEffect(game, mainAtlas, "dis",
								(int) (boardOrigin.x + o.col * 80 - 10), (int) (boardOrigin.y + o.row * 89 - 15), 0.12f, 1);
						ue.delay = delay;
						ue.kind = effect_score_popup;
						ue.origin = o;
						ue.setSize(110, 110);
						effects.add(ue);

					}

				} else {

					// Layers come off in order: ice first, then chain, then the obstacle itself.
					if (board.tileAt(o.col, o.row).iceLevel <= 0) {

						if (!board.hasChain(o.col, o.row)) {
							if (board.isObstacle(o.col, o.row)) {

								SpriteEffect ue = new SpriteEffect(game, iconAtlas,

										"s_" + board.tileAt(o.col, o.row).kindName() + board.tileAt(o.col, o.row).overlayState,

										(int) (boardOrigin.x + o.col * 80), (int) (boardOrigin.y + o.row * 89), 0.12f, 1);
								ue.delay = delay;
								ue.kind = effect_score_popup;
								ue.origin = o;
								effects.add(ue);
								if (board.tileAt(o.col, o.row).overlayState > 0) {
									board.tileAt(o.col, o.row).overlayState--;
								}
								if (board.tileAt(o.col, o.row).overlayState <= 0) {
									board.tileAt(o.col, o.row).setKind(CellKind.sqEmpty);
								}

							}

						} else {
							// The wave is named by the chain count before it drops.
							WaveAnimation ue = new WaveAnimation(game, iconAtlas,

									"s_chain" + board.tileAt(o.col, o.row).chainLevel,

									(int) (boardOrigin.x + o.col * 80), (int) (boardOrigin.y + o.row * 89), true);
							// A WaveAnimation carries the score in offsetY and the score-popup
							// marker in offsetX, and render reads both back when the wave
							// finishes.
							ue.offsetY = delay;
							ue.offsetX = effect_score_popup;
							ue.origin = o;
							effects.add(ue);

							// chainLevel counts chain layers. At 0 the overlay is removed, and on
							// Block levels the block is counted.
							board.tileAt(o.col, o.row).chainLevel--;

							if (board.tileAt(o.col, o.row).chainLevel != 0) {
								playEffect(CellState.Break);
							} else {
								board.tileAt(o.col, o.row).overlayState = 0;

								if (level.goalMode == GoalMode.Block) {
									level.blocksCleared = level.blocksCleared + 1;
								}

								if (effectTimer > maxTimer) {
									effectTimer = 0;
								}
								playEffect(CellState.Yeah);
								board.tileAt(o.col, o.row).speed = 0;
							}
						}

					} else {

						WaveAnimation ue = new WaveAnimation(game, iconAtlas,

								"s_icon_ice" + board.tileAt(o.col, o.row).iceLevel,

								(int) (boardOrigin.x + o.col * 80), (int) (boardOrigin.y + o.row * 89), true);
						ue.offsetY = delay;
						ue.offsetX = effect_score_popup;
						ue.origin = o;
						effects.add(ue);
						// iceLevel counts ice layers. The overlay goes only when both the ice
						// and the chain are gone.
						board.tileAt(o.col, o.row).iceLevel--;
						playEffect(CellState.Break);
						if (board.tileAt(o.col, o.row).iceLevel == 0 && board.tileAt(o.col, o.row).chainLevel == 0) {
							board.tileAt(o.col, o.row).overlayState = 0;
						}
					}

				}
			}

		}
	}

	/**
	 * Removes one monster level. Above 0 the monster wobbles and screams. At 0 it dies, its cell
	 * is cleared, and Kill levels count it. Example: a level-2 monster takes two hits and shows
	 * blood1 after the first.
	 */
	private void hitCell(int col, int row) {

		Cell2 ms = board.tileAt(col, row);

		ms.monsterLevel = ms.monsterLevel - 1;

		if (ms.monsterLevel > 0) {
			ms.checked = true;
			playEffect(CellState.Screaming);
		} else {

			playEffect(CellState.Die);
			WaveAnimation ue = new WaveAnimation(game, iconAtlas,

					"s_" + ms.kindName(),

					(int) (40 + boardOrigin.x + col * 80), (int) (44 + boardOrigin.y + row * 89), false);

			effects.add(ue);
			board.clearTile(col, row);

			if (level.goalMode == GoalMode.Kill) {
				level.monstersKilled++;

				if (effectTimer > maxTimer) {
					effectTimer = 0;
				}
			}

		}
	}

	/**
	 * Kill levels use the second track. Starting needs the Music setting but stopping does not, so
	 * a stop always silences the track in use.
	 */
	private void setMusicPlaying(boolean playing) {
		if (musicEnabled && playing) {
			if (level.goalMode == GoalMode.Kill) {
				if (!killMusicPlayer.isPlaying()) {
					killMusicPlayer.setLooping(true);
					killMusicPlayer.play();
				}
			} else {
				if (!musicPlayer.isPlaying()) {
					musicPlayer.setLooping(true);
					musicPlayer.play();
				}
			}
		} else if (!playing) {
			if (level.goalMode == GoalMode.Kill) {
				if (killMusicPlayer.isPlaying()) {
					killMusicPlayer.stop();
				}
			} else {
				if (musicPlayer.isPlaying()) {
					musicPlayer.stop();
				}
			}
		}
	}

	/**
	 * Passes the three counts to board.placeSpecials and starts the slide-in; chains can only
	 * start once the slide reaches Wait.
	 */
	public void startLevel(int boomCount, int thunderHCount, int thunderVCount) {
		paused = true;
		stateTimer = 0;
		state = GameState.InitialGame;
		introScreen = null;
		board.placeSpecials(boomCount, thunderHCount, thunderVCount);
	}

	/**
	 * Timing constants in seconds, plus a fresh empty chain.
	 */
	public void resetState() {
		stateTimer = 0;
		animTime = 0.3;
		fallDelay = 0.15;
		transitionTime = 0.7f;
		idleTimer = 0;
		initialDuration = 1;
		idleTimeout = 5;
		comboCount = 0;
		pointsElapsed = 0;
		pointsTimer =1.3f;
		maxMoveTimer = 0.8f;

		selectedCells = new MatchList();
	}

	/**
	 * Takes the atlases and background regions from the asset manager. The background is cropped
	 * to 512 × 768 and flipped vertically. This matches the y-down layout used here, with the
	 * header at y 0 and the footer at y 881.
	 */
	@Override
	public void loadAssets() {
		AssetManager assetManager = game.getAssetManager();
		backgroundRegion = loadRegion(assetManager,"images/gamebg.jpg");
		backgroundRegion.setRegion(0, 0, 512, 768);
		backgroundRegion.flip(false, true);
		background=backgroundRegion;
		infoBackgroundRegion = loadRegion(assetManager,"images/infobg.png");
		infoBackgroundRegion.setRegion(0, 0, 512, 187);
		infoBackgroundRegion.flip(false, true);

		iconAtlas = assetManager.get("icui.pack", TextureAtlas.class);

		mainAtlas = assetManager.get("mainui.pack", TextureAtlas.class);
		effectAtlas = assetManager.get("effectui.pack", TextureAtlas.class);

		connectSprites = mainAtlas.createSprites("connect");
		// These caches are cleared here and refilled in show(). show() also reads iconAtlas and
		// mainAtlas set above, so loadAssets must run first.
		textureRegions.clear();
		textureCache.clear();
		fontCache.clear();
	}

	@Override
	public void pause() {
		// Already paused: the panel stays and resumeGame keeps the state saved before it.
		if (state != GameState.PauseGame) {
			pauseGame();
		}
	}

	/**
	 * Draws the HUD first, then the board in layers: grass and covers, chain connectors, and gems
	 * with their overlays. A tutorial pass over a blur, the score and bars, particles, messages
	 * and effects follow. Finished effects are removed here, and popups pay their points into
	 * score at that moment.
	 */
	@Override
	public void render() {
		SpriteBatch spriteBatch = game.getBatch();
		if (state == GameState.Loading) {
			return;
		}

		float baseY = 0;
		spriteBatch.draw(headerRegion, 0, 0, 640, 90);
		// Timed Score levels show the seconds left; all others show the moves left.
		if (level.goalMode == GoalMode.Score && level.timeLimit > 0) {
			spriteBatch.draw(timeTextRegion, 276, 5 + baseY);

			if (!missionComplete && timeLeft <= 10) {

				double alpha = Easing.easeWave(lowTimeTimer, 0.4f, 0.6f, warnPulse);

				missionFont.setColor(1, 0, 0, (float) alpha);
			}

			GlyphLayout scoreText = new GlyphLayout(missionFont, "" + Math.round(timeLeft));
			missionFont.draw(spriteBatch, new String("" + Math.round(timeLeft)), 310 - scoreText.width / 2, 26 + baseY);

			if (!missionComplete && timeLeft <= 10) {
				missionFont.setColor(1, 1, 1, 1);
			}
		} else {

			spriteBatch.draw(moveBaseRegion, 196, baseY);
			spriteBatch.draw(moveRegion, 215, 8 + baseY);

			if (!missionComplete && movesLeft <= 5) {
				double alpha = Easing.easeWave(lowTimeTimer, 0.4f, 0.6f, warnPulse);
				missionFont.setColor(1, 0, 0, (float) alpha);
			}

			GlyphLayout movesText = new GlyphLayout(missionFont, "" + movesLeft);

			missionFont.draw(spriteBatch, new String("" + movesLeft), 250 - movesText.width / 2, 26 + baseY);

			if (!missionComplete && movesLeft <= 5) {
				missionFont.setColor(1, 1, 1, 1);

			}
		}

		spriteBatch.draw(headerPanelRegion, 0, 60, 640, 35);

		if (level.goalMode == GoalMode.Score) {

			spriteBatch.draw(starRegion, 300, 5);
			double ratio;
			// Star bar width is 153 px scaled by shown score over star1Score, or the full 165 once
			// reached. Example: 1000 of 2000 gives 76.5, drawn 77 wide.
			if (displayedScore >= level.star1Score) {

				ratio = 165.0;
			} else {
				ratio = 153f * displayedScore / level.star1Score;
			}

			starActiveRegion.setRegionWidth(MathUtils.round((float) ratio));
			spriteBatch.draw(starActiveRegion, 300, 5);
		} else if (level.goalMode == GoalMode.Kill) {
			spriteBatch.draw(moveBaseRegionAlt, 335, 0);

			spriteBatch.draw((TextureRegion) textureRegions.get("monster1"), 362, 15, 46, 51);

			spriteBatch.draw((TextureRegion) textureRegions.get("blood2"), 362, 15, 18, 22);

			missionFont.draw(spriteBatch, String.valueOf(level.monsterTarget - level.monstersKilled), 403, 27);
		} else if (level.goalMode == GoalMode.CellType) {
			spriteBatch.draw(moveBaseRegionAlt, 335, 0);
			spriteBatch.draw((AtlasRegion) textureRegions.get("celltype1"), 362, 15, 36, 40);
			missionFont.draw(spriteBatch, String.valueOf(level.cellTypeTarget - level.cellTypesCleared), 403, 27);
		} else if (level.goalMode == GoalMode.Fall) {
			if (level.boatCount > 0 && level.keyCount > 0) {
				spriteBatch.draw(moveBaseRegionAlt, 335, 0);
				spriteBatch.draw((AtlasRegion) textureRegions.get("fall2"), 362, 15, 46, 51);
				missionFont.draw(spriteBatch, String.valueOf(level.boatCount - level.fall2Collected), 407, 27);

				spriteBatch.draw(moveBaseRegionAlt, 474, 0);
				spriteBatch.draw((AtlasRegion) textureRegions.get("fall1"), 501, 15, 46, 51);
				missionFont.draw(spriteBatch, String.valueOf(level.keyCount - level.fall1Collected), 546, 27);
			} else {
				if (level.boatCount > 0) {
					spriteBatch.draw(moveBaseRegionAlt, 335, 0);
					spriteBatch.draw((AtlasRegion) textureRegions.get("fall2"), 362, 15, 55, 61);
					missionFont.draw(spriteBatch, String.valueOf(level.boatCount - level.fall2Collected), 403, 27);
				} else {
					if (level.keyCount > 0) {
						spriteBatch.draw(moveBaseRegionAlt, 335, 0);
						spriteBatch.draw((AtlasRegion) textureRegions.get("fall1"), 362, 15, 55, 61);
						missionFont.draw(spriteBatch, String.valueOf(level.keyCount - level.fall1Collected), 403, 27);
					}
				}
			}
		} else if (level.goalMode == GoalMode.Brew) {

			spriteBatch.draw(moveBaseRegionAlt, 335, 0);
			spriteBatch.draw((AtlasRegion) textureRegions.get("Type3"), 362, 15, 46, 51);

			spriteBatch.draw((AtlasRegion) textureRegions.get("brew_full"), 366, 22, 39, 34);

			missionFont.draw(spriteBatch, String.valueOf(level.brewTarget - level.brewCollected), 403, 27);
		} else if (level.goalMode == GoalMode.Block) {
			spriteBatch.draw(moveBaseRegionAlt, 335, 0);
			spriteBatch.draw((AtlasRegion) textureRegions.get("Type5_block"), 362, 15, 46, 51);

			spriteBatch.draw((AtlasRegion) textureRegions.get("chain1"), 362, 13, 46, 51);

			missionFont.draw(spriteBatch, String.valueOf(level.blockTarget - level.blocksCleared), 403, 27);
		}
		pauseButton.render();

		// The board is not drawn behind the game-over panel.
		if (state != GameState.GameOver) {

			for (int x = 0; x < board.columns; x++) {
				for (int y = 0; y < board.rows; y++) {
					float destX = (x * 80 + boardOrigin.x);
					float destY = (y * 89 + boardOrigin.y);

					if (board.tileAt(x, y).isKind(CellKind.Hole)) {
						spriteBatch.draw((AtlasRegion) textureRegions.get("grass3"), destX, destY, 80, 89);
					} else {
						if (!board.tileAt(x, y).isKind(CellKind.locker)) {
							// Cells where x and y share parity get grass1 and the rest grass2,
							// giving a checkerboard.
							if (x % 2 == 0 && y % 2 == 0) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("grass1"), destX, destY);
							} else if (x % 2 == 1 && y % 2 == 1) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("grass1"), destX, destY);
							} else {
								spriteBatch.draw((AtlasRegion) textureRegions.get("grass2"), destX, destY);
							}
						}
						if (board.tileAt(x, y).cover == CellCover.icon_ice) {
							spriteBatch.draw((AtlasRegion) textureRegions.get("celltype" + board.tileAt(x, y).coverLevel),
									destX, destY, 80, 89);
						}

						if (state == GameState.SelectedCell) {
							if (highlightedCells.contains(new Cell(x, y))) {

								spriteBatch.draw(iconAtlas.findRegion("color2"),destX,destY,80,89);
							}
						}

					}
				}
			}

			if (state == GameState.SelectedCell) {
				if (selectedCells.size() > 1) {
					int selectionCount = selectedCells.size();

					// Each segment is anchored at the previous cell and rotated toward the next.
					// Straight steps use the 93 px sprite and diagonal ones the longer 120 px one.
					// In the same column, moving down is 0° and moving up -180°. In the same row,
					// moving left is 90° and moving right -90°.
					for (int i = 1; i < selectionCount; i++) {
						Cell previousCell = (Cell) selectedCells.get(i - 1);
						Cell currentCell = (Cell) selectedCells.get(i);

						int textureIndex = frameIndex + i - 1;
						if (textureIndex >= connectSprites.size) {
							textureIndex = 0;
						}

						((Sprite) connectSprites.get(textureIndex)).setOrigin(19, 0);
						((Sprite) connectSprites.get(textureIndex)).setSize(38, 93);
						if (!(previousCell.col == currentCell.col)) {
							if (!(previousCell.row == currentCell.row)) {
								if (previousCell.col >= currentCell.col) {
									if (previousCell.row >= currentCell.row) {
										((Sprite) connectSprites.get(textureIndex)).setRotation(135);
									} else {
										((Sprite) connectSprites.get(textureIndex)).setRotation(45);
									}
								} else {
									if (previousCell.row >= currentCell.row) {
										((Sprite) connectSprites.get(textureIndex)).setRotation(-135);
									}

									else {
										((Sprite) connectSprites.get(textureIndex)).setRotation(-45);
									}
								}
								((Sprite) connectSprites.get(textureIndex)).setSize(38, 120);
							} else if (previousCell.col >= currentCell.col) {
								((Sprite) connectSprites.get(textureIndex)).setRotation(90);
							} else {
								((Sprite) connectSprites.get(textureIndex)).setRotation(-90);
							}
						} else if (previousCell.row >= currentCell.row) {
							((Sprite) connectSprites.get(textureIndex)).setRotation(-180);
						} else {
							((Sprite) connectSprites.get(textureIndex)).setRotation(0);
						}

						((Sprite) connectSprites.get(textureIndex))
								.setPosition(boardOrigin.x + 80 * (0.25f + previousCell.col),
										(0.4f + previousCell.row) * 89 + boardOrigin.y);
						((Sprite) connectSprites.get(textureIndex)).draw(spriteBatch);
					}
				}
			}

			// Picks the gem region: lockers by overlayState, iced cells "_ice", chained overlaid
			// cells "_block", otherwise the plain kind. aa and pred add width and height for the
			// popped-out look.
			for (int x = 0; x < board.columns; x++) {
				for (int y = 0; y < board.rows; y++) {
					Cell2 ms = board.getTiles()[x][y];

					AtlasRegion ar;
					if (ms.isKind(CellKind.locker)) {

						ar= (AtlasRegion) textureRegions.get(ms.kindName() + ms.overlayState);
					} else {
						if (ms.iceLevel > 0) {

							ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_ice");
						} else {
							if (ms.overlayState > 0 && board.hasChain(x, y)) {
								ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_block");
							} else {
								ar = (AtlasRegion) textureRegions.get(ms.kindName());
							}

						}
					}

					float destX = (boardOrigin.x + x * 80);
					float destY = (boardOrigin.y + y * 89);

					if (!ms.isKind(CellKind.Hole)) {
						int pred = 0;
						double aa = 0;
						if (ar != null) {
							if (state != GameState.FinishGame) {
								// Moving tiles ease into place over fallDelay from their old spot,
								// fallDistance rows and fallShift columns away.
								if (state == GameState.FallingCell && ms.moving) {
									destY = Easing.easeInOut(stateTimer, boardOrigin.y + ms.row * 89,
											ms.fallDistance * 89, fallDelay);

									destX = Easing.easeInOut(stateTimer, boardOrigin.x + ms.col * 80,
											ms.fallShift * 80, fallDelay);

								} else if (state == GameState.DisappearingGems) {
									// cells stay in place while the chain disappears
								} else if (state == GameState.Wait) {
									// Hint cells shake and swell while idleTimer is past the
									// timeout.
									if (idleTimer >= idleTimeout && targetCells != null
											&& targetCells.contains(new Cell(x, y))) {
										double cx = Math
												.round(Easing.easeWave(shakeTimer, 0, 6, blinkInterval));
										destX -= cx;
										destY -= cx;
										pred = (int) (cx * 2);
										aa = pred;
									}
								} else if (state == GameState.SelectedCell) {
									if (selectedCells.contains(new Cell(x, y))) {

										ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_open");
										aa = 4;
										pred = 5;
										destY -= 5;
										destX -= 2;
									}

									// speed is zeroed when a cell joins or leaves the chain. While
									// it is below 0.2, the gem is drawn squashed by an offset
									// easing from 0 to 6.
									if (ms.speed < 0.2f) {
										double cx = Easing.easeOut(ms.speed, 0, 6, 0.2f);
										double c2 = Math.round(cx);
										destY += (int) (c2 * 2);

										pred -= (int) (c2 * 2);
										aa += (int) (c2 * 2);
										destX -= (int) (c2);
									}

								} else if (state == GameState.RefreshBoard) {
									// Shuffle animation: regular unobstructed gems ease toward the
									// board centre, 3.5 cells in from each edge. RefreshBoardOut
									// then spreads them back from that point: 280 = 3.5 × 80 and
									// 311.5 = 3.5 × 89.
									if (BoardGrid.isRegular(ms.getKind())&&ms.overlayState==0) {
										destX = Easing.easeInOut(stateTimer, boardOrigin.x + x * 80,
												(float) (80.0 * (3.5 - x)), transitionTime);
										destY = Easing.easeInOut(stateTimer, boardOrigin.y + y * 89,
												89f * (float) (3.5 - y), transitionTime);
									}
								} else if (state == GameState.RefreshBoardOut) {
									if (BoardGrid.isRegular(ms.getKind())&&ms.overlayState==0) {
										destX = Easing.easeInOut(stateTimer, (float) (280.0 + boardOrigin.x),
												(float) (80.0 * (x - 3.5)), transitionTime);
										destY = Easing.easeInOut(stateTimer, (float) (311.5 + boardOrigin.y),
												89f * (float) (y - 3.5), transitionTime);

									}
								} else if (state == GameState.SplashTime) {
									// gems pop open one column after another
									if (ms.overlayState == 0 && BoardGrid.isRegular(ms.getKind())
											&& stateTimer >= 0.0875f * x && stateTimer - 0.0875f * x < 0.8f) {
										destY -= Easing.bounce(stateTimer - 0.0875f * x, 0, 60, 0.8, 2) - 5;
										ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_open");
										destX -= 2;
										aa = 4;
										pred = 5;
									}
								} else if (ms.locked) {
									destY -= Easing.bounce(ms.speed, 0, 60, 0.6f, 2) - 5;
									ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_open");
									destX -= 2;
									aa = 4;
									pred = 5;
								}

							} else {
								// During FinishGame, tiles ease by fallDistance rows over
								// initialDuration.
								destY = Easing.easeOut(stateTimer, boardOrigin.y + ms.row * 89, ms.fallDistance * 89,
										initialDuration);

							}

							// A hit monster shakes diagonally; other monsters bob and lose the
							// popped-out width.
							if (!ms.checked) {

								if (board.isMonster(x, y)) {

									destY -= shakeOffsets[animFrame];
									aa = 0;
								}
							} else {
								double cx = Math.round(Easing.easeWave(ms.progress, 0, -4, iceTimer));
								destY -= cx;
								destX -= cx;
							}

							if (state == GameState.SelectedCell) {
								// The last chain cell gets the boom marker when the chain would
								// hit any cell.
								if (highlightedCells.size() > 0
										&& ((Cell) selectedCells.get(selectedCells.size() - 1)).isSameAs(new Cell(x, y))) {
									boomEffect.setPosition((int) destX - 23, (int) destY - 23);
									boomEffect.draw();
								}

								for (int sm = 0; sm < selectionMarkers.size(); sm++) {
									SpriteEffect marker = (SpriteEffect) selectionMarkers.get(sm);
									if (marker.position.isSameAs(new Cell(x, y))) {
										marker.draw();
									}
								}
							}

							// Specials not yet used draw their "2" variant, as does any cell
							// previewed in matchGroups.
							if (state != GameState.SelectedCell || !selectedCells.contains(new Cell(x, y))) {

								if (ms.special>1&&!ms.done) {
									ar = (AtlasRegion) textureRegions.get(ms.kindName() + "2");
								}

								if (state == GameState.SelectedCell && findMatchGroup(new Cell(x, y), matchGroups) != null) {
									ar = (AtlasRegion) textureRegions.get(ms.kindName() + "2");
								}
								if (ms.decor != null) {
									if (ms.special == 2) {
										ms.decor.setPosition((int) destX - 32, (int) destY + 9);
									} else if (ms.special == 3) {
										ms.decor.setPosition((int) destX + 5, (int) destY - 32);
									} else if (ms.special == 4) {
										ms.decor.setPosition((int) destX -  23, (int) destY -23);
									}

									ms.decor.draw();
								}
							}

							if(ms.isFalling()) {
								destY=destY-5;
								pred+=5;
							}

							if (ar != null) {
								spriteBatch.draw(ar, destX, destY, (float) (80 + aa), pred + 89);
							}
							int a = ms.charge;

							// Brew cells show their charge. During selection they show the
							// hitPoints that selectCell predicted instead, with an empty jar at 0.
							if (a > 0) {
								if (state != GameState.SelectedCell) {
									spriteBatch.draw((AtlasRegion) textureRegions.get("brew_full"), 5 + destX, 22 + destY);
									GlyphLayout pt = new GlyphLayout(brewFont, "" + a);
									brewFont.draw(spriteBatch, "" + a, 40 + destX - pt.width / 2, 47 + destY);
								} else {
									if (ms.hitPoints <= 0) {
										spriteBatch.draw((AtlasRegion) textureRegions.get("brew_empty"), 5 + destX, 22 + destY);
									} else {
										spriteBatch.draw((AtlasRegion) textureRegions.get("brew_full"), 5 + destX, 22 + destY);
									}
									a = ms.hitPoints;
									GlyphLayout pt = new GlyphLayout(brewFont, "" + a);
									brewFont.draw(spriteBatch, "" + a, 40 + destX - pt.width / 2, 47 + destY);
								}
							}

							if (ms.overlayState > 0) {
								if (board.hasChain(x, y)) {

									spriteBatch.draw((AtlasRegion) textureRegions.get("chain" + ms.chainLevel),
											destX, destY - 4, (float) (80 + aa), (float) (89 + aa));
								}

								if (ms.iceLevel > 0) {
									spriteBatch.draw((AtlasRegion) textureRegions.get("icon_ice" + ms.iceLevel),
											destX, destY - 4, (float) (80 + aa), (float) (89 + aa));
								}
							}

							if (board.isMonster(x, y) && ms.monsterLevel > 0) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("blood" + ms.monsterLevel), destX, destY);
							}
							if(ms.attachment!=null) {
								ms.attachment.setPosition((int)destX+55,(int)destY+55);
								ms.attachment.draw();
							}
						}

					}
				}
			}
		}

		// tutorial: dim the board and show only the cells of the current step
		if (level.hasSpecial && (state == GameState.Wait || state == GameState.SelectedCell)) {

			// The blur covers the whole 640 × 960 screen, and only the step's target and
			// highlighted cells are redrawn above it, so targetCells must be set while a tutorial
			// runs.
			spriteBatch.draw(blurRegion, 0, 0, 640, 960);

			for (int x = 0; x < board.columns; x++) {
				for (int y = 0; y < board.rows; y++) {

					if (!((highlightedCells.contains(new Cell(x, y)))||targetCells.contains(new Cell(x, y)))) {
						continue;
					}
					float destX = (x * 80 + boardOrigin.x);
					float destY = (y * 89 + boardOrigin.y);

					if (board.tileAt(x, y).isKind(CellKind.Hole)) {
						spriteBatch.draw((AtlasRegion) textureRegions.get("grass3"), destX, destY, 80, 89);
					} else {
						if (!board.tileAt(x, y).isKind(CellKind.locker)) {
							if (x % 2 == 0 && y % 2 == 0) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("grass1"), destX, destY);
							} else if (x % 2 == 1 && y % 2 == 1) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("grass1"), destX, destY);
							} else {
								spriteBatch.draw((AtlasRegion) textureRegions.get("grass2"), destX, destY);
							}
						}
						if (board.tileAt(x, y).cover == CellCover.icon_ice) {
							spriteBatch.draw((AtlasRegion) textureRegions.get("celltype" + board.tileAt(x, y).coverLevel),
									destX, destY, 80, 89);
						}

						if (state == GameState.SelectedCell) {
							if (highlightedCells.contains(new Cell(x, y))) {

								spriteBatch.draw(iconAtlas.findRegion("color2"),destX,destY,80,89);
							}
						}

					}
				}
			}

			if (state == GameState.SelectedCell) {
				if (selectedCells.size() > 1) {
					int selectionCount = selectedCells.size();

					for (int i = 1; i < selectionCount; i++) {
						Cell previousCell = (Cell) selectedCells.get(i - 1);
						Cell currentCell = (Cell) selectedCells.get(i);

						int textureIndex = frameIndex + i - 1;
						if (textureIndex >= connectSprites.size) {
							textureIndex = 0;
						}

						((Sprite) connectSprites.get(textureIndex)).setOrigin(19, 0);
						((Sprite) connectSprites.get(textureIndex)).setSize(38, 93);
						if (!(previousCell.col == currentCell.col)) {
							if (!(previousCell.row == currentCell.row)) {
								if (previousCell.col >= currentCell.col) {
									if (previousCell.row >= currentCell.row) {
										((Sprite) connectSprites.get(textureIndex)).setRotation(135);
									} else {
										((Sprite) connectSprites.get(textureIndex)).setRotation(45);
									}
								} else {
									if (previousCell.row >= currentCell.row) {
										((Sprite) connectSprites.get(textureIndex)).setRotation(-135);
									}

									else {
										((Sprite) connectSprites.get(textureIndex)).setRotation(-45);
									}
								}
								((Sprite) connectSprites.get(textureIndex)).setSize(38, 120);
							} else if (previousCell.col >= currentCell.col) {
								((Sprite) connectSprites.get(textureIndex)).setRotation(90);
							} else {
								((Sprite) connectSprites.get(textureIndex)).setRotation(-90);
							}
						} else if (previousCell.row >= currentCell.row) {
							((Sprite) connectSprites.get(textureIndex)).setRotation(-180);
						} else {
							((Sprite) connectSprites.get(textureIndex)).setRotation(0);
						}

						((Sprite) connectSprites.get(textureIndex))
								.setPosition(boardOrigin.x + 80 * (0.25f + previousCell.col),
										(0.4f + previousCell.row) * 89 + boardOrigin.y);
						((Sprite) connectSprites.get(textureIndex)).draw(spriteBatch);
					}
				}
			}

			for (int x = 0; x < board.columns; x++) {
				for (int y = 0; y < board.rows; y++) {

					if (!(targetCells.contains(new Cell(x, y))||highlightedCells.contains(new Cell(x, y)) )) {
						continue;
					}
					Cell2 ms = board.getTiles()[x][y];

					AtlasRegion ar;
					if (ms.isKind(CellKind.locker)) {
						ar = (AtlasRegion) textureRegions.get(ms.kindName() + ms.overlayState);
					} else {
						if (ms.iceLevel > 0) {
							ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_ice");
						} else {
							if (ms.overlayState > 0 && board.hasChain(x, y)) {
								ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_block");
							} else {
								ar = (AtlasRegion) textureRegions.get(ms.kindName());
							}
						}
					}

					float destX = (boardOrigin.x + x * 80);
					float destY = (boardOrigin.y + y * 89);

					if (!ms.isKind(CellKind.Hole)) {
						int pred = 0;
						float aa = 0;

						if (state == GameState.SelectedCell) {

							if (selectedCells.contains(new Cell(x, y))) {

								ar = (AtlasRegion) textureRegions.get(ms.kindName() + "_open");
								aa = 4;
								pred = 5;
								destY -= 5;
								destX -= 2;
							}

							if (ms.speed < 0.2f) {
								double cx = Easing.easeOut(ms.speed, 0, 6, 0.2f);
								double c2 = Math.round(cx);
								destX -= (int) (c2);
								destY += (int) (c2 * 2);

								pred -= (int) (c2 * 2);
								aa += (int) (c2 * 2);
							}
						}

						if (state == GameState.SelectedCell) {
							if (highlightedCells.size() > 0
									&& ((Cell) selectedCells.get(selectedCells.size() - 1)).isSameAs(new Cell(x, y))) {
								boomEffect.setPosition((int) destX - 23, (int) destY - 23);
								boomEffect.draw();
							}

							for (int sm = 0; sm < selectionMarkers.size(); sm++) {
								SpriteEffect marker = (SpriteEffect) selectionMarkers.get(sm);
								if (marker.position.isSameAs(new Cell(x, y))) {
									marker.draw();
								}
							}
						}

						if (state != GameState.SelectedCell || !selectedCells.contains(new Cell(x, y))) {

							if (ms.special>1&&!ms.done) {
								ar = (AtlasRegion) textureRegions.get(ms.kindName() + "2");
							}

							if (state == GameState.SelectedCell && findMatchGroup(new Cell(x, y), matchGroups) != null) {
								ar = (AtlasRegion) textureRegions.get(ms.kindName() + "2");
							}
							if (ms.decor != null) {
								if (ms.special == 2) {
									ms.decor.setPosition((int) destX - 32, (int) destY + 9);
								} else if (ms.special == 3) {
									ms.decor.setPosition((int) destX + 5, (int) destY - 32);
								} else if (ms.special == 4) {
									ms.decor.setPosition((int) destX -  23, (int) destY -23);
								}

								ms.decor.draw();
							}
						}

						if(ms.isFalling()) {
							destY=destY-5;
							pred+=5;
						}

						spriteBatch.draw(ar, destX, destY, 80 + aa, pred + 89);
						int a = ms.charge;

						if (a > 0) {
							if (state != GameState.SelectedCell) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("brew_full"), 5 + destX, 22 + destY);
								GlyphLayout pt = new GlyphLayout(brewFont, "" + a);
								brewFont.draw(spriteBatch, "" + a, 40 + destX - pt.width / 2, 47 + destY);
							} else {
								if (ms.hitPoints <= 0) {
									spriteBatch.draw((AtlasRegion) textureRegions.get("brew_empty"), 5 + destX, 22 + destY);
								} else {
									spriteBatch.draw((AtlasRegion) textureRegions.get("brew_full"), 5 + destX, 22 + destY);
								}
								a = ms.hitPoints;
								GlyphLayout pt = new GlyphLayout(brewFont, "" + a);
								brewFont.draw(spriteBatch, "" + a, 40 + destX - pt.width / 2, 47 + destY);
							}
						}

						if (ms.overlayState > 0) {
							if (board.hasChain(x, y)) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("chain" + ms.chainLevel),
										destX, destY - 4, 80 + aa, 89 + aa);
							}

							if (ms.iceLevel > 0) {
								spriteBatch.draw((AtlasRegion) textureRegions.get("icon_ice" + ms.iceLevel),
										destX, destY - 4, 80 + aa, 89 + aa);
							}
						}

						if (board.isMonster(x, y) && ms.monsterLevel > 0) {
							spriteBatch.draw((AtlasRegion) textureRegions.get("blood" + ms.monsterLevel), destX, destY);
						}
						if(ms.attachment!=null) {
							ms.attachment.setPosition((int)destX+55,(int)destY+55);
							ms.attachment.draw();
						}
					}

				}
			}

			// The hint panel sits at the step's tipPositions entry, whose col and row serve as
			// pixel x and y.
			Cell p = (Cell) level.tipPositions.get(level.tipStep);

			spriteBatch.draw(infoBackgroundRegion, p.col, p.row + 60f, 624, 228);

			spriteBatch.draw((TextureRegion) textureRegions.get(level.spriteNames.get(level.tipStep)), p.col + 54, p.row + 106);

			if (level.goalMode == GoalMode.Block && level.tipStep == 0) {
				spriteBatch.draw((AtlasRegion) textureRegions.get("chain1"), p.col + 54, p.row + 104);
			} else if (level.goalMode == GoalMode.Kill) {
				spriteBatch.draw((AtlasRegion) textureRegions.get("blood2"), p.col + 54, p.row + 104);
			} else if (level.goalMode == GoalMode.Brew) {
				spriteBatch.draw((AtlasRegion) textureRegions.get("brew_full"), p.col + 54 + 5, p.row + 106 + 22);
			}

			ArrayList ml = (ArrayList) level.hintLines.get(level.tipStep);

			// The first line's y depends on the line count: 2 lines start at 100, 3 at 94 and
			// others at 97, then lines are 25 px apart.
			int start = 97;
			if (ml.size() == 3) {
				start = 94;
			}
			if (ml.size() == 2) {
				start = 100;
			}

			// A smaller scale applies only to these lines and is set back to 1 afterwards, since
			// the font is shared.
			if (level.tipTextScale < 1) {
				instructionFont.getData().setScale(level.tipTextScale);
			}

			for (int x = 0; x < ml.size(); x++) {

				instructionFont.draw(spriteBatch, (CharSequence) (ml.get(x)), p.col + 216, p.row + start + x * 25);
			}
			if (level.tipTextScale < 1) {
				instructionFont.getData().setScale(1);
			}

			// Level 1's first step adds a second panel at the top.
			if (level.level == 1 && level.tipStep == 0) {
				spriteBatch.draw(infoBackgroundRegion, p.col, 40, 624, 228);

				spriteBatch.draw((TextureRegion) textureRegions.get("monster1"), p.col + 54, 86);

				spriteBatch.draw((TextureRegion) textureRegions.get("blood2"), p.col + 54, 86);

				instructionFont.getData().setScale(0.7f);
				instructionFont.draw(spriteBatch, "Your poor Pets are captured by ", p.col + 216, 74);
				instructionFont.draw(spriteBatch, "enemy.", p.col + 216, 96);
				instructionFont.draw(spriteBatch,  "Let's fight against the enemy!", p.col + 216, 120);
				instructionFont.draw(spriteBatch, "and rescue your Pets!", p.col + 216, 144);
				instructionFont.getData().setScale(1);
			}

			if (level.tapToContinue) {

				GlyphLayout scoreText = new GlyphLayout(scoreFont, "Tap to continue");
				scoreFont.draw(spriteBatch, "Tap to continue", (640 - scoreText.width) / 2, 710);
			}
		}

		levelFont.draw(spriteBatch, String.valueOf(level.level), 130, baseY);

		levelFont.getData().setScale(0.7f);

		levelFont.draw(spriteBatch, new String("" + displayedScore), 25, 30 + baseY);

		drawTimerBar(spriteBatch);

		int particleCount = particles.size();
		spriteBatch.setColor(new Color(1, 1, 1, 1f));
		for (int i = 0; i < particleCount; i++) {
			ParticleEffect effect = (ParticleEffect) particles.get(i);
			effect.draw(spriteBatch);
		}

		int messageCount = messages.size();
		for (int i = 0; i < messageCount; i++) {
			FloatingText message = (FloatingText) messages.get(i);
			message.draw();
		}

		// Finished effects are removed here, not in update. A popup turns into a floating number
		// and adds its delay; a wave tagged effect_score_popup adds its offsetY.
		int effectCount = effects.size();
		for (int i = 0; i < effectCount; i++) {

			if (((Animation) effects.get(i)).isFinished() == false) {
				((Animation) effects.get(i)).draw();
			} else {
				if (effects.get(i) instanceof SpriteEffect) {
					SpriteEffect se = (SpriteEffect) effects.get(i);
					if (se.kind == effect_score_popup) {
						messages.add(new FloatingText(game, getTypeFont(se.origin), "" + se.delay,
								40 + (boardOrigin.x + se.origin.col * 80),
								44 + (boardOrigin.y + se.origin.row * 89)));

						score += se.delay;
						comboScore = comboScore + se.delay;
					}
				} else if (effects.get(i) instanceof WaveAnimation) {
					WaveAnimation wave = (WaveAnimation) effects.get(i);
					if (wave.offsetX == effect_score_popup) {
						messages.add(new FloatingText(game, getTypeFont(wave.origin), "" + wave.offsetY,
								40 + (boardOrigin.x + wave.origin.col * 80),
								44 + (boardOrigin.y + wave.origin.row * 89)));

						score += wave.offsetY;
						comboScore = comboScore + wave.offsetY;
					}

				}
				effects.remove(i);
				i--;
				effectCount--;
			}

		}

		if (pointsPending || pointsReturning) {
			for (int i = 0; i < movingPoints.size(); i++) {
				((SpriteEffect) movingPoints.get(i)).draw();
			}
		}

		if (witchActive) {
			pointEffect.draw();
		}
	}

	/**
	 * The footer bar has three segments. Up to star1Score it fills 170 px, up to star2Score 340 px,
	 * and up to star3Score 512 px. Each width is the shown score over that star's score.
	 * Example: with two-star at 2000 and 1500 shown, the width is 340 × 1500 / 2000 = 255.
	 */
	private void drawTimerBar(final SpriteBatch batch) {

		// setRegionWidth crops the progress region, so each branch draws it at the computed width;
		// at exactly a star's score the fixed width is used.
		batch.draw(footerRegion, 64, 881, 512, 58);

		if (this.displayedScore < this.level.star1Score) {
			int width = (int) Math.round(170.0 * this.displayedScore / this.level.star1Score);
			this.footerProgressRegion.setRegionWidth(width);
			batch.draw(footerProgressRegion, 64, 881);
		} else if (this.displayedScore == this.level.star1Score) {
			this.footerProgressRegion.setRegionWidth(170);
			batch.draw(footerProgressRegion, 64, 881);
		} else if (this.displayedScore < this.level.star2Score) {
			int width = (int) Math.round(340.0 * this.displayedScore / this.level.star2Score);
			this.footerProgressRegion.setRegionWidth(width);
			batch.draw(footerProgressRegion, 64, 881);
		} else if (this.displayedScore == this.level.star2Score) {
			this.footerProgressRegion.setRegionWidth(340);
			batch.draw(footerProgressRegion, 64, 881);
		} else if (this.displayedScore < this.level.star3Score) {
			int width = (int) Math.round(512.0 * this.displayedScore / this.level.star3Score);
			this.footerProgressRegion.setRegionWidth(width);
			batch.draw(footerProgressRegion, 64, 881);
		} else {
			this.footerProgressRegion.setRegionWidth(512);
			batch.draw(footerProgressRegion, 64, 881);
		}
	}

	/**
	 * Draws the background of whichever panel belongs to the current state, if it has been built.
	 */
	@Override
	public void renderBackground() {
		SpriteBatch spriteBatch = game.getBatch();

		if (state == GameState.FinishGame && finishScreen != null) {
			finishScreen.renderBackground(spriteBatch);
		} else if (state == GameState.GameOver && gameOverScreen != null) {
			gameOverScreen.renderBackground(spriteBatch);
		} else if (state == GameState.PauseGame && pauseScreen != null) {
			pauseScreen.renderBackground(spriteBatch);
		} else if (state == GameState.Intro && introScreen != null) {
			introScreen.renderBackground(spriteBatch);
		}
	}

	/**
	 * Draws the current state's panel on top of the board; in the win state it also draws the win
	 * particles.
	 */
	@Override
	public void drawFrontOverlay() {
		SpriteBatch spriteBatch = game.getBatch();
		int particleCount = particles.size();

		if (state == GameState.FinishGame && finishScreen != null) {
			finishScreen.render(spriteBatch);
			// winParticles are drawn only over the win screen.
			particleCount = winParticles.size();

			for (int i = 0; i < particleCount; i++) {
				ParticleEffect effect = (ParticleEffect) winParticles.get(i);
				effect.draw(spriteBatch);
			}
		} else if (state == GameState.GameOver && gameOverScreen != null) {
			gameOverScreen.render(spriteBatch);
		} else if (state == GameState.PauseGame && pauseScreen != null) {
			pauseScreen.render(spriteBatch);
		} else if (state == GameState.Intro && introScreen != null) {
			introScreen.render(spriteBatch);
		}
	}

	/**
	 * Going back to Loading makes the next update wait on the asset manager and run show() again,
	 * which reloads the level.
	 */
	@Override
	public void hide() {
		state = GameState.Loading;
	}

	/**
	 * Drops references to assets and panels; the pause button loses its region.
	 */
	@Override
	public void dispose() {
		settings = null;
		scoreFont = null;
		matchSound = null;
		disSound = null;
		selectSound = null;
		lowerTimeSound = null;
		musicPlayer = null;
		blurRegion = null;
		pauseButton.setRegion(null);
		pauseScreen = null;
		gameOverScreen = null;
		introScreen = null;
		finishScreen = null;
	}

	/**
	 * Back pauses from Wait, resumes from the pause panel, and switches the game to "StateLevel"
	 * from the intro. It is ignored in every other state and always returns false.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Keys.BACK) {
			if (state == GameState.Wait) {

				pauseGame();
			} else if (state == GameState.PauseGame) {
				resumeGame();
			} else if (state == GameState.Intro) {
				game.setState("StateLevel");
			}
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	/**
	 * Resets per-level state and loads the level stored under "CurrentLevel", or 1 when absent.
	 * level is loaded before the board, which takes it as input. Timed mode follows from
	 * timeLimit, and music and effects from the settings. It ends in Intro with a fresh intro
	 * panel.
	 */
	public void initLevel() {
		messages.clear();
		paused = false;
		effects.clear();
		selectedCells.clear();
		highlightedCells.clear();
		comboCount = 0;
		comboScore = 0;
		settings = Gdx.app.getPreferences("Settings");

		pointsPending = false;
		pointsReturning = false;
		witchActive = false;
		splashShown = false;
		lowTimeTimer = 0;
		witchSpawnCount = 0;
		int lvIndex = settings.getInteger("CurrentLevel", 1);
		comboScore = 0;
		moveInterval = 0.2f;
		timedMode = false;
		level.loadLevel(game, lvIndex);
		comboTimer3=-1;
		comboTimer2=-1;
		comboTimer1=-1;
		beatTimer=0;
		score = 0;
		displayedScore = 0;
		stateTimer = 0;
		animFrameTimer=0;
		board.loadLevel(level);
		if (level.timeLimit > 0) {
			timedMode = true;
		}
		timeLeft = level.timeLimit;
		movesLeft = level.moveLimit;
		paused = false;
		introScreen = new LevelIntroScreen(game, this, level);
		state = GameState.Intro;
		musicEnabled = settings.getBoolean("Music", true);
		setMusicPlaying(true);
		lowTimePlaying = false;
		lowerTimeSound.stop();
		effectsEnabled = settings.getBoolean("Effect", true);
		missionComplete = false;

		if (level.hasSpecial) {
			MatchList tempList = (MatchList) level.shapeGroups.get(level.tipStep);
			// A fresh copy, so clearing targetCells never empties level.shapeGroups.
			targetCells = new MatchList();
			if (tempList.size() > 0) {
				targetCells.addAll(tempList.subList(0, tempList.size()));
			}
		}
		pauseScreen = null;
		gameOverScreen = null;
		finishScreen = null;
	}

	/**
	 * Restores the state saved by pauseGame after re-reading the sound settings and restarting the
	 * music.
	 */
	public void resumeGame() {
		paused = true;
		musicEnabled = settings.getBoolean("Music", true);
		effectsEnabled = settings.getBoolean("Effect", true);
		setMusicPlaying(true);
		state = previousState;
		pauseScreen = null;
	}

	/**
	 * Plays one sound per CellState, and nothing when effects are off. LowerTime also sets
	 * lowTimePlaying, so updateLowTimeSound does not start it again.
	 */
	private void playEffect(CellState state) {
		if (effectsEnabled) {

			switch (state) {
			case None:
				break;
			case Fall:
				fallSound.play();
				break;
			case Select:
				selectSound.play();
				break;
			case Match:
				matchSound.play();
				break;
			case Disappear:
				disSound.play();
				break;
			case Explostion:
				explosionSound.play();
				break;
			case Thunder:
				thunderSound.play();
				break;
			case LowerTime:
				lowerTimeSound.loop();
				lowerTimeSound.play();
				lowTimePlaying = true;
				break;

			case Special:
				specialSound.play();
				break;
			case Complete:
				completeSound.play();
				break;
			case Coin:
				coinSound.play();
				break;
			case Screaming:

				screamingSound.play();
				break;
			case Yeah:
				yeahSound.play();
				break;

			case Die:
				screamingDieSound.play();
				break;

			case WitchEffect:
				matchSound.play();
				break;
			case LetGo:
				letGoSound.play();
				break;
			case Break:
				breakSound.play();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A touch goes to the first match, in this order: the panel for the current state, a tutorial
	 * tap, the pause button (not in tutorials), then the board. A chain starts only in Wait on a
	 * matchable cell, and any board touch resets the hint timer.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if (button == Buttons.LEFT) {
			touchPoint.x = x;
			touchPoint.y = y;
			game.unproject(touchPoint);

			if (state == GameState.FinishGame && finishScreen != null) {
				finishScreen.onTouch((int) touchPoint.x, (int) touchPoint.y);
			} else if (state == GameState.GameOver && gameOverScreen != null) {
				gameOverScreen.handleTouch((int) touchPoint.x, (int) touchPoint.y);
			} else if (state == GameState.PauseGame && pauseScreen != null) {
				pauseScreen.onTouch((int) touchPoint.x, (int) touchPoint.y);
			} else if (state == GameState.Intro && introScreen != null) {
				introScreen.handleTouch((int) touchPoint.x, (int) touchPoint.y);
			} else if (level.hasSpecial && level.tapToContinue) {

				level.tipStep++;

				if (level.tipStep < level.shapeGroups.size()) {

					targetCells.clear();
					MatchList tempList = (MatchList) level.shapeGroups.get(level.tipStep);
					targetCells = new MatchList();
					if (tempList.size() > 0) {
						targetCells.addAll(tempList.subList(0, tempList.size()));
					}

				} else {
					level.hasSpecial = false;
				}

			} else if (pauseButton.isHit((int) touchPoint.x, (int) touchPoint.y) && !level.hasSpecial) {
				pauseGame();
				playEffect(CellState.Select);
			} else if (isInsideBoard((int) touchPoint.x, (int) touchPoint.y)) {
				if (state == GameState.Wait) {
					Cell cell = screenToCell((int) touchPoint.x, (int) touchPoint.y);
					if (board.isMatchable(cell.col, cell.row)) {
						selectCell(cell);
						state = GameState.SelectedCell;
					}
				}
				idleTimer = 0;
			}
		}
		return false;
	}

	/**
	 * While a chain is active, each drag point is offered to selectCell, which ignores cells that
	 * cannot extend or trim the chain.
	 */
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		touchPoint.x = x;
		touchPoint.y = y;
		game.unproject(touchPoint);

		if (state == GameState.SelectedCell) {

			selectCell(screenToCell((int) touchPoint.x, (int) touchPoint.y));
		}
		return false;
	}

	/**
	 * The release point is offered to selectCell first. A chain of 1 or 2 cells is dropped. Three
	 * or more spends a move and starts DisappearingGems with stateTimer = animTime, so it fires at
	 * once. In a tutorial without tapToContinue, the chain must have as many cells as the step's
	 * targets.
	 */
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if (button == Buttons.LEFT) {
			touchPoint.x = x;
			touchPoint.y = y;
			game.unproject(touchPoint);
			if (state == GameState.SelectedCell) {

				selectCell(screenToCell((int) touchPoint.x, (int) touchPoint.y));

				if (!level.hasSpecial || level.tapToContinue) {

					if (selectedCells.size() <= 2) {
						selectedCells.clear();
						state = GameState.Wait;
					} else {
						movesLeft--;
						stateTimer = animTime;
						board.restoreCharges();
						state = GameState.DisappearingGems;

					}
				} else {
					if (selectedCells.size() != targetCells.size()) {
						selectedCells.clear();
						highlightedCells.clear();
						state = GameState.Wait;
					} else {
						movesLeft--;
						stateTimer = animTime;
						board.restoreCharges();
						state = GameState.DisappearingGems;
					}
				}

				selectionMarkers.clear();

			}
		}
		return false;
	}

	/**
	 * Extends or trims the chain with source, then recomputes the preview. source must be on the
	 * board, among the tutorial targets when one runs, and matchable. It must also differ from the
	 * current last cell and be adjacent to it with the same kind. A cell already in the chain
	 * trims the chain back to that cell.
	 */
	private void selectCell(Cell source) {

		Cell best;
		if (source.col < 0 || source.col >= board.columns) {
			return;
		}
		if (source.row < 0 || source.row >= board.rows) {
			return;
		}
		if (level.hasSpecial) {
			if (!targetCells.contains(source)) {
				return;
			}
		}
		Cell other = null;
		if (selectedCells.size() > 0) {
			other = (Cell) selectedCells.get(selectedCells.size() - 1);
		} else {
			if (!board.isMatchable(source.col, source.row)) {
				return;
			}
		}
		if (other == null || !other.isSameAs(source)) {

		} else {
			return;
		}
		if (other != null) {
			if (!areAdjacent(other, source)) {
				return;
			}
		}

		if (!board.isMatchable(source.col, source.row)) {
			return;
		}

		if (selectedCells.contains(source)) {
			int idx = selectedCells.indexOf(source);
			// Backtracking: with chain A, B, C, D, dragging back onto B removes D and C and zeroes
			// their speed.
			for (int i = selectedCells.size() - 1; i > idx; i--) {

				board.tileAt(((Cell) selectedCells.get(i)).col, ((Cell) selectedCells.get(i)).row).speed = 0;

				selectedCells.remove(i);
			}
			playEffect(CellState.Select);
		} else {
			board.tileAt(source.col, source.row).speed = 0;
			selectedCells.add(source);
			playEffect(CellState.Select);
		}
		int n = 1;

		// every sixth selected cell gets a marker
		while (selectedCells.size() > n * 6) {
			best = (Cell) selectedCells.get(n * 6);
			if (selectionMarkers.size() < n) {
				SpriteEffect marker = new SpriteEffect(game, mainAtlas, "special",

						(int) boardOrigin.x + best.col * 80 - 24, (int) boardOrigin.y + best.row * 89 - 22, 0.3f);
				marker.position = best;
				selectionMarkers.add(marker);
			}

			else {

				SpriteEffect marker = (SpriteEffect) selectionMarkers.get(n - 1);
				if (!marker.position.isSameAs(best)) {
					marker.position = best;
					marker.setPosition((int) boardOrigin.x + best.col * 80 - 24, (int) boardOrigin.y + best.row * 89 - 22);

				}
			}
			n++;

		}

		int sm = selectionMarkers.size();
		for (int sc = sm - 1; sc >= n - 1; sc--) {
			selectionMarkers.remove(sc);
		}

		highlightedCells.clear();
		matchGroups.clear();

		hasExplosion = false;
		hasThunderV = false;
		hasThunderH = false;
		board.saveCharges();
		// Two horizontal specials in one chain also set the vertical flag, and two verticals also
		// set the horizontal one, so a doubled bolt fires as a cross. Example: specials 2 and 2 in
		// the chain give both hasThunderH and hasThunderV.
		for (Cell o : (Iterable<Cell>) selectedCells) {
			if (board.tileAt(o.col, o.row).special == 2) {
				if (hasThunderH) {
					hasThunderV = true;
				}
				hasThunderH = true;
			} else if (board.tileAt(o.col, o.row).special == 3) {
				if (hasThunderV) {
					hasThunderH = true;
				}
				hasThunderV = true;
			} else if (board.tileAt(o.col, o.row).special == 4) {
				hasExplosion = true;
			}

			// Brew prediction: a chain cell with charge shows charge minus chain length, not below
			// 0. Example: charge 5 in a 3-cell chain shows 2.
			if(board.tileAt(o.col, o.row).charge>0) {
				if(board.tileAt(o.col, o.row).charge-selectedCells.size()<0) {
					board.tileAt(o.col, o.row).hitPoints=0;
				}
				else {
					board.tileAt(o.col, o.row).hitPoints=board.tileAt(o.col, o.row).charge-selectedCells.size();
				}
			}
		}

		if (!(hasThunderH || hasThunderV || hasExplosion)) {
			return;
		}

		// Every chain special fires from the chain's last cell, so all their slots use that cell.
		Cell last = (Cell) selectedCells.get(selectedCells.size() - 1);

		if (hasThunderH) {
			matchGroups.add(new CellSlot(last, 2));
		}
		if (hasThunderV) {
			matchGroups.add(new CellSlot(last, 3));
		}
		if (hasExplosion) {
			matchGroups.add(new CellSlot(last, 4));
		}

		// specials hit by other specials are appended and processed in the same loop
		for (int i = 0; i < matchGroups.size(); i++) {
			CellSlot cs = (CellSlot) matchGroups.get(i);

			// A horizontal sweep covers the whole row and queues any special met on it as
			// vertical, while a vertical sweep queues horizontals. An explosion covers the eight
			// in-board neighbours and keeps their own kind. highlightedCells and containsCell keep
			// a cell from being queued twice, and each newly covered brew loses 5 predicted
			// points, not below 0.
			if (cs.special == 2) {
				for (int col = 0; col < board.columns; col++) {
					Cell k = new Cell(col, cs.cell.row);

					if (highlightedCells.contains(k)) {
						continue;
					}
					highlightedCells.add(k);
					if (board.tileAt(col, cs.cell.row).special > 1) {
						if (!containsCell(k, matchGroups)) {
							if (!selectedCells.contains(k)) {
								matchGroups.add(new CellSlot(new Cell(col, cs.cell.row), 3));
							}
						}
					}

					if(board.tileAt(col, cs.cell.row).charge>0) {
						if(board.tileAt(col, cs.cell.row).hitPoints-5<0) {
							board.tileAt(col, cs.cell.row).hitPoints=0;
						}
						else {
							board.tileAt(col, cs.cell.row).hitPoints=board.tileAt(col, cs.cell.row).hitPoints-5;
						}
					}
				}
			} else if (cs.special == 3) {
				for (int row = 0; row < board.rows; row++) {
					Cell k = new Cell(cs.cell.col, row);
					if (highlightedCells.contains(k)) {
						continue;
					}
					highlightedCells.add(k);
					if (board.tileAt(cs.cell.col, row).special > 1) {
						if (!containsCell(k, matchGroups)) {
							if (!selectedCells.contains(k)) {
								matchGroups.add(new CellSlot(new Cell(cs.cell.col, row), 2));
							}
						}
					}
					if(board.tileAt(cs.cell.col, row).charge>0) {
						if(board.tileAt(cs.cell.col, row).hitPoints-5<0) {
							board.tileAt(cs.cell.col, row).hitPoints=0;
						}
						else {
							board.tileAt(cs.cell.col, row).hitPoints=board.tileAt(cs.cell.col, row).hitPoints-5;
						}
					}
				}
			} else if (cs.special == 4) {

				for (int col = cs.cell.col - 1; col <= cs.cell.col + 1; col++) {
					for (int row = cs.cell.row - 1; row <= cs.cell.row + 1; row++) {

						Cell k = new Cell(col, row);

						if (col == cs.cell.col && row == cs.cell.row) {
							continue;
						}
						if (col < 0 || col >= board.columns || row < 0 || row >= board.rows) {
							continue;
						}
						if (highlightedCells.contains(k)) {
							continue;
						}

						highlightedCells.add(k);

						if (board.tileAt(col, row).special > 1) {
							if (!containsCell(k, matchGroups)) {
								if (!selectedCells.contains(k)) {

									matchGroups.add(new CellSlot(new Cell(col, row), board.tileAt(col, row).special));
								}
							}
						}

						if(board.tileAt(col, row).charge>0) {
							if(board.tileAt(col, row).hitPoints-5<0) {
								board.tileAt(col, row).hitPoints=0;
							}
							else {
								board.tileAt(col, row).hitPoints=board.tileAt(col, row).hitPoints-5;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Any of the eight neighbours counts, diagonals included, if both tiles are the same kind.
	 */
	private boolean areAdjacent(Cell a, Cell z) {
		int distX = Math.abs(a.col - z.col);
		int distY = Math.abs(a.row - z.row);

		if ((distX == 0 || distX == 1) && (distY == 0 || distY == 1)) {
			if (board.tileAt(a.col, a.row).sameKindAs(board.tileAt(z.col, z.row))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Integer division truncates toward zero, so offsets from -79 to 79 px all give 0.
	 * selectCell's bounds test rejects only results below 0 or past the edge.
	 */
	private Cell screenToCell(int x, int y) {
		int xx = (x - (int) boardOrigin.x) / 80;
		int yy = (y - (int) boardOrigin.y) / 89;
		return new Cell(xx, yy);
	}

	/**
	 * The bounds are strict, so a touch exactly on the board's edge counts as outside.
	 */
	private boolean isInsideBoard(int x, int y) {
		if (x <= boardOrigin.x) {
			return false;
		}

		if (x >= boardOrigin.x + (board.columns * 80)) {
			return false;
		}

		if (y <= boardOrigin.y) {
			return false;
		}

		if (y >= boardOrigin.y + (board.rows * 89)) {
			return false;
		}
		return true;
	}

	/**
	 * Matches by coordinates, not by object identity.
	 */
	private boolean containsCell(Cell k, List m) {
		CellSlot cs;
		int t = m.size();
		for (int y = 0; y < t; y++) {
			cs = (CellSlot) m.get(y);

			if (cs.cell.col == k.col && cs.cell.row == k.row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first slot at k's coordinates, or null when there is none.
	 */
	private CellSlot findMatchGroup(Cell k, List m) {
		CellSlot cs;
		int t = m.size();
		for (int y = 0; y < t; y++) {
			cs = (CellSlot) m.get(y);

			if (cs.cell.col == k.col && cs.cell.row == k.row) {
				return cs;
			}
		}
		return null;
	}

}
