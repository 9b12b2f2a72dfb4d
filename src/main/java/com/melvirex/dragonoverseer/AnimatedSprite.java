/*
 * Draws a stack of bitmap layers at one position and animates them, with up to textCount rows of
 * word-wrapped text drawn over layer 0. Each layer shows one frame cut from a horizontal strip of
 * frames in its bitmap. A constructor fills layer 0 and calls initialize, which sizes the
 * per-layer arrays (indexed by layer) and the per-text arrays (indexed by text row). Callers then
 * add layers with addSprite or setBitmap and text with setText or addTextLine, and call draw,
 * drawWithOffsets or drawFromFrame. Those fill srcRects and destRects and pass control to
 * drawFrames, which paints layers and text and then calls update(true), so drawing also advances
 * frames and fires triggers. All state except bitmaps, paints, typefaces, filters and trigger
 * tables goes through a Parcel in one fixed order.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Random;

/**
 * Being Parcelable lets the sprite, text included, be passed through an Android Parcel;
 * writeToParcel and the Parcel constructor share one field order.
 */
public class AnimatedSprite implements Parcelable {
	/**
	 * positionX/positionY is the top-left of every layer before its offset. startIndex is the
	 * first layer drawn. loadedCount counts layers from index 0, and drawFrames draws up to
	 * loadedCount - 1. layoutWidth is layer 0's width times scale and bounds text wrapping.
	 * textOffsetY and lineHeight come from computeLineOffsets.
	 */
	int spriteCount, textCount, positionX, positionY, lastX, lastY, drawX, drawY, spareCount, selectedIndex,
	 startIndex, loadedCount, alpha, layoutWidth, textOffsetY, lineHeight, trackIndex, shadowColor = Color.BLACK,
	 textX, textRow, textLine;
	/**
	 * offsetX through direction, and lastFrames, hold one entry per layer (spriteCount).
	 * savedX/savedY have ten slots. lineOffsets through wrapWidths hold one entry per text row
	 * (textCount).
	 */
	int[] offsetX, offsetY, frameWidth, frameHeight, frameDelay, frameTick, columns, frameIndex, widths, heights,
	 animMode, direction, savedX, savedY, lineOffsets, textSizes, alphas, textColors, wrapWidths, lastFrames;
	/**
	 * Measured pixel width of each wrapped line, textCount rows by 30 lines, filled by
	 * computeLineOffsets and used to center or right-align lines.
	 */
	int[][] lineWidths;
	String label, tag;
	String[] sources, extras, titles;
	/**
	 * textCount rows of 30 wrapped lines; a slot holding the blank marker literal counts as empty,
	 * and every test uses ==, so only that literal object marks an empty line.
	 */
	String[][] textLines;
	/**
	 * scale turns layer 0's width into layoutWidth (default 0.94); textY and lineShift are scratch
	 * values reused by drawFrames while placing text.
	 */
	float spareX, spareY, rotation, scale = 0.94f, textY, lineShift;
	float[] textScale, lineSpacing, scaleX, scaleY;
	/**
	 * filled makes setFilterAt reapply FILL style and alpha; deltaMode adds the scroll arrays to
	 * draw positions; drawAll makes the layer loops cover every layer instead of stopping after
	 * the first; offsetsEnabled makes text bounds ignore layer offsets.
	 */
	boolean filled, paused, disabled, drawEnabled, rotated, deltaMode, hasText, drawAll, offsetsEnabled, shadow = true;
	boolean[] centered, rightAligned, flipX, flipY, smooth;
	boolean[][] lineVisible;
	/**
	 * Ten trigger slots per layer holding a frame number, -1 (any frame), 0 or -2 (spent, the
	 * initial value); update fires a slot when the first active layer reaches its frame, and
	 * triggerFlags decides whether it then becomes 0 or -2.
	 */
	int[][] triggers;
	boolean[][] triggerFlags;
	ImageLoader bitmapRenderer;
	private Paint[] paints;
	ColorMatrixColorFilter[] filters;
	Random random;
	Bitmap[] frames;
	Paint textPaint, shadowPaint, measurePaint;
	Typeface[] typefaces;
	Point[][] textPoints;
	Rect[] srcRects, destRects, textBounds;
	/**
	 * Per-layer visibility; drawFrames skips inactive layers and update flips entries when
	 * triggers fire.
	 */
	volatile boolean[] active;

	/**
	 * Parcelable requires this public static CREATOR field; CardCreator builds instances when a
	 * sprite is unparcelled.
	 */
	public static final Parcelable.Creator<AnimatedSprite> CREATOR = new CardCreator();
	public boolean suspended = false;

	// constructor from a premade bitmap.
	public AnimatedSprite(Bitmap bitmap, int spriteCount, int textCount) {
		// initialize must run first because it allocates every array written below.
		initialize(spriteCount, textCount);
		sources[0] = "";
		frames[0] = bitmap;
		widths[0] = frames[0].getWidth();
		// A 200 px wide bitmap with the default scale 0.94 gives a layoutWidth of 188.
		layoutWidth = Math.round(widths[0] * scale);
		heights[0] = frames[0].getHeight();
		// columns[0] is still 1 from initialize, so the whole bitmap is one frame until setColumns
		// changes it.
		frameWidth[0] = widths[0] / columns[0];
		frameHeight[0] = heights[0];
		clearText();
		// With one column random.nextInt(1) always gives frame 0.
		setColumns(1);
		// frameDelay becomes 120 / 1 = 120, so update moves to the next frame once every 121
		// calls.
		setFrameDelay(120, 1);
	}

	// constructor loading a bitmap by name with default settings.
	public AnimatedSprite(String filename, int spriteCount, int textCount) {
		// Defaults: both flip flags true, scales 1, empty color string and smoothing on, the same
		// defaults setImage, setSpriteText and loadSprite pass.
		this(filename, true, true, spriteCount, textCount, 1, 1, "", true);
	}

	// main constructor.
	public AnimatedSprite(String filename, boolean isFlippedX, boolean isFlippedY, int spriteCount, int textCount, float scaleX, float scaleY, String color, boolean smooth) {
		initialize(spriteCount, textCount);
		sources[0] = filename;
		flipX[0] = isFlippedX;
		flipY[0] = isFlippedY;
		this.scaleX[0] = scaleX;
		this.scaleY[0] = scaleY;
		extras[0] = color;
		this.smooth[0] = smooth;
		// The options are stored in the per-layer arrays before loading, so the Parcel constructor
		// can load the same bitmap again from them.
		frames[0] = bitmapRenderer.loadBitmapByName(filename, flipX[0], flipY[0], this.scaleX[0], this.scaleY[0], extras[0], this.smooth[0]);
		widths[0] = frames[0].getWidth();
		layoutWidth = Math.round(widths[0] * scale);
		heights[0] = frames[0].getHeight();
		frameWidth[0] = widths[0] / columns[0];
		frameHeight[0] = heights[0];
		clearText();
		setColumns(1);
		setFrameDelay(120, 1);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a field added to one must be added at the
	 * same place in the other.
	 */
	public AnimatedSprite(Parcel in) {
		spriteCount = in.readInt();
		textCount = in.readInt();
		// The counts come first because initialize needs them to allocate the arrays that the
		// readIntArray, readFloatArray and readBooleanArray calls fill, and those calls need the
		// stored lengths to match.
		initialize(spriteCount, textCount);
		positionX = in.readInt();
		positionY = in.readInt();
		lastX = in.readInt();
		lastY = in.readInt();
		drawX = in.readInt();
		drawY = in.readInt();
		spareCount = in.readInt();
		selectedIndex = in.readInt();
		startIndex = in.readInt();
		loadedCount = in.readInt();
		alpha = in.readInt();
		layoutWidth = in.readInt();
		textOffsetY = in.readInt();
		lineHeight = in.readInt();
		trackIndex = in.readInt();
		shadowColor = in.readInt();
		in.readIntArray(offsetX);
		in.readIntArray(offsetY);
		in.readIntArray(frameWidth);
		in.readIntArray(frameHeight);
		in.readIntArray(frameDelay);
		in.readIntArray(frameTick);
		in.readIntArray(columns);
		in.readIntArray(frameIndex);
		in.readIntArray(widths);
		in.readIntArray(heights);
		in.readIntArray(animMode);
		in.readIntArray(direction);
		in.readIntArray(savedX);
		in.readIntArray(savedY);
		in.readIntArray(lineOffsets);
		in.readIntArray(textSizes);
		in.readIntArray(alphas);
		in.readIntArray(textColors);
		in.readIntArray(wrapWidths);
		for (int i = 0; i < textCount; i++) {
			in.readIntArray(lineWidths[i]);
		}
		spareX = in.readFloat();
		spareY = in.readFloat();
		rotation = in.readFloat();
		scale = in.readFloat();
		in.readFloatArray(textScale);
		in.readFloatArray(lineSpacing);
		in.readFloatArray(scaleX);
		in.readFloatArray(scaleY);
		// The ten scalar flags arrive packed in writeToParcel's order.
		boolean booleans[] = new boolean[10];
		in.readBooleanArray(booleans);
		filled = booleans[0];
		paused = booleans[1];
		disabled = booleans[2];
		drawEnabled = booleans[3];
		rotated = booleans[4];
		deltaMode = booleans[5];
		hasText = booleans[6];
		drawAll = booleans[7];
		offsetsEnabled = booleans[8];
		shadow = booleans[9];
		in.readBooleanArray(centered);
		in.readBooleanArray(rightAligned);
		in.readBooleanArray(active);
		in.readBooleanArray(flipX);
		in.readBooleanArray(flipY);
		in.readBooleanArray(smooth);
		label = in.readString();
		in.readStringArray(sources);
		in.readStringArray(extras);
		in.readStringArray(titles);
		for (int i = 0; i < textCount; i++) {
			in.readStringArray(textLines[i]);
			for (int t = 0; t < textLines[i].length; t++) {
				// Strings read from a Parcel are new objects, so lines equal to the blank marker
				// are swapped back to the literal; without this the == checks would treat every
				// restored row as filled.
				if ("\u2003".equals(textLines[i][t])) textLines[i][t] = "\u2003";
			}
		}
		// Bitmaps are not parcelled; each layer below loadedCount is loaded again by name with its
		// restored options.
		bitmapRenderer = new ImageLoader();
		frames = new Bitmap[spriteCount];
		for (int i = 0; i < loadedCount; i++) {
			frames[i] = bitmapRenderer.loadBitmapByName(sources[i], flipX[i], flipY[i], scaleX[i], scaleY[i], extras[i], smooth[i]);
		}
		Typeface[] typefaces = new Typeface[textCount];
		Paint[] paints = new Paint[loadedCount];
		random = new Random();
	}

	// restart all sprites
	public void resetAnimation() {
		// -1 never equals a frame index, so after this update advances every layer again, undoing
		// setAnimation.
		for (int i = 0; i < lastFrames.length; i++) {
			lastFrames[i] = -1;
		}
	}

	// rotate sprite clockwise.
	public void setRotation(float rotation) {
		// Once set, rotated stays true, and drawFrames rotates each layer about its own center.
		rotated = true;
		this.rotation = rotation;
	}

	// scale the layer offsets.
	public void scaleOffsets(float w, float h) {
		for (int m = 0; m < spriteCount; m++) {
			// Each offset is rounded, e.g. 15 scaled by 1.5 gives 22.5, stored as 23.
			offsetX[m] = Math.round(offsetX[m] * w);
			offsetY[m] = Math.round(offsetY[m] * h);
		}
	}

	public void clearColorFilter(int index) {
		filters[index] = null;
		paints[index].setColorFilter(filters[index]);
	}

	public void setFrameDelayRatio(int index, int frameCount, int framesPerSecond) {
		// Integer division: 120 frames at 1 fps gives 120, while 5 at 10 gives 0 and is raised to
		// 1; a delay of 0 would leave frameTick stuck at 0 in update and freeze the layer, while 1
		// advances every second call.
		frameDelay[index] = Math.max(1, frameCount / framesPerSecond);
	}

	// load a premade bitmap
	public void setBitmap(int index, Bitmap bitmap) {
		sources[index] = "";
		frames[index] = bitmap;
		// loadedCount grows on every call, even when the slot already held a bitmap; drawFrames
		// draws indices up to loadedCount - 1, so a layer placed past that range is not drawn.
		loadedCount++;
		active[index] = true;
		widths[index] = frames[index].getWidth();
		heights[index] = frames[index].getHeight();
		frameWidth[index] = widths[index] / columns[index];
		frameHeight[index] = heights[index];
		// One column and a delay of 120, as in the constructors.
		setFrameRange(index, 1);
		setFrameDelayRatio(index, 120, 1);
	}

	// set a colorfilter for a sprite
	public void setFilterAt(int index, ColorMatrixColorFilter filter) {
		filters[index] = filter;
		paints[index].setColorFilter(filters[index]);
		// filled is set by setAlphaAt and setAlpha2; the shared alpha is applied to this paint as
		// well.
		if (filled) {
			paints[index].setStyle(Paint.Style.FILL);
			paints[index].setAlpha(alpha);
		}
	}

	// load a bitmap by name into a layer with default settings
	public void setSpriteText(int index, String filename) {
		addSprite(index, filename, true, true, 1, 1, "", true);
	}

	// put text into the first empty text row and return its index.
	public int addTextLine(String lines, int color, int textHeight, Typeface typeface, float textScale, float lineSpacing, float wrapWidth) {
		// These measurePaint settings are replaced inside setText.
		measurePaint.setTypeface(typeface);
		measurePaint.setTextSize(10);
		for (int i = 0; i < textCount; i++) {
			// A row is free only while its first slot is still the marker literal set by
			// clearText, initialize or shiftText.
			if (textLines[i][0] == "\u2003") {
				setText(i, lines, color, textHeight, typeface, textScale, lineSpacing, wrapWidth);
				return i;
			}
		}
		// When no row is free nothing is written and 0 is returned, the same value as a successful
		// add to row 0; addTextLineOrReset shifts rows first to avoid this.
		return 0;
	}

	// adjust text parameters
	public void setText(int textIndex, String lines, int color, int textHeight, Typeface typeface, float textScale, float lineSpacing, float wrapWidth) {
		// The two branches differ only in how textHeight becomes a pixel size: the semibold font
		// uses round(toPx(h) / 1.66), and other fonts use toPx of half the size truncated, so 25
		// becomes toPx(12).
		if (typeface.equals(StartScreen.fontSemibold)) {
			textHeight = Math.round((DensityUtil.toPx(textHeight) / 1.66f));
			hasText = true;
			measurePaint.setTypeface(typeface);
			measurePaint.setTextSize(10);
			if (textIndex < 0 || textIndex >= textCount) {
				Log.v("Outside textarray", new StringBuilder().append("Give a number between 0-").append(textCount - 1).toString());
			} else {
				typefaces[textIndex] = typeface;
				textSizes[textIndex] = textHeight;
				measurePaint.setTextSize(textHeight);
				this.textScale[textIndex] = textScale;
				this.lineSpacing[textIndex] = lineSpacing;
				textColors[textIndex] = color;
				// wrapWidths is both the left margin in drawFrames and the space taken off
				// layoutWidth when wrapping; e.g. layoutWidth 188 and wrapWidth 0.1 give
				// round(18.8 + toPx(3)).
				wrapWidths[textIndex] = Math.round(layoutWidth * wrapWidth + DensityUtil.toPx(3));
				// reset the lines of this text row.
				for (int i = 0; i < 30; i++) {
					this.textLines[textIndex][i] = "\u2003";
				}
				String str = lines; // use rest of text
				String broken;
				// At most 30 lines are stored; any text left after the 30th is dropped.
				for (int i = 0; i < 30; i++) {
					// find out how much of text that can be written across card
					// width at this resolution and density.
					int x = measurePaint.breakText(str, true, layoutWidth - Math.round(layoutWidth * wrapWidth + DensityUtil.toPx(3)), null);
					// break at the last whitespace so no word is split.
					if (str.length() > x && str.substring(0, x).contains(" ")) {
						// Example: with room for 9 characters, "big red dragon" fits "big red d",
						// x backs up to 8 so the line ends after the space, and the next line
						// starts with "dragon". The loop relies on the checked space to stop
						// before x reaches 0.
						while (!Character.isWhitespace(str.charAt(x - 1))) {
							x--;
						}
					}
					// Wrapped pieces are new strings, never the marker literal, so each stored
					// piece counts as filled in the == checks.
					broken = str.substring(0, x);
					this.textLines[textIndex][i] = broken;
					// Stop once the rest of the text fitted on this line.
					if (str.length() <= x) {
						break;
					}
					str = str.substring(x);
				}// end looping for linewrap
			} // end textIndex check
		} else {
			textHeight = DensityUtil.toPx((int) (textHeight / 2f));
			hasText = true;
			measurePaint.setTypeface(typeface);
			measurePaint.setTextSize(10);
			if (textIndex < 0 || textIndex >= textCount) {
				Log.v("Outside textarray", new StringBuilder().append("Give a number between 0-").append(textCount - 1).toString());
			} else {
				typefaces[textIndex] = typeface;
				textSizes[textIndex] = textHeight;
				measurePaint.setTextSize(textHeight);
				this.textScale[textIndex] = textScale;
				this.lineSpacing[textIndex] = lineSpacing;
				textColors[textIndex] = color;
				wrapWidths[textIndex] = Math.round(layoutWidth * wrapWidth + DensityUtil.toPx(3));
				// reset the lines of this text row.
				for (int i = 0; i < 30; i++) {
					this.textLines[textIndex][i] = "\u2003";
				}
				String str = lines; // use rest of text
				String broken;
				// Same wrapping as the semibold branch above.
				for (int i = 0; i < 30; i++) {
					// find out how much of text that can be written across card
					// width at this resolution and density.
					int x = measurePaint.breakText(str, true, layoutWidth - Math.round(layoutWidth * wrapWidth + DensityUtil.toPx(3)), null);
					// break at the last whitespace so no word is split.
					if (str.length() > x && str.substring(0, x).contains(" ")) {
						while (!Character.isWhitespace(str.charAt(x - 1))) {
							x--;
						}
					}
					broken = str.substring(0, x);
					this.textLines[textIndex][i] = broken;
					if (str.length() <= x) {
						break;
					}
					str = str.substring(x);
				}// end looping for linewrap
			} // end textIndex check
		}
		// Runs even when textIndex was out of range, so offsets and line widths of all rows are
		// recomputed after any call.
		computeLineOffsets();
	}

	// load a bitmap into a layer and activate it.
	public void addSprite(int index, String filename, boolean isFlippedX, boolean isFlippedY, float scaleX, float scaleY, String color, boolean smooth) {
		flipX[index] = isFlippedX;
		flipY[index] = isFlippedY;
		sources[index] = filename;
		this.scaleX[index] = scaleX;
		this.scaleY[index] = scaleY;
		extras[index] = color;
		this.smooth[index] = smooth;
		// Options are stored first so the layer can be reloaded after unparcelling.
		frames[index] = bitmapRenderer.loadBitmapByName(filename, flipX[index], flipY[index], this.scaleX[index], this.scaleY[index], extras[index], this.smooth[index]);
		// Counted even when the slot was already loaded, as in setBitmap.
		loadedCount++;
		active[index] = true;
		widths[index] = frames[index].getWidth();
		heights[index] = frames[index].getHeight();
		// Uses this layer's current column count, which is 1 unless setColumns or setFrameRange
		// changed it.
		frameWidth[index] = widths[index] / columns[index];
		frameHeight[index] = heights[index];
		setFrameRange(index, 1);
		setFrameDelayRatio(index, 120, 1);
	}

	public void setActive(int index, boolean value) {
		active[index] = value;
	}

	// default drawing method
	public void draw(Canvas canvas) {
		// Nothing draws until setDrawEnabled(true), because initialize leaves drawEnabled false.
		if (disabled || !drawEnabled) {
			return;
		}
		// The source rect selects frame frameIndex from the strip: with frameWidth 64 and frame 2
		// it spans x 128 to 192 at full height.
		for (int i = startIndex; i < spriteCount; i++) {
			srcRects[i].set(frameIndex[i] * frameWidth[i], 0, frameWidth[i] * (frameIndex[i] + 1), frameHeight[i]);
			// Without drawAll only layer startIndex is prepared, and drawFrames likewise paints a
			// single layer in that case.
			if (!drawAll)
				break;
		}
		for (int i = startIndex; i < spriteCount; i++) {
			// The destination uses widths/heights rather than the frame size, so the frame is
			// scaled to the layer's size.
			destRects[i].set(positionX + offsetX[i], positionY + offsetY[i], widths[i] + positionX + offsetX[i], heights[i] + positionY + offsetY[i]);
			if (!drawAll)
				break;
		}
		// -1 asks drawFrames for the whole layer range rather than one layer.
		drawFrames(canvas, -1);
		// lastX/lastY keep the position of the last plain draw.
		lastX = positionX;
		lastY = positionY;
	}

	// drawing with deltamovement ingame.
	public synchronized void drawWithOffsets(Canvas canvas, float[] scrollUpdateX, float[] scrollUpdateY) {
		if (disabled || !drawEnabled) {
			return;
		}
		for (int i = startIndex; i < spriteCount; i++) {
			srcRects[i].set(frameIndex[i] * frameWidth[i], 0, frameWidth[i] * (frameIndex[i] + 1), frameHeight[i]);
			if (!drawAll)
				break;
		}
		if (deltaMode) {
			for (int i = startIndex; i < spriteCount; i++) {
				drawX = 0;
				drawY = 0;
				// Example: positionX 100, offsetX 10 and a scroll entry of 25.6 give drawX 136;
				// setDeltaMode chooses the entry through trackIndex.
				drawX = positionX + offsetX[i] + Math.round(scrollUpdateX[trackIndex]);
				drawY = positionY + offsetY[i] + Math.round(scrollUpdateY[trackIndex]);
				destRects[i].set(drawX, drawY, widths[i] + drawX, heights[i] + drawY);
				if (!drawAll)
					break;
			}
		} else {
			for (int i = startIndex; i < spriteCount; i++) {
				destRects[i].set(positionX + offsetX[i], positionY + offsetY[i], widths[i] + positionX + offsetX[i], heights[i] + positionY + offsetY[i]);
				if (!drawAll)
					break;
			}
		}
		drawFrames(canvas, -1);
	}

	// draw a single layer, with deltamovement if enabled.
	public synchronized void drawFromFrame(Canvas canvas, float[] scrollUpdateX, float[] scrollUpdateY, int markerIndex) {
		if (disabled || !drawEnabled) {
			return;
		}

		// These loops run once, for markerIndex only.
		for (int i = markerIndex; i < markerIndex + 1; i++) {
			srcRects[i].set(frameIndex[i] * frameWidth[i], 0, frameWidth[i] * (frameIndex[i] + 1), frameHeight[i]);
			if (!drawAll)
				break;
		}
		if (deltaMode) {
			for (int i = markerIndex; i < markerIndex + 1; i++) {
				drawX = 0;
				drawY = 0;
				drawX = positionX + offsetX[i] + Math.round(scrollUpdateX[trackIndex]);
				drawY = positionY + offsetY[i] + Math.round(scrollUpdateY[trackIndex]);
				destRects[i].set(drawX, drawY, widths[i] + drawX, heights[i] + drawY);
				if (!drawAll)
					break;
			}
		} else {
			for (int i = markerIndex; i < markerIndex + 1; i++) {
				destRects[i].set(positionX + offsetX[i], positionY + offsetY[i], widths[i] + positionX + offsetX[i], heights[i] + positionY + offsetY[i]);
				if (!drawAll)
					break;
			}
		}
		// drawFrames paints only this layer; text and the update call happen only when markerIndex
		// is loadedCount - 1.
		drawFrames(canvas, markerIndex);
	}

	// change all filters at once.
	public void setColorFilterAll(ColorMatrixColorFilter filter) {
		// Every filter slot gets the same object, which is then set on each layer's paint.
		for (int m = 0; m < filters.length; m++) {
			filters[m] = filter;
		}
		for (int i = 0; i < spriteCount; i++) {
			paints[i].setColorFilter(filters[i]);
		}
	}

	// change sprite to new animi.
	public void setImage(String filename) {
		setImageWithLayout(filename, true, true, 1, 1, "", true);
	}

	/**
	 * Replaces layer 0's bitmap and refreshes its size and layoutWidth but keeps its column count,
	 * frame index and text; wrap widths from earlier setText calls are not recomputed.
	 */
	public void setImageWithLayout(String filename, boolean isFlippedX, boolean isFlippedY, float scaleX, float scaleY, String color, boolean smooth) {
		flipX[0] = isFlippedX;
		flipY[0] = isFlippedY;
		sources[0] = filename;
		this.scaleX[0] = scaleX;
		this.scaleY[0] = scaleY;
		extras[0] = color;
		this.smooth[0] = smooth;
		frames[0] = bitmapRenderer.loadBitmapByName(filename, flipX[0], flipY[0], this.scaleX[0], this.scaleY[0], extras[0], this.smooth[0]);
		widths[0] = frames[0].getWidth();
		layoutWidth = Math.round(widths[0] * scale);
		heights[0] = frames[0].getHeight();
		frameWidth[0] = widths[0] / columns[0];
		frameHeight[0] = frames[0].getHeight();
	}

	// set if sprite should be drawn or not
	public void setDrawEnabled(boolean draw) {
		drawEnabled = draw;
	}

	// check if coordinate is inside animi in registry.
	public boolean containsPoint(int x, int y) {
		// Tests layer 0's rect without offsets, edges inclusive; in deltaMode the scroll shift is
		// unknown here, so it logs and reports false.
		if (!deltaMode) {
			if (x >= positionX && x <= positionX + widths[0] && y >= positionY && y <= positionY + heights[0]) {
				return true;
			}
		} else {
			Log.v("CoordinatesInsideSprite Check ERROR", "DeltaMovement are missing to make correct check!");
		}
		return false;
	}

	// check if coordinate is inside animi published on canvas.
	public boolean containsPointScaled(int x, int y, float scrollX, float scrollY) {
		// Example: positionX 100, scrollX 20 and width 50 accept x from 120 to 170.
		if (x >= positionX + scrollX && x <= positionX + scrollX + widths[0] && y >= positionY + scrollY && y <= positionY + scrollY + heights[0]) {
			return true;
		}
		return false;
	}

	// check if coordinates are inside a sprites layer
	public boolean hitsFrame(int index, int m, int n, boolean enable) {
		// With enable the layer's offset is added; without it the layer's size is tested at the
		// bare position.
		if (!deltaMode) {
			if (enable) {
				if (m >= positionX + offsetX[index] && m <= positionX + widths[index] + offsetX[index] && n >= positionY + offsetY[index]
						&& n <= positionY + heights[index] + offsetY[index]) {
					return true;
				}
			} else {
				if (m >= positionX && m <= positionX + widths[index] && n >= positionY && n <= positionY + heights[index]) {
					return true;
				}
			}
		} else {
			Log.v("CoordinatesInsideSprite Check ERROR", "DeltaMovement are missing to make correct check!");
		}
		return false;
	}

	// return height of animi
	public int getHeight2() {
		return heights[0];
	}

	// add text to the first empty row, shifting the rows up when none is empty
	public int addTextLineOrReset(String lines, int color, int textHeight, Typeface typeface, float textScale, float lineSpacing, float wrapWidth) {
		// tag becomes true when any row still starts with the marker literal.
		boolean tag = false;
		for (int i = 0; i < textCount; i++) {
			if (textLines[i][0] == "\u2003") {
				tag = true;
			}
		}
		if (!tag) {
			// All rows are used: drop row 0 and free the last row so addTextLine finds a slot.
			shiftText(-1);
		}
		return addTextLine(lines, color, textHeight, typeface, textScale, lineSpacing, wrapWidth);
	}

	// alter layoutwidth and resave it for text positioning.
	public void setTextWidthScale(float cardWidth) {
		// Text wrapped earlier keeps its old breaks until setText runs again.
		scale = cardWidth;
		layoutWidth = Math.round(widths[0] * scale);
	}

	public void scaleSizes(float w, float h) {
		// layoutWidth is scaled by w itself rather than rebuilt from widths[0] * scale; frame
		// sizes inside the bitmaps stay the same.
		layoutWidth = Math.round(layoutWidth * w);
		for (int m = 0; m < spriteCount; m++) {
			widths[m] = Math.round(widths[m] * w);
			heights[m] = Math.round(heights[m] * h);
		}
	}

	/**
	 * columns must be at least 1, since it is a divisor and random.nextInt rejects a non-positive
	 * bound.
	 */
	public void setColumns(int columns) {
		this.columns[0] = columns;
		frameWidth[0] = widths[0] / this.columns[0];
		// One random start frame is picked for layer 0 and copied, so all layers animate in step.
		frameIndex[0] = random.nextInt(this.columns[0]);
		for (int m = 1; m < spriteCount; m++) {
			this.columns[m] = columns;
			frameWidth[m] = widths[m] / this.columns[m];
			frameIndex[m] = frameIndex[0];
		}
	}

	public void setFrameRange(int index, int columns) {
		this.columns[index] = columns;
		frameWidth[index] = widths[index] / this.columns[index];
		// The start frame is random within this layer's columns.
		frameIndex[index] = random.nextInt(this.columns[index]);
	}

	public void setOffset(int num, int m, int n) {
		offsetX[num] = m;
		offsetY[num] = n;
	}

	public void setFrameFlag(int index, int movementNumber, int triggerNumber, boolean animationActive) {
		// A triggerNumber of -1 is ignored; other values must index one of the ten slots.
		if (triggerNumber != -1) {
			triggers[index][triggerNumber] = movementNumber;
			triggerFlags[index][triggerNumber] = animationActive;
		}
	}

	// load premade bitmap.
	public void replaceFrame(int index, Bitmap bitmap) {
		// Counts the layer only when the slot was empty, so replacing a loaded layer keeps
		// loadedCount.
		if (frames[index] == null) {
			loadedCount++;
		}
		sources[index] = "";
		frames[index] = bitmap;
		active[index] = true;
		widths[index] = frames[index].getWidth();
		// Layer 0 alone drives layoutWidth.
		if (index == 0) {
			layoutWidth = Math.round(widths[index] * scale);
		}
		heights[index] = frames[index].getHeight();
		frameWidth[index] = widths[index] / this.columns[index];
		frameHeight[index] = frames[index].getHeight();
	}

	// set a colorfilter for one sprite only
	public void setColorFilterAt(int index, ColorMatrixColorFilter filter) {
		filters[index] = filter;
		paints[index].setColorFilter(filters[index]);
	}

	// change an old bmp texture to a new one.
	public void setSpriteTextAt(int index, String filename) {
		// reloadSprite changes only the source frame size and keeps widths, heights and
		// loadedCount.
		reloadSprite(index, filename, true, true, 1, 1, "", true);
	}

	public void replaceFrameWithOptions(int index, String filename, boolean isFlippedX, boolean isFlippedY, float scaleX, float scaleY, String color, boolean smooth) {
		// Counts the layer only when the slot was empty, like replaceFrame.
		if (frames[index] == null) {
			loadedCount++;
		}
		flipX[index] = isFlippedX;
		flipY[index] = isFlippedY;
		sources[index] = filename;
		this.scaleX[index] = scaleX;
		this.scaleY[index] = scaleY;
		extras[index] = color;
		this.smooth[index] = smooth;
		frames[index] = bitmapRenderer.loadBitmapByName(filename, flipX[index], flipY[index], this.scaleX[index], this.scaleY[index], extras[index], this.smooth[index]);
		widths[index] = frames[index].getWidth();
		if (index == 0) {
			layoutWidth = Math.round(widths[index] * scale);
		}
		heights[index] = frames[index].getHeight();
		frameWidth[index] = widths[index] / this.columns[index];
		frameHeight[index] = frames[index].getHeight();
	}

	public void setRightAligned(int index, boolean value) {
		rightAligned[index] = value;
	}

	// Load sprite properties without setting the actual animi
	public void loadSprite(String filename) {
		loadSprite(filename, true, true, 1, 1, "", true);
	}

	/**
	 * Loads layer 0's bitmap and frame size but leaves widths, heights and layoutWidth, so the new
	 * bitmap is drawn into the old destination size.
	 */
	public void loadSprite(String filename, boolean isFlippedX, boolean isFlippedY, float scaleX, float scaleY, String color, boolean smooth) {
		flipX[0] = isFlippedX;
		flipY[0] = isFlippedY;
		sources[0] = filename;
		this.scaleX[0] = scaleX;
		this.scaleY[0] = scaleY;
		extras[0] = color;
		this.smooth[0] = smooth;
		frames[0] = bitmapRenderer.loadBitmapByName(filename, flipX[0], flipY[0], this.scaleX[0], this.scaleY[0], extras[0], this.smooth[0]);
		frameWidth[0] = frames[0].getWidth() / columns[0];
		frameHeight[0] = frames[0].getHeight();
	}

	public void setDrawAll(boolean value) {
		drawAll = value;
	}

	public int getX() {
		return positionX;
	}

	public int getScaledHeight(int index, int cols) {
		// Integer division splits the bitmap height into cols equal parts.
		return frames[index].getHeight() / cols;
	}

	// set the last shown frame of all sprites
	public void setAnimation(int index) {
		// update skips a layer whose frameIndex equals its lastFrames entry, so this freezes every
		// layer that is on frame index until resetAnimation.
		for (int m = 0; m < lastFrames.length; m++) {
			lastFrames[m] = index;
		}
	}

	public void setScaledOffset(int num, int m, int n) {
		// Converts dp to px with density / 160: 10 at 480 dpi gives 30.
		offsetX[num] = Math.round(m * (StartScreen.screenDensityDpi / 160f));
		offsetY[num] = Math.round(n * (StartScreen.screenDensityDpi / 160f));
	}

	public void reloadSprite(int index, String filename, boolean isFlippedX, boolean isFlippedY, float scaleX, float scaleY, String color, boolean smooth) {
		flipX[index] = isFlippedX;
		flipY[index] = isFlippedY;
		sources[index] = filename;
		this.scaleX[index] = scaleX;
		this.scaleY[index] = scaleY;
		extras[index] = color;
		this.smooth[index] = smooth;
		frames[index] = bitmapRenderer.loadBitmapByName(filename, flipX[index], flipY[index], this.scaleX[index], this.scaleY[index], extras[index], this.smooth[index]);
		// Like loadSprite, the destination size and loadedCount stay as they were.
		frameWidth[index] = frames[index].getWidth() / columns[index];
		frameHeight[index] = frames[index].getHeight();
	}

	public void setCentered(int index, boolean value) {
		centered[index] = value;
	}

	public void setLabel(String tag) {
		label = tag;
	}

	public void setShadow(boolean value) {
		shadow = value;
	}

	// start offset of a text row.
	public float getLineOffset(int index) {
		return lineOffsets[index];
	}

	public int getY() {
		return positionY;
	}

	public int getScaledWidth(int index, int rows) {
		return frames[index].getWidth() / rows;
	}

	public void setOffsetDirect(int index, int slow, int fast) {
		offsetX[index] = slow;
		offsetY[index] = fast;
	}

	/**
	 * trackIndex picks the entry of the scroll arrays passed to drawWithOffsets and drawFromFrame.
	 */
	public void setDeltaMode(int index, boolean countdown) {
		deltaMode = countdown;
		trackIndex = index;
	}

	public void setAllCentered(boolean value) {
		for (int m = 0; m < centered.length; m++) {
			centered[m] = value;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getTextIndexAt(int mouseX, int mouseY) {
		// The pointer must lie inside layer 0 and, relative to positionY, at or below where row 0
		// starts.
		if (containsPoint(mouseX, mouseY) && !(mouseY - positionY < lineOffsets[0])) {
			int move = mouseY - positionY;
			for (int j = 0; j < textCount; j++) {
				// Row j is chosen when it is the last row, the next row is empty, or the next row
				// starts below the pointer; with rows starting at 4 and 40, a relative y of 30
				// gives row 0.
				if (j + 1 >= textCount || textLines[j + 1][0] == "\u2003" || move < lineOffsets[j + 1]) {
					return j;
				}
			}
		}
		return -1;
	}

	public String getText(int index) {
		// Returns only the first wrapped line of the row.
		return textLines[index][0];
	}

	public void setFrameSize(int index, int width, int height) {
		widths[index] = width;
		heights[index] = height;
		if (index == 0) {
			layoutWidth = Math.round(widths[index] * scale);
		}
	}

	public void setOffsetAdjust(boolean value) {
		offsetsEnabled = value;
	}

	public String getLabel() {
		return label;
	}

	public void setOffsetX(int index, int slow) {
		offsetX[index] = slow;
	}

	public void setFrameSizeDp(int index, int width, int height) {
		// Sizes given in dp are converted with density / 160 before layoutWidth is recomputed.
		widths[index] = Math.round(width * (StartScreen.screenDensityDpi / 160f));
		heights[index] = Math.round(height * (StartScreen.screenDensityDpi / 160f));
		if (index == 0) {
			layoutWidth = Math.round(widths[index] * scale);
		}
	}

	public boolean isActive(int topeka) {
		return active[topeka];
	}

	/**
	 * Returns false only when a forward call is blocked; drawFrames always passes true.
	 */
	public boolean update(boolean backwards) {
		if (!backwards) {
			// an active sprite on frame 2 with an unfinished trigger blocks the update.
			for (int i = 0; i < spriteCount; i++) {
				// In a forward call, any active layer on frame 2 with a 0 in any of its trigger
				// slots blocks the update; 0 is what a flagged slot becomes after firing.
				if (active[i] && frameIndex[i] == 2) {
					for (int e = 0; e < triggers[0].length; e++) {
						if (triggers[i][e] == 0) {
							return false;
						}
					}
				}
			}
		}
		// Trigger columns are examined in order from 0 to 9.
		for (int i = 0; i < triggers[0].length; i++) {
			for (int j = 0; j < spriteCount; j++) {
				if (!active[j])
					continue;
				// Only the first active layer is tested for each column, because the loop breaks
				// after it.
				int testNow = frameIndex[j]; // frame which have reached trigger point
				if (triggers[j][i] == testNow || triggers[j][i] == -1) {
					for (int m = 0; m < spriteCount; m++) {
						// Every layer whose slot matches the same frame, or holds -1, flips
						// visibility and jumps to frame 1, or to its last frame in reverse mode.
						if (triggers[m][i] == testNow || triggers[m][i] == -1) {
							active[m] = !active[m]; // effect animation state
							if (animMode[m] == 3) {
								frameIndex[m] = columns[m] - 1;
							} else {
								frameIndex[m] = 1;
							}
							// A flagged slot becomes 0, which can block later forward updates;
							// otherwise -2 marks it spent.
							if (triggerFlags[m][i]) {
								triggers[m][i] = 0;
								triggerFlags[m][i] = false;
							} else {
								triggers[m][i] = -2;
							}
						}
					}
				}// end triggerCheck.
				break;
			}// end loop for alle viable sprites.
			// The next column is examined only when every layer's slot in this one is -2, so
			// columns fire one after another; a fresh sprite has all slots at -2 and scans through
			// all ten.
			boolean found = true;
			for (int m = 0; m < spriteCount; m++) {
				if (triggers[m][i] != -2) {
					found = false;
					break;
				}
			}
			if (!found) {
				break;
			} // no need to test further. indices are set one way or the other.
		}// end indexLoop.
			// check which sprites needs to be changed-
		for (int m = startIndex; m < spriteCount; m++) {
			// Layers held by setAnimation are skipped.
			if (lastFrames[m] != frameIndex[m]) {
				// The tick runs 1, 2 … frameDelay, 0 and back to 1, so a delay of 2 advances the
				// frame every third call.
				if (frameTick[m] == 1) {
					// check if sprites animi is normal or reverse.
					if (animMode[m] == 1) {
						// Forward wraps: with 3 columns frames go 0, 1, 2, 0.
						frameIndex[m] = (frameIndex[m] + 1) % columns[m];
					} else if (animMode[m] == 2) {
						// check if frameIndex have reached ending frame.
						if (frameIndex[m] == columns[m] - 1) {
							direction[m] = -1;
						} else if (frameIndex[m] == 0) {
							if (direction[m] < 0) {
								direction[m] = 1;
							}
						}
						// A single-column layer stays on frame 0.
						if (columns[m] > 1) {
							frameIndex[m] += direction[m]; // adding or subtract frame.
						}
					} else if (animMode[m] == 3) {
						// Reverse with 3 columns goes 2, 1, 0, 2.
						if (frameIndex[m] == 0) {
							frameIndex[m] = columns[m] - 1;
						} else {
							frameIndex[m] = (frameIndex[m] - 1) % columns[m];
						}
					}
				}
				frameTick[m] = (frameTick[m] + 1) % (frameDelay[m] + 1);
				// Without drawAll only the first changing layer from startIndex is advanced per
				// call.
				if (!drawAll)
					return true;
			}
		}
		return true;
	}

	public int getCurrentFrame() {
		int index = -1;
		// Returns where the run of all -2 columns ending at column 9 begins, or -1 when column 9
		// holds any other value; with column 0 in use and the rest spent the result is 1, and a
		// fresh sprite gives 0.
		for (int i = 0; i < triggers[0].length; i++) {
			boolean found = true;
			for (int m = 0; m < spriteCount; m++) {
				if (triggers[m][i] != -2) {
					found = false;
					break;
				}
			}
			if (found && index == -1) {
				index = i;
			} else if (!found) {
				index = -1;
			}
		}
		return index;
	}

	// shift text rows towards index 0 by -input; only negative input is handled.
	public void shiftText(int input) {
		// Input -1 copies row 1 into row 0, row 2 into row 1 and so on, losing row 0 and leaving
		// the last row blank; |input| must be smaller than the row count.
		if (input < 0 && Math.abs(input) < textLines.length) {
			for (int i = Math.abs(input); i < textLines.length; i++) {
				for (int j = 0; j < textLines[0].length; j++) {
					// String.valueOf of a String returns that same object, so marker slots stay
					// the literal and the == checks still see them as empty.
					textLines[i + input][j] = String.valueOf(textLines[i][j]);
					textLines[i][j] = "\u2003";
				}
				typefaces[i + input] = typefaces[i];
				textSizes[i + input] = textSizes[i];
				textScale[i + input] = textScale[i];
				lineSpacing[i + input] = lineSpacing[i];
				textColors[i + input] = textColors[i];
				wrapWidths[i + input] = wrapWidths[i];
				// Cloning keeps rows from sharing one width array.
				lineWidths[i + input] = lineWidths[i].clone(); // cloned arrays dont influence each other.
				lineOffsets[i + input] = lineOffsets[i];
			}
		}
	}

	public void setOffsetY(int num, int n) {
		offsetY[num] = n;
	}

	public int getWidth2() {
		return widths[0];
	}

	// restore position of animi!
	public void restorePosition(int index) {
		// index picks one of the ten slots filled by savePosition.
		positionX = savedX[index];
		positionY = savedY[index];
	}

	public void setAllSize(int w, int h) {
		// Every layer gets layer 0's size.
		widths[0] = w;
		layoutWidth = Math.round(widths[0] * scale);
		heights[0] = h;
		for (int m = 1; m < spriteCount; m++) {
			widths[m] = widths[0];
			heights[m] = heights[0];
		}
	}

	// save position of animi!
	public void savePosition(int index) {
		savedX[index] = positionX;
		savedY[index] = positionY;
	}

	public void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}

	public boolean isDrawing() {
		return drawEnabled;
	}

	// compute start offsets of the text rows and measure the line widths.
	public void computeLineOffsets() {
		// Walks the filled rows top to bottom, adding each row's first-line shift and each line's
		// spacing into offset; lineOffsets[i] is where row i starts below the top, lineHeight is
		// row 0's shift, and textOffsetY ends as the total text height.
		textOffsetY = (int) 0f;
		float offset = 0f;
		float lineOffset = 0f;
		int lineShifts = 0;
		// compile startpoints for each text row. also fill in linewidths.
		for (int i = 0; i < textCount; i++) {
			lineOffsets[i] = 0;
			if (textLines[i][0] == "\u2003") {
				continue;
			}
			textPaint.setTypeface(typefaces[i]);
			textPaint.setTextSize(textSizes[i]);
			textPaint.setColor(textColors[i]);
			textPaint.setSubpixelText(true);
			textPaint.setAlpha(alphas[i]);
			// get how much we need to move down the first row so it is midle of
			// textbox.
			float firstShift = textScale[i] * (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) * -0.44f;
			offset -= firstShift;

			if (i == 0) {
				lineHeight = Math.abs(Math.round(firstShift));
			}
			for (int j = 0; j < 30; j++) {
				if (textLines[i][j] != "\u2003") {
					lineWidths[i][j] = Math.round(textPaint.measureText(textLines[i][j]));
					if (j == 0) {
						// Continuing the example, row 0 starts at round(8.8 - 4.4) = 4; lineShifts
						// ends as the last filled row.
						lineOffsets[i] = Math.round(offset - Math.abs(firstShift / 2));
						lineShifts = i;
					}
					// Each filled line adds 0.53 font heights times textScale, 10.6 in the
					// example.
					lineOffset = (textScale[i] * (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) * -0.53f);
					offset -= lineOffset;
				}
			}
		}
		// With two lines, offset is 30.0 and lineOffset -10.6, so textOffsetY = round(35.3) = 35.
		textOffsetY = Math.round(offset - lineOffset / 2) - textOffsetY;
		if (lineOffsets.length > lineShifts + 1) {
			// The entry after the last filled row gets 9 + 35 = 44 in the example, the lower edge
			// getTextIndexAt compares against; resetHeight uses the same sum.
			lineOffsets[lineShifts + 1] = lineHeight + textOffsetY;
		}

	}

	public void setY(int y) {
		positionY = y;
	}

	// with density.
	public void setPositionDp(int x, int y) {
		// Same dp-to-px conversion as setScaledOffset.
		positionX = Math.round(x * (StartScreen.screenDensityDpi / 160f));
		positionY = Math.round(y * (StartScreen.screenDensityDpi / 160f));
	}

	public void resetFrameSize(int index) {
		// Restores the layer's size to one frame of its bitmap.
		widths[index] = frameWidth[index];
		heights[index] = frameHeight[index];
		if (index == 0) {
			layoutWidth = Math.round(widths[index] * scale);
		}
	}

	public void setFrameDelay(int frameCount, int framesPerSecond) {
		// One delay shared by all layers, floored at 1 as in setFrameDelayRatio.
		frameDelay[0] = Math.max(1, frameCount / framesPerSecond);
		for (int m = 1; m < spriteCount; m++) {
			frameDelay[m] = frameDelay[0];
		}
	}

	public boolean isPaused() {
		return paused;
	}

	// reset textarray
	public void clearText() {
		// Marks every row empty with the marker literal, leaving all rows free for addTextLine.
		for (int i = 0; i < textCount; i++) {
			for (int j = 0; j < 30; j++) { // 30 linewraps
				textLines[i][j] = "\u2003";
			}
		}
	}

	public void setSelectedIndex(int num) {
		selectedIndex = num;
	}

	// for overriding standard density fit.
	public void setAllSizeDp(int w, int h) {
		widths[0] = Math.round(w * (StartScreen.screenDensityDpi / 160f));
		layoutWidth = Math.round(widths[0] * scale);
		heights[0] = Math.round(h * (StartScreen.screenDensityDpi / 160f));
		for (int m = 1; m < spriteCount; m++) {
			widths[m] = widths[0];
			heights[m] = heights[0];
		}
	}

	public void enable() {
		disabled = false;
	}

	// set the alpha of all text rows
	public void setAlphaAll(int sourceX) {
		// Only text alpha; layer alpha is set through setAlphaAt and setAlpha2.
		for (int m = 0; m < alphas.length; m++) {
			alphas[m] = sourceX;
		}
	}

	public void setAlphaAt(int index, int value) {
		// alpha is one value for all layers, so it is also what setFilterAt later applies to any
		// layer.
		filled = true;
		alpha = value;
		paints[index].setColorFilter(filters[index]);
		paints[index].setStyle(Paint.Style.FILL);
		paints[index].setAlpha(alpha);
	}

	// make sprites animi run back and forth
	public void setPingPong() {
		for (int i = 0; i < spriteCount; i++) {
			animMode[i] = 2;
		}
	}

	public void setAlpha2(int value) {
		filled = true;
		alpha = value;
		for (int i = 0; i < spriteCount; i++) {
			paints[i].setColorFilter(filters[i]);
			paints[i].setStyle(Paint.Style.FILL);
			paints[i].setAlpha(alpha);
		}
	}

	/**
	 * Allocates every array from the two counts and resets every scalar, so it must run before any
	 * other method uses the arrays.
	 */
	public void initialize(int animi, int text) {
		spriteCount = animi;
		textCount = text;
		triggers = new int[spriteCount][10];
		triggerFlags = new boolean[spriteCount][10];
		lastFrames = new int[spriteCount];
		offsetX = new int[spriteCount];
		offsetY = new int[spriteCount];
		frameWidth = new int[spriteCount];
		frameHeight = new int[spriteCount];
		frameDelay = new int[spriteCount];
		frameTick = new int[spriteCount];
		columns = new int[spriteCount];
		frameIndex = new int[spriteCount];
		widths = new int[spriteCount];
		heights = new int[spriteCount];
		animMode = new int[spriteCount];
		direction = new int[spriteCount];
		// Ten saved positions regardless of layer count.
		savedX = new int[10];
		savedY = new int[10];
		lineOffsets = new int[textCount];
		textSizes = new int[textCount];
		alphas = new int[textCount];
		for (int k = 0; k < alphas.length; k++) {
			alphas[k] = 255;
		}
		textColors = new int[textCount];
		wrapWidths = new int[textCount];
		lineWidths = new int[textCount][30];
		positionX = 0;
		positionY = 0;
		lastX = 0;
		lastY = 0;
		drawX = 0;
		drawY = 0;
		spareCount = 0;
		selectedIndex = -1;
		startIndex = 0;
		// Layer 0 counts as loaded because every constructor fills it.
		loadedCount = 1;
		alpha = 0;
		layoutWidth = 0;
		textOffsetY = 0;
		lineHeight = 0;
		trackIndex = 0;
		shadowColor = Color.BLACK;
		spareX = 0;
		spareY = 0;
		rotation = 0;
		scale = 0.94f;
		filled = false;
		paused = false;
		disabled = false;
		// Drawing stays off until setDrawEnabled(true).
		drawEnabled = false;
		rotated = false;
		deltaMode = false;
		hasText = false;
		drawAll = false;
		offsetsEnabled = false;
		shadow = true;
		label = "";
		tag = "";
		sources = new String[spriteCount];
		titles = new String[textCount];
		textLines = new String[textCount][30];
		lineVisible = new boolean[textCount][30];
		for (int i = 0; i < lineVisible.length; i++) {
			for (int j = 0; j < lineVisible[0].length; j++) {
				lineVisible[i][j] = true;
			}
		}
		textPoints = new Point[textCount][30];
		for (int i = 0; i < textPoints.length; i++) {
			for (int j = 0; j < textPoints[0].length; j++) {
				// Placeholder points until drawFrames places the lines.
				textPoints[i][j] = new Point(-10, -10);
			}
		}
		textScale = new float[textCount];
		lineSpacing = new float[textCount];
		centered = new boolean[textCount];
		rightAligned = new boolean[textCount];
		active = new boolean[spriteCount];
		flipX = new boolean[spriteCount];
		flipY = new boolean[spriteCount];
		scaleX = new float[spriteCount];
		scaleY = new float[spriteCount];
		extras = new String[spriteCount];
		smooth = new boolean[spriteCount];
		frames = new Bitmap[spriteCount];
		filters = new ColorMatrixColorFilter[spriteCount];
		typefaces = new Typeface[textCount];
		paints = new Paint[spriteCount];
		random = new Random();
		bitmapRenderer = new ImageLoader();
		textY = 0f;
		textRow = 0;
		textLine = 0;
		lineShift = 0f;
		srcRects = new Rect[spriteCount];
		destRects = new Rect[spriteCount];
		textBounds = new Rect[spriteCount];
		textPaint = new Paint();
		shadowPaint = new Paint();
		measurePaint = new Paint();
		for (int i = 0; i < spriteCount; i++) {
			for (int j = 0; j < triggers[0].length; j++) {
				// -2 marks every trigger slot spent, so nothing fires until setFrameFlag.
				triggers[i][j] = -2;
			}
			for (int j = 0; j < triggerFlags[0].length; j++) {
				triggerFlags[i][j] = false;
			}
			// Defaults per layer: every layer animates, delay 2, tick 1, one column, forward mode,
			// direction +1.
			lastFrames[i] = -1;
			frameDelay[i] = 2;
			frameTick[i] = 1;
			frameIndex[i] = 0;
			columns[i] = 1;
			animMode[i] = 1;
			srcRects[i] = new Rect();
			destRects[i] = new Rect();
			textBounds[i] = new Rect();
			direction[i] = 1;
			paints[i] = new Paint();
			filters[i] = null;
		}
		// Only layer 0 starts visible.
		active[0] = true;
	}

	// make sprites animi run in reverse.
	public void setModeReverse() {
		for (int i = 0; i < spriteCount; i++) {
			animMode[i] = 3;
			// Reverse play starts on the last frame.
			frameIndex[i] = columns[i] - 1;
		}
	}

	public void showVariant(int index) {
		// An index of spriteCount or more is logged and leaves startIndex unchanged.
		if (index < spriteCount) {
			startIndex = index;
		} else {
			Log.v("there is only 5 bitmaps for each sprite", "index out of bounds");
		}
	}

	// make the selected animis jump to new start animi
	public void resetFrames(int startAnimi, int endAnimi) {
		frameIndex[startAnimi] = 0;
		frameIndex[endAnimi] = 0;

	}

	// make sprites animi run forward.
	public void setForward() {
		for (int i = 0; i < spriteCount; i++) {
			animMode[i] = 1;
		}
	}

	public void pause() {
		paused = true;
	}

	// offset height of animi according to text
	public void resetHeight() {
		// Requires computeLineOffsets to have run; in its example layer 0 becomes 9 + 35 = 44 px
		// tall, just enough for the text.
		heights[0] = lineHeight + textOffsetY;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Counts go first so the reader can allocate arrays of the right length before reading
		// them.
		dest.writeInt(spriteCount);
		dest.writeInt(textCount);
		dest.writeInt(positionX);
		dest.writeInt(positionY);
		dest.writeInt(lastX);
		dest.writeInt(lastY);
		dest.writeInt(drawX);
		dest.writeInt(drawY);
		dest.writeInt(spareCount);
		dest.writeInt(selectedIndex);
		dest.writeInt(startIndex);
		dest.writeInt(loadedCount);
		dest.writeInt(alpha);
		dest.writeInt(layoutWidth);
		dest.writeInt(textOffsetY);
		dest.writeInt(lineHeight);
		dest.writeInt(trackIndex);
		dest.writeInt(shadowColor);

		dest.writeIntArray(offsetX);
		dest.writeIntArray(offsetY);
		dest.writeIntArray(frameWidth);
		dest.writeIntArray(frameHeight);
		dest.writeIntArray(frameDelay);
		dest.writeIntArray(frameTick);
		dest.writeIntArray(columns);
		dest.writeIntArray(frameIndex);
		dest.writeIntArray(widths);
		dest.writeIntArray(heights);
		dest.writeIntArray(animMode);
		dest.writeIntArray(direction);
		dest.writeIntArray(savedX);
		dest.writeIntArray(savedY);
		dest.writeIntArray(lineOffsets);
		dest.writeIntArray(textSizes);
		dest.writeIntArray(alphas);
		dest.writeIntArray(textColors);
		dest.writeIntArray(wrapWidths);
		for (int i = 0; i < textCount; i++) {
			dest.writeIntArray(lineWidths[i]);
		}
		// Bitmaps are not written; the reader reloads them from sources and the option arrays.
		// Typefaces, filters and trigger tables are also not written, so a restored sprite starts
		// with initialize's values for them.
		dest.writeFloat(spareX);
		dest.writeFloat(spareY);
		dest.writeFloat(rotation);
		dest.writeFloat(scale);
		dest.writeFloatArray(textScale);
		dest.writeFloatArray(lineSpacing);
		dest.writeFloatArray(scaleX);
		dest.writeFloatArray(scaleY);
		dest.writeBooleanArray(new boolean[] { filled, paused, disabled, drawEnabled, rotated, deltaMode, hasText,
				drawAll, offsetsEnabled, shadow });
		dest.writeBooleanArray(centered);
		dest.writeBooleanArray(rightAligned);
		dest.writeBooleanArray(active);
		dest.writeBooleanArray(flipX);
		dest.writeBooleanArray(flipY);
		dest.writeBooleanArray(smooth);
		dest.writeString(label);
		dest.writeStringArray(sources);
		dest.writeStringArray(extras);
		dest.writeStringArray(titles);
		for (int i = 0; i < textCount; i++) {
			// Each row's 30 lines are written, marker slots included.
			dest.writeStringArray(textLines[i]);
		}
	}

	/**
	 * Paints the prepared layers, then the text over layer 0, then advances animation through
	 * update(true).
	 */
	private void drawFrames(Canvas c, int index) {
		int start = startIndex;
		int end = loadedCount - 1;
		// The clamp makes a startIndex beyond the loaded layers still draw the last loaded one.
		start = Math.min(start, end);
		if (index >= 0) {
			start = index;
			end = index;
		}

		for (int i = start; i <= end; i++) {
			// Layer 3 of a sprite labelled "hex" stays hidden while StartScreen.firstLaunchPending
			// is set.
			if (i == 3 && StartScreen.firstLaunchPending && String.valueOf(label).equals("hex")) {
				continue;
			}
			if (active[i]) {
				if (rotated && frames[i] != null) {
					c.save();
					// Rotates about the layer's center measured from positionX/positionY, without
					// its offset.
					c.rotate(rotation, positionX + widths[i] / 2, positionY + heights[i] / 2);
					c.drawBitmap(frames[i], srcRects[i], destRects[i], paints[i]);
					c.restore();
				} else {
					if (frames[i] != null) {
						c.drawBitmap(frames[i], srcRects[i], destRects[i], paints[i]);
					}
				}
			}
			if (!drawAll)
				break;
		}

		// Text and the update call are skipped for a single layer other than the last loaded one.
		if (index >= 0 && index != loadedCount - 1) {
			return; // text is only drawn with the last layer.
		}
		if (hasText) {
			// Each layer's destination rect is copied, minus its offset when offsetsEnabled is
			// set; only textBounds[0] is read below.
			for (int i = 0; i < textBounds.length; i++) {
				if (offsetsEnabled) {
					textBounds[i].left = destRects[i].left - offsetX[i];
					textBounds[i].right = destRects[i].right - offsetX[i];
					textBounds[i].top = destRects[i].top - offsetY[i];
					textBounds[i].bottom = destRects[i].bottom - offsetY[i];
				} else {
					textBounds[i].left = destRects[i].left;
					textBounds[i].right = destRects[i].right;
					textBounds[i].top = destRects[i].top;
					textBounds[i].bottom = destRects[i].bottom;
				}
			}

			// Text starts at the top of layer 0's bounds.
			textY = textBounds[0].top;
			for (textRow = 0; textRow < textCount; textRow++) {
				if (textLines[textRow][0] == "\u2003") {
					continue;
				}
				textPaint.setTypeface(typefaces[textRow]);
				textPaint.setTextSize(textSizes[textRow]);
				textPaint.setColor(textColors[textRow]);
				textPaint.setSubpixelText(true);
				textPaint.setAlpha(alphas[textRow]);
				int shadowSize;
				int shadowOffset;
				if (shadow) {
					shadowPaint.setTypeface(typefaces[textRow]);
					shadowPaint.setTextSize(textSizes[textRow]);
					shadowPaint.setColor(shadowColor);
					shadowPaint.setSubpixelText(true);
					shadowPaint.setAlpha(alphas[textRow]);
					// The shadow size is 5.8% of the text size clamped between toPx(1) and
					// toPx(5), and the offset is 1.25 times that; a text size of 40 gives
					// round(2.32) = 2 when inside the clamp, and an offset of 3.
					shadowSize = Math.max(Math.min(Math.round(textSizes[textRow] * 0.058f), DensityUtil.toPx(5)), DensityUtil.toPx(1));
					shadowOffset = Math.round(shadowSize * 1.25f);
				} else {
					shadowSize = 0;
					shadowOffset = 0;
				}
				// fontoffset for Y
				float textHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
				// For each row the baseline first moves down 0.44 font heights times textScale:
				// 8.8 for font height 20 and textScale 1.
				lineShift = (textScale[textRow] * textHeight * -0.44f);
				// get how much we need to move down the first row so it is
				// midle of textbox.
				textY -= lineShift;
				textLine = 0;
				for (textLine = 0; textLine < 30; ++textLine) {
					if (textLines[textRow][textLine] == "\u2003") {
						continue;
					}
					// space between text rows.
					textY -= lineSpacing[textRow] * textHeight * -0.53f;

					// Example: layer width 200, line width 80 and margin 20 put a centered line at
					// left + 60, a left-aligned line at left + 20 and a right-aligned line at left
					// + 100.
					if (centered[textRow]) {
						textX = textBounds[0].left + widths[0] / 2 - lineWidths[textRow][textLine] / 2;
					} else if (!rightAligned[textRow]) {
						textX = textBounds[0].left + wrapWidths[textRow];
					} else {
						textX = textBounds[0].left + widths[0] - lineWidths[textRow][textLine] - wrapWidths[textRow];
					}
					textPoints[textRow][textLine].x = textX;
					textPoints[textRow][textLine].y = (int) textY;
					// Positions are always recorded, but lines more than 100 px above or below the
					// screen are not drawn.
					if (lineVisible[textRow][textLine] && textPoints[textRow][textLine].y > -100 && textPoints[textRow][textLine].y < StartScreen.screenHeight + 100) {
						if (shadow) {
							c.drawText(textLines[textRow][textLine], textX + shadowOffset, textY + shadowSize, shadowPaint);
						}
						c.drawText(textLines[textRow][textLine], textX, textY, textPaint);
					}
				}
			}
		}
		// Passing true skips the frame-2 block, so each draw that reaches this point advances the
		// animation.
		update(true); // advance the animation frames.
	}
}
