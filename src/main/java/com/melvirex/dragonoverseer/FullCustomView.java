/*
 * Draws a fixed-size table of AnimatedSprite objects and a set of ParticleEmitter effects on a
 * transparent SurfaceView from its own render thread. Callers fill sprite slots by index through
 * the create and set methods, queue chat-log lines with addSpriteId plus pendingTexts, and start
 * or stop the thread with resume, pauseLoop and stopRenderLoop. While drawing is true, each loop
 * pass sleeps until a frame interval has passed. It then steps the sprites in fixed intervals,
 * advances the emitters, drains queued text, lets spriteSorter move sprites toward their targets
 * and paints through onDraw. About every 90 ms of render time, the loop also posts message 1 to
 * the handler.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Random;

@SuppressLint("WrongCall")
public class FullCustomView extends SurfaceView implements Runnable, SurfaceHolder.Callback{

	/**
	 * True only while run is executing on the render thread.
	 */
	volatile Boolean threadAlive = false;
	Thread thread = null;
	volatile boolean running = false;
	/**
	 * Set by resume and cleared by pauseLoop; the periodic handler message is sent only while it
	 * is true.
	 */
	boolean started = false;
	SurfaceHolder holder;
	Canvas canvas;
	boolean dirty = false;
	boolean ready = true;
	boolean initialized = false;
	/**
	 * Gates the loop: when false, run sleeps 50 ms per pass and does not advance time or draw.
	 */
	volatile boolean drawing = false;
	/**
	 * When true, run paints a single frame without stepping sprites and then stops the loop.
	 */
	boolean redrawRequested = false;
	boolean transparentBackground = false;
	Random random = new Random();
	Bitmap backgroundBitmap = null;
	Handler handler;
	int tick = 0;
	/**
	 * Milliseconds since the last fixed-step update; advanceFrame moves it into pendingTime.
	 */
	int fps;
	int frameTime = 0;
	int frameIntervalMs;
	/**
	 * Banked milliseconds not yet spent as sprite updates.
	 */
	int pendingTime = 0;
	int elapsedTotal = 0;
	int lastTime = 0;
	int currentTime;
	int lowThreshold = 10;
	int midThreshold = 30;
	int highThreshold = 50;
	int spacingX = 3;
	int spacingY = 3;
	int offsetX = 0;
	int offsetY = 10;
	/**
	 * Highest sprite index created so far; onDraw walks slots up to and including it.
	 */
	int maxSpriteIndex = 0;
	int secondTimer = 0;
	AnimatedSprite[] sprites;
	int effectTimer = 0;
	int layerCount = 13;
	int fpsTimer = 0;
    int resetTimer = 0;
    int dragonZpos;
    int backgroundZpos;
    /**
     * Slot numbers of the GUI sprites; updateTextSprites uses entries 26 and 27.
     */
    int[] guiElementsZpos = new int[29];
    int[] foodsZpos = new int[20];
	int[] effectsZpos = new int[10];
	/**
	 * Sprites with an index below this are painted before the particle effects, and the rest after
	 * them.
	 */
	int foregroundStart = 0;
	SpriteAnimator2 spriteSorter;
    int delayTimer = 0;
    volatile boolean hasGuiElements = false;
	int frameIndex = 0;
	/**
	 * Queue of ids whose text waits in pendingTexts under the id's decimal string; -1 marks a free
	 * slot.
	 */
	volatile int[] spriteIds;
	volatile HashMap<String, String> pendingTexts;
    volatile int pendingFrames = 0;
    volatile boolean surfaceReady = false;
    ParticleEmitter[] animations;
    int spawnCounter = 0;
	Context context;
	int textBaseline = 0;
	int textLimit = 0;
	int logExpandDistance = 0;
	// y of the chat-log panel when closed and when open (set by HomeDefault)
	int logCollapsedY = 0;
	int logExpandedY = 0;


	public FullCustomView (Context context) {
		super(context);
		
		// Renders the view through a hardware layer.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		pendingTexts = new HashMap<String, String>();
		// 100 queue slots, all set to -1 (free) just below.
		spriteIds = new int[100];
		// The animator gets the same capacity, 150, as the sprite array.
		spriteSorter = new SpriteAnimator2(150);
		sprites = new AnimatedSprite[150];
		animations = new ParticleEmitter[1];

		for(int i = 0; i < animations.length; i++){
			animations[i] = new ParticleEmitter(EffectType.debuff, 1);
		}

		for(int i = 0; i < spriteIds.length; i++){
			 spriteIds[i] = -1;
		}

		// The surface is placed above the window and uses a transparent pixel format, so cleared
		// pixels show what lies beneath.
		this.setZOrderOnTop(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		fps = 30;
		// At 30 fps the interval is round(33.33) = 33 ms.
		frameIntervalMs = Math.round(1000f / fps);
		// This thread is not started here; resume starts a new one.
		thread = new Thread(this);
		running = true;
		delayTimer = 0;
		this.context = context;

	}

	public FullCustomView (Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		pendingTexts = new HashMap<String, String>();
		spriteIds = new int[100];
		spriteSorter = new SpriteAnimator2(150);
		sprites = new AnimatedSprite[150];
		animations = new ParticleEmitter[1];

		for(int i = 0; i < animations.length; i++){
			animations[i] = new ParticleEmitter(EffectType.debuff, 1);
		}

		for(int i = 0; i < spriteIds.length; i++){
			 spriteIds[i] = -1;
		}
		this.setZOrderOnTop(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		fps = 30;
		frameIntervalMs = Math.round(1000f / fps);
		thread = new Thread(this);
		running = true;
		delayTimer = 0;
	}

	/**
	 * Clears the drawing state after the thread has ended. random, spriteSorter and the three Zpos
	 * arrays become null, so setMaxSprites and the Zpos setters must run again before the view
	 * draws.
	 */
	private void resetVariables(){
		Log.v("Resetting vAriables", "true");
		running = false;
		dirty = false;
		ready = true;
		redrawRequested = false;
		initialized = false;
		drawing = false;
		backgroundBitmap = null;
		random = null;
		for(int i = 0; i < sprites.length; i++){
			sprites[i] = null;
		}
		spriteSorter = null;
		tick = 0;
		frameTime = 0;
		pendingTime = 0;
		elapsedTotal = 0;
		lastTime = 0;
		currentTime = 0;
		fps = 10;
		frameIntervalMs  = 0;
		lowThreshold = 10;
		midThreshold = 30;
		highThreshold = 50;
		spacingX = 3;
		spacingY = 3;
		offsetX = 0;
		offsetY = 10;
		maxSpriteIndex = 0;
		secondTimer = 0;
		effectTimer = 0;
		layerCount = 13;
		fpsTimer = 0;
		resetTimer = 0;
		dragonZpos = 0;
		backgroundZpos = 0;
		guiElementsZpos = null;
		foodsZpos = null;
		effectsZpos = null;
		for(int i = 0; i < spriteIds.length; i++){
			 spriteIds[i] = -1;
		}
	}

	/**
	 * A new Thread is made on each start, because a finished Thread cannot be started again.
	 */
	private void startThread(){
		running = true;
		thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {


	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}


	// guiElementsZpos[26] is the scrolling text sprite, guiElementsZpos[27] the sprite that bounds its visible area.
	@SuppressWarnings("deprecation")
	private void updateTextSprites(){
		// Does nothing until hasGuiElements is set, since it reads guiElementsZpos[26] and [27].
		if(hasGuiElements){
			String defaultColor = "-1";
			String barColor;
			String text;
			Typeface typeface;
			int color;
			int bar;
			int barHeight;
			int oldTextWidth;
			int newTextWidth;

				oldTextWidth = sprites[guiElementsZpos[26]].textOffsetY;
				// Handles each queued id: reads its text, applies the leading style fields,
				// appends the line to sprite 26, and then frees the slot.
				for(int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] != -1) {
						typeface = StartScreen.fontSemibold;
						color = Integer.valueOf(defaultColor);
						// A missing map entry becomes the text "null" through String.valueOf.
						text = String.valueOf(pendingTexts.get(String.valueOf(spriteIds[i])));
						oldTextWidth = sprites[guiElementsZpos[26]].textOffsetY;


						if(text.contains("_textColor")){
							Log.v("entry :", String.valueOf(text));
							barColor = String.valueOf(FieldParser.getFieldValue(text, "_textColor", 0));
							// The hex field is parsed as a long and cast to int, so "FFFF0000"
							// gives 4294901760, which becomes the int 0xFFFF0000 (opaque red).
							color = (int)((long)Long.valueOf(barColor, 16));
							int stopIndex = text.indexOf("_textColor:");
							// The search starts after "_textColor:" (11 characters) and finds the
							// colon ending the value. For "_textColor:FFFF0000:Hi", the colon is
							// at 19 and the text becomes "Hi".
							int barIndex = text.indexOf(":", stopIndex + 11) + 1;
							text = text.substring(barIndex);
						}
						if(text.contains("_bold")){
							bar = Integer.valueOf(FieldParser.getFieldValue(text, "_bold", 0));
							if(bar == 1){
								typeface = StartScreen.fontBold;
							}
							int barIndex = text.indexOf("_bold");
							// Drops 8 characters starting at "_bold", which covers a prefix such
							// as "_bold:1:".
							text = text.substring(barIndex + 8);
						}
						// Lines carrying this marker are added at size 32 with centering on; other
						// lines use size 26 with centering off.
						if(text.contains("-¤-SPECIAL-¤-")){
							barHeight = sprites[guiElementsZpos[26]].addTextLineOrReset(text, color, 32, typeface, 1f, 1.4f, 0.1f);
							sprites[guiElementsZpos[26]].setCentered(barHeight, true);

						}else{
							barHeight = sprites[guiElementsZpos[26]].addTextLineOrReset(text, color, 26, typeface, 1f, 1.3f, 0.1f);
							sprites[guiElementsZpos[26]].setCentered(barHeight, false);
						}
						newTextWidth = sprites[guiElementsZpos[26]].textOffsetY;
						// Scroll the text up by the amount it grew
						if (newTextWidth > logExpandDistance) {
							// While a scroll is still running, the new target is measured from
							// that scroll's position, so consecutive lines stack instead of
							// overwriting each other.
							if (spriteSorter.isDone(guiElementsZpos[26])) {
								spriteSorter.startWithPace(sprites[guiElementsZpos[26]], sprites[guiElementsZpos[26]].getY() - (newTextWidth - oldTextWidth), 30);
							} else {
								spriteSorter.startWithPace(sprites[guiElementsZpos[26]], spriteSorter.getPositionY(guiElementsZpos[26]) - (newTextWidth - oldTextWidth), 30);
							}
							// textBaseline and textLimit shift by the same growth to stay aligned
							// with the scrolled text.
							textBaseline = textBaseline - (newTextWidth - oldTextWidth);
							textLimit = textLimit - (newTextWidth - oldTextWidth);
						}
						pendingTexts.remove(String.valueOf(spriteIds[i]));
						spriteIds[i] = -1;
					}
				}
			// Only characters below the bounding sprite's lower edge stay visible
			for (int i = 0; i < sprites[guiElementsZpos[26]].textLines.length; i++) {
				// Each row is walked over the column count of row 0.
				for (int j = 0; j < sprites[guiElementsZpos[26]].textLines[0].length; j++) {
					if (sprites[guiElementsZpos[26]].textLines[i][j] != "\u2003") {
						// A character is visible only if its y lies between 0 and the bottom bound
						// of sprite 27 (its y plus offsetY[2] plus half its scaled height);
						// otherwise it is hidden.
						if (sprites[guiElementsZpos[26]].textPoints[i][j].y >= 0) {
							if (sprites[guiElementsZpos[26]].textPoints[i][j].y <= (sprites[guiElementsZpos[27]].getY() + sprites[guiElementsZpos[27]].offsetY[2] + sprites[guiElementsZpos[27]].getScaledHeight(2, 1) / 2)) {
								sprites[guiElementsZpos[26]].lineVisible[i][j] = true;
							} else {
								sprites[guiElementsZpos[26]].lineVisible[i][j] = false;
							}

						} else {
							sprites[guiElementsZpos[26]].lineVisible[i][j] = false;
						}
					}
				}
			}

		}
	}

	public AnimatedSprite getSprite(int index){
		return sprites[index];
	}

	public void clearCanvas() {
		// Acts only if a canvas was locked earlier; the unlock in finally posts the cleared frame.
		if (canvas != null) {
           try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
		}
    }

    public void setSpriteItem(int frame, int index){
        sprites[index].setColumns(frame);
    }

    public void setSpritePosition(int index, int size, int alpha){
        sprites[index].setAllSize(size, alpha);
     }

    public void setSpriteText(int index, int color, String text, int barHeight, int align, Typeface typeface, float scale, float density, float index2){
        sprites[index].setText(color, text, barHeight, align, typeface, scale, density, index2);
    }


	public void setSpriteBitmap(int sprite, Bitmap bitmap, int size, int index) {
		// The old sprite in the slot is replaced. The new one records its own index, and a higher
		// index raises maxSpriteIndex and the animator's count; createTextSprite and createSprite
		// follow the same steps.
		sprites[sprite] = new AnimatedSprite(bitmap, size, index);
        sprites[sprite].setSelectedIndex(sprite);
        if(sprite > maxSpriteIndex){maxSpriteIndex = sprite;
            spriteSorter.setCount(maxSpriteIndex);
        }
	}

	public void setSpriteLabel(int sprite, String bitmap){
        sprites[sprite].setImage(bitmap);
        refreshSprite(sprite);
	}

    public void createTextSprite(int size, String index, int index2, int index3){
		sprites[size] = new AnimatedSprite(index, index2, index3);
        sprites[size].setSelectedIndex(size);
        if(size > maxSpriteIndex){maxSpriteIndex = size;
            spriteSorter.setCount(maxSpriteIndex);
        }
	}

    public void setSpriteTextStyle(int index, String index2, int index3, int index4, Typeface index5, float index6, float index7, float index8){
		sprites[index].addTextLine(index2, index3, index4, index5, index6, index7, index8);
	}

    public void createSprite(int index, String name, boolean preloaded, boolean index2, int index3, int index4, float index5, float index6, String index7, boolean index8) {
		sprites[index] = new AnimatedSprite(name, preloaded, index2, index3, index4, index5, index6, index7, index8);
		sprites[index].setSelectedIndex(index);
		if(index > maxSpriteIndex){maxSpriteIndex = index;
			spriteSorter.setCount(maxSpriteIndex);
        }
	}

	public void setSpriteFilter(ColorMatrixColorFilter index, int index2){ sprites[index2].setColorFilterAll(index); }

    public void setTransparentBackground(boolean transp) {
        transparentBackground = transp;
    }

	/**
	 * Waits for the render thread to end, unless called from it, and retries when interrupted.
	 * State is then cleared.
	 */
	public void stopAndReset(){
		boolean retry = true;
		while(retry){
			try {
				if(thread != null && thread != Thread.currentThread()){ thread.join(); }
				retry = false;
				// Reset runs only after the join returns, so the render thread is no longer
				// reading the fields being cleared.
				resetVariables();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread = null;
	}

	public void addSpriteId(int id) {
		// Takes the first free slot; when all 100 are taken, the id is not queued.
		for(int i = 0; i < spriteIds.length; i++){
			if(spriteIds[i] == -1){
				spriteIds[i] = id;
				break;
			}
		}
	}

	public void setSpriteText(int index, String text) {
		sprites[index].loadSprite(text);
		refreshSprite(index);
	}

	public void setAnimationCount(int count, int count2){
		animations = new ParticleEmitter[count];
		for(int i = 0; i < animations.length; i++){
			animations[i] = new ParticleEmitter(EffectType.debuff, count2);
		}
	}

    public void setSpriteSize(int index, int x, int y) {
		sprites[index].setPosition(x, y);
		// The animator's target is set to the same point, so it does not pull the sprite back.
		spriteSorter.setTarget(index, x, y);
    }

	/**
	 * Returns true once more than one interval has passed. That time is banked and spent as sprite
	 * updates. Example at 33 ms with frameTime 100: three updates run and 1 ms remains.
	 */
	public boolean advanceFrame() {
		if (frameTime > frameIntervalMs) {
			pendingTime += frameTime;
			frameTime = 0;

			// The strict > leaves up to one whole interval banked; exactly 33 ms with a 33 ms
			// interval waits for the next frame.
			while (pendingTime > frameIntervalMs) {
				for(int i = 0; i < sprites.length; i++){
					if(sprites[i] != null){
						sprites[i].update(false);
					}
				}
				pendingTime -= frameIntervalMs;
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void refreshSprite(int sprite){
		sprites[sprite].enable();		
	}

    public void setSpriteFrame(int index, int size) {
        sprites[index].setFrameDelay(fps, size);
    }

    public void moveSprite(int index, int x, int y){
        sprites[index].setPositionDp(x, y);
        spriteSorter.setTarget(index, x, y);
    }

	public void updateFrameTime(){
		// The millisecond clock is truncated to int, but the difference between two close readings
		// stays correct through int wraparound.
		currentTime = (int) System.currentTimeMillis();
		// After lastTime is reset to 0, the first reading gives a delta of 0, so time spent paused
		// is not counted.
		if (lastTime == 0) { lastTime = currentTime; }
		frameDelta = 0;
		frameDelta = currentTime - lastTime;

		if(delayTimer > 0){
			// delayTimer counts down by the elapsed milliseconds and is set to -1 when it lands
			// exactly on 0.
			delayTimer = delayTimer - frameDelta;
			if(delayTimer == 0){
				delayTimer = -1;
			}
		}

		// Every timer advances by the same delta; advanceFrame and isFrameTimerExpired consume
		// frameTime and resetTimer.
		frameTime += frameDelta;
		elapsedTotal += frameDelta;
		effectTimer += frameDelta;
		secondTimer += frameDelta;
		fpsTimer += frameDelta;
		resetTimer += frameDelta;

		lastTime = currentTime;
	}

	int frameDelta;

	public void setSpriteAlpha(int index, int size){
		sprites[index].setAlpha2(size);
	}

	public void setSpriteOffset(int index, int x, int y){
		sprites[index].setAllSizeDp(x, y);
	}

    public void stopRunning(){
        running = false;
    }

    public void enableDrawing(){
        drawing = true;
    }

    public void pauseLoop() {
		// Zeroing lastTime makes the first delta after restart 0; stopAndReset then waits for the
		// thread and clears state.
		lastTime = 0;
		running = false;
        started = false;
		stopAndReset();
    }

	public void recycleBitmaps() {
		for(int i = 0; i < sprites.length ; i++){
			if(sprites[i] != null){
				for(int j = 0; j < sprites[i].frames.length; j++){
					if(sprites[i].frames[j] != null){
						sprites[i].frames[j].recycle();
						sprites[i].frames[j] = null;
					}
				}
			}
		}
		if(backgroundBitmap != null) {
            backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}

    public void resume() {
        started = true;
        if(thread != null) {
            // A live thread is kept as it is; a finished one is joined briefly and dropped before
            // a new one starts.
            if (thread.isAlive()) {
                return;
            } else {
                boolean retry = true;
                while (retry) {
                    try {
                        thread.join(50);
                        thread = null;
                        retry = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.startThread();
    }

	public void resetAllSprites(){
		for(int i = 0; i < sprites.length; i++){
			if(sprites[i] != null){
				sprites[i].pause();
			}
		}
	}

	public void joinThread(){
		boolean retry = true;
		while(retry) {
			try {
				// Waits at most 50 ms, so the thread may still be finishing its pass when this
				// returns.
				if (thread != null) { thread.join(50); }
				retry = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread = null;
	}

	public void stopRenderLoop() {
		running = false;
		lastTime = 0;
		joinThread();
	}

	public boolean isFrameTimerExpired() {
		// resetTimer is in milliseconds. At 33 ms frames it reads 33, 66, then 99, so every third
		// frame returns true and restarts the count.
		if(resetTimer > 90){
			resetTimer = 0;
			return true;
		}else {
			return false;
		}
	}

	@Override
	public void run() {
        threadAlive = true;
		while (running) {
			// updateFrameTime runs only while drawing, so the timers stand still while it is
			// false.
			if(drawing){
				updateFrameTime();
				// With a 33 ms interval and frameTime 5, it sleeps 29 ms, so the re-measured
				// frameTime passes 33 and advanceFrame fires; the sleep is never below 10 ms.
				int waitTime = Math.max(frameIntervalMs - frameTime + 1, 10);
				if(frameTime <= frameIntervalMs) {
					SystemClock.sleep(waitTime);
					updateFrameTime();
				}
			}else{
				SystemClock.sleep(50);
				continue;
			}
            // Without a valid surface the pass is skipped, but the elapsed time is already counted
            // and is spent on the next valid pass.
            if(!holder.getSurface().isValid()){
                continue;
            }
			if(!redrawRequested) {
				// The elapsed time is captured before advanceFrame zeroes frameTime. Emitters get
				// it in seconds (34 becomes 0.034) and the animator in milliseconds.
				int amountToAdvance = frameTime;
				if (advanceFrame()) {
                    if(isFrameTimerExpired() && handler != null && started) {
                        handler.sendEmptyMessage(1);
                    }
					for(int i = 0; i < animations.length; i++){
						if(animations[i].isActive()){
							animations[i].update(amountToAdvance / 1000f);
						}
					}
					// Text is handled before the animator runs, so a new scroll target takes
					// effect in the same frame.
					updateTextSprites();

					spriteSorter.updateSprites(sprites, amountToAdvance);
					try {

						canvas = holder.lockCanvas();
						if (canvas != null) {
							onDraw(canvas);
						}
					} finally {
						// The canvas is posted in finally, so a locked surface is released even if
						// drawing throws.
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
			} else {
                if (redrawRequested) {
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
                    redrawRequested = false;
					// After the one-shot redraw, the loop ends; stopRenderLoop clears running and
					// waits briefly on this same thread.
					stopRenderLoop();
                }
			}
		}
		threadAlive = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if(sprites != null && animations != null) {
			// Each frame starts on opaque black unless a transparent background was requested, in
			// which case the surface is cleared.
			if (!transparentBackground) {
				canvas.drawRGB(0, 0, 0);
			} else {
				canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			}
			for (int i = 0; i < foregroundStart; i++) {
				// Only sprites reporting both isDrawing and isPaused are painted.
				if (sprites[i] != null && sprites[i].isDrawing()) {
					if (sprites[i].isPaused()) {
						sprites[i].draw(canvas);
					}
				}
			}
			for (int i = 0; i < animations.length; i++) {
				if (animations[i] != null && animations[i].isActive()) {
					animations[i].draw(canvas);
				}
			}
			for (int i = foregroundStart; i <= maxSpriteIndex; i++) {
				if (sprites[i] != null && sprites[i].isDrawing()) {
					if (sprites[i].isPaused()) {
						sprites[i].draw(canvas);
					}

				}
			}
		}
	}

	// Wrap content falls back to 40 x 100; the EXACTLY flag is or-ed into both sizes
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;
		// Explicit layout sizes are used as given, and MATCH_PARENT takes the size from the
		// measure spec.
		if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			width = 40;
		} else if (getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
			width = getLayoutParams().width;
		} else {
			width = View.MeasureSpec.getSize(widthMeasureSpec);
		}
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			height = 100;
		} else if (getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
			height = getLayoutParams().height;
		} else {
			height = View.MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width | View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY | height);
	}


	public void setBackgroundZpos(int pos){
		backgroundZpos = pos;		
	}

	public void setBaseFPS(int fps) {
		// Accepts 1 to 120. For example, 60 gives an interval of round(16.67) = 17 ms; values
		// outside that range are logged and the old rate is kept.
		if(fps <= 0 || fps > 120){
			Log.v("FPS number not valid set fps between:", "1-120");
		}else{
		this.fps = fps; 
		frameIntervalMs = Math.round(1000f / this.fps);
		}
	}

	public void setDragonZpos(int pos){
		dragonZpos = pos;		
	}

	public void setEffectsZpos(int[] pos){
		effectsZpos = pos;		
	}

	public void setFoodsZpos(int[] pos){
		foodsZpos = pos;		
	}

	public void setFrameBrowsingBackAndFourth(int index) {
		sprites[index].setPingPong();		
	}

	public void setFrameBrowsingNormal(int index) {
		sprites[index].setForward();		
	}

	public void setGuiElementsZpos(int[] pos){
		guiElementsZpos = pos;		
	}

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

	public void setMaxSprites(int count) {
		// Replaces both the sprite table and the animator, dropping every existing sprite; the
		// text queue is left unchanged.
		sprites = new AnimatedSprite[count];
		spriteSorter = new SpriteAnimator2(count);
	}

}
