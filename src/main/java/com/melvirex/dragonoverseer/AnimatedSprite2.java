/*
 * Holds a sprite made of up to spriteCount bitmap layers plus textCount blocks of wrapped text
 * drawn over it. Each layer is a horizontal strip of equal-width frames. The constructors or the
 * Parcel constructor call init first to allocate every per-layer and per-block array;
 * setSpriteText then adds layers, and setFrameCount and setFrameRate shape each strip. draw and
 * drawAt set the source and destination rectangles, then drawFrames paints the bitmaps and text
 * and advances each layer's frame timer. writeToParcel and the Parcel constructor share one field
 * order: bitmaps are not written but decoded again by name, some through static StartScreen
 * caches.
 */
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

import java.lang.reflect.Array;
import java.util.Random;

/**
 * Implements Parcelable so the sprite's state can be written to a Parcel and rebuilt. The Bitmap,
 * Paint, Typeface and color-filter objects are not written; only the names and load options needed
 * to decode the bitmaps again are.
 */
public class AnimatedSprite2 implements Parcelable {

    /**
     * Number of bitmap layers; init sizes every per-layer array with it, and it must be at least 1
     * because init writes frameVisible[0].
     */
    int spriteCount;
    /**
     * Number of text blocks; init sizes every per-block text array with it, and each block holds
     * 30 lines.
     */
    int textCount;
    /**
     * Top-left position on the canvas; draw and drawAt add each layer's offsetX and offsetY to it.
     */
    int x, y;
    int[] offsetX, offsetY;
    int drawX, drawY;
    /**
     * drawAt's path branch sets these to the destination origin, and drawFrames rotates around
     * them plus half the layer size.
     */
    int rotatedX, rotatedY;

    /**
     * Width of one frame (strip width divided by frame count) and its height, used to cut the
     * source rectangle out of the strip.
     */
    int[] frameWidths, frameHeights;
    /**
     * drawFrames advances a layer only when its timer equals 1, and the timer cycles from 0 to the
     * delay, so a layer moves one frame every delay + 1 draws.
     */
    int[] frameDelays;
    int[] frameTimers;
    int[] frameCounts;
    /**
     * Current frame of each layer, from 0 to frameCounts - 1.
     */
    volatile int[] frameIndex;
    /**
     * Drawn size of each layer. The destination rectangle is this size, and updateFrame copies
     * frame sizes into it.
     */
    int[] spriteWidths, spriteHeights;
    float anchorX, anchorY;
    int lastIndex;
    /**
     * endFrame and lastIndex are only stored and parcelled in the code shown here.
     */
    int endFrame;
    /**
     * First layer index that draw, drawAt and drawFrames handle; setStartFrame keeps it below
     * spriteCount.
     */
    int startFrame;
    /**
     * Number of loaded layers. It starts at 1 for layer 0 and grows with each setSpriteText.
     * drawFrames paints only layers below it, and the Parcel constructor decodes that many layers
     * again.
     */
    int bitmapCount;
    int spareCounter;
    /**
     * Layer 0's strip width times scale; setText uses it as the wrap width and as the base for
     * indents.
     */
    int scaledWidth;

    /**
     * The position trackers are what writeToParcel writes for x and y, so setPosition, moveTo and
     * setY update them along with the fields.
     */
    SecureVariable widthTracker = new SecureVariable(0);
    SecureVariable heightTracker = new SecureVariable(0);
    SecureVariable scaleTracker = new SecureVariable(0);
    SecureVariable flagTracker = new SecureVariable(false);
    SecureVariable xTracker = new SecureVariable(0);
    SecureVariable yTracker = new SecureVariable(0);
    /**
     * setDirection stores a new direction here only when it differs from the current one.
     */
    SecureVariable alphaTracker = new SecureVariable(0);
    /**
     * Affects only scaledWidth, the text wrap width. Drawn bitmaps use spriteWidths and
     * spriteHeights unscaled.
     */
    float scale = 0.94f;
    float rotation;
    /**
     * When set, a looping layer stays on its last frame instead of wrapping to 0, and frameWrapped
     * is raised.
     */
    boolean wrapped = false;
    boolean frameWrapped = false;
    boolean hasStarted;
    boolean textDirty;

    boolean ended;
    boolean rotating;
    boolean followingPath;
    /**
     * When false, each draw loop handles only layer startFrame, because every loop breaks after
     * its first pass.
     */
    boolean allFramesActive;

    int[] textSizes;
    /**
     * Multipliers on (ascent + descent) for a block's first step and for each following line, used
     * by both layoutText and drawFrames.
     */
    float[] textSizeScales;
    float[] lineSpacings;
    /**
     * Per-block vertical offsets computed by layoutText; the slot after the last filled block
     * receives the total text height.
     */
    int[] lineOffsets;
    int textOffsetY;
    int textAreaHeight;
    int[] textColors;
    Typeface[] textTypefaces;
    int[] textIndents;
    /**
     * Measured pixel width of each line, 30 per block, filled by layoutText and used to center
     * lines in drawFrames.
     */
    int[][] textWidths;

    float[] frameScaleX, frameScaleY;
    boolean[] frameSmooth;
    /**
     * One Paint per layer, used in drawBitmap; setColorFilter2 sets the color filter on all of
     * them.
     */
    Paint[] framePaints;

    /**
     * playModes is 1 for loop and 2 for ping-pong; playDirections holds +1 or -1 for the ping-pong
     * step.
     */
    int[] playModes;
    int[] playDirections;
    /**
     * Fixed length 10 and independent of spriteCount; only parcelled in the code shown here.
     */
    int[] spareA;
    int[] spareB;

    String name, tag;
    String[] frameNames, frameTags;
    String[] frameLabels;
    /**
     * Wrapped lines per block, 30 slots each; an em-space literal marks an empty slot.
     */
    String[][] textLines;

    boolean[] frameFlipX, frameFlipY;
    boolean[] frameVisible;
    boolean[] textCentered;

    Bitmap[] frames;
    Rect[] frameSrcRects;
    Rect[] frameDstRects;

    /**
     * Decodes layer bitmaps by name with flip, scale, tag and smooth options.
     */
    ImageLoader factory;
    Random random;
    Paint textPaint;
    /**
     * textPaint draws and lays out text; measurePaint is configured separately in setText to find
     * line breaks.
     */
    Paint measurePaint;
    ColorMatrixColorFilter colorFilter;

    /**
     * Index into drawAt's xPosDiff and yPosDiff arrays when following a path.
     */
    int direction;
    boolean animating;
    boolean textEnabled;

    /**
     * Working values for the text loop in drawFrames, kept as fields instead of locals.
     */
    int textLineY;
    int textRow;
    int textColumn;
    float textLineOffset;

    public static final Creator<AnimatedSprite2> CREATOR = new UnitCreator();

    /**
     * Allocates every array at the sizes given and resets all scalars and flags. Every other
     * method indexes these arrays, so it must run first. Each layer defaults to delay 2, timer 1,
     * one frame, loop mode and direction +1, with fresh Rects and Paints.
     */
    public void init(int spriteCount, int textCount) {

        this.spriteCount = spriteCount;
        this.textCount = textCount;
        this.offsetX = new int[this.spriteCount];
        this.offsetY = new int[this.spriteCount];
        this.frameWidths = new int[this.spriteCount];
        this.frameHeights = new int[this.spriteCount];
        this.frameDelays = new int[this.spriteCount];
        this.frameTimers = new int[this.spriteCount];
        this.frameCounts = new int[this.spriteCount];
        this.frameIndex = new int[this.spriteCount];
        this.spriteWidths = new int[this.spriteCount];
        this.spriteHeights = new int[this.spriteCount];
        // Only these three trackers are replaced with new instances; the position and alpha
        // trackers keep their instances and are reset through setInt below.
        this.widthTracker = new SecureVariable(0);
        this.heightTracker = new SecureVariable(0);
        this.flagTracker = new SecureVariable(false);
        this.playModes = new int[this.spriteCount];
        this.playDirections = new int[this.spriteCount];
        this.spareA = new int[10];
        this.spareB = new int[10];
        this.lineOffsets = new int[this.textCount];
        this.textSizes = new int[this.textCount];
        this.textColors = new int[this.textCount];
        this.textIndents = new int[this.textCount];
        // Thirty lines per block. Every text loop in the class uses the same fixed bound of 30.
        this.textWidths = new int[this.textCount][30];
        this.x=0;
        this.y=0;
        this.xTracker.setInt(0);
        this.yTracker.setInt(0);
        this.drawX =0;
        this.drawY =0;
        this.rotatedX=0;
        this.rotatedY=0;
        this.lastIndex=0;
        // -1 marks no end frame set.
        this.endFrame=-1;
        this.startFrame=0;
        // Counts layer 0, which every constructor fills before drawing.
        this.bitmapCount=1;
        this.spareCounter=0;
        this.scaledWidth=0;
        this.textOffsetY=0;
        this.textAreaHeight =0;
        this.direction=0;
        this.alphaTracker.setInt(0);
        this.anchorX=0f;
        this.anchorY=0f;
        this.rotation=0f;

        this.hasStarted=false;
        this.textDirty=false;
        this.ended = false;
        this.animating=false;
        this.rotating=false;
        this.followingPath=false;
        this.textEnabled=false;
        this.allFramesActive=false;
        this.name="";
        this.tag="";
        this.frameNames = new String[this.spriteCount];
        this.frameLabels = new String[this.textCount];
        this.textLines = new String[this.textCount][30];
        this.textSizeScales = new float[this.textCount];
        this.lineSpacings = new float[this.textCount];
        this.textCentered= new boolean[this.textCount];
        this.frameVisible = new boolean[this.spriteCount];
        this.frameFlipX = new boolean[this.spriteCount];
        this.frameFlipY = new boolean[this.spriteCount];
        this.frameScaleX = new float[this.spriteCount];
        this.frameScaleY = new float[this.spriteCount];
        this.frameTags = new String[this.spriteCount];
        this.frameSmooth = new boolean[this.spriteCount];
        this.frames = new Bitmap[this.spriteCount];
        this.colorFilter=null;
        this.textTypefaces = new Typeface[this.textCount];
        this.framePaints = new Paint[this.spriteCount];
        this.random = new Random();
        this.factory = new ImageLoader();
        this.textLineY=0;
        this.textRow=0;
        this.textColumn=0;
        this.textLineOffset=0f;

        this.frameSrcRects = new Rect[this.spriteCount];
        this.frameDstRects = new Rect[this.spriteCount];
        this.textPaint = new Paint();
        this.measurePaint = new Paint();

        for (int i = 0; i < this.spriteCount; i++) {
            frameDelays[i] = 2;
            // Starting the timer at 1 makes the first drawFrames call advance the frame at once.
            frameTimers[i] = 1;
            frameIndex[i] = 0;
            frameCounts[i] = 1;
            playModes[i] = 1;
            frameSrcRects[i] = new Rect();
            frameDstRects[i] = new Rect();
            playDirections[i] = 1;
            framePaints[i] = new Paint();
        }

        // Only layer 0 starts visible; setSpriteText makes each added layer visible.
        frameVisible[0] = true;
    }

    /**
     * Decodes layer 0 by name through ImageLoader. The loaded bitmap must be non-null for the
     * size reads below.
     */
    public AnimatedSprite2 (String firstFrameBitmap, boolean firstFrameFlipX, boolean firstFrameFlipY,
                            int spriteCount, int textCount, float firstFrameScaleX, float firstFrameScaleY,
                            String firstFrameTag, boolean firstFrameSmooth) {

        // init must come first so the layer-0 slots written next exist.
        init(spriteCount,textCount);

        frameNames[0] = firstFrameBitmap;
        frameFlipX[0] = firstFrameFlipX;
        frameFlipY[0] = firstFrameFlipY;
        frameScaleX[0] = firstFrameScaleX;
        frameScaleY[0] = firstFrameScaleY;
        frameTags[0] = firstFrameTag;
        frameSmooth[0] = firstFrameSmooth;

        frames[0] = factory.loadBitmapByName(firstFrameBitmap, frameFlipX[0], frameFlipY[0], frameScaleX[0], frameScaleY[0], frameTags[0],frameSmooth[0]);

        spriteWidths[0] = frames[0].getWidth();
        // Uses the full strip width, since no frame count has been applied yet.
        scaledWidth = (int) Math.round(spriteWidths[0] * scale);
        spriteHeights[0] = frames[0].getHeight();
        // frameCounts[0] is still 1 from init here, so the frame width equals the strip width
        // until setFrameCount runs.
        frameWidths[0] = (int) spriteWidths[0] /frameCounts[0];
        frameHeights[0] = spriteHeights[0];

        // Marks every text line empty, sets one frame with index 0, then a rate of 1, which gives
        // every layer a delay of 120 draws per frame.
        clearText();
        setFrameCount(1);
        setFrameRate(1);

    }

    /**
     * Same setup as the decoding constructor, but layer 0 takes the given bitmap as is. It must be
     * non-null for the size reads.
     */
    public AnimatedSprite2 (String firstFrameBitmap, boolean firstFrameFlipX, boolean firstFrameFlipY,
                            int spriteCount, int textCount, float firstFrameScaleX, float firstFrameScaleY,
                            String firstFrameTag, boolean firstFrameSmooth, Bitmap cachedBitmap) {

        init(spriteCount,textCount);

        frameNames[0] = firstFrameBitmap;
        frameFlipX[0] = firstFrameFlipX;
        frameFlipY[0] = firstFrameFlipY;
        frameScaleX[0] = firstFrameScaleX;
        frameScaleY[0] = firstFrameScaleY;
        frameTags[0] = firstFrameTag;
        frameSmooth[0] = firstFrameSmooth;

        frames[0] = cachedBitmap;

        spriteWidths[0] = frames[0].getWidth();
        scaledWidth = (int) Math.round(spriteWidths[0] * scale);
        spriteHeights[0] = frames[0].getHeight();
        frameWidths[0] = (int) spriteWidths[0] /frameCounts[0];
        frameHeights[0] = spriteHeights[0];

        clearText();
        setFrameCount(1);
        setFrameRate(1);

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one side must
     * be matched on the other. init runs first because readIntArray, readFloatArray and
     * readBooleanArray fill existing arrays and need lengths that match the written ones.
     */
    public AnimatedSprite2(Parcel in) {

        this.spriteCount = in.readInt();
        this.textCount = in.readInt();
        init(this.spriteCount, this.textCount);
        this.x= in.readInt();
        this.y= in.readInt();
        // The position read here is the value writeToParcel took from the trackers.
        this.xTracker.setInt(x);
        this.yTracker.setInt(y);
        this.widthTracker.setInt(in.readInt());
        this.heightTracker.setInt(in.readInt());
        this.scaleTracker.setInt(in.readInt());
        this.drawX = in.readInt();
        this.drawY = in.readInt();
        this.rotatedX = in.readInt();
        this.rotatedY = in.readInt();
        this.lastIndex = in.readInt();
        this.endFrame = in.readInt();
        this.startFrame = in.readInt();
        this.bitmapCount = in.readInt();
        this.spareCounter = in.readInt();
        // scaledWidth is restored as written, not recomputed from scale.
        this.scaledWidth = in.readInt();
        this.textOffsetY = in.readInt();
        this.textAreaHeight = in.readInt();
        this.direction= in.readInt();
        this.alphaTracker.setInt(in.readInt());
        in.readIntArray(this.offsetX);
        in.readIntArray(this.offsetY);
        in.readIntArray(this.frameWidths);
        in.readIntArray(this.frameHeights);
        in.readIntArray(this.frameDelays);
        in.readIntArray(this.frameTimers);
        in.readIntArray(this.frameCounts);
        in.readIntArray(this.frameIndex);
        in.readIntArray(this.spriteWidths);
        in.readIntArray(this.spriteHeights);
        in.readIntArray(this.playModes);
        in.readIntArray(this.playDirections);
        in.readIntArray(this.spareA);
        in.readIntArray(this.spareB);
        in.readIntArray(this.lineOffsets);
        in.readIntArray(this.textSizes);
        in.readIntArray(this.textColors);
        in.readIntArray(this.textIndents);
        for(int i=0;i<textCount;i++){
            in.readIntArray(this.textWidths[i]);
        }
        this.anchorX = in.readFloat();
        this.anchorY = in.readFloat();
        this.rotation = in.readFloat();
        this.scale = in.readFloat();
        in.readFloatArray(this.textSizeScales);
        in.readFloatArray(this.lineSpacings);
        in.readFloatArray(this.frameScaleX);
        in.readFloatArray(this.frameScaleY);
        // Eight flags packed in the same order as the tempBoolean array in writeToParcel.
        boolean[] tempBoolean = new boolean[8];
        in.readBooleanArray(tempBoolean);
        this.hasStarted=tempBoolean[0];
        this.textDirty=tempBoolean[1];
        this.ended=tempBoolean[2];
        this.animating=tempBoolean[3];
        this.rotating=tempBoolean[4];
        this.followingPath=tempBoolean[5];
        this.textEnabled=tempBoolean[6];
        this.allFramesActive=tempBoolean[7];
        in.readBooleanArray(this.textCentered);
        in.readBooleanArray(this.frameVisible);
        in.readBooleanArray(this.frameFlipX);
        in.readBooleanArray(this.frameFlipY);
        in.readBooleanArray(this.frameSmooth);
        this.name = in.readString();
        in.readStringArray(this.frameNames);
        in.readStringArray(this.frameTags);
        in.readStringArray(this.frameLabels);
        for(int i=0;i<textCount;i++){
            in.readStringArray(this.textLines[i]);
            for(int t=0;t<30;t++){
                // Strings read from a Parcel are new objects. Equal markers are replaced with the
                // literal itself because layoutText, drawFrames and addText compare lines to the
                // literal by reference.
                if("\u2003".equals(this.textLines[i][t])) this.textLines[i][t] = "\u2003";
            }
        }

        this.factory = new ImageLoader();
        // Sized by spriteCount; the bitmapCount loaded layers are decoded again below.
        this.frames = new Bitmap[this.spriteCount];
        // Decodes again only the first bitmapCount layers, using the stored flip, scale, tag and
        // smooth options. Names with a StartScreen cache slot are decoded once and then shared;
        // the enemy names use their slot only at layer index 0, 1 or 2 respectively.
        for(int i=0;i<this.bitmapCount;i++){

            if(frameNames[i].equals("fireball")){

                if(StartScreen.cachedBitmap==null) {
                    StartScreen.cachedBitmap = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.cachedBitmap;

            }else if(i==0 && frameNames[i].equals("training_physique_enemy1")){

                if(StartScreen.bitmaps[0]==null) {
                    StartScreen.bitmaps[0] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[0];

            }else if(i==1 && frameNames[i].equals("training_physique_enemy2")){

                if(StartScreen.bitmaps[1]==null) {
                    StartScreen.bitmaps[1] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[1];

            }else if(i==2 && frameNames[i].equals("training_physique_enemy3")){

                if(StartScreen.bitmaps[2]==null) {
                    StartScreen.bitmaps[2] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[2];

            }else if(frameNames[i].equals("training_physique_powerup1")){

                if(StartScreen.bitmaps[3]==null) {
                    StartScreen.bitmaps[3] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[3];

            }else if(frameNames[i].equals("training_physique_powerup2")){

                if(StartScreen.bitmaps[4]==null) {
                    StartScreen.bitmaps[4] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[4];

            }else if(frameNames[i].equals("training_physique_explosion")){

                if(StartScreen.bitmaps[5]==null) {
                    StartScreen.bitmaps[5] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[5];

            }else if(frameNames[i].equals("training_physique_collision")){

                if(StartScreen.bitmaps[6]==null) {
                    StartScreen.bitmaps[6] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
                    Log.v("TrainSpriteCreated!", "True!!");
                }

                frames[i] = StartScreen.bitmaps[6];

            }else{
                // Any other name is decoded fresh for this sprite.
                frames[i] = factory.loadBitmapByName(frameNames[i], frameFlipX[i], frameFlipY[i], frameScaleX[i], frameScaleY[i], frameTags[i], frameSmooth[i]);
            }
        }

        Typeface[] typefaces = new Typeface[this.textCount];
        Paint[] paints = new Paint[this.bitmapCount];
        this.random = new Random();
    }

    /**
     * Returns layer 0's drawn height, not the height of a chosen layer.
     */
    public int getFrameHeight() {
        return spriteHeights[0];
    }

    /**
     * Turns on rotation for every painted layer; drawFrames then wraps each drawBitmap in save,
     * rotate and restore.
     */
    public void setRotation(float degrees) {

        rotating = true;
        rotation = degrees;
    }

    public boolean isTextDirty() {

        return textDirty;
    }

    public void layoutText() {
        textOffsetY = (int) 0f;
        float currentOffsetY = 0f;
        int ss = 0;
        for (int i = 0; i < textCount; i++) {
            lineOffsets[i] = 0;
            if (textLines[i][0] != "\u2003") {
                textPaint.setTypeface(textTypefaces[i]);
                textPaint.setTextSize(textSizes[i]);
                textPaint.setColor(textColors[i]);
                textPaint.setSubpixelText(true);

                float lineHeight = textSizeScales[i] * (textPaint.ascent() + textPaint.descent());
                currentOffsetY = currentOffsetY - lineHeight;
                if (i == 0) {
                    // Only block 0 sets textAreaHeight: the absolute, rounded scaled line height.
                    textAreaHeight = (int) Math.abs(Math.round(lineHeight));
                }
                for (int t = 0; t < 30; t++) {
                    if (textLines[i][t] != "\u2003") {
                        textWidths[i][t] = Math.round(textPaint.measureText(textLines[i][t]));
                        if (t == 0) {
                            // The block offset is the running offset at its first line, moved back
                            // up by half a line height.
                            lineOffsets[i] = Math.round(currentOffsetY - Math.abs(lineHeight / 2f));
                            ss = i;
                        }
                        currentOffsetY -= lineSpacings[i] * (textPaint.ascent() + textPaint.descent());
                    }
                }
            }
         }
        // textOffsetY was reset to 0 above, so this leaves the rounded total offset.
        textOffsetY = Math.round(currentOffsetY) - textOffsetY;
        // ss is the last block that has text. This write needs a block after it, so textCount must
        // exceed ss + 1; otherwise it is skipped.
        if (lineOffsets.length > ss + 1) lineOffsets[ss + 1] = textAreaHeight + textOffsetY;
    }

    /**
     * Copies frame sizes into drawn sizes for layers from startFrame on, so that afterwards the
     * destination rectangle shows one frame instead of the whole strip. scaledWidth is refreshed
     * only when layer 0 is in that range. The parameter hides the field of the same name and only
     * picks which layer's size goes to the trackers; it must be below spriteCount.
     */
    public void updateFrame(int frameIndex) {

        // Update frame dimensions
        for (int i = startFrame; i < spriteCount; i++) {
            spriteWidths[i] = frameWidths[i];
            spriteHeights[i] = frameHeights[i];
            if (i == 0) {
                scaledWidth = Math.round(spriteWidths[i] * scale);
            }
        }
        widthTracker.setInt(spriteWidths[frameIndex]);
        heightTracker.setInt(spriteHeights[frameIndex]);
    }

    /**
     * Resets every block. textEnabled and the measured widths stay as they are, and any block
     * whose first line is the marker is skipped by layoutText and drawFrames.
     */
    public void clearText() {

        // An em space marks an unused text line.
        for (int i = 0; i < textCount; i++) {
            for (int t = 0; t < 30; t++) {
                textLines[i][t] = "\u2003";

            }
        }
    }

    /**
     * Converts a rate into a delay of 120 / rate, at least 1, and copies it to all layers. A rate
     * of 30 gives delay 4, one frame every 5 draws; a rate of 200 gives 0, raised to 1. A rate of
     * 0 throws ArithmeticException.
     */
    public void setFrameRate(int i) {

        frameDelays[0] = Math.max(1, 120 / i);

        for (int t = 1; t < spriteCount; t++) {
            frameDelays[t] = frameDelays[0];
        }

    }

    /**
     * Same conversion as the other overload, but only for one layer.
     */
    public void setFrameRate(int index, int i) {

        frameDelays[index] = Math.max(1, 120 / i);
    }

    /**
     * Splits each strip into equal frames by integer division and starts on a random frame. That
     * frame is copied to all layers so they stay in step. A 600-pixel strip with 4 frames gives
     * width 150 and a start frame from 0 to 3; a count of 0 throws ArithmeticException.
     */
    public void setFrameCount(int numberOfFrames) {

        frameCounts[0] = numberOfFrames;
        frameWidths[0] = spriteWidths[0] / frameCounts[0];
        frameIndex[0] = random.nextInt(frameCounts[0]);

        for (int i = 1; i < spriteCount; i++) {

            frameCounts[i] = numberOfFrames;
            frameWidths[i] = spriteWidths[i] / frameCounts[i];
            frameIndex[i] = frameIndex[0];
        }

    }

    /**
     * Unlike the other overload, this layer's random start frame is chosen on its own.
     */
    public void setFrameCount(int index, int numberOfFrames) {

        frameCounts[index] = numberOfFrames;
        frameWidths[index] = spriteWidths[index] / frameCounts[index];
        frameIndex[index] = random.nextInt(frameCounts[index]);

    }

    public void setPingPong(int index) {
        playModes[index] = 2;
    }

    public void setPingPongAll() {
        for(int i = 0; i < spriteCount; i++) {
            playModes[i] = 2;
        }
    }

    public void setLoop(int index) {
        playModes[index] = 1;
    }

    public void setLoopAll() {
        for(int i = 0; i < spriteCount; i++) {
            playModes[i] = 1;
        }
    }


    /**
     * Indices at or above spriteCount are logged and ignored.
     */
    public void setStartFrame(int frameNumber) {

        if (frameNumber < spriteCount) {
            this.startFrame = frameNumber;
        } else {
            Log.v("there is only 5 bitmaps for each sprite","index out of bounds");
        }
    }

    public void setEndFrame(int frameNumber) {

        this.endFrame = frameNumber;
    }

    /**
     * Offset of one layer from the sprite position, applied to its destination rectangle.
     */
    public void setOffset(int index, int x, int y) {

        offsetX[index] = x;
        offsetY[index] = y;
    }

    /**
     * Ignores the region arguments and only raises the flag that isTextDirty reports.
     */
    public void markDirty(int dirtyRegionXStart, int dirtyRegionYStart, int dirtyRegionXEnd, int dirtyRegionYEnd) {

        textDirty = true;
    }

    /**
     * Sets one text block and wraps it to the sprite width, then runs layoutText whatever the
     * index. The typeface must be non-null for the equals check. The semibold font takes size /
     * 1.66 before toPx, spacing scales of 1.34 and 1.6, and an indent of 0.94 × ratio ×
     * scaledWidth plus 5 units through toPx. Any other font takes size / 2, measures in monospace
     * at 0.8 × size, and indents by scaledWidth × ratio. For example, size 33 with semibold
     * becomes 19 before toPx.
     */
    public void setText(int index, String labelString, int textColor, int textSize, Typeface typeface, float sizeRatio, float linerspaceRatio, float xOffsetRatio) {

        if(typeface.equals(StartScreen.fontSemibold)){

            // The cast truncates: 33 / 1.66 is about 19.9, which becomes 19.
            textSize=  (int) (textSize / 1.66f);
            textSize = DensityUtil.toPx(textSize);

            textEnabled = true;
            measurePaint.setTypeface(typeface);
            measurePaint.setTextSize(10);


            // An index outside 0 to textCount - 1 is only logged; the block arrays stay unchanged.
            if (index < textCount && index >= 0) {

                textTypefaces[index] = typeface;
                textSizes[index] = textSize;
                measurePaint.setTextSize(textSizes[index]);
                textSizeScales[index] = 1.34f * sizeRatio;
                lineSpacings[index] = 1.6f * linerspaceRatio;
                textColors[index] = textColor;
                textIndents[index] = Math.round(0.94f * xOffsetRatio * scaledWidth);
                int p = DensityUtil.toPx(5);
                textIndents[index]= textIndents[index]+p;

                // Clears the block first so lines left from earlier longer text are not kept.
                for (int t = 0; t < 30; t++) {
                    textLines[index][t] = "\u2003";

                }

                String remaining = labelString;
                for (int t = 0; t < 30; t++) {

                    // Break at the last whitespace when a word would be cut
                    int sw = (int) measurePaint.breakText(remaining, true, scaledWidth-textIndents[index], null);
                    // For example, with "dragon fire", if breakText fits 8 characters ("dragon
                    // f"), sw backs up to 7, giving the line "dragon " and leaving "fire". A piece
                    // with no space is cut where breakText stops. Lines keep their trailing
                    // whitespace.
                    if (remaining.length() > sw && remaining.substring(0, sw).contains(" ")) {
                        while (Character.isWhitespace(remaining.charAt(sw - 1)) == false) {
                            sw = sw - 1;
                        }
                    }
                    String textLine = remaining.substring(0, sw);
                    textLines[index][t] = textLine;
                    // Text still left after 30 lines is dropped.
                    if (remaining.length() > sw) {

                        remaining = remaining.substring(sw);
                    } else {
                        break;
                    }

                }
            } else {

                Log.v("Outside textarray", "Give a number between 0-" + (textCount - 1));
            }

        }else{

            textSize=  (int) (textSize / 2.0f);
            textSize = DensityUtil.toPx(textSize);

            textEnabled = true;
            measurePaint.setTypeface(Typeface.MONOSPACE);
            measurePaint.setTextSize(10);


            if (index < textCount && index >= 0) {

                textTypefaces[index] = typeface;
                textSizes[index] = textSize;
                measurePaint.setTextSize(textSizes[index] * 0.8f);
                textSizeScales[index] = sizeRatio;
                lineSpacings[index] = linerspaceRatio;
                textColors[index] = textColor;
                textIndents[index] = Math.round(scaledWidth * xOffsetRatio);

                for (int t = 0; t < 30; t++) {
                    textLines[index][t] = "\u2003";

                }

                String remaining = labelString;
                for (int t = 0; t < 30; t++) {

                    // Break at the last whitespace when a word would be cut
                    int sw = (int) measurePaint.breakText(remaining, true, scaledWidth-Math.round(scaledWidth * xOffsetRatio), null);
                    if (remaining.length() > sw && remaining.substring(0, sw).contains(" ")) {
                        while (Character.isWhitespace(remaining.charAt(sw - 1)) == false) {
                            sw = sw - 1;
                        }
                    }
                    String textLine = remaining.substring(0, sw);
                    textLines[index][t] = textLine;
                    if (remaining.length() > sw) {

                        remaining = remaining.substring(sw);
                    } else {
                        break;
                    }

                }


            } else {

                Log.v("Outside textarray", "Give a number between 0-" + (textCount - 1));
            }
        }

        layoutText();
    }

    /**
     * Decodes a bitmap into layer index, makes it visible and sizes it as a single frame with rate
     * 1, that is delay 120. drawFrames paints only layers below bitmapCount, so added layers show
     * only when indices are filled in order from 1.
     */
    public void setSpriteText(int index, String frameBitmap, boolean frameFlipX, boolean frameFlipY,
                         float frameScaleX, float frameScaleY, String frameTag, boolean firstFrameSmooth) {

        this.frameFlipX[index] = frameFlipX;
        this.frameFlipY[index] = frameFlipY;
        this.frameNames[index] = frameBitmap;
        this.frameScaleX[index] = frameScaleX;
        this.frameScaleY[index] = frameScaleY;
        this.frameTags[index] = frameTag;
        this.frameSmooth[index] = firstFrameSmooth;

        this.frames[index] = factory.loadBitmapByName(this.frameNames[index], this.frameFlipX[index],
                this.frameFlipY[index], this.frameScaleX[index], this.frameScaleY[index], this.frameTags[index], this.frameSmooth[index]);

        bitmapCount += 1;
        frameVisible[index] = true;
        spriteWidths[index] = frames[index].getWidth();
        spriteHeights[index] = frames[index].getHeight();
        frameWidths[index] = spriteWidths[index] / frameCounts[index];
        frameHeights[index] = spriteHeights[index];
        // Replaces the frame count with 1 and picks start frame 0, whatever frameCounts held
        // before.
        setFrameCount(index,1);
        setFrameRate(index,1);
    }

    /**
     * Same as the decoding overload, but uses the given bitmap as is; it must be non-null for the
     * size reads.
     */
    public void setSpriteText(int index, String frameBitmap, boolean frameFlipX, boolean frameFlipY,
                         float frameScaleX, float frameScaleY, String frameTag, boolean firstFrameSmooth, Bitmap cachedBitmap) {

        this.frameFlipX[index] = frameFlipX;
        this.frameFlipY[index] = frameFlipY;
        this.frameNames[index] = frameBitmap;
        this.frameScaleX[index] = frameScaleX;
        this.frameScaleY[index] = frameScaleY;
        this.frameTags[index] = frameTag;
        this.frameSmooth[index] = firstFrameSmooth;

        this.frames[index] = cachedBitmap;

        bitmapCount += 1;
        frameVisible[index] = true;
        spriteWidths[index] = frames[index].getWidth();
        spriteHeights[index] = frames[index].getHeight();
        frameWidths[index] = spriteWidths[index] / frameCounts[index];
        frameHeights[index] = spriteHeights[index];
        setFrameCount(index,1);
        setFrameRate(index,1);
    }

    /**
     * The direction selects the entries of xPosDiff and yPosDiff that drawAt uses when followPath
     * is true.
     */
    public void setDirection(int newDirection, boolean followPath) {

        followingPath = followPath;


        if(direction != newDirection) {

            alphaTracker.setInt(newDirection);
        }
        direction = newDirection;

    }

    /**
     * Does nothing unless animating is true and ended is false. The source rectangle is the
     * current frame's slice: frame 2 of width 150 covers x 300 to 450. The destination is at x +
     * offset with the layer's drawn size. drawX and drawY record the position last drawn.
     */
    public void draw(Canvas canvas) {
        if (!this.ended && animating) {
            for (int i = startFrame; i < this.spriteCount; i++) {
                frameSrcRects[i].set(frameIndex[i]*frameWidths[i],0,frameWidths[i]*(frameIndex[i]+1),frameHeights[i]);
                if (!allFramesActive) {break;}
            }
            for (int i = startFrame; i < this.spriteCount; i++) {
                frameDstRects[i].set(x+offsetX[i],y+offsetY[i],spriteWidths[i]+x+offsetX[i],spriteHeights[i]+y+offsetY[i]);
                if (!allFramesActive) {break;}
            }
            drawFrames(canvas);
            drawX=x;
            drawY=y;
        }
    }

    /**
     * Same as draw, but when following a path it shifts every destination by the rounded entries
     * of xPosDiff and yPosDiff at the current direction. Both arrays must be longer than
     * direction. For example, x = 100, offset 10 and a shift of -4.6 give a left edge of 105. Only
     * this branch updates rotatedX and rotatedY.
     */
    public synchronized void drawAt(Canvas canvas, float[] xPosDiff,float[] yPosDiff) {

        if (!this.ended && animating) {
            for (int i = startFrame; i < this.spriteCount; i++) {
                frameSrcRects[i].set(frameIndex[i]*frameWidths[i],0,frameWidths[i]*(frameIndex[i]+1),frameHeights[i]);
                if (!allFramesActive) {break;}
            }
            if (followingPath) {
                for (int i = startFrame; i < this.spriteCount; i++) {
                    rotatedX = 0;
                    rotatedY = 0;

                    // Shift by the offset for the current direction
                    rotatedX = x + offsetX[i] + Math.round(xPosDiff[direction]);
                    rotatedY = y + offsetY[i] + Math.round(yPosDiff[direction]);
                    frameDstRects[i].set(rotatedX,rotatedY,spriteWidths[i]+rotatedX,spriteHeights[i]+rotatedY);
                    if (!allFramesActive) {break;}
                }
            } else {
                for (int i = startFrame; i < this.spriteCount; i++) {
                    frameDstRects[i].set(x+offsetX[i],y+offsetY[i],spriteWidths[i]+x+offsetX[i],spriteHeights[i]+y+offsetY[i]);
                    if (!allFramesActive) {break;}
                }
            }
            drawFrames(canvas);
        }
    }

    /** Draws the visible frames and the text lines, then advances the frame animation.
     */
    private void drawFrames(Canvas canvas) {

        // Only loaded layers (below bitmapCount) that are visible are painted.
        for (int i = startFrame; i < this.bitmapCount; i++) {

            if (frameVisible[i]) {

                if (rotating) {

                    // Save the canvas before rotation
                    canvas.save();

                    // The pivot is the layer's center measured from rotatedX and rotatedY, which
                    // only drawAt's path branch sets; after draw, the pivot uses whatever values
                    // they last held.
                    canvas.rotate(this.rotation, this.rotatedX + this.spriteWidths[i] / 2, this.rotatedY + this.spriteHeights[i] / 2);

                    canvas.drawBitmap(frames[i], frameSrcRects[i], frameDstRects[i], framePaints[i]);

                    // Restore the canvas after rotation
                    canvas.restore();

                } else{

                    canvas.drawBitmap(frames[i], frameSrcRects[i], frameDstRects[i], framePaints[i]);
                }
            }
            if (!allFramesActive) {break;}
        }

        if (textEnabled) {

            // Text starts at layer 0's top edge. Each block first steps by its scaled line height,
            // then each line steps by its spacing. Since (ascent + descent) is usually negative,
            // the text moves down the canvas.
            textLineY  = frameDstRects[0].top;
            for (textRow = 0; textRow < textCount; textRow++) {
                if (textLines[textRow][0] != "\u2003") {
                    textPaint.setTypeface(this.textTypefaces[textRow]);
                    textPaint.setTextSize(this.textSizes[textRow]);
                    textPaint.setColor(this.textColors[textRow]);
                    textPaint.setSubpixelText(true);

                    textLineOffset = this.textSizeScales[textRow] * (textPaint.ascent() + textPaint.descent());

                    textLineY -= textLineOffset;
                    for (textColumn = 0; textColumn < 30; textColumn++) {

                        if (textLines[textRow][textColumn] != "\u2003") {
                            textLineY = (int) (textLineY - this.lineSpacings[textRow] * (textPaint.ascent() + textPaint.descent()));
                            if (textCentered[textRow]) {
                                // Centering uses the widths that layoutText measured, so
                                // layoutText must run after any change to the text; setText calls
                                // it.
                                canvas.drawText(this.textLines[textRow][textColumn], frameDstRects[0].left + spriteWidths[0] / 2 - this.textWidths[textRow][textColumn] / 2, textLineY, textPaint);
                            } else {
                                    canvas.drawText(this.textLines[textRow][textColumn], frameDstRects[0].left + textIndents[textRow], textLineY, textPaint);
                            }
                        }
                    }
                }
            }
        }

        // Advances each layer whose timer is at 1. With 4 frames, loop mode goes 0, 1, 2, 3, 0 and
        // ping-pong goes 0, 1, 2, 3, 2, 1, 0, 1. A single frame stays at 0 in both modes.
        for (int i = startFrame; i < this.spriteCount; i++) {
                if (this.frameTimers[i] == 1) {

                    if(this.playModes[i] == 1) {

                        if(wrapped && (frameIndex[i]+1)%frameCounts[i] == 0) {

                            frameWrapped = true;
                        }
                        else {
                            frameIndex[i] = (frameIndex[i] + 1) % frameCounts[i];
                        }
                    }
                    else if(this.playModes[i] == 2) {
                        if(frameIndex[i] == frameCounts[i]-1) {

                            playDirections[i] = -1;
                        }
                        else if(frameIndex[i] == 0) {
                            if(playDirections[i] < 0) {
                                playDirections[i] = 1;
                            }
                        }
                        frameIndex[i] = frameCounts[i] > 1 ? frameIndex[i]+playDirections[i] : 0;
                    }

                }
            // The timer cycles from 0 to the delay, so with delay 4 it runs 1, 2, 3, 4, 0, 1 and
            // the frame advances once every 5 draws.
            this.frameTimers[i] = (this.frameTimers[i] + 1) % (this.frameDelays[i]+1);
            if (!allFramesActive) {break;}
        }
    }

    /**
     * Changes only scaledWidth; text already set keeps its wrapping until setText runs again.
     */
    public void setScale(float newScale) {

        scale = newScale;
        scaledWidth = Math.round(spriteWidths[0] * scale);

    }

    /**
     * Updates the trackers every time, unlike moveTo and setY.
     */
    public void setPosition(int newX, int newY) {

        xTracker.setInt(newX);
        yTracker.setInt(newY);
        x = newX;
        y = newY;
    }

    public int getX() {

        return x;
    }

    public int getY() {

        return y;
    }

    /**
     * Trackers are written only when a coordinate actually changes; the fields are always set.
     */
    public void moveTo(int newX, int newY) {

        if (newX > x || newX < x) {

            xTracker.setInt(newX);
        }
        if (newY > y || newY < y) {
            yTracker.setInt(newY);
        }

        x = newX;
        y = newY;
    }

    public void setY(int newY) {

        if (newY > y || newY < y) {
            yTracker.setInt(newY);
        }


        y = newY;
    }

    /**
     * Sets the filter on the paints of all spriteCount layers, including ones not yet loaded.
     */
    public void setColorFilter2(ColorMatrixColorFilter colorFilter) {

        this.colorFilter = colorFilter;
        for (int i = 0; i < this.spriteCount; i++) {

            framePaints[i].setColorFilter(this.colorFilter);

        }
    }

    /**
     * Fills the first block whose first line is the marker. If none is empty, nothing is set and
     * layoutText does not run. The full message is logged for each occupied block from index 14
     * on.
     */
    public void addText(String textToAdd, int textColor, int textSize, Typeface font, float sizeRatio, float linerspaceRatio, float xOffsetRatio) {
        measurePaint.setTypeface(Typeface.MONOSPACE);
        measurePaint.setTextSize(10);
        for (int i = 0; i < textCount; i++) {
            if (textLines[i][0] == "\u2003") {
                setText(i, textToAdd, textColor, textSize, font, sizeRatio, linerspaceRatio, xOffsetRatio);
                break;
            } else if (i >= 14) {
                Log.v("ARRAY FULL", "CANT ADD MORE TEXT");
            }
        }
    }

    /**
     * draw and drawAt do nothing while this is false, which is the state after init.
     */
    public void setAnimating(boolean bool) {

        animating = bool;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * 0 means the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.spriteCount);
        dest.writeInt(this.textCount);
        // Position and size come from the trackers, not from the x, y or size fields.
        dest.writeInt(this.xTracker.getInt(1));
        dest.writeInt(this.yTracker.getInt(1));
        dest.writeInt(this.widthTracker.getInt(1));
        dest.writeInt(this.heightTracker.getInt(1));
        dest.writeInt(this.scaleTracker.getInt(1));
        dest.writeInt(this.drawX);
        dest.writeInt(this.drawY);
        dest.writeInt(this.rotatedX);
        dest.writeInt(this.rotatedY);
        dest.writeInt(this.lastIndex);
        dest.writeInt(this.endFrame);
        dest.writeInt(this.startFrame);
        dest.writeInt(this.bitmapCount);
        dest.writeInt(this.spareCounter);
        dest.writeInt(this.scaledWidth);
        dest.writeInt(this.textOffsetY);
        dest.writeInt(this.textAreaHeight);
        dest.writeInt(this.direction);
        dest.writeInt(this.alphaTracker.getInt(1));
        dest.writeIntArray(this.offsetX);
        dest.writeIntArray(this.offsetY);
        dest.writeIntArray(this.frameWidths);
        dest.writeIntArray(this.frameHeights);
        dest.writeIntArray(this.frameDelays);
        dest.writeIntArray(this.frameTimers);
        dest.writeIntArray(this.frameCounts);
        dest.writeIntArray(this.frameIndex);
        dest.writeIntArray(this.spriteWidths);
        dest.writeIntArray(this.spriteHeights);
        dest.writeIntArray(this.playModes);
        dest.writeIntArray(this.playDirections);
        dest.writeIntArray(this.spareA);
        dest.writeIntArray(this.spareB);
        dest.writeIntArray(this.lineOffsets);
        dest.writeIntArray(this.textSizes);
        dest.writeIntArray(this.textColors);
        dest.writeIntArray(this.textIndents);
        for(int i=0;i<this.textCount;i++){
            dest.writeIntArray(this.textWidths[i]);
        }
        dest.writeFloat(this.anchorX);
        dest.writeFloat(this.anchorY);
        dest.writeFloat(this.rotation);
        dest.writeFloat(this.scale);
        dest.writeFloatArray(this.textSizeScales);
        dest.writeFloatArray(this.lineSpacings);
        dest.writeFloatArray(this.frameScaleX);
        dest.writeFloatArray(this.frameScaleY);
        // The order here fixes the indices 0 to 7 that the Parcel constructor reads back.
        boolean[] tempBoolean = new boolean[]{
        this.hasStarted,
        this.textDirty,
        this.ended,
        this.animating,
        this.rotating,
        this.followingPath,
        this.textEnabled,
        this.allFramesActive
        };
        dest.writeBooleanArray(tempBoolean);

        dest.writeBooleanArray(this.textCentered);
        dest.writeBooleanArray(this.frameVisible);
        dest.writeBooleanArray(this.frameFlipX);
        dest.writeBooleanArray(this.frameFlipY);
        dest.writeBooleanArray(this.frameSmooth);
        dest.writeString(this.name);
        dest.writeStringArray(this.frameNames);
        dest.writeStringArray(this.frameTags);
        dest.writeStringArray(this.frameLabels);
        // Each block writes its 30 line slots, markers included, which the Parcel constructor
        // turns back into the literal.
        for(int i=0;i<this.textCount;i++){
            dest.writeStringArray(this.textLines[i]);
        }
    }

}
