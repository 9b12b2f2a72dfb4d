package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Random;

public class AnimatedTextSprite implements Parcelable {
	int spriteCount;
	int textLineCount;
	int[] offsetX; // array of X position offsets for each sprite
	int[] offsetY; // array of Y position offsets for each sprite
	int positionX; // x position of this object
	int positionY; // y position of this object
	SecureVariable xTracker = new SecureVariable(0);
    SecureVariable yTracker = new SecureVariable(0);
	int lastX; // set this every frame to record last position
	int lastY;
	int drawX; // actual position to draw item bitmap to
	int drawY;
	int reservedG;
	int[] frameWidth; // width of one animation frame
	int[] frameHeight; // height of one animation frame
	int[] frameDelay; // how many frames between animating each frame
	int[] frameCounter; // counts up to frameDelay
	int[] columns; // total number of columns in image
	int[] currentFrame; // animated frame in image to show
	int[] bitmapWidth; // width of whole image
	int[] bitmapHeight; // height of whole image
	SecureVariable widthTracker = new SecureVariable(0);
    SecureVariable heightTracker = new SecureVariable(0);
    SecureVariable scaleTracker = new SecureVariable(0);
    /**
     * Fraction of layer 0's bitmap width used as the text area width; for a 200 px bitmap,
     * scaledWidth = round(200 * 0.94) = 188.
     */
    float layoutScale = 0.94f;
	int[] animationMode; // 1=loop, 2=pingpong
	int[] direction; // 1=forwards, -1=backwards
	int[] spareIntsA;
	int[] spareIntsB; 
	int[] lineX; // vertical position of the first row of each text line
	int[] textSizes; // size of each line of text
	int[] textColors; // color of each line of text
	float[] textScaleX; // height scale of each text line
	float[] lineSpacingScale; // making lines closer = 1 or further apart = 2 etc
	int[] textOffsetX; // X offset of each line of text
	boolean[] textCentered; // should this line of text be centered?
	boolean[] visible; // is this bitmap in the array, visible
	boolean[] flippedH; // is each bitmap flipped horizontally
	boolean[] flippedV; // is each bitmap flipped vertically
	boolean[] smoothed; // if smoothed
	float[] scaleX; // horizontal scale of each bitmap
	float[] scaleY; // vertical scale of each bitmap
	ColorMatrixColorFilter colorFilter; // filter applied to the paints of all sprites
	String[] spriteNames;// name of each image manufactured from
	String[] spriteFiles;
	String[][] textLines;// for each text line, up to 30 wrapped rows
	String[] fontNames;
	Bitmap[] bitmaps;// bitmap of each sprite
	Typeface[] fonts;
	Paint[] spritePaints;
	Random random;
	ImageLoader bitmapFactory;
    boolean reservedFlag;
    boolean changed;
    boolean paused; // skips drawing while set
    boolean enabled;
    boolean rotates;//should sprite rotate
    float rotation;// the amount of rotation to apply to the sprite
    boolean followsPath;

	// text
	float lineHeight; // height of the current line of text
	int textY2; // y position of text
	int lineIndex; // line of text currently drawn to surface
	int charIndex; // row of the current line of text drawn to surface
	float offsetScale;
    float anchorY;
	
	boolean hasText;
	/**
	 * When false, every per-layer loop stops after index firstFrame, so only one layer is
	 * positioned, drawn and animated.
	 */
	boolean singleMode;

	Rect[] srcRects;
	Rect[] dstRects;
	Paint measurePaint;
	Paint textPaint;
	String tag;
	String label;
	int selectedIndex;
	int firstFrame;// the first sprite index to be drawn or animated
	int activeCount;
	int reservedK;
	int scaledWidth;
	int textHeightTotal;// total height of the text area
	int firstLineHeight;// the height of the first line of text area
	int currentFrameIndex;// index into the path arrays
    SecureVariable modeTracker = new SecureVariable(0);
	int[][] charWidths;

	/**
	 * Fields are read in exactly the order writeToParcel writes them; a change on one side must be
	 * mirrored on the other or later values come from the wrong offsets.
	 */
	public AnimatedTextSprite(Parcel in){
		spriteCount = in.readInt();
		textLineCount = in.readInt();
		allocate(spriteCount, textLineCount);
		positionX = in.readInt();
        positionY = in.readInt();
		// Trackers are seeded from the restored position so they agree with positionX/positionY.
		xTracker.setInt(positionX);
        yTracker.setInt(positionY);
        widthTracker.setInt(in.readInt());
        heightTracker.setInt(in.readInt());
        scaleTracker.setInt(in.readInt());
		lastX = in.readInt();
		lastY = in.readInt();
		drawX = in.readInt();
		drawY = in.readInt();
		reservedG = in.readInt();
		selectedIndex = in.readInt();
		firstFrame = in.readInt();
		activeCount = in.readInt();
		reservedK = in.readInt();
		scaledWidth = in.readInt();
		textHeightTotal = in.readInt();
		firstLineHeight = in.readInt();
		currentFrameIndex = in.readInt();
		modeTracker.setInt(in.readInt());
        in.readIntArray(offsetX);
        in.readIntArray(offsetY);
        in.readIntArray(frameWidth);
        in.readIntArray(frameHeight);
        in.readIntArray(frameDelay);
        in.readIntArray(frameCounter);
        in.readIntArray(columns);
        in.readIntArray(currentFrame);
        in.readIntArray(bitmapWidth);
        in.readIntArray(bitmapHeight);
        in.readIntArray(animationMode);
        in.readIntArray(direction);
        in.readIntArray(spareIntsA);
        in.readIntArray(spareIntsB);
        in.readIntArray(lineX);
        in.readIntArray(textSizes);
        in.readIntArray(textColors);
        in.readIntArray(textOffsetX);
		for (int i = 0; i < textLineCount; i++)
		in.readIntArray( charWidths[i]);
		offsetScale = in.readFloat();
		anchorY = in.readFloat();
		rotation = in.readFloat();
		layoutScale = in.readFloat();
		in.readFloatArray(textScaleX);
		in.readFloatArray(lineSpacingScale);
		in.readFloatArray(scaleX);
		in.readFloatArray(scaleY);
		// Eight flags travel as one boolean array; the slot order here must match the packing in
		// writeToParcel.
		boolean[] array = new boolean[8];
		in.readBooleanArray(array);
		reservedFlag = array[0];
		changed = array[1];
		paused = array[2];
		enabled = array[3];
		rotates = array[4];
		followsPath = array[5];
		hasText = array[6];
		singleMode = array[7];
		in.readBooleanArray(textCentered);
		in.readBooleanArray(visible);
		in.readBooleanArray(flippedH);
		in.readBooleanArray(flippedV);
		in.readBooleanArray(smoothed);
		tag = in.readString();
		in.readStringArray(spriteNames);
		in.readStringArray(spriteFiles);
		in.readStringArray(fontNames);
		for (int i = 0; i < textLineCount; i++)
		in.readStringArray(textLines[i]);		
		// Bitmaps are not parcelled; they are reloaded from the stored name, flip, scale, file and
		// smoothing settings.
		bitmapFactory = new ImageLoader();
        bitmaps = new Bitmap[activeCount];
		for (int i = 0; i < activeCount; i++) {
			// These names share one bitmap held in StartScreen: the first instance that needs it
			// loads it, and later ones reuse the same object.
			if(spriteNames[i].equals("fireball")){
				if(StartScreen.cachedBitmap == null ) {
					StartScreen.cachedBitmap = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
					Log.v("TrainSpriteCreated!","True!!");
				}
				bitmaps[i] = StartScreen.cachedBitmap;
				continue;
			}

			if(spriteNames[i].equals("training_physique_enemy1")){
				if(StartScreen.bitmaps[0] == null ) {
					StartScreen.bitmaps[0] = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
					Log.v("TrainSpriteCreated!","True!!");
				}
				bitmaps[i] = StartScreen.bitmaps[0];
				continue;
			}
			if(spriteNames[i].equals("training_physique_enemy2")){
				if(StartScreen.bitmaps[1] == null ) {
					StartScreen.bitmaps[1] = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
					Log.v("TrainSpriteCreated!","True!!");
				}
				bitmaps[i] = StartScreen.bitmaps[1];
				continue;
			}
			if(spriteNames[i].equals("training_physique_enemy3")){
				if(StartScreen.bitmaps[2] == null ) {
					StartScreen.bitmaps[2] = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
					Log.v("TrainSpriteCreated!","True!!");
				}
				bitmaps[i] = StartScreen.bitmaps[2];
				continue;
			}
			if(spriteNames[i].equals("training_physique_powerup1")){
				if(StartScreen.bitmaps[3] == null ) {
					StartScreen.bitmaps[3] = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
					Log.v("TrainSpriteCreated!","True!!");
				}
				bitmaps[i] = StartScreen.bitmaps[3];
				continue;
			}
			if(spriteNames[i].equals("training_physique_powerup2")){
				if(StartScreen.bitmaps[4] == null ) {
					StartScreen.bitmaps[4] = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
					Log.v("TrainSpriteCreated!","True!!");
				}
				bitmaps[i] = StartScreen.bitmaps[4];
				continue;
			}

			// Any other name gets its own freshly loaded bitmap.
			bitmaps[i] = bitmapFactory.loadBitmapByName(spriteNames[i], flippedH[i], flippedV[i], scaleX[i], scaleY[i], spriteFiles[i], smoothed[i]);
			
		}
		Typeface[] typefaces = new Typeface[textLineCount];
		Paint[] paints = new Paint[activeCount];
		random = new Random();	
	}
	@Override
	public void writeToParcel(Parcel out, int wflags) {
		out.writeInt(spriteCount);
		out.writeInt(textLineCount);
        // Tracker values, not the plain fields, are written for position, size, scale and mode.
        out.writeInt(xTracker.getInt(1));
        out.writeInt(yTracker.getInt(1));
        out.writeInt(widthTracker.getInt(1));
        out.writeInt(heightTracker.getInt(1));
        out.writeInt(scaleTracker.getInt(1));
		out.writeInt(lastX);
		out.writeInt(lastY);
		out.writeInt(drawX);
		out.writeInt(drawY);
		out.writeInt(reservedG);
        out.writeInt(selectedIndex);
        out.writeInt(firstFrame);
        out.writeInt(activeCount);
        out.writeInt(reservedK);
        out.writeInt(scaledWidth);
        out.writeInt(textHeightTotal);
        out.writeInt(firstLineHeight);
        out.writeInt(currentFrameIndex);
        out.writeInt(modeTracker.getInt(1));
		out.writeIntArray(offsetX);
        out.writeIntArray(offsetY);
        out.writeIntArray(frameWidth);
        out.writeIntArray(frameHeight);
        out.writeIntArray(frameDelay);
        out.writeIntArray(frameCounter);
        out.writeIntArray(columns);
        out.writeIntArray(currentFrame);
        out.writeIntArray(bitmapWidth);
        out.writeIntArray(bitmapHeight);
        out.writeIntArray(animationMode);
        out.writeIntArray(direction);
        out.writeIntArray(spareIntsA);
        out.writeIntArray(spareIntsB);
        out.writeIntArray(lineX);
        out.writeIntArray(textSizes);
        out.writeIntArray(textColors);
        out.writeIntArray(textOffsetX);
		for (int i = 0; i < textLineCount; i++)
		out.writeIntArray(charWidths[i]);
		out.writeFloat(offsetScale);
		out.writeFloat(anchorY);
		out.writeFloat(rotation);
		out.writeFloat(layoutScale);
		out.writeFloatArray(textScaleX);
		out.writeFloatArray(lineSpacingScale);
		out.writeFloatArray(scaleX);
		out.writeFloatArray(scaleY);
		boolean[] array = new boolean[8];
		array[0] = reservedFlag;
		array[1] = changed;
		array[2] = paused;
		array[3] = enabled;
		array[4] = rotates;
		array[5] = followsPath;
		array[6] = hasText;
		array[7] = singleMode;
		out.writeBooleanArray(array);
		out.writeBooleanArray(textCentered);
		out.writeBooleanArray(visible);
		out.writeBooleanArray(flippedH);
		out.writeBooleanArray(flippedV);
		out.writeBooleanArray(smoothed);
		out.writeString(tag);
		out.writeStringArray(spriteNames);
		out.writeStringArray(spriteFiles);
		out.writeStringArray(fontNames);
		for (int i = 0; i < textLineCount; i++)
		out.writeStringArray(textLines[i]);
	}

	public static final Parcelable.Creator<AnimatedTextSprite> CREATOR = new Parcelable.Creator<AnimatedTextSprite>() {
		@Override
		public AnimatedTextSprite createFromParcel(Parcel in) {
			return new AnimatedTextSprite(in);
		}

		@Override
		public AnimatedTextSprite[] newArray(int size) {
			return new AnimatedTextSprite[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}	
	
	/**
	 * Builds the sprite around one loaded image in layer 0; further layers are added with
	 * setSprite or setSpriteBitmap.
	 */
	public AnimatedTextSprite(String sprite, boolean flippedH, boolean flippedV, int spriteCount, int textLineCount, float scaleX, float scaleY, String spriteFile, boolean doSmoothing) {
		// allocate must run first: it creates the arrays, sets columns to 1 and creates the loader
		// used just below.
		allocate(spriteCount,textLineCount);
		spriteNames[0] = sprite;
		this.flippedH[0] = flippedH;
        this.flippedV[0] = flippedV;
        this.scaleX[0] = scaleX;
        this.scaleY[0] = scaleY;
        spriteFiles[0] = spriteFile;
        this.smoothed[0] = doSmoothing;
		// load first image
		this.bitmaps[0] =bitmapFactory.loadBitmapByName(spriteNames[0], this.flippedH[0], this.flippedV[0], this.scaleX[0], this.scaleY[0], spriteFiles[0], this.smoothed[0]);
		this.bitmapWidth[0] = this.bitmaps[0].getWidth(); // custom size
		scaledWidth = Math.round( this.bitmapWidth[0] * layoutScale);
		this.bitmapHeight[0] = this.bitmaps[0].getHeight();// custom size
		// columns[0] is still 1 here, so the frame is the full bitmap width until setColumns
		// divides it.
		frameWidth[0] = (int)(this.bitmapWidth[0] / columns[0]); // custom size
		frameHeight[0] = this.bitmapHeight[0]; // custom size	
		clearText();
        // One column puts the frame index at 0; a delay of 120 / 1 advances the frame once every
        // 121 draws.
        setColumns(1);
        setFrameDelay(1);
	}
	
	/**
	 * Same as the other constructor but takes an already built bitmap instead of loading one.
	 */
	public AnimatedTextSprite(String sprite, boolean flippedH, boolean flippedV, int spriteCount, int textLineCount, float scaleX, float scaleY, String spriteFile, boolean doSmoothing, Bitmap bitmap) {
		allocate(spriteCount,textLineCount);
		spriteNames[0] = sprite;
		this.flippedH[0] = flippedH;
        this.flippedV[0] = flippedV;
        this.scaleX[0] = scaleX;
        this.scaleY[0] = scaleY;
		spriteFiles[0] = spriteFile;
        this.smoothed[0] = doSmoothing;
		// load first image
		this.bitmaps[0] =bitmap;
		this.bitmapWidth[0] = this.bitmaps[0].getWidth(); // custom size
		scaledWidth = Math.round( this.bitmapWidth[0] * layoutScale);
		this.bitmapHeight[0] = this.bitmaps[0].getHeight();// custom size
		frameWidth[0] = (int)(this.bitmapWidth[0] / columns[0]); // custom size
		frameHeight[0] = this.bitmapHeight[0]; // custom size
		clearText();
        setColumns(1);
        setFrameDelay(1);
	}

    /**
     * Resets all 30 rows of every text line to the empty marker. The marker is compared by
     * value elsewhere, so any row equal to it counts as empty.
     */
    public void clearText(){
        for (int i = 0; i < textLineCount; i++) {
            for (int j = 0; j < 30; j++) {
                textLines[i][j] = "\u2003";// clear all slots
            }
        }
    }

    /**
     * The wrap width follows the scale, but lines already wrapped are not rewrapped until
     * setTextLine runs again.
     */
    public void setScale(float scale){
        layoutScale = scale;
        scaledWidth = Math.round( this.bitmapWidth[0] * layoutScale);
    }

    /**
     * Sets the frame count for every layer. Layer 0 starts on a random frame and the others copy
     * it, so stacked layers stay in step. cols must be at least 1, because nextInt and the
     * division reject 0.
     */
    public void setColumns(int cols){
        columns[0] = cols;
        frameWidth[0] = (int)(this.bitmapWidth[0] / columns[0]);
        currentFrame[0] = random.nextInt(columns[0]);
        for (int i = 1; i < spriteCount; i++) {
            columns[i] = cols;
            frameWidth[i] = (int)(this.bitmapWidth[i] / columns[i]); // custom size
            currentFrame[i] = currentFrame[0]; // custom size
        }
    }

    /**
     * Per-layer version; this layer gets its own random start frame, so it may run out of step
     * with the others.
     */
    public void setSpriteColumns(int index, int cols){
        columns[index] = cols;
        frameWidth[index] = (int)(this.bitmapWidth[index] / columns[index]);
        currentFrame[index] = random.nextInt(columns[index]);
    }

	/**
	 * Creates every per-layer array with spriteCount entries and every per-line array with
	 * textLineCount entries, each line having 30 wrapped rows. Only layer 0 starts visible, and
	 * activeCount starts at 1.
	 */
	public void allocate(int spriteCount, int textLineCount) {
		this.spriteCount = spriteCount;
		this.textLineCount = textLineCount;
		offsetX = new int[this.spriteCount]; // array of X position offsets for each sprite
        offsetY = new int[this.spriteCount]; // array of Y position offsets for each sprite
		frameWidth = new int[this.spriteCount]; // width of one animation frame
        frameHeight = new int[this.spriteCount]; // height of one animation frame
        frameDelay = new int[this.spriteCount];
        frameCounter = new int[this.spriteCount];
        columns = new int[this.spriteCount]; // total number of frames
        currentFrame = new int[this.spriteCount]; // animated frame to show
		bitmapWidth = new int[this.spriteCount];
		bitmapHeight = new int[this.spriteCount];
        widthTracker = new SecureVariable(0);
        heightTracker = new SecureVariable(0);
		animationMode = new int[this.spriteCount]; // 1=loop, 2=pingpong
		direction = new int[this.spriteCount]; // 1=forwards, -1=backwards
		spareIntsA = new int[10];
		spareIntsB = new int[10];
		lineX = new int[this.textLineCount];
		textSizes = new int[this.textLineCount];
		textColors = new int[this.textLineCount];
		textOffsetX = new int[this.textLineCount];
		charWidths = new int[this.textLineCount][30];
		positionY = 0; // y position of this object
		positionX = 0; // x position of this object
		xTracker.setInt(0);
        yTracker.setInt(0);
		lastX = 0; // set this every frame to record last position
		lastY = 0;
		drawX = 0; // actual position to draw item bitmap to
		drawY = 0;
		reservedG = 0;
		selectedIndex = -1;
		firstFrame = 0;
		activeCount = 1;
		reservedK = 0;
		scaledWidth = 0;
		textHeightTotal = 0;
		firstLineHeight = 0;
		currentFrameIndex = 0;
        modeTracker.setInt(0);
		offsetScale = 0.00f;
		anchorY = 0.00f;
		rotation = 0.00f;
		reservedFlag = false;
		changed = false;
		paused = false;
		enabled = false;
		rotates = false;
		followsPath = false;
		hasText = false;
		singleMode = false;
		tag = "";
		label = "";
		spriteNames = new String[this.spriteCount];
		fontNames = new String[this.textLineCount];
		textLines = new String[this.textLineCount][30];
		textScaleX = new float[this.textLineCount];
		lineSpacingScale = new float[this.textLineCount];
		textCentered = new boolean[this.textLineCount];
        visible = new boolean[this.spriteCount];
		flippedH = new boolean[this.spriteCount];
        flippedV = new boolean[this.spriteCount];
		scaleX = new float[this.spriteCount];
        scaleY = new float[this.spriteCount];
		spriteFiles = new String[this.spriteCount];
		smoothed = new boolean[this.spriteCount];
		bitmaps = new Bitmap[this.spriteCount];
		colorFilter = null;		
		fonts = new Typeface[this.textLineCount];
		spritePaints = new Paint[this.spriteCount];				
		random = new Random();	
		bitmapFactory = new ImageLoader();
        textY2 = 0; // y position of text
		lineIndex = 0; // line of text currently drawn to surface
		charIndex = 0; // row of the current line of text drawn to surface
		lineHeight = 0.00f; // height of the current line of text	
		srcRects = new Rect[this.spriteCount];
		dstRects = new Rect[this.spriteCount];
		measurePaint = new Paint();
		textPaint = new Paint();	
	
		// Defaults: loop mode, forwards, one column, and the frame counter at 1 so the first draw
		// already reaches the advance step.
		for (int i = 0; i < this.spriteCount; i++) {
            frameDelay[i] = 2;
            frameCounter[i] = 1;
            currentFrame[i] = 0;
			columns[i] = 1;
			animationMode[i] = 1;
            srcRects[i] = new Rect();
            dstRects[i] = new Rect();
            direction[i] = 1;
			spritePaints[i] = new Paint();
		}
		visible[0] = true;
	}
	/**
	 * Only the flag is recorded; the rectangle is not stored.
	 */
	public void markChanged( int left, int top, int right, int bottom) {
		changed = true;
	}	
	
	/**
	 * Wraps one string into up to 30 rows of textLines[lineNumber], then lays out all text again.
	 * An out-of-range line number only logs, but hasText is still set and layout still runs.
	 */
	public void setTextLine(int lineNumber, String line, int fontColor, int fontSize, Typeface font, float scaleX, float scaleY, float offSet) {
		// The semibold font gets its own size ratio, width and spacing factors and a 5 dp left
		// padding; every other font is measured as monospace.
		if(font.equals(StartScreen.fontSemibold) ){
			float monoWidthRatio = 1.66f;
			// Example: fontSize 20 gives (int)(20 / 1.66) = 12 dp before conversion to pixels.
			int newTextSize = DensityUtil.toPx((int)(fontSize/monoWidthRatio));
			hasText = true;
			textPaint.setTypeface(font);
			textPaint.setTextSize(10.0f);
			if (lineNumber >= 0 && lineNumber < textLineCount) {
				fonts[lineNumber] = font;
				textSizes[lineNumber] = newTextSize;// for calculation without scaling
				textPaint.setTextSize(newTextSize);
				// The 1.34 and 1.6 factors enlarge the row height and spacing used by layoutText
				// and drawSprites.
				textScaleX[lineNumber] = scaleX * 1.34f;
				lineSpacingScale[lineNumber]  = scaleY * 1.6f;
				textColors[lineNumber] = fontColor;
				// Example: offSet 0.1 with scaledWidth 188 gives round(0.1 * 0.94 * 188) = 18 px,
				// plus the 5 dp padding.
				textOffsetX[lineNumber] = Math.round(offSet * 0.94f * scaledWidth); // position to fit text to
				int padding = 5;
				textOffsetX[lineNumber] += DensityUtil.toPx(padding);
				for (int j = 0; j < 30; j++) {
					textLines[lineNumber][j] = "\u2003";// clear all slots
				}
				String remainingText = line;
				for (int j = 0; j < 30; j++) {
					int charCount = textPaint.breakText(remainingText, true, scaledWidth - textOffsetX[lineNumber], null);
					// If the row was cut inside the text and contains a space, back up until the
					// row ends on a whitespace character, so the next row starts on a word. A row
					// with no space keeps the hard cut.
					if (remainingText.length() > charCount && remainingText.substring(0, charCount).contains(" ")) {
						while (!Character.isWhitespace(remainingText.charAt(charCount - 1)))
                            charCount--;
					}
					textLines[lineNumber][j] = remainingText.substring(0, charCount);

					// Stops once the rest fits; any text left after 30 rows is dropped.
					if (remainingText.length() <= charCount)
						break;
					remainingText = remainingText.substring(charCount);// remove first part
				}
			} else {
				Log.v("Outside textarray", "Give a number between 0-" + (textLineCount - 1));
			}
		}else{
			// Example: fontSize 20 gives (int)(20 / 2.0) = 10 dp.
			float monoWidthRatio = 2.0f;
			int newTextSize = DensityUtil.toPx((int)(fontSize/monoWidthRatio));
			hasText = true;
			textPaint.setTypeface(Typeface.MONOSPACE);
			textPaint.setTextSize(10.0f);
			if (lineNumber >= 0 && lineNumber < textLineCount) {
				fonts[lineNumber] = font;
				textSizes[lineNumber] = newTextSize;// for calculation without scaling
				textPaint.setTextSize(newTextSize * 0.8f);
				textScaleX[lineNumber] = scaleX;
				lineSpacingScale[lineNumber]  = scaleY;
				textColors[lineNumber] = fontColor;
				// Example: scaledWidth 188 and offSet 0.25 put the text at 47 px and leave 188 -
				// 47 = 141 px for each row.
				textOffsetX[lineNumber] = Math.round(scaledWidth * offSet); // position to fit text to
				for (int j = 0; j < 30; j++) {
					textLines[lineNumber][j] = "\u2003";// clear all slots
				}
				String remainingText = line;
				for (int j = 0; j < 30; j++) {
					int charCount = textPaint.breakText(remainingText, true, scaledWidth - Math.round(scaledWidth * offSet), null);
					if (remainingText.length() > charCount && remainingText.substring(0, charCount).contains(" ")) {
						while (!Character.isWhitespace(remainingText.charAt(charCount - 1)))
							charCount--;
					}
					textLines[lineNumber][j] = remainingText.substring(0, charCount);
					if (remainingText.length() <= charCount)
						break;
					remainingText = remainingText.substring(charCount);// remove first part
				}
			} else {
				Log.v("Outside textarray", "Give a number between 0-" + (textLineCount - 1));
			}
		}
		// Fills charWidths, lineX and textHeightTotal; centred drawing depends on the charWidths
		// set here.
		layoutText(); // reposition and recalculate everything
	}

    /**
     * Loads an image into layer spriteIdx and makes it visible. activeCount grows by one on every
     * call, and drawSprites draws only the layers below activeCount.
     */
    public void setSprite(int spriteIdx, String referenceName, boolean doFlippedH, boolean doFlippedV, float scaleX, float scaleY, String reference, boolean doSmoothing) {
        flippedH[spriteIdx] = doFlippedH;
        flippedV[spriteIdx] = doFlippedV;
        spriteNames[spriteIdx] = referenceName;
        this.scaleX[spriteIdx] = scaleX;
        this.scaleY[spriteIdx] = scaleY;
		spriteFiles[spriteIdx] = reference; 
		smoothed[spriteIdx] = doSmoothing;
		bitmaps[spriteIdx] = bitmapFactory.loadBitmapByName(spriteNames[spriteIdx], flippedH[spriteIdx], flippedV[spriteIdx], this.scaleX[spriteIdx], this.scaleY[spriteIdx], spriteFiles[spriteIdx], smoothed[spriteIdx]);
		activeCount++;
        visible[spriteIdx] = true;
		bitmapWidth[spriteIdx] = bitmaps[spriteIdx].getWidth(); // custom size
		bitmapHeight[spriteIdx] = bitmaps[spriteIdx].getHeight();// custom size
		// setSpriteColumns below resets the column count to 1 and recomputes this width, and
		// setFrameDelayFor sets a delay of 120.
		frameWidth[spriteIdx] = (bitmapWidth[spriteIdx] / columns[spriteIdx]); // custom size
		frameHeight[spriteIdx] = bitmapHeight[spriteIdx]; // custom size
        setSpriteColumns(spriteIdx, 1);
        setFrameDelayFor(spriteIdx, 1);
	}

	/**
	 * Same as setSprite but takes a ready bitmap.
	 */
	public void setSpriteBitmap(int spriteIdx, String referenceName, boolean doFlippedH, boolean doFlippedV, float scaleX, float scaleY, String reference, boolean doSmoothing, Bitmap bitmap) {
		flippedH[spriteIdx] = doFlippedH;
		flippedV[spriteIdx] = doFlippedV;
		spriteNames[spriteIdx] = referenceName;
		this.scaleX[spriteIdx] = scaleX;
		this.scaleY[spriteIdx] = scaleY;
		spriteFiles[spriteIdx] = reference;
		smoothed[spriteIdx] = doSmoothing;
		bitmaps[spriteIdx] = bitmap;
		activeCount++;
		visible[spriteIdx] = true;
		bitmapWidth[spriteIdx] = bitmaps[spriteIdx].getWidth(); // custom size
		bitmapHeight[spriteIdx] = bitmaps[spriteIdx].getHeight();// custom size
		frameWidth[spriteIdx] = (bitmapWidth[spriteIdx] / columns[spriteIdx]); // custom size
		frameHeight[spriteIdx] = bitmapHeight[spriteIdx]; // custom size
		setSpriteColumns(spriteIdx, 1);
		setFrameDelayFor(spriteIdx, 1);
	}

	/**
	 * Selects the path point used by drawOnPath and whether drawOnPath follows the path.
	 * modeTracker is written only when the index actually changes.
	 */
	public void setFrame(int frameIndex, boolean setPosition) {
		followsPath = setPosition;
        if (currentFrameIndex != frameIndex)
		modeTracker.setInt(frameIndex);
		currentFrameIndex = frameIndex;
	}	
	
	/**
	 * Shrinks each layer's recorded size from the whole strip to one frame, so destination rects
	 * become one frame in size. scaledWidth is refreshed only when firstFrame is 0. baseIndex
	 * picks which layer's size goes into the trackers.
	 */
	public void applyFrameSize(int baseIndex){
		for (int i = firstFrame; i < spriteCount; i++)
		{
			bitmapWidth[i] = frameWidth[i];
			bitmapHeight[i] = frameHeight[i];
			if(i == 0)
			scaledWidth = Math.round( bitmapWidth[i] * layoutScale);
		}
		widthTracker.setInt(bitmapWidth[baseIndex]);
        heightTracker.setInt(bitmapHeight[baseIndex]);
	}
	
	/**
	 * Skipped entirely while paused or disabled; then the frame does not advance and lastX/lastY
	 * keep their old values.
	 */
	public void draw(Canvas canvas) {
	if (!paused && enabled) {
			for (int i = firstFrame; i < spriteCount; i++) {
                // The source rect picks column currentFrame from the strip; e.g. frame 2 with 32
                // px frames covers x 64 to 96.
                srcRects[i].set(currentFrame[i] * frameWidth[i], 0,frameWidth[i] * (currentFrame[i] + 1), frameHeight[i]);
				if (!singleMode)break;
			}			
			for (int i = firstFrame; i < spriteCount; i++) {//draw images first then text on top over previous images
                // The destination uses bitmapWidth/bitmapHeight, so it spans the whole strip
                // unless applyFrameSize has replaced them with frame sizes.
                dstRects[i].set( positionX + offsetX[i], positionY + offsetY[i], bitmapWidth[i] + positionX + offsetX[i],bitmapHeight[i] + positionY + offsetY[i]);
				if (!singleMode)break;
			}				
            drawSprites( canvas);
			lastX = positionX;
			lastY = positionY;
		}else{
			return;
		}
	}

    /**
     * Like draw, but when followsPath is set each layer is shifted by the path point at
     * currentFrameIndex, which must be a valid index into both arrays. lastX/lastY are not updated
     * here.
     */
    public synchronized void drawOnPath(Canvas canvas, float[] pathXArray, float[] pathYArray) {
		if (!paused && enabled) {
			for (int i = firstFrame; i < spriteCount; i++) {
                srcRects[i].set(currentFrame[i] * frameWidth[i], 0,frameWidth[i] * (currentFrame[i] + 1), frameHeight[i]);
				if (!singleMode)break;
			}			
			if(followsPath){
			for (int i = firstFrame; i < spriteCount; i++) {//draw images first then text on top over previous images
					drawX = 0;
					drawY = 0;
					drawX = positionX + offsetX[i] + Math.round(pathXArray[currentFrameIndex]);
                    drawY = positionY + offsetY[i] + Math.round(pathYArray[currentFrameIndex]);
                    dstRects[i].set( drawX, drawY, bitmapWidth[i] + drawX, bitmapHeight[i] + drawY);
				if (!singleMode)break;
			}
			}else{
				for (int i = firstFrame; i < spriteCount; i++) {//draw images first then text on top over previous images
                    dstRects[i].set( positionX + offsetX[i], positionY + offsetY[i], bitmapWidth[i] + positionX + offsetX[i],bitmapHeight[i] + positionY + offsetY[i]);
                    if (!singleMode)break;
				}				
			}
            drawSprites( canvas);
		}else{
			return;
		}
	}

	/**
	 * Draws the visible layers from firstFrame up to activeCount, then the text on top, then
	 * advances the animation for the next call.
	 */
	private void drawSprites( Canvas canvas) {
			for (int i = firstFrame; i < activeCount; i++) {//draw images first then text on top over previous images
                if(visible[i])// is this bitmap enabled?
                    if (rotates) {
                        canvas.save();// save canvas position
                        // The pivot is the layer centre taken from positionX/positionY, so offsets
                        // and path shifts do not move it.
                        canvas.rotate(rotation, positionX + (bitmapWidth[i] / 2), positionY + (bitmapHeight[i] / 2));//rotate and draw half center                        
                        canvas.drawBitmap(bitmaps[i], srcRects[i], dstRects[i], spritePaints[i]);
                        canvas.restore();
                    }else
                        canvas.drawBitmap(bitmaps[i], srcRects[i], dstRects[i], spritePaints[i]);
			if (!singleMode)break;
			}			
			if (hasText){//draw all text lines
				// Text is laid out from the top edge of layer 0's destination rect.
				textY2 = dstRects[0].top;
			for (lineIndex = 0; lineIndex < textLineCount; lineIndex++) {//draw images first then text on top over previous images
					if (!"\u2003".equals(textLines[lineIndex][0])) {
						measurePaint.setTypeface(fonts[lineIndex]);
                        measurePaint.setTextSize(textSizes[lineIndex]);
						measurePaint.setColor(textColors[lineIndex]);
						measurePaint.setSubpixelText(true);
						// ascent() is negative, so with usual fonts the sum is negative and
						// subtracting it moves textY2 down the screen by one scaled line.
						lineHeight = (measurePaint.ascent() + measurePaint.descent()) * textScaleX[lineIndex];
						textY2 -= lineHeight;
						for (charIndex = 0; charIndex < 30; charIndex++) {
							if (!"\u2003".equals(textLines[lineIndex][charIndex])) {
								textY2 -= lineSpacingScale[lineIndex] * (measurePaint.ascent() + measurePaint.descent());								
								// Centred rows use the charWidths from the last layoutText; other
								// rows start textOffsetX pixels from the left edge.
								if (textCentered[lineIndex])// center this text, else set to actual x offset
								canvas.drawText(textLines[lineIndex][charIndex], dstRects[0].left + (bitmapWidth[0] / 2) - (charWidths[lineIndex][charIndex] / 2), textY2, measurePaint);
								else
								canvas.drawText(textLines[lineIndex][charIndex], dstRects[0].left + textOffsetX[lineIndex], textY2, measurePaint);
							}
						}
					}
				}
			}
			// animate frame indexes ready for the next frame
			for (int i = firstFrame; i < spriteCount; i++) {
                // frameCounter cycles from 0 to frameDelay, and the frame moves only when it is 1,
                // so a delay of 120 advances the frame once every 121 calls.
                if (frameCounter[i] == 1) {
                    if (animationMode[i] == 1)// LOOP MODES
                    currentFrame[i] = ((currentFrame[i] + 1) % columns[i]);
                    else if (animationMode[i] == 2) {// PING PONG MODE
                        // Ping-pong with 4 columns runs 0,1,2,3,2,1,0,1 and so on.
                        if (currentFrame[i] == columns[i] - 1)
                        direction[i] = -1;
                        else if (currentFrame[i] == 0 && direction[i] < 0)
                        direction[i] = 1;
                        if (columns[i] > 1) currentFrame[i] = currentFrame[i] + direction[i];
                    }
                }
                frameCounter[i] = ((frameCounter[i] + 1) % (frameDelay[i] + 1));
				if (!singleMode)break;
			}
	}

	/**
	 * Applies the same filter to every layer's paint, whether used or not; the null set by
	 * allocate means no filter.
	 */
	public void setColorFilter2(ColorMatrixColorFilter colorFilter2) {
		colorFilter = colorFilter2;
		for (int i = 0; i < spriteCount; i++)
			spritePaints[i].setColorFilter(colorFilter);
	}
	
	/**
	 * Puts the text into the first line whose first row is empty; only row 0 is checked, and if no
	 * line is free nothing is added.
	 */
	public void addText(String lines, int textColor, int textSize, Typeface myFont, float scaleX, float scaleY, float offSet) {
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setTextSize(10.0f);
		for (int i =  0 ; i < textLineCount; i++) {// check each line for an empty slot to add text to (only checks first row)
			if ("\u2003".equals(textLines[i][0])) {
				setTextLine(i, lines, textColor, textSize, myFont, scaleX, scaleY, offSet);
				break;
			}
			if (i >= 14)
				Log.v("ARRAY FULL", "CANT ADD MORE TEXT");
		}
	}	
	
	public void setEnabled(boolean enable){
		enabled = enable; 
	}
	
	/**
	 * Measures every non-empty line from the top; totalHeight grows by one scaled line height per
	 * line and one spaced row per row, because ascent + descent is negative.
	 */
	public void layoutText(){
		textHeightTotal = 0;// total height of the text area
		float totalHeight = 0.00f; // total height of the text area
		int highestIndex = 0; // index of the last non-empty text line
        for (int i = 0; i < textLineCount; i++){
		lineX[i] = 0;
			if (!"\u2003".equals(textLines[i][0])) {
			    measurePaint.setTypeface(fonts[i]);
                measurePaint.setTextSize(textSizes[i]);
				measurePaint.setColor(textColors[i]);
				measurePaint.setSubpixelText(true);
				float lineY = textScaleX[i] * (measurePaint.ascent() + measurePaint.descent());// just for calculation
				totalHeight-= lineY;
				if(i	== 0)
				firstLineHeight	= Math.abs(Math.round(lineY));
				for (int j = 0; j < 30; j++) {
					if (!"\u2003".equals(textLines[i][j])) {
						// Pixel width of each row, used to centre it in drawSprites.
						charWidths[i][j] = Math.round(measurePaint.measureText(textLines[i][j]));// how long is this string in pixels
						if(j==0){
                            // lineX holds a vertical position: the running height at this line,
                            // less half the line height.
                            lineX[i] = Math.round(totalHeight - Math.abs(lineY / 2.00f));
							highestIndex	= i;// keep track of the last non-empty line
						}
						totalHeight -= lineSpacingScale[i] * (measurePaint.ascent() + measurePaint.descent()); // accumulate text height
					}
				}
			}
		}			
		// textHeightTotal was zeroed above, so this is just the rounded accumulated height.
		textHeightTotal = Math.round(totalHeight) - textHeightTotal;
		if (highestIndex + 1 < lineX.length)
		lineX[highestIndex + 1] = firstLineHeight + textHeightTotal;// store the overall text height after the last line
	}
	
	/**
	 * The argument divides a base of 120: mode 1 gives 120 and mode 4 gives 30. Zero throws
	 * ArithmeticException. Every layer gets the same delay.
	 */
	public void setFrameDelay(int mode){
		frameDelay[0] = 120 / mode;
		for (int i = 1; i < spriteCount; i++)
        frameDelay[i] =  frameDelay[0];
	}

    /**
     * Per-layer version of setFrameDelay, with the same 120 base.
     */
    public void setFrameDelayFor(int index, int mode){
        frameDelay[index] = 120 / mode;
    }
	
	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * Values at or above spriteCount are ignored and only logged.
	 */
	public void setFirstFrame(int NewFirstFrame) {
		if (NewFirstFrame < spriteCount)
		firstFrame = NewFirstFrame;
		else
		Log.v("there is only 5 bitmaps for each sprite", "index out of bounds");
	}

	public int getPositionX() {
		return positionX;
	}
	
	public int getPositionY() {
	  return positionY;
	}

	/**
	 * The tracker is written only when the value actually changes.
	 */
	public void setPositionY(int newy) {
		if(newy > positionY || newy < positionY)
		yTracker.setInt(newy);
	  positionY = newy;
	}

	/**
	 * Updates only the fields; the trackers keep their old values, and writeToParcel saves the
	 * tracker values.
	 */
	public void setPosition(int newx, int newy) {
		positionX =newx;
	  positionY = newy;
	}	

	/**
	 * Tracked version: each tracker is written only for a coordinate that changed.
	 */
	public void setPositionTracked(int newx, int newy) {
      	if(newx > positionX || newx < positionX)
        xTracker.setInt(newx);
        if(newy > positionY || newy < positionY)
        yTracker.setInt(newy);
		positionX =newx;
      positionY = newy;
	}


    public int getFrameHeight() {
	  return bitmapHeight[0];
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setLoopMode(){
		for (int i = 0; i < spriteCount; i++)
		animationMode[i] = 1;
	}
	
	public void setPingPongMode(){
		for (int i = 0; i < spriteCount; i++)
		animationMode[i] = 2;		
	}

}
