/*
 * A SurfaceView that draws a scrolling hex-tile exploration map and its sprites from its own
 * background thread. Callers register sprites into numbered slots, where a higher slot is drawn
 * later, set the slot numbers for hexagons, dragon and loading icon, then call initEngine.
 * initEngine loads the scaled terrain, fog and object bitmaps and builds a MapNavigator, which
 * owns the grid. restart starts the loop. While loop is true, run sleeps in 50 ms steps until
 * requestUpdate is called. It then accumulates elapsed time and advances sprite frames once per
 * framePeriod. It moves the player through the engine, draws, and finally applies the request
 * flags that other methods set, such as positionReset and bitmapsRequested. State is shared across
 * threads through these flags and the static offsetX and offsetY arrays.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

@SuppressLint("WrongCall")
public class ExploreCustomView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
	/**
	 * Static, so every instance of this view shares one pair of offset arrays. They are filled by
	 * computeScreenPositions and computeDeltas and read when tiles and delta-mode sprites are
	 * drawn. Index 0 is reset to 0 on a position reset, and selectedRow picks the entry that is
	 * saved or restored.
	 */
	public static float[] offsetX = new float[10];
	public static float[] offsetY = new float[10];

	/**
	 * Sets up hardware layering and puts the surface above the window. It registers for surface
	 * callbacks and starts at 30 fps, so framePeriod is Math.round(33.33) = 33 ms.
	 */
	public ExploreCustomView(Context context) {
		super(context);
		// let the system know we intend to draw directly.
		this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		this.context = context;
		this.setZOrderOnTop(true);

		// set up the SurfaceHolder object we need for interacting with the screen
		holder = this.getHolder();
		// The callback methods are empty, so surface creation and destruction never start or stop
		// the thread; run checks holder.getSurface().isValid() instead.
		holder.addCallback(this);

		// if we need to change the FPS, it can be done through a function call!
		baseFps = 30;
		this.framePeriod = Math.round(1000f / baseFps);

		zoomLevels[0] = 1f;

		cooldown = 0;
	}

	/**
	 * Same setup as the one-argument constructor, used when the view is inflated with XML
	 * attributes.
	 */
	public ExploreCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// let the system know we intend to draw directly.
		this.setLayerType(LAYER_TYPE_HARDWARE, null);

		this.context = context;
		this.setZOrderOnTop(true);

		// set up the SurfaceHolder object we need for interacting with the screen
		holder = this.getHolder();
		holder.addCallback(this);

		// if we need to change the FPS, it can be done through a function call!
		baseFps = 30;
		this.framePeriod = Math.round(1000f / baseFps);
		zoomLevels[0] = 1f;

		cooldown = 0;
	}

	/**
	 * This sets baseFps to 10 and recomputes framePeriod from it. setBaseFPS recomputes both.
	 * recycleBitmaps at the start needs engine to be set.
	 */
	private void resetVariables() {
		Log.v("Resetting variables", "true");
		this.recycleBitmaps();
		loop = false;
		drawing = true;
		redrawRequested = false;
		updateRequested = false;
		background = null;
		random = null;
		// Slots are emptied but the array keeps its length, and the new animator is sized to match
		// it.
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		spriteManager = new SpriteAnimator2(sprites.length);
		smoothedFrameTime = 0;
		accumulatedTime = 0;
		lagTime = 0;
		lastTime = 0;
		currentTime = 0;
		baseFps = 10;
		framePeriod = Math.round(1000f / baseFps);
		maxSpriteIndex = 0;
		totalTime = 0;
		layerCount = 13;
		elapsedSinceTick = 0;
		dragonZ = 0;
		backgroundZ = 0;
		// These stay null after a reset until their setters are called again.
		guiZ = null;
		foodZ = null;
		effectsZ = null;
		layoutRequested = false;
		terrainRefreshRequested = false;

	}

	/**
	 * loop is set before start so the new thread's while condition sees true; the view itself is
	 * the Runnable.
	 */
	private void startThread() {
		loop = true;
		thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	/**
	 * Runs on the loop thread when bitmapsRequested is set, so engine and hexagonZ must already
	 * exist. Each visible hexagon sprite first gets the plains tile in frames 0 to 2 and a fog
	 * tile in frames 3 and 4. Then the terrain, cross-terrain, food and fog sets are loaded again
	 * and handed to the grid manager, and the grid is relaid around the player's target.
	 */
	private void loadBitmaps(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inScaled = false;
		options.inMutable = false;
		ImageLoader loader = new ImageLoader();
		final BitmapScaler scaler = new BitmapScaler();

		int emptyId = getResources().getIdentifier("explore_terrain_plains_1", "drawable", StartScreen.packageName);
		Bitmap emptyTile = loader.loadBitmap(emptyId, options.inDither, options.inScaled, scale, scale, "PC", false);
		int emptyFogId = getResources().getIdentifier("explore_terrain_fog_1", "drawable", StartScreen.packageName);
		Bitmap emptyFogTile = loader.loadBitmap(emptyFogId, options.inDither, options.inScaled, scale, scale, "PC", false);
		for (int x = 0; x < engine.gridManager.gridSize.x; x++) {
			for (int y = 0; y < engine.gridManager.gridSize.y; y++) {
				sprites[hexagonZ[x][y]].replaceFrame(0, emptyTile);
				sprites[hexagonZ[x][y]].replaceFrame(1, emptyTile);
				sprites[hexagonZ[x][y]].replaceFrame(2, emptyTile);
				sprites[hexagonZ[x][y]].replaceFrame(3, emptyFogTile);
				sprites[hexagonZ[x][y]].replaceFrame(4, emptyFogTile);
			}
		}

		//First we load all tile bitmaps, then we'll map the tiles to currently displayed hexagons,otherwise we'll try to pick bmp's from unloaded grid locations
		sprites[dragonZ].setImageWithLayout("explore_dragon", false, false, 320 * scale, 80 * scale, "DP", true);
		// The dragon sheet is 320·scale wide and 80·scale tall; setSpriteFrame passes 4 to
		// setColumns.
		this.setSpriteFrame(4, dragonZ);
		this.setSpriteOffset(dragonZ, (int) (80 * scale), (int) (80 * scale));

		final SharedPreferences storedInfo = context.getSharedPreferences("StoredInfo", 0);
		// Index 0, "default", is never loaded because the biome loop starts at 1.
		String[] terrainName = {"default","dirt","plains","mountains","snow","water"};

		Bitmap[][] bitmapArray = new Bitmap[10][10];
		Bitmap[] crossBitmapArray = new Bitmap[100];
		Bitmap[] foodBitmapArray = new Bitmap[100];
		Bitmap[] fogBitmapArray = new Bitmap[64];
		Log.v("BaseBitmapsCreated","true");

		//for each biome type
		for (int i = 1; i < 6; i++) {
			for (int j = 1; j < 6; j++) {
				int biomeId = getResources().getIdentifier("explore_terrain_" + terrainName[i] +"_" + j, "drawable", StartScreen.packageName);

				//convert it to bitmap
				Bitmap bitmap = loader.loadBitmap(biomeId, options.inDither, options.inScaled, scale, scale, "PC",false);

				//and add to given biome
				bitmapArray[i][j] = bitmap;
				// Rows 0 and 6 to 9 are overwritten on every biome pass, so they end up holding
				// the last biome's images. For example, bitmapArray[0][3] is
				// explore_terrain_water_3.
				bitmapArray[0][j] = bitmap;
				bitmapArray[6][j]=bitmap;
				bitmapArray[7][j]=bitmap;
				bitmapArray[8][j]=bitmap;
				bitmapArray[9][j]=bitmap;
			}
		}

		//for each crossterrain type
		for (int i = 51; i < 127; i++) {
			int biomeId = getResources().getIdentifier(storedInfo.getString("crossterrain" + String.valueOf(i), "explore_terrain_dirt_n_ne_nw"), "drawable", StartScreen.packageName);
			Bitmap bitmap = loader.loadBitmap(biomeId, options.inDither, options.inScaled, scale, scale, "PC",false);
			crossBitmapArray[i - 51] = bitmap;
		}
		for (int i = 0; i < 10; i++) {
			int foodId = getResources().getIdentifier(storedInfo.getString("explore_object_food_image" + String.valueOf(i), "worldfood_102001"), "drawable", StartScreen.packageName);
			// Food icons are drawn smaller than tiles; with scale 3 they are loaded at 2.
			Bitmap bitmap = loader.loadBitmap(foodId, options.inDither, options.inScaled, scale / 1.5f, scale / 1.5f, "PC",false);
			foodBitmapArray[i] = bitmap;
		}

		// Sixty-four fog edge images, read from keys fog0 to fog63 with a default name for missing
		// keys.
		for (int i = 0; i < 64; i++) {
			int fogId = getResources().getIdentifier(storedInfo.getString("fog" + String.valueOf(i), "explore_terrain_fog_n_ne_nw"), "drawable", StartScreen.packageName);
			Bitmap bitmap = loader.loadBitmap(fogId, options.inDither, options.inScaled, scale, scale, "PC",false);
			fogBitmapArray[i] = bitmap;
		}
		engine.gridManager.edgeBitmaps = fogBitmapArray;
		engine.gridManager.terrainBitmaps = bitmapArray;

		engine.gridManager.featureBitmaps = crossBitmapArray;
		engine.gridManager.worldBitmaps = foodBitmapArray;

		// Hex size is read from the hexagon sprite whose frames were just replaced, so it matches
		// the freshly loaded tile size.
		engine.gridManager.hexWidth = Math.round(sprites[hexagonZ[0][0]].getWidth2());
		engine.gridManager.hexHeight = Math.round(sprites[hexagonZ[0][0]].getHeight2());

		// This order is also used on a position reset: lay out the tiles, compute offsets around
		// the target, then apply terrain, world images and overlays.
		engine.gridManager.layoutTiles(sprites);
		engine.gridManager.computeScreenPositions(offsetX, offsetY, engine.player.target);
		engine.gridManager.refreshTiles(sprites, engine.terrain);
		engine.gridManager.updateWorldImages(sprites);
		engine.gridManager.updateOverlayImages(sprites);

	}

	/**
	 * Uses -1 in pendingPoint so that the next loop pass keeps the current target and does not
	 * clear the path. It only re-centres, and resyncs gridPosition from offset.
	 */
	public void resetCursorPosition() {
		positionReset = true;
		resetPositions = false;
		pendingPoint.x = -1;
		pendingPoint.y = -1;
		engine.player.gridPosition.x = engine.player.offset.x;
		engine.player.gridPosition.y = engine.player.offset.y;
	}

	/**
	 * run decrements pauseFrames after each drawn tick and sets idle once it drops below 1. For
	 * example, pauseFrames(3) keeps idle false for three drawn ticks.
	 */
	public void pauseFrames(int fpsSum) {
		//the idea is that while we have frames to show, we won't update nor change anything, because the game isn't paused
		//the number taken as a parameter means, how many frames we wanna show, without change, useful for example to pause function and boost speed to max or just to play animation quickly
		idle = false;
		pauseFrames = fpsSum;
	}

	public void setSpriteFrame(int frameIndex, int setSpriteIndex) {
		sprites[setSpriteIndex].setColumns(frameIndex);
	}

	public void setSpritePosition(int spriteIndex, int x, int y) {
		sprites[spriteIndex].setAllSize(x, y);
	}

	/**
	 * The retarget is deferred to the loop thread. When resetPos is true, the next pass also sets
	 * the first 20 pathCells entries to -1. This reads engine.player, so it needs initEngine
	 * first.
	 */
	public void setTargetPoint(int properX, int properY, boolean resetPos) {
		positionReset = true;
		resetPositions = resetPos;
		pendingPoint.x = properX;
		pendingPoint.y = properY;
		engine.player.gridPosition.x = engine.player.offset.x;
		engine.player.gridPosition.y = engine.player.offset.y;
	}

	/**
	 * maxSpriteIndex only grows, and the second drawing pass in onDraw runs up to it inclusive, so
	 * a sprite above it is never drawn.
	 */
	public void addSprite(int spriteSlot, Bitmap bmp, int containers, int cellHeight) { //In order to draw any Sprites it is necessary to first assign it a slot
		sprites[spriteSlot] = new AnimatedSprite(bmp, containers, cellHeight);
		sprites[spriteSlot].setSelectedIndex(spriteSlot);
		if (spriteSlot > maxSpriteIndex) {
			maxSpriteIndex = spriteSlot;
			spriteManager.setCount(maxSpriteIndex);
		}
	}

	public void addNamedSprite(int spriteNumber, String newName, int column, int specialEffect) {
		createNamedSprite(spriteNumber, newName, column, specialEffect);
	}

	public void addConfiguredSprite(int spriteNumber, String bmpname, boolean xFlip, boolean yFlip, int column, int frames, float width, float height, String offset, boolean setupfixedSpeed) {
		sprites[spriteNumber] = new AnimatedSprite(bmpname, xFlip, yFlip, column, frames, width, height, offset, setupfixedSpeed);
		sprites[spriteNumber].setSelectedIndex(spriteNumber);
		if (spriteNumber > maxSpriteIndex) {
			maxSpriteIndex = spriteNumber;
			spriteManager.setCount(maxSpriteIndex);
		}
	}

	public void setSpriteFilter(ColorMatrixColorFilter newFilter, int spriteNumber) {
		sprites[spriteNumber].setColorFilterAll(newFilter);
	}

	/**
	 * Must run after setHexagonsZpos, setDragonZpos and setHandler, because those values are
	 * passed into the MapNavigator constructor. The loop touches engine only after initialized
	 * becomes true at the end.
	 */
	public void initEngine(Point size, float pickedScale, Point startingPoint, byte[][][] setupTerrain, Point centered, ServerConnection setupEngine, boolean[][] newVisibleCells) {
		scale = pickedScale;
		final SharedPreferences storedInfo = context.getSharedPreferences("StoredInfo", 0);
		String[] terrainName = {"default","dirt","plains","mountains","snow","water"};

		Bitmap[][] bitmapArray = new Bitmap[10][10];
		Bitmap[][] subBitmapArray = new Bitmap[12][50];
		Bitmap[] crossBitmapArray = new Bitmap[100];
		Bitmap[] foodBitmapArray = new Bitmap[100];
		Bitmap[] specialBitmapArray = new Bitmap[2];
		Bitmap[] fogBitmapArray = new Bitmap[64];

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inScaled = false;
		options.inMutable = false;
		ImageLoader loader = new ImageLoader();
		final BitmapScaler scaler = new BitmapScaler();

		Log.v("BaseBitmapsCreated","true");
		//first go through all terrain types
		for (int i = 1; i < 6; i++) {
			for (int j = 1; j < 6; j++) {
				int biomeId = getResources().getIdentifier("explore_terrain_" + terrainName[i] +"_" + j, "drawable", StartScreen.packageName);
				Bitmap bitmap = loader.loadBitmap(biomeId, options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
				bitmapArray[i][j] = bitmap;
				bitmapArray[0][j] = bitmap;
				bitmapArray[6][j]=bitmap;
				bitmapArray[7][j]=bitmap;
				bitmapArray[8][j]=bitmap;
				bitmapArray[9][j]=bitmap;
			}
		}
		// For i = 2, 5, 8 or 11, four images subterrain_i_2 to subterrain_i_5 fill slots 2 to 5
		// one each. For any other i, eight images fill four slots each. For example, j = 7 loads
		// subterrain_i_30 into slots 30 to 33. Slots 0 and 1 and slots above 33 stay null.
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 8; j++) {
				if ((i == 2 || i == 5 || i == 8 || i == 11)) {
					if (j < 4) {
						Bitmap bitmap = loader.loadBitmap(getResources().getIdentifier("subterrain_" + i + "_" + (j + 2), "drawable", StartScreen.packageName), options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
						subBitmapArray[i][j + 2] = bitmap;
					}
				} else {
					String name = "subterrain_" + i + "_" + (2 + (j * 4));
					int id = getResources().getIdentifier(name, "drawable", StartScreen.packageName);
					Log.v("BMPname", String.valueOf(name));
					Bitmap bitmap = loader.loadBitmap(id, options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
					subBitmapArray[i][2 + (j * 4)] = bitmap;
					subBitmapArray[i][3 + (j * 4)] = bitmap;
					subBitmapArray[i][4 + (j * 4)] = bitmap;
					subBitmapArray[i][5 + (j * 4)] = bitmap;
				}
			}
		}
		for (int i = 51; i < 127; i++) {
			int biomeId = getResources().getIdentifier(storedInfo.getString("crossterrain" + String.valueOf(i), "explore_terrain_dirt_n_ne_nw"), "drawable", StartScreen.packageName);
			Bitmap bitmap = loader.loadBitmap(biomeId, options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
			crossBitmapArray[i - 51] = bitmap;
		}
		for (int i = 0; i < 10; i++) {
			int foodId = getResources().getIdentifier(storedInfo.getString("explore_object_food_image" + String.valueOf(i), "worldfood_102001"), "drawable", StartScreen.packageName);
			Bitmap bitmap = loader.loadBitmap(foodId, options.inDither, options.inScaled, pickedScale / 1.5f, pickedScale / 1.5f, "PC",false);
			foodBitmapArray[i] = bitmap;
		}

		// Slot 10 comes right after the ten regular foods and is loaded a little larger, at scale
		// / 1.25 instead of / 1.5.
		Bitmap unknownFoodBitmap = loader.loadBitmap(getResources().getIdentifier("explore_object_food_unknown", "drawable", StartScreen.packageName), options.inDither, options.inScaled, pickedScale / 1.25f, pickedScale / 1.25f, "PC",false);
		foodBitmapArray[10] = unknownFoodBitmap;
		Bitmap unknownBitmap = loader.loadBitmap(getResources().getIdentifier("explore_object_npc_unknown", "drawable", StartScreen.packageName), options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
		specialBitmapArray[0] = unknownBitmap;
		unknownBitmap = loader.loadBitmap(getResources().getIdentifier("explore_object_npc_dragon", "drawable", StartScreen.packageName), options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
		specialBitmapArray[1] = unknownBitmap;

		for (int i = 0; i < 64; i++) {
			int fogId = getResources().getIdentifier(storedInfo.getString("fog" + String.valueOf(i), "explore_terrain_fog_n_ne_nw"), "drawable", StartScreen.packageName);
			Bitmap bitmap = loader.loadBitmap(fogId, options.inDither, options.inScaled, pickedScale, pickedScale, "PC",false);
			fogBitmapArray[i] = bitmap;
		}
		engine = new MapNavigator(sprites,size, hexagonZ, dragonZ, pickedScale, context, setupTerrain, bitmapArray, subBitmapArray, crossBitmapArray, fogBitmapArray, foodBitmapArray, specialBitmapArray, centered, this.handler, setupEngine, newVisibleCells);
		// Fills offsetX and offsetY for the starting point before the loop first draws.
		engine.refreshView(sprites,startingPoint, offsetX, offsetY);

		initialized = true;
	}


	/**
	 * String.valueOf turns a null mode into "null", so null is rejected with false rather than
	 * throwing. An accepted mode becomes currentMode at the end of the next initialized loop pass.
	 */
	public boolean setMode(String mode) {
		if (String.valueOf(mode).equals("navigation") || String.valueOf(mode).equals("lookaround")) {
			requestedMode = mode;
		} else {
			Log.v("No such mode: ", String.valueOf(mode));
			return false;
		}
		return true;
	}

	/**
	 * lockCanvas can return null when the surface is not ready, so the unlock happens only for a
	 * canvas that was actually locked.
	 */
	public void clearCanvas() {
		try {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Every slot becomes empty and the animator is rebuilt to the same size, so sprites must be
	 * added again after this.
	 */
	public void resizeSprites(int newSize) {
		spriteManager = new SpriteAnimator2(newSize);
		sprites = new AnimatedSprite[newSize];
	}

	public void setSpriteAnimation(int spriteNumber, int animationNumber) {
		// The delay is derived from the current baseFps, so changing the FPS later does not
		// rescale delays that were already set.
		sprites[spriteNumber].setFrameDelay(baseFps, animationNumber);
	}

	/**
	 * Updates both the sprite's own position and the animator's target, which are kept in step.
	 */
	public void moveSprite(int spriteNumber, int vx, int vy) {
		sprites[spriteNumber].setPosition(vx, vy);
		spriteManager.setTarget(spriteNumber, vx, vy);
	}

	public void createNamedSprite(int spriteNumber, String name, int column, int specialParameter) {
		sprites[spriteNumber] = new AnimatedSprite(name, column, specialParameter);
		sprites[spriteNumber].setSelectedIndex(spriteNumber);
		//set the highest registered index to use it on animator creation
		if (spriteNumber > maxSpriteIndex) {
			maxSpriteIndex = spriteNumber;
			spriteManager.setCount(maxSpriteIndex);
		}
	}

	/**
	 * join waits at most 50 ms, and the method returns after one attempt even if the thread is
	 * still alive. Only an interrupt causes another try.
	 */
	public void stopThread() {
		Log.v("Trying to Exit Thread!", "True");
		boolean retry = false;
		while (!retry) {
			try {
				if (thread != null) {
					thread.join(50);
				}
				retry = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setSpriteVariant(int spriteNumber, int state) {
		sprites[spriteNumber].setAlpha2(state);
	}

	public void setSpriteOffset(int spriteNumber, int x, int y) {
		sprites[spriteNumber].setAllSizeDp(x, y);
	}

	/**
	 * Example with framePeriod 33 and accumulatedTime 80: lagTime becomes 80, every sprite updates
	 * twice (80 to 47 to 14), and 14 ms carries into the next tick. Exactly 33 is not greater than
	 * the period, so nothing happens and false is returned.
	 */
	public boolean tickFrames() {
		//tick each sprite, but only when needed
		if (accumulatedTime > framePeriod) {
			lagTime += accumulatedTime;
			accumulatedTime = 0;
			while (lagTime > framePeriod) {
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] != null) {
						sprites[i].update(false);
					}
				}
				lagTime -= framePeriod;
			}
			// This returns true whenever a period has passed, so the caller redraws.
			return true;
		}

		return false;
	}

	public void updateTiming() {
		// Both times are truncated to int the same way, so the subtraction below still gives the
		// right delta while the real gap fits in an int.
		currentTime = (int) System.currentTimeMillis();
		// On the first call, or after lastTime is reset to 0, the delta is 0 instead of the whole
		// clock value.
		if (lastTime == 0) {
			lastTime = currentTime;
		}

		frameDelta = 0;
		frameDelta = currentTime - lastTime;
		if (cooldown > 0) {
			cooldown -= frameDelta;
			// A cooldown that lands exactly on 0 is pushed to -1, so an expired cooldown is always
			// negative, which sets it apart from the initial 0.
			if(cooldown == 0){cooldown--;}
		}
		if (smoothedFrameTime != 0) {
			// This is an exponential average weighted 19 to 1. For example, smoothed 33 and a raw
			// delta of 53 give round(680 / 20) = 34, which damps single slow frames.
			smoothedFrameTime = Math.round(((19 * smoothedFrameTime + frameDelta)) / 20f);
			frameDelta = smoothedFrameTime;
		} else {
			smoothedFrameTime = frameDelta;
		}
		accumulatedTime += frameDelta;
		totalTime += frameDelta;
		elapsedSinceTick += frameDelta;

		lastTime = currentTime;
	}

	/**
	 * The loop finishes its current pass and then exits; the thread is not joined here.
	 */
	public void pauseLoop() {
		loop = false;
	}

	public void requestUpdate() {
		updateRequested = true;
	}

	/**
	 * loop is cleared first and then there is a 100 ms sleep so the running pass can end. The
	 * thread is joined before resetVariables frees bitmaps that the loop may still be drawing.
	 */
	public void shutdown() {
		lastTime = 0;
		loop = false;
		restartPending = false;
		SystemClock.sleep(100);
		stopThread();
		resetVariables();
	}

	/**
	 * Frees the background, every grid bitmap array and every sprite frame, nulling each slot.
	 * Needs engine and all of its bitmap arrays to be non-null.
	 */
	public void recycleBitmaps(){
		if (background != null) {
			background.recycle();
			background=null;
		}
		for (int i = 0; i < engine.gridManager.terrainBitmaps.length; i++) {
			for (int j = 0; j < engine.gridManager.terrainBitmaps[0].length; j++) {
				if (engine.gridManager.terrainBitmaps[i][j] != null) {
					engine.gridManager.terrainBitmaps[i][j].recycle();
					engine.gridManager.terrainBitmaps[i][j] = null;
				}
			}
		}
		for (int i = 0; i < engine.gridManager.wideBitmaps.length; i++) {
			for (int j = 0; j < engine.gridManager.wideBitmaps[0].length; j++) {
				if (engine.gridManager.wideBitmaps[i][j] != null) {
					engine.gridManager.wideBitmaps[i][j].recycle();
					engine.gridManager.wideBitmaps[i][j] = null;
				}
			}
		}
		for (int i = 0; i < engine.gridManager.featureBitmaps.length; i++) {
			if (engine.gridManager.featureBitmaps[i] != null) {
				engine.gridManager.featureBitmaps[i].recycle();
				engine.gridManager.featureBitmaps[i] = null;
			}
		}
		for (int i = 0; i < engine.gridManager.worldBitmaps.length; i++) {
			if (engine.gridManager.worldBitmaps[i] != null) {
				engine.gridManager.worldBitmaps[i].recycle();
				engine.gridManager.worldBitmaps[i] = null;
			}
		}
		for (int i = 0; i < engine.gridManager.edgeBitmaps.length; i++) {
			if (engine.gridManager.edgeBitmaps[i] != null) {
				engine.gridManager.edgeBitmaps[i].recycle();
				engine.gridManager.edgeBitmaps[i] = null;
			}
		}
		for (int i = 0; i < engine.gridManager.overlayBitmaps.length; i++) {
			if (engine.gridManager.overlayBitmaps[i] != null) {
				engine.gridManager.overlayBitmaps[i].recycle();
				engine.gridManager.overlayBitmaps[i] = null;
			}
		}
		for (int i = 0; i < engine.gridManager.worldBitmaps.length; i++) {
			if (engine.gridManager.worldBitmaps[i] != null) {
				engine.gridManager.worldBitmaps[i].recycle();
				engine.gridManager.worldBitmaps[i] = null;
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			if(sprites[i]!=null){
				for(int a=0;a<sprites[i].frames.length;a++){
					if(sprites[i].frames[a]!=null){
						sprites[i].frames[a].recycle();
						sprites[i].frames[a]=null;
					}
				}
			}
		}

	}

	/**
	 * If the thread is still running its loop, only restartPending is set and no second thread
	 * starts. A stopping or finished thread is joined and dropped before a new one is created.
	 */
	public void restart() {
		restartPending = true;
		if (thread != null) {
			if (thread.isAlive() && loop) {
				return;
			} else {
				boolean retry = false;
				while (!retry) {
					try {
						// This join has no timeout, so the caller blocks until the old run()
						// returns.
						thread.join();
						thread = null;
						retry = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		startThread();
	}

	/**
	 * Calls pause on every registered sprite and logs each empty slot.
	 */
	public void refreshSpriteParameters() {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].pause();
			}else{
				Log.v("cant set Parameters because sprite is null on position:",String.valueOf(i));
			}
		}
	}

	/**
	 * Same single 50 ms join attempt as stopThread, without the log line.
	 */
	public void waitForThread() {
		boolean retry = false;
		while (!retry) {
			try {
				if (thread != null) {
					thread.join(50);
				}
				retry = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void pauseAndWait() {
		loop = false;
		// Resetting lastTime means the next updateTiming starts from a zero delta instead of
		// counting the paused time as elapsed.
		lastTime = 0;
		waitForThread();
	}

	/**
	 * Slot order is drawing order. The first pass draws the tile slots below dragonZ once for each
	 * frame set, taking the set count from sprites[0], so set 0 of every tile lies beneath set 1
	 * of any tile. The second pass draws slots from dragonZ up to maxSpriteIndex. Delta-mode
	 * sprites follow the shared offsets; the others use their own position.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!(sprites == null) && drawing) {
			// Every pixel is cleared to transparent, so the previous frame never shows through.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			for (int set = 0; set < sprites[0].spriteCount; set++) {
				for (int i = 0; i < dragonZ; i++) {
					if (sprites[i] != null) {
						if (sprites[i].isDrawing()) {
							if (sprites[i].isPaused()) {
								sprites[i].drawFromFrame(canvas, offsetX, offsetY, set);
							}
						}
					}
				}
			}
			for (int i = dragonZ; i <= maxSpriteIndex; i++) {
				if (sprites[i] != null) {
					if (sprites[i].isDrawing()) {
						if (sprites[i].isPaused()) {
							if(sprites[i].deltaMode){sprites[i].drawWithOffsets(canvas,offsetX, offsetY);}else{sprites[i].draw(canvas);}
						}
					}
				}
			}
		}
	}

	/**
	 * The measure mode is ignored and EXACTLY is always used. WRAP_CONTENT gives 40 by 100,
	 * FILL_PARENT takes the size from the parent's spec, and an explicit size is used as it is.
	 * Layout params must be set before measuring.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = 40;
		int desiredHeight = 100;

		ViewGroup.LayoutParams params = this.getLayoutParams();

		int widthmode = android.view.View.MeasureSpec.EXACTLY;
		int widthSize;

		switch (params.width) {
			case ViewGroup.LayoutParams.WRAP_CONTENT:
				widthSize = desiredWidth;
				break;
			case ViewGroup.LayoutParams.FILL_PARENT:
				widthSize = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
				break;
			default:
				widthSize = params.width;
				break;
		}

		int heightmode = android.view.View.MeasureSpec.EXACTLY;
		int heightSize;
		switch (params.height) {
			case ViewGroup.LayoutParams.WRAP_CONTENT:
				heightSize = desiredHeight;
				break;
			case ViewGroup.LayoutParams.FILL_PARENT:
				heightSize = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
				break;
			default:
				heightSize = params.height;
				break;
		}

		widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(widthSize, widthmode);
		heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(heightSize, heightmode);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void run() {

		isRunning = true;
		// View is Running!
		while (loop) {
			// Nothing is timed or drawn until requestUpdate is called; the thread just polls every
			// 50 ms.
			if (!(updateRequested)) {

				SystemClock.sleep(50);
			} else {

				updateTiming();
				if (accumulatedTime <= framePeriod) {
					// If less than a period has built up, it sleeps the rest plus 1 ms, at least
					// 10 ms, then measures again. For example, with period 33 and 20 ms
					// accumulated, it sleeps 14 ms.
					SystemClock.sleep(Math.max((framePeriod - accumulatedTime) + 1, 10));
					updateTiming();
				}
				// With no valid surface, drawing and every request below are skipped. Accumulated
				// time keeps growing, so the next valid tick catches up through lagTime.
				if (!holder.getSurface().isValid()) {
					continue;
				}
				if(!redrawRequested){
					// This is captured before tickFrames zeroes accumulatedTime, so the animator
					// and computeDeltas get the milliseconds since the last tick.
					int time = accumulatedTime;
					if (tickFrames()) {
						spriteManager.updateSprites(sprites, time);
						if (initialized) {
							// Tile width is read from terrainBitmaps[1][1], so that bitmap must be
							// loaded.
							tilePoints = spriteManager.computeDeltas(offsetX, offsetY, time,engine.gridManager.terrainBitmaps[1][1].getWidth());
						}
						//move model of sprite after view movement occurs
						if (initialized) {
							moveStatus = String.valueOf(engine.moveAndUpdate(sprites, tilePoints, offsetX, offsetY, zoomLevels, currentMode));
							// "OUT OF MP" stops animator entry 0 and switches to lookaround.
							// "LOCKED MOVEMENT" does the same and also shows the loading icon.
							if (!moveStatus.equals("OUT OF MP")) {
								if(moveStatus.equals("LOCKED MOVEMENT")){
									sprites[loadingIconZ].setDrawEnabled(true);
									spriteManager.stopMoving(0);
									currentMode = "lookaround";
								}
							} else {
								//stop animation, send "stop moving" command to dragon
								spriteManager.stopMoving(0);
								currentMode = "lookaround";
							}
						}

						//perform everything else if needed
						try {
							canvas = holder.lockCanvas();
							if (canvas != null) {
								onDraw(canvas);
							}
						} finally {
							if (canvas != null) {
								holder.unlockCanvasAndPost(canvas);
							}
						}

						// Counts down frames requested through pauseFrames, and idle becomes true
						// when the count runs out.
						pauseFrames--;
						if (pauseFrames < 1) {
							pauseFrames = 0;
							idle = true;
						}
					}
				} else {
					// A requested redraw draws once without ticking sprites. pauseAndWait then
					// clears loop, so the thread leaves the while loop after this pass.
					try {
						canvas = holder.lockCanvas();
						if (canvas != null) {
							onDraw(canvas);
						}
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
					redrawRequested=false;
					pauseAndWait();
				}

				//Choose the response to perform movement
				if (initialized) {
					//start the animations
					if (positionReset) {
						if(pendingPoint.x!=-1){
							engine.player.target.x = pendingPoint.x;
							engine.player.target.y = pendingPoint.y;
						}
						if(resetPositions){
							for(int i=0;i<20;i++){
								engine.pathCells[i][0]=-1;
								engine.pathCells[i][1]=-1;
							}
						}
						offsetX[0] = 0;
						offsetY[0] = 0;
						engine.gridManager.resetTileLayers(sprites);
						engine.gridManager.viewOrigin.x = engine.player.target.x - ((engine.gridManager.gridSize.x - 1) / 2);
						engine.gridManager.viewOrigin.y = (engine.player.target.y - ((engine.gridManager.gridSize.y - 1) / 2));
						engine.gridManager.wrapViewOrigin();
						engine.gridManager.layoutTiles(sprites);
						engine.gridManager.computeScreenPositions(offsetX, offsetY, engine.player.target);
						engine.gridManager.refreshTiles(sprites, engine.terrain);
						engine.gridManager.updateWorldImages(sprites);
						engine.gridManager.updateOverlayImages(sprites);

						engine.player.centerOn(sprites[engine.player.slot]);
						engine.gridManager.drawHighlight(sprites, 0, 0, engine.player.gridPosition, (int) engine.player.speed);
						positionReset = false;
					}
					// These request flags are consumed here on the loop thread, each cleared after
					// it is handled, so a request made mid-pass is applied on the next pass.
					if (targetRequested) {
						engine.player.setFrame(sprites[dragonZ], frameIndex);
						targetRequested = false;
					}

					if (frameRequested) {
						sprites[dragonZ].savePosition(frameIndex);
						frameRequested = false;
					}
					if (refreshRequested) {
						// intelligent sprite handling!
						engine.gridManager.updateOriginTile(sprites);
						refreshRequested = false;
					}

					if (rebuildRequested) {

						engine.gridManager.restoreTiles();
						engine.gridManager.layoutTiles(sprites);
						rebuildRequested = false;
					}

					if (layoutRequested) {
						layoutRequested = false;
						engine.gridManager.updateWorldImages(sprites);
					}
					if (terrainRefreshRequested) {
						terrainRefreshRequested = false;
						engine.gridManager.updateOverlayImages(sprites);
					}

					// Stores the offset of row selectedRow under column selectedColumn; the tables
					// hold 10 rows by 15 columns.
					if (saveOffsetsRequested) {
						savedOffsetX[selectedRow][selectedColumn] = offsetX[selectedRow];
						savedOffsetY[selectedRow][selectedColumn] = offsetY[selectedRow];
						saveOffsetsRequested = false;
					}
					if (restoreOffsetsRequested) {
						offsetX[selectedRow] = savedOffsetX[selectedRow][selectedColumn];
						offsetY[selectedRow] = savedOffsetY[selectedRow][selectedColumn];
						restoreOffsetsRequested = false;
					}

					if (bitmapsRequested) {
						loadBitmaps();
						bitmapsRequested = false;
					}


					// This is the only place currentMode takes a value from setMode, so a mode
					// change takes effect only once initialized is true.
					if (!String.valueOf(requestedMode).equals(currentMode)) {
						currentMode = requestedMode;
					}
				}

			}

		}
		isRunning = false;

	}


	public void setBackgroundZpos(int order) {
		this.backgroundZ = order;
	}

	/**
	 * Accepts 1 to 120. For example, 60 gives Math.round(16.67) = 17 ms. Any other value is logged
	 * and the old rate is kept.
	 */
	public void setBaseFPS(int newFPS) {
		if (newFPS > 0 && newFPS < 121) {
			this.baseFps = newFPS;
			this.framePeriod = Math.round(1000f / baseFps);
		} else {
			Log.v("FPS number not valid set fps between:", "1-120");
		}
	}

	public void setDragonZpos(int order) {
		this.dragonZ = order;
	}

	public void setEffectsZpos(int[] order) {
		this.effectsZ = order;
	}

	public void setFoodsZpos(int[] order) {
		this.foodZ = order;
	}

	public void setFrameBrowsingBackAndFourth(int setSpriteIndex) {
		sprites[setSpriteIndex].setPingPong();
	}
	public void setFrameBrowsingNormal(int setSpriteIndex) {
	sprites[setSpriteIndex].setForward();
	}
	public void setGuiElementsZpos(int[] order) {
		this.guiZ = order;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Indexed as [x][y] over gridManager.gridSize, holding the sprite slot of each visible
	 * hexagon.
	 */
	public void setHexagonsZpos(int[][] size) {
		this.hexagonZ = size;
	}

	public void setLoadingIconZpos(int order) {
		this.loadingIconZ = order;
	}

	/**
	 * Left empty; the thread is controlled only through restart, pauseAndWait and shutdown.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int i1, int i2, int i3) {
		//nothing be done
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//nothing be done
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//nothing be done
	}
	Handler handler;
	int hexagonZ[][];
	int loadingIconZ;
	int dragonZ;
	int backgroundZ;
	/**
	 * True only while run() is executing its loop.
	 */
	volatile Boolean isRunning = false;
	Thread thread = null;
	boolean drawing = true;
	/**
	 * Written by caller threads and read by the loop thread each pass.
	 */
	volatile boolean loop = false; // INITIAL ANIMATION LOOP FALSE
	boolean restartPending = false;
	boolean resetPositions = false;
	volatile boolean updateRequested = false;
	boolean redrawRequested = false;
	boolean initialized = false;
	private boolean restoreOffsetsRequested = false;
	private boolean saveOffsetsRequested = false;
	private boolean targetRequested = false;
	private boolean frameRequested = false;
	private boolean positionReset = false;
	/**
	 * Set false by pauseFrames and back to true by the loop once the requested frames have been
	 * drawn.
	 */
	public volatile boolean idle = true;
	private boolean rebuildRequested = false, refreshRequested = false;
	boolean layoutRequested = false;
	boolean terrainRefreshRequested = false;
	boolean bitmapsRequested = false;
	Bitmap background = null;
	Random random = new Random();
	/**
	 * The slot index is the z-order used by onDraw; the animator is created with 1600 entries.
	 */
	AnimatedSprite sprites[] = new AnimatedSprite[1700];
	SpriteAnimator2 spriteManager = new SpriteAnimator2(1600);
	// Used to store the context of the current game
	Context context;
	int baseFps;
	int pauseFrames = 0;
	int smoothedFrameTime = 0;
	int accumulatedTime = 0;
	int lagTime = 0;
	int lastTime = 0, frameDelta;
	int currentTime = 0;
	int framePeriod; // 1000ms/30fps
	int maxSpriteIndex = 0;
	int totalTime = 0;
	int layerCount = 13;
	int elapsedSinceTick = 0;
	int selectedRow = 0;
	int selectedColumn = 0;
	int frameIndex = 0;
	/**
	 * An x of -1 marks "keep the current target" on the next position reset.
	 */
	Point pendingPoint = new Point(0, 0);
	float scale = 0;
	PointF[] tilePoints;
	public float[][] savedOffsetX = new float[10][15];
	public float[][] savedOffsetY = new float[10][15];
	/**
	 * Only index 0 is set, to 1, by the constructors; the array is passed to moveAndUpdate every
	 * tick.
	 */
	public float[] zoomLevels = new float[10];
	public MapNavigator engine;
	String currentMode = "navigate";
	String requestedMode = currentMode;
	String moveStatus = "";
	int[] guiZ = new int[20], foodZ = new int[20], effectsZ = new int[10];
	boolean[] spriteFlags = new boolean[55];
	/**
	 * A positive value counts down in updateTiming; 0 means it was never set, and a negative value
	 * means it has run out.
	 */
	int cooldown = 0;
	// Surface Holder
	SurfaceHolder holder;
	// Canvas object for drawing to screen
	Canvas canvas;
}
