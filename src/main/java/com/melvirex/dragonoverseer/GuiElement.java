/*
 * Keeps a stack of sprite bitmaps that share one position, each with its own frame strip, offsets,
 * paint and active flag, plus up to textBlockCount blocks of word-wrapped text fitted to sprite
 * 0's scaled width. Every constructor first calls allocate to size the per-sprite and per-text
 * arrays, then loads bitmap 0 and derives widths, frame sizes and wrapWidth from it. setTextArea
 * wraps captions into 30 line slots and calls layoutText to measure them. A draw call builds
 * source rects from frameIndex and destination rects from position and offsets, then drawSprites
 * paints bitmaps and text and calls advanceFrames, which steps the animation and toggles sprites
 * through frameMap slots. The state can be written to a Parcel, and the Parcel constructor
 * reallocates and reloads bitmaps by name.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Random;

//This is class makes the basic container for all 2D sprites
public class GuiElement implements Parcelable {
	 /**
	  * Per-sprite arrays here and below are indexed by sprite slot 0..count-1 and are created by
	  * allocate.
	  */
	 Bitmap[] bitmaps;
	 String[] spriteNames, spriteTags;
	 String caption, title;

	 /**
	  * wrapWidth is widths[0] times scale and is the pixel width text is wrapped to; selected
	  * starts at -1 and spriteTotal at 1, counting sprite 0.
	  */
	 int count, posX, posY, selected, firstSprite, spriteTotal, alpha, wrapWidth, lastX, lastY, deltaX, deltaY, anchorX, textHeightOffset, firstLineHeight, deltaIndex;
	 /**
	  * savedX and savedY always have 10 entries, independent of count; pingDir holds +1 or -1 for
	  * bounce animation.
	  */
	 int[] frameIndex, frameCount, widths, heights, offsetX, offsetY, animMode, pingDir, savedX, savedY;
	 /**
	  * scale only feeds wrapWidth; for example a 200 px sprite gives round(200 * 0.94) = 188 px of
	  * wrapping width.
	  */
	 float velX, velY, rotation, scale = 0.94F;
	 /**
	  * Ten trigger slots per sprite: -2 means closed, -1 matches any frame, and any other value is
	  * the frame number that fires the slot in advanceFrames.
	  */
	 int[][] frameMap;
	 /**
	  * A sprite whose frameIndex equals its lastFrame entry is skipped by advanceFrames; -1 never
	  * matches, so the sprite keeps animating.
	  */
	 int[] lastFrame;
	 /**
	  * When a slot fires and its loop flag is set, the slot is re-armed for frame 0 instead of
	  * being closed.
	  */
	 boolean[][] frameLoop;
	 /**
	  * frameCounter cycles through 0..frameDelay and the frame steps only when it equals 1, so
	  * frameDelay is the number of extra calls between steps.
	  */
	 int[] frameDelay, frameCounter, frameWidth, frameHeight, lineOffsets;
	 boolean[] mirrorH, mirrorV, smooth;
	 float[] bitmapScaleX, bitmapScaleY;
	 /**
	  * stopped and visible gate every draw method; visible starts false after allocate, so nothing
	  * appears until setVisible(true).
	  */
	 boolean tinted, finished, stopped, visible, rotated, relativeMode;
	 public boolean paused=false;


	 //variables that are only needed for text-elements.
	 int textX, textIndent[], textBlockCount;

	 /**
	  * Scratch values reused by drawSprites on every text pass; they hold no state between draws.
	  */
	 float textTop;
	 int textBlockIndex;
	 int lineIndex;
	 int []textSizes, alphas, textColors;
	 float lineHeight;

	 boolean []alignCenter, alignRight;

	 /**
	  * textEnabled is set by setTextArea; when drawAllFrames is false every draw and animation
	  * loop handles only the first sprite it reaches.
	  */
	 boolean textEnabled, drawAllFrames, textOffsetAdjust;

	 /**
	  * Overwritten on each draw with the last drawn position of every line; starts at (-10,-10)
	  * until a line is drawn.
	  */
	 Point [][]textPositions;
	 boolean [][]textVisible; //per-line visibility of texts
	 /**
	  * Thirty line slots per block; an unused slot holds the blank-line marker literal, which the
	  * code tests by reference with ==.
	  */
	 String[][]texts;
	 String []textLabels;

	 float textScaleX[], textScaleY[];

	 /**
	  * textRects, srcRects and dstRects are per sprite and reused in place on every draw instead
	  * of being reallocated.
	  */
	 Rect [] textRects, srcRects, dstRects;
	 Typeface [] fonts;
	 Paint textPaint, measurePaint;
	 /**
	  * Each sprite's Paint carries its color filter, fill style and alpha.
	  */
	 private Paint []spritePaints;

	 /**
	  * Pixel width of each wrapped line, filled by layoutText and used by drawSprites for center
	  * and right alignment.
	  */
	 int [][]textWidths;

	 /**
	  * The filter set most recently; tintSprite and tintAll reapply this one, so clearing it also
	  * removes it from later tints.
	  */
	 ColorMatrixColorFilter colorFilter;
	 /**
	  * Read and written both by drawing and by the frame toggling in advanceFrames.
	  */
	 volatile boolean []spriteActive;


	 Random random; //needed for drawing random frame index
	 /**
	  * ImageLoader that turns sprite names into bitmaps; created by allocate, so it is only usable
	  * after allocate has run.
	  */
	 ImageLoader textRenderer;

	/**
	 * Recomputes only wrapWidth; text already wrapped is not rewrapped until setTextArea is called
	 * again. Example: widths[0] 200 and scale 0.5 give wrapWidth 100.
	 */
	public void setScale(float scale2){
		 scale = scale2;
		 wrapWidth = Math.round(widths[0] * scale);
	 }
	 /**
	  * allocate must run first because every array is null until then; it also sets frameCount[0]
	  * to 1, so frameWidth[0] starts as the full bitmap width.
	  */
	 public GuiElement(Bitmap singleSprite, int count2, int textAreaNumbers){
		 allocate(count2, textAreaNumbers);

		 spriteNames[0] = "";
		 bitmaps[0] = singleSprite;
		 widths[0] = bitmaps[0].getWidth();
		 wrapWidth = Math.round(widths[0]*scale);
		 heights[0] = bitmaps[0].getHeight();
		 frameWidth[0] = widths[0] / frameCount[0];
		 frameHeight[0] = heights[0];

		 // Resets all lines to the blank marker so layoutText and drawSprites treat every block as
		 // empty.
		 clearTexts();

		 // Gives every sprite one frame and sprite 0's starting frame, then a delay of 120 ticks
		 // per frame for all sprites.
		 newArray2(1);
		 setFrameDelayAll(120, 1);
	}
	/**
	 * create a sprite
	 * @param spriteName The name of the sprite asset, passed to the image loader.
	 */
	public GuiElement(String spriteName, int count2, int textAreaNumbers){
		// Delegates with the defaults used throughout this class: both mirror flags true, scale 1,
		// empty color tag and smoothing on.
		this(spriteName, true, true, count2, textAreaNumbers, 1, 1, "", true);
	}
	/**
	 * create a sprite
	 * @param spriteName The name of the sprite asset, passed to the image loader.
	 * @param mirrorH Should the image be mirrored horizontally?
	 * @param mirrorV Should the image be mirrored vertically?
	 * @param count2 number of sprite slots.
	 * @param textAreaNumbers number of text blocks.
	 * @param bitmapScaleX defines "by how much" the x is scaled, where 1f is same as original asset, while for example 0.5f is half it's original image size and 2F is double it's original image size.
	 * @param bitmapScaleY defines "by how much" the y is scaled, where 1f is same as original asset, while for example 0.5f is half it's original image size and 2F is double it's original image size.
	 * @param color color value passed to the image loader.
	 * @param smooth smoothing flag passed to the image loader.
	 */
	public GuiElement(String spriteName, boolean mirrorH, boolean mirrorV, int count2, int textAreaNumbers, float bitmapScaleX, float bitmapScaleY, String color, boolean smooth){
		 // allocate also creates textRenderer, which the load below needs.
		 allocate(count2, textAreaNumbers);

		 spriteNames[0] = spriteName;
		 this.mirrorH[0] = mirrorH;
		 this.mirrorV[0] = mirrorV;
		 this.bitmapScaleX[0] = bitmapScaleX;
		 this.bitmapScaleY[0] = bitmapScaleY;
		 spriteTags[0] = color;
		 this.smooth[0] = smooth;

		 // The load parameters are kept in the per-sprite arrays so the Parcel constructor can
		 // reload the same bitmap by name later.
		 bitmaps[0] = textRenderer.loadBitmapByName(spriteName, this.mirrorH[0], this.mirrorV[0], this.bitmapScaleX[0], this.bitmapScaleY[0], spriteTags[0], this.smooth[0]);
		 widths[0] = bitmaps[0].getWidth();
		 wrapWidth = Math.round(widths[0]*scale);
		 heights[0] = bitmaps[0].getHeight();
		 frameWidth[0] = widths[0] / frameCount[0];
		 frameHeight[0] = heights[0];
		 clearTexts();

		 newArray2(1);
		 setFrameDelayAll(120, 1);
	}

	 //this creates the container that will hold the objects that you give it.
	 public void allocate(int number, int textAreaNumbers){
		 // Replaces every array and resets every field, so calling this on a live element drops
		 // all loaded bitmaps, texts and animation state.
		 count = number;
		 textBlockCount = textAreaNumbers;
		 // Each sprite gets exactly 10 trigger slots; setFrameFlag and findFreeFrameSlot rely on
		 // that fixed width.
		 frameMap = new int[count][10];
		 frameLoop = new boolean[count][10];
		 lastFrame = new int[count];
		 offsetX = new int[count];
		 offsetY = new int[count];
		 frameWidth = new int[count];
		 frameHeight = new int[count];
		 frameDelay = new int[count];
		 frameCounter = new int[count];
		 frameCount = new int[count];
		 frameIndex = new int[count];
		 widths = new int[count];
		 heights = new int[count];
		 animMode = new int[count];
		 pingDir = new int[count];

		 savedX = new int[10];
		 savedY = new int[10];

		 lineOffsets= new int[textBlockCount];
		 textSizes=new int[textBlockCount];
		 alphas=new int[textBlockCount];
		 // Text starts fully opaque (255) until setTextAlpha changes it.
		 for(int i=0; i<alphas.length;i++){
			 alphas[i]=255;
		 }
		 textColors=new int[textBlockCount];
		 textIndent = new int[textBlockCount];
		 textWidths= new int[textBlockCount][30];

		 posX = 0;
		 posY = 0;
		 lastX = 0;
		 lastY = 0;
		 deltaX = 0;
		 deltaY = 0;
		 anchorX = 0;
		 selected = -1;
		 firstSprite = 0;
		 spriteTotal = 1;
		 // Sprite alpha stays 0 until tintSprite or tintAll sets a value; it is only applied to a
		 // paint while tinted is true.
		 alpha = 0;
		 wrapWidth = 0;
		 textHeightOffset = 0;
		 firstLineHeight = 0;
		 deltaIndex = 0;
		 velX = 0;
		 velY = 0;
		 rotation = 0;
		 scale = 0.94f;
		 tinted = false;
		 finished = false;
		 stopped = false;
		 visible = false;
		 rotated = false;
		 relativeMode = false;
		 textEnabled= false;
		 drawAllFrames = false;
		 textOffsetAdjust=false;
		 caption = "";
		 title = "";
		 spriteNames = new String[count];
		 textLabels= new String[textBlockCount];
		 texts=new String[textBlockCount][30];
		 textVisible=new boolean[textBlockCount][30];
		// The inner bound uses row 0's length, which is safe here because every row has 30
		// entries; with zero text blocks the outer loop does not run.
		for(int i=0; i<textVisible.length;i++){
			for(int i2=0; i2<textVisible[0].length;i2++){
				textVisible[i][i2]=true;
			}
		}
		 textPositions=new Point [textBlockCount][30];
		 for(int i=0; i<textPositions.length;i++){
			 for(int i2=0; i2<textPositions[0].length;i2++){
				 textPositions[i][i2]=new Point(-10,-10);

			 }
		 }
		 textScaleX=new float[textBlockCount];
		 textScaleY=new float[textBlockCount];

		 alignCenter = new boolean [textBlockCount];
		 alignRight = new boolean [textBlockCount];
		 spriteActive = new boolean[count];
		 mirrorH = new boolean[count];
		 mirrorV = new boolean[count];
		 bitmapScaleX = new float[count];
		 bitmapScaleY = new float[count];
		 spriteTags = new String[count];
		 smooth = new boolean[count];
		 bitmaps = new Bitmap[count];
		 colorFilter =null;
		 fonts=new Typeface[textBlockCount];
		 spritePaints=new Paint [count];
		 random = new Random();
		 // Created here so both name-based constructors can load bitmaps right after allocate
		 // returns.
		 textRenderer=new ImageLoader();
		 textTop = 0F;
		 textBlockIndex = 0;
		 lineIndex = 0;
		 lineHeight = 0F;
		 srcRects = new Rect[count];
		 dstRects = new Rect[count];
		 textRects = new Rect[count];
		 textPaint = new Paint();
		 measurePaint = new Paint();


		 for (int i = 0; i < count; i++){
			 for (int p = 0; p < frameMap[0].length; p++){
				 frameMap[i][p] = -2; //all frames are by default closed
			 }
			 for (int p = 0; p < frameLoop[0].length; p++){
				 frameLoop[i][p] = false;
			 }
			 // -1 never equals a real frame index, so every sprite is animated by default.
			 lastFrame[i] = -1;
			 // Default delay of 2; the constructors replace it with 120 through setFrameDelayAll.
			 frameDelay[i] = 2;
			 // Starting at 1 makes the very first advanceFrames call step the frame.
			 frameCounter[i] = 1;
			 frameIndex[i] = 0;
			 frameCount[i] = 1;
			 animMode[i] = 1;
			 srcRects[i] = new Rect(0,0,0,0);
			 dstRects[i] = new Rect(0,0,0,0);
			 textRects[i] = new Rect(0,0,0,0);
			 pingDir[i] = 1;
			 spritePaints[i]= new Paint();
		 }
		 // Only sprite 0 starts active; slots filled later become active through setSpriteImage,
		 // addBitmap or setActive.
		 spriteActive[0] = true;
	 }
	/**
	 * Integer division with a floor of 1, so a delay can never be 0. Example: 120/1 gives 120;
	 * 30/60 gives 0, raised to 1.
	 */
	public void setFrameDelay(int index, int duration, int framerate){
		 frameDelay[index] = Math.max(1, duration/framerate);
//change speed
	 }
	/**
	 * Also stores the filter in the shared colorFilter field; if a tint was applied earlier, the
	 * fill style and tint alpha are reapplied to this paint too.
	 */
	public void setFilterAt(int index, ColorMatrixColorFilter filter){
		 colorFilter=filter;
		spritePaints[index].setColorFilter(colorFilter);
		if(tinted){
			spritePaints[index].setStyle(Paint.Style.FILL);
			spritePaints[index].setAlpha(alpha);
		}
	 }

	 //adds a sprite image at the given index with default loader settings.
	 public void setSpriteText(int index, String caption){

	         // The caption is passed on as a sprite name to load, with the default loader
	         // settings.
	         this.setSpriteImage(index, caption, true, true, 1, 1, "", true);

	 }

	 //adds a sprite image at the given index, counts it and makes it active.
	 public void setSpriteImage(int index, String spriteName, boolean mirrorH, boolean mirrorV, float bitmapScaleX, float bitmapScaleY, String color, boolean smooth){
		 // Every call adds one to spriteTotal, even when the slot already held a bitmap;
		 // drawSprites only reaches indices below spriteTotal, so slots are filled in order 1, 2,
		 // and so on.
		 this.mirrorH[index] = mirrorH;
		 this.mirrorV[index] = mirrorV;
		 this.spriteNames[index] = spriteName;
		 this.bitmapScaleX[index] = bitmapScaleX;
		 this.bitmapScaleY[index] = bitmapScaleY;
		 this.spriteTags[index] = color;
		 this.smooth[index] = smooth;
		 this.bitmaps[index] = textRenderer.loadBitmapByName(spriteName, this.mirrorH[index], this.mirrorV[index],
				 this.bitmapScaleX[index], this.bitmapScaleY[index], spriteTags[index], this.smooth[index]);
		 spriteTotal++;
		 spriteActive[index] = true;
		 widths[index] = bitmaps[index].getWidth();
		 heights[index] = bitmaps[index].getHeight();
		 // Uses the slot's old frame count for this width; setFrameRange just below then resets it
		 // to a single frame covering the whole bitmap.
		 frameWidth[index] = widths[index] / frameCount[index];
		 frameHeight[index] = heights[index];
		 setFrameRange(index, 1);
		 // Gives this slot the same 120-tick delay the constructors use.
		 setFrameDelay(index, 120, 1);
	 }

	 //adds a bitmap at the given index, counts it and makes it active.
	 public void addBitmap(int index, Bitmap bitmap){
		 // Same bookkeeping as setSpriteImage with an already decoded bitmap; the empty name means
		 // a Parcel restore cannot reload this bitmap by name.
		 spriteNames[index] = "";
		 bitmaps[index] = bitmap;
		 spriteTotal++;
		 spriteActive[index] = true;
		 widths[index] = bitmaps[index].getWidth();
		 heights[index] = bitmaps[index].getHeight();
		 frameWidth[index] = widths[index] / frameCount[index];
		 frameHeight[index] = heights[index];
		 setFrameRange(index, 1);
		 setFrameDelay(index, 120, 1);
	 }

	 //sets the text of a text block, wrapped into at most 30 lines.
		public void setTextArea(int textarray, String caption, int color, int size, Typeface font, float tracking_x, float tracking_y, float indentPercent){
			// Two layouts are chosen by the font: the semibold face from StartScreen gets
			// density-scaled sizes and tracking, any other font is measured as monospace. An
			// out-of-range block only logs and leaves texts alone, but layoutText still runs at
			// the end.
			int size2;
			if(font.equals(StartScreen.fontSemibold)){
				// Example: a size whose px value is 50 gives round(50 / 1.66) = 30 px.
				size2 = Math.round(DensityUtil.toPx(size)/1.66F);
				textEnabled=true;
				measurePaint.setTypeface(font);
				measurePaint.setTextSize(10);
				if(textarray<0||textarray>=textBlockCount){
					Log.v("Outside textarray", "Give a number between 0-"+(textBlockCount-1));
				}else{
					fonts[textarray]=font;
					textSizes[textarray]=size2;
					measurePaint.setTextSize(size2);
					tracking_x *=1.34f;
					// The density factor is 1 at 480 dpi and 0.5 * 0.75 = 0.375 at 240 dpi, so
					// tracking 1 becomes 1.34 and 0.5025 respectively.
					this.textScaleX[textarray]=tracking_x*(StartScreen.screenDensityDpi/480F)*((StartScreen.screenDensityDpi+480F)/960F);

					tracking_y *=1.6f;
					this.textScaleY[textarray]=tracking_y*(StartScreen.screenDensityDpi/480F)*((StartScreen.screenDensityDpi+480F)/960F);
					textColors[textarray]=color;
					// Example: wrapWidth 188 and indentPercent 0.1 give round(17.672) = 18 px,
					// plus 5 dp added on the next line.
					textIndent[textarray] = Math.round(indentPercent * 0.94F * wrapWidth);
					textIndent[textarray] +=DensityUtil.toPx(5);
					String rest=caption;
					int line;

					//this is here to make sure blank lines does not contain old data.
					for(int p=0; p<30; p++){

						texts[textarray][p]="\u2003";
					}

					for (line = 0; line < 30; line++) {

						// breakText returns how many leading characters fit in the width left
						// after the indent.
						int len = measurePaint.breakText(rest, true, wrapWidth - textIndent[textarray], null);

						// When more text remains and the fitted part contains a space, the cut is
						// moved back to just after the last whitespace, so words are not split.
						// Example: "hello world" fitting 8 chars, "hello wo", is cut back to
						// "hello " and "world" goes to the next line.
						if (rest.length() > len && rest.substring(0, len).contains(" ")) {

							while (Character.isWhitespace(rest.charAt(len - 1)) == false) {
								len--;
							}
						}
						// Text beyond the 30th line is dropped.
						texts[textarray][line] = rest.substring(0, len);

						// Once the rest fits, the remaining slots keep the blank marker, which
						// ends the block for layout and drawing.
						if (rest.length() <= len) { // done
							break;
						} else {
							rest = rest.substring(len);
						}
					}
				}
			}else{
				// The int cast truncates, so size 25 is converted as 12 dp.
				size2 = DensityUtil.toPx((int) (size / 2F));
				textEnabled=true;
				measurePaint.setTypeface(Typeface.MONOSPACE);
				measurePaint.setTextSize(10);

				if(textarray<0||textarray>=textBlockCount){
					Log.v("Outside textarray", "Give a number between 0-"+(textBlockCount-1));
				}else{
					fonts[textarray]=font;
					textSizes[textarray]=size2;
					// Lines are measured at 80% of the drawn size, which leaves room when the real
					// font is wider than monospace.
					measurePaint.setTextSize(size2*0.8F);
					textScaleX[textarray]=tracking_x;
					textScaleY[textarray]=tracking_y;
					textColors[textarray]=color;
					// Unlike the semibold branch there is no 0.94 factor and no extra 5 dp here.
					textIndent[textarray] = Math.round((wrapWidth) * indentPercent);
					String rest=caption;
					int line;
					//this is here to make sure blank lines does not contain old data.
					for(int p=0; p<30; p++){

						texts[textarray][p]="\u2003";
					}

					for (line = 0; line < 30; line++) {

						// The width is recomputed from indentPercent and matches textIndent up to
						// rounding.
						int len = measurePaint.breakText(rest, true, wrapWidth - Math.round(wrapWidth*indentPercent), null);

						if (rest.length() > len && rest.substring(0, len).contains(" ")) {

							// This loop always stops because the fitted part is known to contain a
							// space.
							while (Character.isWhitespace(rest.charAt(len - 1)) == false) {
								len--;
							}
						}
						texts[textarray][line] = rest.substring(0, len);

						if (rest.length() <= len) { // done
							break;
						} else {
							rest = rest.substring(len);
						}
					}
				}
			}
		layoutText();
	 }

	/**
	 * Fills the first block whose first line is still the blank marker and returns its index; if
	 * every block is taken nothing is written and 0 is returned. The paint settings here are
	 * overwritten by setTextArea.
	 */
	public int addTextBlock(String text, int color, int size, Typeface font, float tracking_x, float tracking_y, float textIndent){ //Use this method to add text blocks later on into the text array, then returns position it was inserted
			measurePaint.setTypeface(font);
			measurePaint.setTextSize(10);
			for(int i=0; i<textBlockCount; i++){
				// Reference comparison works because unused lines are always assigned the same
				// interned literal.
				if(texts[i][0]=="\u2003"){
					setTextArea(i,text,color,size,font,tracking_x,tracking_y, textIndent);
					return i;
				}
			}
			return 0;
		}
		/**
		 * Does not call layoutText, so lineOffsets and textHeightOffset keep their old values
		 * until the next layout.
		 */
		public void clearTexts(){
			for(int i=0; i<textBlockCount; i++){
				for(int a=0; a<30; a++){
					texts[i][a]="\u2003"; //empty till line 30 any text.
				}
			}
		}
		 /**
		  * count must be at least 1, because zero makes the integer division throw
		  * ArithmeticException. Example: a 400 px strip with 4 frames gives frameWidth 100 and a
		  * random start frame from 0 to 3.
		  */
		 public void setFrameRange(int spritenr, int count){
		 	//How many frames in the asset file?
		 	 frameCount[spritenr] = count;
			 frameWidth[spritenr] = widths[spritenr] / frameCount[spritenr];
			 frameIndex[spritenr] = random.nextInt(frameCount[spritenr]); //this makes it random on which frame to start
		 }

		/**
		 * Stores pixel offsets unchanged; setOffsetRaw below does exactly the same.
		 */
		public void setOffset(int index, int offsetX2, int offsetY2) {
			offsetX[index] = offsetX2;
			offsetY[index] = offsetY2;
		}

		public void setOffsetRaw(int index, int offsetX2, int offsetY2) {
			offsetX[index] = offsetX2;
			offsetY[index] = offsetY2;
		}

		/**
		 * Converts dp to px at dpi/160; for example 10 dp at 480 dpi becomes 30 px.
		 */
		public void setOffsetDp(int index, int xDp, int yDp) {
			offsetX[index] = Math.round(xDp * (StartScreen.screenDensityDpi / 160F));
			offsetY[index] = Math.round(yDp * (StartScreen.screenDensityDpi / 160F));
		}

	 public void setVisible(boolean visible){
			this.visible = visible;

		}

	 //frame -1 matches any frame index; the slot is ignored when test is -1.
	 public void setFrameFlag(int index, int frame, int test, boolean loop){
		 // test is the slot index and must be 0..9; with loop set, the slot re-arms for frame 0
		 // after firing once.
		 if (test != -1) {
			 frameMap[index][test] = frame;
			 frameLoop[index][test] = loop;
		 }

	 }

	/**
	 * Counts toward spriteTotal only when the slot was empty, unlike addBitmap. Frame count and
	 * active flag are kept; for sprite 0 wrapWidth follows the new width, but wrapped text is not
	 * redone.
	 */
	public void replaceBitmap(int index, Bitmap bitmap) {
		if(bitmaps[index]==null){
			spriteTotal++;
		}
		spriteNames[index] = "";
		this.bitmaps[index] = bitmap;
		widths[index] = bitmaps[index].getWidth();
		if(index==0){
			wrapWidth= Math.round(widths[index]*scale);
		}
		heights[index] = bitmaps[index].getHeight();
		frameWidth[index] = widths[index] / frameCount[index];
		frameHeight[index] = bitmaps[index].getHeight();
	}

	/**
	 * Same as replaceBitmap but loads by name, keeping the load settings for a later Parcel
	 * restore.
	 */
	public void replaceSpriteImage(int index, String spriteName, boolean mirrorH, boolean mirrorV, float bitmapScaleX, float bitmapScaleY, String color, boolean smooth){
		if(bitmaps[index]==null){
			spriteTotal++;
		}
		this.mirrorH[index] = mirrorH;
		this.mirrorV[index] = mirrorV;
		this.spriteNames[index] = spriteName;
		this.bitmapScaleX[index] = bitmapScaleX;
		this.bitmapScaleY[index] = bitmapScaleY;
		this.spriteTags[index] = color;
		this.smooth[index] = smooth;
		this.bitmaps[index] = textRenderer.loadBitmapByName(spriteName, this.mirrorH[index], this.mirrorV[index],
				this.bitmapScaleX[index], this.bitmapScaleY[index], spriteTags[index], this.smooth[index]);
		widths[index] = bitmaps[index].getWidth();
		if(index==0){
			wrapWidth= Math.round(widths[index]*scale);
		}
		heights[index] = bitmaps[index].getHeight();
		frameWidth[index] = widths[index] / frameCount[index];
		frameHeight[index] = bitmaps[index].getHeight();
	}
	/**
	 * Like setFilterAt but never touches style or alpha, even when a tint is active.
	 */
	public void setFilterAtIndex(int index, ColorMatrixColorFilter filter){
		colorFilter=filter;
		spritePaints[index].setColorFilter(colorFilter);

	}
	/**
	 * Reloads the slot with default loader settings, the caption used as the sprite name.
	 */
	public void setSpriteTextAt(int index, String caption){
		this.setSpriteImageAt(index, caption, true, true, 1, 1, "", true);

	}
	/**
	 * Only the frame rectangle follows the new image; widths, heights, spriteTotal and the active
	 * flag keep their old values, so the image is scaled into the previous display size.
	 */
	public void setSpriteImageAt(int index, String spriteName, boolean mirrorH, boolean mirrorV, float bitmapScaleX, float bitmapScaleY, String color, boolean smooth){
		this.mirrorH[index] = mirrorH;
		this.mirrorV[index] = mirrorV;
		this.spriteNames[index] = spriteName;
		this.bitmapScaleX[index] = bitmapScaleX;
		this.bitmapScaleY[index] = bitmapScaleY;
		this.spriteTags[index] = color;
		this.smooth[index] = smooth;
		this.bitmaps[index] = textRenderer.loadBitmapByName(spriteName, this.mirrorH[index], this.mirrorV[index],
				this.bitmapScaleX[index], this.bitmapScaleY[index], spriteTags[index], this.smooth[index]);
		frameWidth[index] = bitmaps[index].getWidth() / frameCount[index];
		frameHeight[index] = bitmaps[index].getHeight();
	}

	 public void setRightAligned(int index, boolean right){
		 alignRight[index] = right;
	 }

	 /**
	  * Every sprite gets the same frame count and sprite 0's random start frame, so all slots
	  * animate in step. Slots without a bitmap still have width 0 and get frameWidth 0.
	  */
	 public void newArray2(int frames) {
		 frameCount[0] = frames;
		 frameWidth[0] = widths[0] / frameCount[0];
		 frameIndex[0] = random.nextInt(frameCount[0]); //this makes it random on which frame to start


		 for (int i = 1; i < count; i++) {
			 frameCount[i] = frames;
			 frameWidth[i] = widths[i] / frameCount[i];
			 frameIndex[i] = frameIndex[0];
		 }
	 }

	 public void setCentered(int index, boolean centered) {
		 alignCenter[index]=centered;
	 }

	/**
	 * Centering takes precedence over right alignment in drawSprites.
	 */
	public void setAllCentered(boolean centered){
		for(int i=0; i<alignCenter.length; i++){
			this.alignCenter[i]= centered;
		}
	}
	 /**
	  * Scales display size and wrapWidth but not frame sizes, so bitmaps are stretched into the
	  * new rectangles; each call rounds, so repeated calls accumulate rounding.
	  */
	 public void scaleSizes(float scaleW2, float scaleH2){


		 wrapWidth= Math.round(wrapWidth * scaleW2);
		 for (int i = 0; i < count; i++){
			 widths[i] = Math.round(widths[i]*scaleW2);
			 heights[i] = Math.round(heights[i]*scaleH2);
		 }
	 }
	 public void scaleOffsets(float scaleW2, float scaleH2){

		 for (int i = 0; i < count; i++){
			 offsetX[i] = Math.round(offsetX[i]*scaleW2);
			 offsetY[i] = Math.round(offsetY[i]*scaleH2);
		 }
	 }
	 /**
	  * Sets the first sprite index that gets drawn.
	  * @param startIndex Which sprite to start with.
	  */
	 public void setStartIndex(int startIndex){
		 // An out-of-range index only logs; firstSprite stays as it was.
		 if (startIndex < count){
			 firstSprite = startIndex;
		 } else {
			 Log.v("there is only 5 bitmaps for each sprite", "index out of bounds");
		 }
	 }

	 /**
	  * In relative mode the entry deltaIndex of both offset arrays shifts the sprites, so both
	  * arrays need more than deltaIndex entries. Example: posX 100, offsetX 10 and xOffsets entry
	  * 4.6 give a left edge of 115.
	  */
	 public synchronized void drawWithOffsets(Canvas canvas, float[]xOffsets, float[] yOffsets) {
		 if (stopped || !visible){
			 return;
		 }
		 for (int i = firstSprite; i < count; i++){
			 // The source rect selects one frame of a horizontal strip; frameIndex 2 with
			 // frameWidth 100 gives x from 200 to 300.
			 srcRects[i].set(frameIndex[i] * frameWidth[i], 0,
					 frameWidth[i] * (frameIndex[i] + 1), frameHeight[i]);
			 if (!drawAllFrames) break;
		 }
		 if (relativeMode) {
			 for (int i = firstSprite; i < count; i++) {
				 deltaX = 0;
				 deltaY = 0;
				 deltaX = posX + offsetX[i] + Math.round(xOffsets[deltaIndex]);
				 deltaY = posY + offsetY[i] + Math.round(yOffsets[deltaIndex]);
				 dstRects[i].set(deltaX, deltaY, widths[i] + deltaX,
						 heights[i] + deltaY);
				 if (!drawAllFrames) break;
			 }
		 } else {
			 for (int i = firstSprite; i < count; i++){
				 dstRects[i].set(posX + offsetX[i], posY + offsetY[i],
						 widths[i] + posX + offsetX[i], heights[i] + posY + offsetY[i]);
				
			 if (!drawAllFrames) break;
			 }
		 }


		 // -1 tells drawSprites to draw from firstSprite and then handle text and animation.
		 drawSprites(canvas, -1);
	 }
	/**
	 * Draws only the sprite at newFirstSprite; each loop runs once, and text and animation run
	 * only when that index is spriteTotal - 1.
	 */
	public synchronized void drawFrom(Canvas canvas, float[]xOffsets, float[] yOffsets, int newFirstSprite) {
		if (stopped || !visible){
			return;
		}
		for (int i = newFirstSprite; i < newFirstSprite+1; i++){
			srcRects[i].set(frameIndex[i] * frameWidth[i], 0,
					frameWidth[i] * (frameIndex[i] + 1), frameHeight[i]);
			if (!drawAllFrames) break;
		}
		if (relativeMode) {
			for (int i = newFirstSprite; i < newFirstSprite+1; i++) {
				deltaX = 0;
				deltaY = 0;
				deltaX = posX + offsetX[i] + Math.round(xOffsets[deltaIndex]);
				deltaY = posY + offsetY[i] + Math.round(yOffsets[deltaIndex]);
				dstRects[i].set(deltaX, deltaY, widths[i] + deltaX,
				 heights[i] + deltaY);
				if (!drawAllFrames) break;
			}
		} else {
			for (int i = newFirstSprite; i < newFirstSprite+1; i++){
				dstRects[i].set(posX + offsetX[i], posY + offsetY[i],
						widths[i] + posX + offsetX[i], heights[i] + posY + offsetY[i]);

				if (!drawAllFrames) break;
			}
		}


		drawSprites(canvas, newFirstSprite);
	}
	/**
	 * Ignores relativeMode and is not synchronized, unlike the other two draw methods; it records
	 * the drawn position in lastX and lastY afterwards.
	 */
	public void draw(Canvas canvas) {
		if (stopped || !visible){
			return;
		}
		for (int i = firstSprite; i < count; i++){
			srcRects[i].set(frameIndex[i] * frameWidth[i], 0,
					frameWidth[i] * (frameIndex[i] + 1), frameHeight[i]);
			if (!drawAllFrames) break;
		}


		for (int i = firstSprite; i < count; i++){
			dstRects[i].set(posX + offsetX[i], posY + offsetY[i],
					widths[i] + posX + offsetX[i], heights[i] + posY + offsetY[i]);

			if (!drawAllFrames) break;
		}
		drawSprites(canvas, -1);
		lastX = posX;
		lastY = posY;
	}
	 public void setDrawAll(boolean all){
		 drawAllFrames = all;
	 }

	 /**
	  * Hit test against sprite 0's display size, shifted by sx2 and sy2; the edges count as
	  * inside.
	  */
	 public boolean containsPoint(int x, int y, float sx2, float sy2) {
		 if (x < posX+sx2 || x > (posX + sx2 + widths[0])) return false;
		 if (y < posY+sy2 || y > (posY + sy2 + heights[0])) return false;
		 return true; //checks if cursor is inside
	 }
	 /**
	  * In relative mode the per-draw shift is not known here, so the check logs and always reports
	  * a miss.
	  */
	 public boolean containsPointAt(int x, int y) {
		 if (!relativeMode ) {
			 if (x < posX || x > (posX + widths[0])) return false;
			 if (y < posY || y > (posY + heights[0])) return false;
			 return true; //checks if cursor is inside
		 } else {
			 Log.v("CoordinatesInsideSprite Check ERROR", "DeltaMovement are missing to make correct check!");
			 return false;
		 }
	 }
		/**
		 * Returns the index of the text block under the point, not a line. Example: lineOffsets
		 * 20, 60, 100 and a point 70 px below posY gives block 1. Returns -1 when the point is
		 * outside sprite 0 or above block 0.
		 */
		public int getLineAt(int x, int y){

			if(containsPointAt(x, y)==true){
				y-=posY;
				if(y>=lineOffsets[0]){
					for(int i=0; i<textBlockCount; i++){


						// The last filled block claims everything below its start, so the loop
						// always returns once it is entered.
						if(i+1>=textBlockCount||texts[i+1][0]=="\u2003"){
							return i;
						}
						if(y<lineOffsets[i+1]) {

							return i;
						}
					}

				}
			}
			return -1;
		}
		public boolean isFinished(){

			return finished;
		}
		public void setPositionDp(int xDp, int yDp){
			// dp to px at dpi/160; 20 dp at 320 dpi gives 40 px.
			this.posX = Math.round(xDp * (StartScreen.screenDensityDpi / 160F));
			this.posY= Math.round(yDp * (StartScreen.screenDensityDpi / 160F));
		}
		/**
		 * spriteNr selects one of 10 saved positions and is independent of the sprite count.
		 */
		public void restoreState(int spriteNr) {
			posX = savedX[spriteNr];
			posY = savedY[spriteNr];
		}
		public int getWidth2(){

			return widths[0];
		}
		public int getHeight2(){

			return heights[0];
		}
		/**
		 * Stores the current position in one of the 10 slots read back by restoreState.
		 */
		public void saveState(int spriteNr) {
			savedX[spriteNr] = posX;
			savedY[spriteNr] = posY;
		}

	 /**
	  * Measures every filled line and records each block's start in lineOffsets and the total text
	  * height in textHeightOffset. The spacing matches drawSprites: textScaleX times the font
	  * height before each block, textScaleY times it per line. ascent() is negative, so when it
	  * outweighs descent() subtracting the sum moves textTop downward.
	  */
	 public void layoutText() {
		 textHeightOffset = 0;


		 float textTopLocal=0;
		 float lineHeightLocal=0;
		 int lineOffsetsIndexFix = 0;
		 for (int i = 0; i < textBlockCount; i++) {
			 lineOffsets[i] = 0;
			if (texts[i][0] != "\u2003") {
				  textPaint.setTypeface(fonts[i]);
				  textPaint.setTextSize(textSizes[i]);
				  textPaint.setColor(textColors[i]);
				  textPaint.setSubpixelText(true);
				  textPaint.setAlpha(alphas[i]);
				  lineHeightLocal = textScaleX[i] * (textPaint.ascent()+textPaint.descent());
				  textTopLocal -= lineHeightLocal;
				  if(i==0){
					  // Kept as a positive value; fitHeightToText and the end boundary below add
					  // it back.
					  firstLineHeight = Math.abs(Math.round(lineHeightLocal));
				  }
				  for (int line = 0; line < 30; line++) {
					   if (texts[i][line] != "\u2003") {
						   // Blank slots keep whatever width they had, but they are never drawn.
						   textWidths[i][line] = Math.round(textPaint.measureText(texts[i][line]));


						   if(line==0) {
							   // The block's recorded start is half a line height above its first
							   // line.
							   lineOffsets[i] = Math.round(textTopLocal - Math.abs(lineHeightLocal/2F));
							   lineOffsetsIndexFix=i;
						   }
						   lineHeightLocal = textScaleY[i] * (textPaint.ascent() + textPaint.descent());
						   textTopLocal -= lineHeightLocal;

					   }
				   }

			  }
		 }
		 // Total height extends half a line past the last line.
		 textHeightOffset =Math.round(textTopLocal-(lineHeightLocal/2F));

		 // The entry after the last filled block becomes an end boundary for getLineAt, unless the
		 // last filled block is also the last slot.
		 if(lineOffsets.length>lineOffsetsIndexFix+1){
			 lineOffsets[lineOffsetsIndexFix+1]=firstLineHeight+textHeightOffset;
		 }
	 }

	 //sets the first sprite height to the laid out text height.
	 public void fitHeightToText(){
		 // Only meaningful after layoutText has set both values.
		 heights[0] = firstLineHeight + textHeightOffset;
	 }

	 /**
	  * Despite the name, the argument is loaded as sprite 0's image using the default loader
	  * settings.
	  */
	 public void setTextDefault(String url){
		 setTextFull(url, true, true, 1, 1, "", true);
	 } //this sets the first sprite with default values!

	 /**
	  * Reloads sprite 0 and resizes it and wrapWidth to the new bitmap; existing text is not
	  * rewrapped.
	  */
	 public void setTextFull(String url, boolean mirrorH, boolean mirrorV, float bitmapScaleX, float bitmapScaleY, String color, boolean smooth){
		 this.mirrorH[0] = mirrorH;
		 this.mirrorV[0] = mirrorV;
		 this.spriteNames[0] = url;
		 this.bitmapScaleX[0] = bitmapScaleX;
		 this.bitmapScaleY[0] = bitmapScaleY;
		 this.spriteTags[0] = color;
		 this.smooth[0] = smooth;

		 this.bitmaps[0] = textRenderer.loadBitmapByName(url, this.mirrorH[0], this.mirrorV[0],
				 this.bitmapScaleX[0], this.bitmapScaleY[0], spriteTags[0], this.smooth[0]);
		 widths[0] = bitmaps[0].getWidth();
		 wrapWidth=Math.round(widths[0]*scale);
		 heights[0] = bitmaps[0].getHeight();
		 frameWidth[0] = widths[0] / frameCount[0];
		 frameHeight[0] = bitmaps[0].getHeight();

	 }

	/**
	 * Reapplies the shared colorFilter, which may be null, and marks the element tinted so later
	 * setFilterAt calls also apply this alpha.
	 */
	public void tintSprite(int index, int currentAlpha){
		tinted=true;
		alpha=currentAlpha;
		spritePaints[index].setColorFilter(colorFilter);
		spritePaints[index].setStyle(Paint.Style.FILL);
		spritePaints[index].setAlpha(alpha);
	}

	public void tintAll(int currentAlpha){
		tinted=true;
		alpha=currentAlpha;
		for(int i=0; i<count; i++){
			spritePaints[i].setColorFilter(colorFilter);
			spritePaints[i].setStyle(Paint.Style.FILL);
			spritePaints[i].setAlpha(alpha);
		}
	}
	/**
	 * With scroll true the sprite's own offset is included; without it, only posX/posY and the
	 * sprite's size are tested. Edges count as inside and relative mode always misses.
	 */
	public boolean hitTest(int index, int x, int y, boolean scroll){

		if(relativeMode==false){
			if(scroll){
				if(x < posX+offsetX[index] || x > (posX + widths[index]+offsetX[index])) return false;
				if(y < posY+offsetY[index] || y > (posY + heights[index]+offsetY[index])) return false;
			}
			else {
				if(x < posX || x > (posX + widths[index])) return false;
				if(y < posY || y > (posY + heights[index])) return false;
			}
			return true;
		} else{
			Log.v("CoordinatesInsideSprite Check ERROR", "DeltaMovement are missing to make correct check!");
			return false;
		}
	}

	public boolean isVisible() {
		return visible;

	}

	/**
	 * Setting lastFrame to a value equal to a sprite's current frame makes advanceFrames skip that
	 * sprite; clearLastFrames puts -1 back so all sprites move again.
	 */
	public void setAllFrames(int index){
		for(int i=0; i<lastFrame.length;i++){
			lastFrame[i]=index;
		}
	}
	public void clearLastFrames(){
		for(int i=0; i<lastFrame.length;i++){
			lastFrame[i]=-1;
		}

	}

	public void resetFrameIndices(int first, int second){
		frameIndex[first] = 0;
		frameIndex[second] = 0;
	}

	/**
	 * Reloads sprite 0 but keeps widths and wrapWidth, so the new image is drawn into the old
	 * display rectangle.
	 */
	public void setFirstSprite(String path, boolean mirrorH, boolean mirrorV, float bitmapScaleX, float bitmapScaleY, String color, boolean smooth){
		this.mirrorH[0] = mirrorH;
		this.mirrorV[0] = mirrorV;
		this.spriteNames[0] = path;
		this.bitmapScaleX[0] = bitmapScaleX;
		this.bitmapScaleY[0] = bitmapScaleY;
		this.spriteTags[0] = color;
		this.smooth[0] = smooth;
		this.bitmaps[0] = textRenderer.loadBitmapByName(path, this.mirrorH[0], this.mirrorV[0],
				this.bitmapScaleX[0], this.bitmapScaleY[0], spriteTags[0], this.smooth[0]);
		frameWidth[0] = bitmaps[0].getWidth() / frameCount[0];
		frameHeight[0] = bitmaps[0].getHeight();
	} //this makes it possible to redraw first sprite

	/**
	 * animMode 1 loops forward, 2 bounces back and forth, 3 plays in reverse.
	 */
	public void setModeNormal(){
		for(int i=0; i<count; i++){
			animMode[i]=1;
		}
	}
	public void setModeBounce(){
		for(int i=0; i<count; i++){
			animMode[i]=2;
		}
	}
	public void setModeReverse(){
		for(int i=0; i<count; i++){
			// Reverse play starts from the last frame.
			animMode[i]=3;
			frameIndex[i] = frameCount[i] - 1;
		}
	}
	/**
	 * Returns the display size to one frame's native size, for example 100 x 80 for a 4-frame 400
	 * x 80 strip.
	 */
	public void restoreSize(int index){
		widths[index]= frameWidth[index];
		heights[index]= frameHeight[index];
		if(index==0){
			wrapWidth=Math.round(widths[index]*scale);

		}
	}
	public void setSize(int index,int width, int height){
		// 50 dp at 320 dpi gives 100 px.
		widths[index]=Math.round(width*(StartScreen.screenDensityDpi/160F));
		heights[index]=Math.round(height*(StartScreen.screenDensityDpi/160F));
		if(index==0){
			wrapWidth=Math.round(widths[index]*scale);
		}
	}
	/**
	 * Sizes are given in dp and copied to every sprite, so all slots share sprite 0's rectangle.
	 */
	public void setSizeDp(int Width, int Height){
		widths[0]=Math.round(Width*(StartScreen.screenDensityDpi/160F));
		wrapWidth=Math.round(widths[0]*scale);
		heights[0]=Math.round(Height*(StartScreen.screenDensityDpi/160F));
		for(int i=1; i<count; i++){
			widths[i]=widths[0];
			heights[i]=heights[0];
		}
	}

	/**
	 * Same as setSizeDp but with pixel values used as given.
	 */
	public void setSizeAll(int Width, int Height){
		widths[0]=Width;
		wrapWidth=Math.round(widths[0]*scale);
		heights[0]=Height;
		for(int i=1; i<count; i++){
			widths[i]=widths[0];
			heights[i]=heights[0];
		}
	}
	 /**
	  * Despite the name, the values are stored as pixels without conversion.
	  */
	 public void setSizeDpRaw(int index,int Width, int Height){
		 widths[index]=Width;
		 heights[index]=Height;
		 if(index==0){
			 wrapWidth=Math.round(widths[index]*scale);
		 }
	 }

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	 public int getPosX(){
		 return this.posX;
	 }
	 /**
	  * Rounds toward zero through the int cast and then returns a float.
	  */
	 public float getLineOffset(int nr){
		 //only valid after layoutText().
		 return (int) (lineOffsets[nr]);
	 }

	 /**
	  * Uses the frames argument, not the stored frameCount; frames must be nonzero.
	  */
	 public int getFrameWidth(int index, int frames){
		 return bitmaps[index].getWidth() / frames;
	 }

	 /**
	  * Divides the height, as for a vertically stacked strip.
	  */
	 public int getFrameHeight(int index, int frames){
		 return bitmaps[index].getHeight() / frames;
	 }

	 public void setOffsetX(int spriteIndex, int resizedX){
		 this.offsetX[spriteIndex]=resizedX;
	 }
	 public void setOffsetY(int spriteIndex, int resizedY){
		 this.offsetY[spriteIndex]=resizedY;
	 }

	 /**
	  * Also clears the shared filter, so later tints apply no filter.
	  */
	 public void clearFilter(int index){
		 colorFilter=null;
		 spritePaints[index].setColorFilter(colorFilter);
	 }

	 public void setPosY(int newY){
		 this.posY=newY;
	 }

	public void applyColorFilter(ColorMatrixColorFilter filter){
		colorFilter = filter;
		for(int i = 0; i< count; i++){
			spritePaints[i].setColorFilter(colorFilter);
		}
	}

	public void setSelected(int index){

		this.selected=index;
	}

	public int getSelected(){
		return selected;
	}


	 public int getPosY(){
		 return this.posY;
	 }

	/**
	 * Returns only the first wrapped line of the block.
	 */
	public String getText(int index) {
		return texts[index][0];
	}

	public void setCaption(String caption){
		this.caption = caption;
	}

	public String getCaption(){
		return caption;
	}

	public void setTextOffsetAdjust(boolean adjust){
		textOffsetAdjust = adjust;
	}

	/**
	 * deltaIndex selects which entry of the offset arrays drawWithOffsets and drawFrom apply.
	 */
	public void setRelativeMode(int deltaIndex, boolean relative){
		relativeMode = relative;
		this.deltaIndex = deltaIndex;
	}

	public void resume(){
		stopped = false;
	}

	/**
	 * Takes effect on the next layoutText or draw, which read alphas into textPaint.
	 */
	public void setTextAlpha(int textAlpha){
		for(int i=0; i<alphas.length; i++){
			alphas[i] = textAlpha;
		}
	}

	public void setActive(int index, boolean active){
		spriteActive[index] = active;
	}

	public boolean isActive(int index){
		return spriteActive[index];
	}

	/**
	 * With index -1 the range runs from firstSprite (capped at spriteTotal - 1) to spriteTotal -
	 * 1; otherwise it is that one index. Example: spriteTotal 3 and firstSprite 1 draw sprites 1
	 * and 2 when drawAllFrames is set, else only sprite 1.
	 */
	private void drawSprites(Canvas canvas, int index){

		//first we draw dstRects before we draw the rotated objects
		int max = spriteTotal - 1;
		int min = Math.min(firstSprite, max);
		if(index>=0){
			min = index;
			max = min;
		}

		for (int i = min; i <= max; i++) {
			if (spriteActive[i]) {
				if(this.rotated&&bitmaps[i]!=null){
					// Rotation turns around the sprite's center measured from posX/posY without
					// its offset; save and restore keep the rotation from affecting later draws on
					// the canvas.
					canvas.save();
					canvas.rotate(this.rotation, this.posX+widths[i]/2,this.posY+heights[i]/2);
					canvas.drawBitmap(bitmaps[i], srcRects[i], dstRects[i], this.spritePaints[i]);
					canvas.restore();
				}else {
					if (bitmaps[i] != null) {
						canvas.drawBitmap(bitmaps[i], srcRects[i],
								dstRects[i], this.spritePaints[i]);
					}
				}
			}
			if (!drawAllFrames){
				break;
			}
		}

		//texts and animation are only handled after the last sprite
		if (index < 0 || index == spriteTotal - 1) {
			if (textEnabled) {

				// With textOffsetAdjust set, the text anchor is taken back from each offset sprite
				// to the element's own position; only textRects[0] is used below.
				for (int i=0;i<textRects.length;i++){
					if(textOffsetAdjust){
						textRects[i].left = dstRects[i].left - offsetX[i];
						textRects[i].right = dstRects[i].right - offsetX[i];
						textRects[i].top = dstRects[i].top - offsetY[i];
						textRects[i].bottom = dstRects[i].bottom - offsetY[i];
					}else{
						textRects[i].left = dstRects[i].left;
						textRects[i].right = dstRects[i].right;
						textRects[i].top = dstRects[i].top;
						textRects[i].bottom = dstRects[i].bottom;
					}
				}

				// Text starts from sprite 0's top edge and moves down using the same spacing as
				// layoutText.
				textTop = textRects[0].top;

				for (textBlockIndex = 0; textBlockIndex < textBlockCount; textBlockIndex++) {
					if (texts[textBlockIndex][0] != "\u2003") {


						textPaint.setTypeface(fonts[textBlockIndex]);
						textPaint.setTextSize(textSizes[textBlockIndex]);
						textPaint.setColor(textColors[textBlockIndex]);
						textPaint.setSubpixelText(true);
						textPaint.setAlpha(alphas[textBlockIndex]);

						lineHeight = textScaleX[textBlockIndex] * (textPaint.ascent()+textPaint.descent());
						textTop -= lineHeight;

						for (lineIndex = 0; lineIndex < 30; lineIndex++) {
							if (texts[textBlockIndex][lineIndex] != "\u2003") {
								textTop -= textScaleY[textBlockIndex] * (textPaint.ascent() + textPaint.descent());
								if (alignCenter[textBlockIndex]) {
									textX = textRects[0].left + widths[0] / 2 - textWidths[textBlockIndex][lineIndex] / 2;
								} else if (alignRight[textBlockIndex]) {
									// Example: the same values and an indent of 10 give x = 100 +
									// 200 - 80 - 10 = 210.
									textX = textRects[0].left + widths[0] - textWidths[textBlockIndex][lineIndex] - textIndent[textBlockIndex];
								} else {
									textX = textRects[0].left + textIndent[textBlockIndex];
								}
								textPositions[textBlockIndex][lineIndex].x = textX;
								textPositions[textBlockIndex][lineIndex].y = (int) textTop;



								// Lines more than 100 px above or below the screen are skipped,
								// but their positions are still recorded.
								if(textVisible[textBlockIndex][lineIndex]&&
										textPositions[textBlockIndex][lineIndex].y> -100 &&textPositions[textBlockIndex][lineIndex].y<StartScreen.screenHeight+100){
									canvas.drawText(texts[textBlockIndex][lineIndex], textX, textTop, textPaint);
								}
							}
						}
					}

				}
			}
			// Forced, so the animation steps on every full draw without the frame-2 wait.
			advanceFrames(true);
		}
	}

	//advances the animation; without force it waits while an active sprite on frame 2 has a slot flagged for frame 0.
	public boolean advanceFrames(boolean force){
		// The wait is only checked when not forced; it returns false without touching any state.
		if (!force) {
			for (int i = 0; i < count; i++) {
				if (spriteActive[i] && frameIndex[i] == 2) {
					for (int slot = 0; slot < frameMap[0].length; slot++) {
						if (frameMap[i][slot] == 0) {
							return false;
						}
					}
				}
			}
		}
		// Slots work like a queue: the next slot is processed only while every sprite's entry in
		// the current slot is closed. Example: sprite 0 active on frame 3 with both sprites' slot
		// 0 set to 3 flips sprite 0 off and sprite 1 on, sets both to frame 1 and closes slot 0.
		for (int slot = 0; slot < frameMap[0].length; slot++) {
			//the first active sprite decides whether the flags of this slot fire
			for (int i = 0; i < count; i++) {
				if (!spriteActive[i]) {
					continue;
				}
				int current = frameIndex[i];
				if (frameMap[i][slot] == current || frameMap[i][slot] == -1) {
					for (int other = 0; other < count; other++) {
						if (frameMap[other][slot] == current || frameMap[other][slot] == -1) {
							spriteActive[other] = !spriteActive[other];
							if (animMode[other] == 3) {
								frameIndex[other] = frameCount[other] - 1;
							} else {
								// After a toggle a forward or bounce sprite restarts at frame 1
								// and a reverse sprite at its last frame.
								frameIndex[other] = 1;
							}
							if (frameLoop[other][slot]) {
								frameMap[other][slot] = 0;
								frameLoop[other][slot] = false;
							} else {
								frameMap[other][slot] = -2;
							}
						}
					}
				}
				// Only the first active sprite is checked for each slot, matched or not.
				break;
			}
			boolean allClosed = true;
			for (int i = 0; i < count; i++) {
				if (frameMap[i][slot] != -2) {
					allClosed = false;
					break;
				}
			}
			if (!allClosed) {
				break;
			}
		}
		// Frame step: delay 2 makes the counter run 1, 2, 0, 1, so the frame moves on every third
		// call; delay 120 moves it every 121 calls.
		for (int i = firstSprite; i < count; i++) {
			if (lastFrame[i] != frameIndex[i]) {
				if (frameCounter[i] == 1) {
					if (animMode[i] == 1) {
						frameIndex[i] = (frameIndex[i] + 1) % frameCount[i];
					} else if (animMode[i] == 2) {
						// Bounce with 4 frames runs 0, 1, 2, 3, 2, 1, 0, 1, turning at both ends.
						if (frameIndex[i] == frameCount[i] - 1) {
							pingDir[i] = -1;
						} else if (frameIndex[i] == 0 && pingDir[i] < 0) {
							pingDir[i] = 1;
						}
						frameIndex[i] = (frameIndex[i] + pingDir[i] + frameCount[i]) % frameCount[i];
					} else if (animMode[i] == 3) {
						if (frameIndex[i] == 0) {
							frameIndex[i] = frameCount[i] - 1;
						} else {
							// frameIndex is above 0 here, so this just steps back one frame.
							frameIndex[i] = (frameIndex[i] - 1) % frameCount[i];
						}
					}
				}
				frameCounter[i] = (frameCounter[i] + 1) % (frameDelay[i] + 1);
				// Without drawAllFrames only the first sprite whose frame differs from lastFrame
				// is advanced.
				if (!drawAllFrames) {
					return true;
				}
			}
		}
		return true;
	}

	//returns the first slot of the trailing run of closed frame slots, or -1.
	public int findFreeFrameSlot(){
		// Example: slots open, closed, open, then seven closed give 3; a fresh element gives 0; an
		// open last slot gives -1.
		int result = -1;
		for (int slot = 0; slot < frameMap[0].length; slot++) {
			boolean allClosed = true;
			for (int i = 0; i < count; i++) {
				if (frameMap[i][slot] != -2) {
					allClosed = false;
					break;
				}
			}
			if (allClosed && result == -1) {
				result = slot;
			} else if (!allClosed || result == -1) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Same floor-of-1 rule as setFrameDelay, copied from sprite 0 to every sprite.
	 */
	public void setFrameDelayAll(int duration, int framerate){
		frameDelay[0] = Math.max(1, duration/framerate);
		for (int i=1; i<count; i++){
			frameDelay[i] = frameDelay[0];
		}
	}
	public void finish(){
		this.finished = true;
	}

	/**
	 * The angle is in degrees, as Canvas.rotate takes them; rotated stays true from then on, so a
	 * later angle of 0 still goes through the rotated path.
	 */
	public void setRotation(float angle) {
		this.rotated = true;
		this.rotation = angle;
	}
	/**
	 * Reloads sprite 0 by name with the default loader settings, keeping its display size.
	 */
	public void setSprite(String path){
		 this.setFirstSprite(path, true, true, 1, 1, "", true);
	} //this makes it possible to redraw first sprite

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in the Parcel constructor exactly. Bitmaps,
	 * paints, fonts, frameMap, frameLoop, lastFrame, textVisible, textPositions and title are not
	 * written, so after a restore they hold allocate's defaults or are rebuilt from names.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// count and textBlockCount come first because the reader needs them to size its arrays
		// before anything else.
		dest.writeInt(count);
		dest.writeInt(textBlockCount);
		dest.writeInt(posX);
		dest.writeInt(posY);
		dest.writeInt(lastX);
		dest.writeInt(lastY);
		dest.writeInt(deltaX);
		dest.writeInt(deltaY);
		dest.writeInt(anchorX);
		dest.writeInt(selected);
		dest.writeInt(firstSprite);
		dest.writeInt(spriteTotal);
		dest.writeInt(alpha);
		dest.writeInt(wrapWidth);
		dest.writeInt(textHeightOffset);
		dest.writeInt(firstLineHeight);
		dest.writeInt(deltaIndex);
		dest.writeIntArray(offsetX);
		dest.writeIntArray(offsetY);
		dest.writeIntArray(frameWidth);
		dest.writeIntArray(frameHeight);
		dest.writeIntArray(frameDelay);
		dest.writeIntArray(frameCounter);
		dest.writeIntArray(frameCount);
		dest.writeIntArray(frameIndex);
		dest.writeIntArray(widths);
		dest.writeIntArray(heights);
		dest.writeIntArray(animMode);
		dest.writeIntArray(pingDir);
		dest.writeIntArray(savedX);
		dest.writeIntArray(savedY);
		dest.writeIntArray(lineOffsets);
		dest.writeIntArray(textSizes);
		dest.writeIntArray(alphas);
		dest.writeIntArray(textColors);
		dest.writeIntArray(textIndent);
		for(int i=0;i<textBlockCount;i++){
			dest.writeIntArray(textWidths[i]);
		}
		dest.writeFloat(velX);
		dest.writeFloat(velY);
		dest.writeFloat(rotation);
		dest.writeFloat(scale);
		dest.writeFloatArray(textScaleX);
		dest.writeFloatArray(textScaleY);
		dest.writeFloatArray(bitmapScaleX);
		dest.writeFloatArray(bitmapScaleY);
		// Nine flags packed in one array; the reader unpacks them in this same order.
		dest.writeBooleanArray(new boolean[]{tinted, finished, stopped, visible, rotated, relativeMode, textEnabled, drawAllFrames, textOffsetAdjust});
		dest.writeBooleanArray(alignCenter);
		dest.writeBooleanArray(alignRight);
		dest.writeBooleanArray(spriteActive);
		dest.writeBooleanArray(mirrorH);
		dest.writeBooleanArray(mirrorV);
		dest.writeBooleanArray(smooth);
		dest.writeString(caption);
		dest.writeStringArray(spriteNames);
		dest.writeStringArray(spriteTags);
		dest.writeStringArray(textLabels);
		for(int i=0;i<textBlockCount;i++){
			dest.writeStringArray(texts[i]);

		}
	}

	public GuiElement (Parcel parcel){
		count=parcel.readInt();
		textBlockCount=parcel.readInt();
		// Parcel.readIntArray and its relatives fill existing arrays, so allocate must size them
		// to the written lengths first; allocate's defaults remain for every field not in the
		// parcel.
		allocate(count, textBlockCount);
		posX=parcel.readInt();
		posY=parcel.readInt();
		lastX=parcel.readInt();
		lastY=parcel.readInt();
		deltaX=parcel.readInt();
		deltaY=parcel.readInt();
		anchorX=parcel.readInt();
		selected=parcel.readInt();
		firstSprite=parcel.readInt();
		spriteTotal=parcel.readInt();
		alpha=parcel.readInt();
		wrapWidth=parcel.readInt();
		textHeightOffset=parcel.readInt();
		firstLineHeight=parcel.readInt();
		deltaIndex=parcel.readInt();
		parcel.readIntArray(offsetX);
		parcel.readIntArray(offsetY);
		parcel.readIntArray(frameWidth);
		parcel.readIntArray(frameHeight);
		parcel.readIntArray(frameDelay);
		parcel.readIntArray(frameCounter);
		parcel.readIntArray(frameCount);
		parcel.readIntArray(frameIndex);
		parcel.readIntArray(widths);
		parcel.readIntArray(heights);
		parcel.readIntArray(animMode);
		parcel.readIntArray(pingDir);
		parcel.readIntArray(savedX);
		parcel.readIntArray(savedY);
		parcel.readIntArray(lineOffsets);
		parcel.readIntArray(textSizes);
		parcel.readIntArray(alphas);
		parcel.readIntArray(textColors);
		parcel.readIntArray(textIndent);
		for(int i=0;i<textBlockCount;i++){
			parcel.readIntArray(textWidths[i]);
		}
		velX=parcel.readFloat();
		velY=parcel.readFloat();
		rotation=parcel.readFloat();
		scale=parcel.readFloat();
		parcel.readFloatArray(textScaleX);
		parcel.readFloatArray(textScaleY);
		parcel.readFloatArray(bitmapScaleX);
		parcel.readFloatArray(bitmapScaleY);
		boolean []tempBoolean=new boolean[9];
		parcel.readBooleanArray(tempBoolean);
		tinted=tempBoolean[0];
		finished=tempBoolean[1];
		stopped=tempBoolean[2];
		visible=tempBoolean[3];
		rotated=tempBoolean[4];
		relativeMode=tempBoolean[5];
		textEnabled=tempBoolean[6];
		drawAllFrames=tempBoolean[7];
		textOffsetAdjust=tempBoolean[8];
		parcel.readBooleanArray(alignCenter);
		parcel.readBooleanArray(alignRight);
		parcel.readBooleanArray(spriteActive);
		parcel.readBooleanArray(mirrorH);
		parcel.readBooleanArray(mirrorV);
		parcel.readBooleanArray(smooth);
		caption=parcel.readString();
		parcel.readStringArray(spriteNames);
		parcel.readStringArray(spriteTags);
		parcel.readStringArray(textLabels);
		for(int i=0;i<textBlockCount;i++){
			parcel.readStringArray(texts[i]);
			for(int t=0;t<texts[i].length;t++){
				// A string read from a parcel is a new object, so blank lines are replaced with
				// the literal to make the == checks in layoutText, getLineAt and drawSprites match
				// again.
				if("\u2003".equals(texts[i][t])) texts[i][t] = "\u2003";
			}
		}
		textRenderer = new ImageLoader();
		bitmaps=new Bitmap[spriteTotal];
		int i;
		for(i=0;i<bitmaps.length;i++){
			// Each bitmap is reloaded from its saved name and load settings instead of being read
			// from the parcel.
			bitmaps[i] = textRenderer.loadBitmapByName(spriteNames[i], mirrorH[i], mirrorV[i], bitmapScaleX[i], bitmapScaleY[i], spriteTags[i], smooth[i]);
		}
		Typeface[] typefaces=new Typeface[textBlockCount];
		Paint[] paints=new Paint[spriteTotal];
		random = new Random();

	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<GuiElement> CREATOR = new Parcelable.Creator<GuiElement>() {
		@Override
		public GuiElement createFromParcel(Parcel in) {
			return new GuiElement(in);
		}

		@Override
		public GuiElement[] newArray(int size) {
			return new GuiElement[size];
		}
	};


	 }
