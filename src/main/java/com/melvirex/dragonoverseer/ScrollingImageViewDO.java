/*
 * Custom view that draws a horizontally scrolling strip of bitmaps across its width, configured
 * through ParallaxView layout attributes. The constructor loads either one image or an array of
 * images, repeats each image by its configured count, and builds a random frameOrder that picks
 * the bitmap for each step of the strip. onDraw lays frames out from scrollX across the clip
 * width; while running with a nonzero speed it calls tick and advance to measure elapsed time,
 * moves scrollX left once a frame interval has passed, and reposts itself. start, stop and
 * setSpeed only switch this self-scheduling draw loop on or off.
 */
package com.melvirex.dragonoverseer;

import com.melvirex.dragonoverseer.full.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ScrollingImageViewDO extends View {

    /**
     * Delay between self-scheduled redraws and the step length advance() waits for: round(1000 /
     * 60) = 17 ms, from frameDuration.
     */
    private int frameIntervalMs;

    private float speed;
    private int delta;
    private int now;
    private int lastTick;
    private int startX;
    private boolean running;

    /**
     * Left edge of the current frame; it only decreases while scrolling and is pulled back by one
     * frame width each time a frame scrolls fully off.
     */
    private float scrollX;
    /**
     * frameOffset carries leftover milliseconds between steps, frameIndex is the current position
     * in frameOrder, and accumulator holds the time measured by the latest tick.
     */
    private int frameOffset, frameIndex, pendingPixels, accumulator;
    /**
     * Indices into frames: entry i picks the bitmap drawn at strip position i.
     */
    private int[] frameOrder;

    private List<Bitmap> frames;
    private Rect clipRect;
    private int maxHeight;
	private int frameDuration = 60;

    /**
     * Shared by every instance and called from the constructor, so a replacement must be assigned
     * before any of these views is inflated.
     */
    public static app.bitmap.provider.BitmapLoader imageLoader = new DefaultImageLoader();

    public ScrollingImageViewDO(Context context, AttributeSet attrs) {
        super(context, attrs);

        running = false;
        clipRect = new Rect();
        frames = null;
        frameIndex = 0;
        startX = 0;
        frameOffset = 0;
        lastTick = 0;
        maxHeight = 0;
        scrollX = 0;
        pendingPixels = 0;
        accumulator = 0;
        frameIntervalMs = (int) Math.round(1000f/frameDuration);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ParallaxView, 0, 0);
        boolean startRunning;
        try {
            // ParallaxView attributes
            startRunning = typedArray.getInt(0, 0) == 0;
            // getDimension converts the attribute to pixels; the fallback 10 is used as pixels
            // unchanged.
            speed = typedArray.getDimension(3, 10);
            // Length of the random frame sequence, 1000 by default; the strip repeats after that
            // many frames.
            int maxFrameOrderSize = typedArray.getInt(2, 1000);
            int frameCountArray = typedArray.getResourceId(1, 0);
            int[] frameCounts = new int[0];
            if (frameCountArray > 0) {
                frameCounts = getResources().getIntArray(frameCountArray);
            }

            // The value type of attribute 4 chooses the branch: a reference loads an array of
            // images and a string loads one image; the layout editor always takes the single-image
            // branch.
            final int resolvedColorToTiedImageIdDescriptors;
            if (isInEditMode()) {
                resolvedColorToTiedImageIdDescriptors = TypedValue.TYPE_STRING;
            } else {
                resolvedColorToTiedImageIdDescriptors = typedArray.
                        peekValue(4)
                        .type;
            }

            if (resolvedColorToTiedImageIdDescriptors == TypedValue.TYPE_REFERENCE) {
                // read image resource number
                int id = typedArray.getResourceId(4, 0);

                // array of image resources
                @SuppressWarnings("deprecation") TypedArray frameImageIds = getResources().obtainTypedArray(id);
                try {
                    int totalOrderedImages = 0;
                    for (int frameCount : frameCounts) {
                        totalOrderedImages += frameCount;
                    }
                    this.frames = new ArrayList<Bitmap>(Math.max(frameImageIds.length(), totalOrderedImages));

                    for (int i = 0; i < frameImageIds.length(); i++) {
                        // Each image is added frameCounts[i] times, at least once, and once when
                        // it has no count. For example, two images with counts {3, 1} give frames
                        // [A, A, A, B], so each random pick below chooses A three times out of
                        // four.
                        int resolvedFrameCount = ((frameCounts.length > 0) && (i < frameCounts.length)) ? Math.max(1, frameCounts[i]) : 1;
                        Bitmap imageBitmap = imageLoader.loadBitmap(
                                getContext(),
                                frameImageIds.getResourceId(i, 0));
                        for (int j = 0; j < resolvedFrameCount; j++) {
                            this.frames.add(imageBitmap);
                        }
                        maxHeight = Math.max(imageBitmap.getHeight(), maxHeight);
                    }

                    Random rg = new Random();
                    frameOrder = new int[maxFrameOrderSize];
                    for (int i = 0; i < frameOrder.length; i++) {
                        // nextInt(size) returns 0 to size - 1, so every entry is a valid index
                        // into frames.
                        frameOrder[i] = rg.nextInt(this.frames.size());
                    }
                } finally {
                    // Recycled in finally so the TypedArray is released even when a bitmap load
                    // throws.
                    frameImageIds.recycle();
                }
            } else if (resolvedColorToTiedImageIdDescriptors == TypedValue.TYPE_STRING) {
                // single image resource
                //noinspection ResourceType
                Bitmap imageBitmap = imageLoader.loadBitmap(getContext(), typedArray.getResourceId(4, 0));
                if (imageBitmap != null) {
                    this.frames = Collections.singletonList(imageBitmap);
                    // A one-entry order lets frameAt and the modulo stepping in onDraw repeat the
                    // single image.
                    frameOrder = new int[] {0};
                    maxHeight = this.frames.get(0).getHeight();
                } else {
                    // An empty list makes onDraw return before drawing, so frameOrder is not read
                    // in this case.
                    frames = Collections.emptyList();
                }
            }

        } finally {
            typedArray.recycle();
        }

        if (startRunning) {
            start();
        }
    }

    /**
     * index must be below frameOrder.length; onDraw keeps it there with modulo.
     */
    private Bitmap frameAt(int index) {  return frames.get(frameOrder[index]);    }

    /**
     * For a negative speed the x position is mirrored so frames are laid out from the right edge:
     * clip width 1000, frame width 200 and offset 0 give x = 800. A positive speed draws at the
     * offset itself.
     */
    private float offsetFor(float width, float offset) {

        if (speed < 0) {
            return clipRect.width() - width - offset;
        } else {
            return offset;
        }
    }

    /**
     * Reports whether more than one frame interval has elapsed. The surplus over frameIntervalMs
     * is added to frameOffset, accumulator is cleared and frameOffset is cut to at most one
     * interval. Example with frameOffset 0 after a 40 ms tick: 40 > 17, frameOffset = 23, cut to
     * 6, returns true.
     */
    public boolean advance() {

        if (accumulator > frameIntervalMs) {
            frameOffset += accumulator - frameIntervalMs;
            accumulator = 0;
            while (frameOffset > frameIntervalMs) {
                frameOffset -= frameIntervalMs;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sets accumulator to the wall-clock time since the previous call plus the carried
     * frameOffset, for the next advance() to consume; the first call, with lastTick still 0,
     * measures 0 ms.
     */
    public void tick() {

    	accumulator = frameOffset; //Add frame offset to calulate time
        now = (int) System.currentTimeMillis();
        if (lastTick == 0) lastTick = now;
        delta = 0;
        delta = (now - lastTick);
        accumulator = accumulator + delta;
        lastTick = now;
    }

    /**
     * Only a call made while stopped schedules a draw; onDraw then keeps rescheduling itself while
     * running is true.
     */
    public void start() {

        if (!running) {
            running = true;
            postInvalidateOnAnimation();
        }
    }

    /**
     * Clearing running stops onDraw from reposting; invalidate still draws the current position
     * once.
     */
    public void stop() {

        if (running) {
            running = false;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    	Log.v("OndrawCalled", "This thim");
        if (isInEditMode()) {
            // bail for the layout designer
            return;
        }
        super.onDraw(canvas);

        // An empty frames list, from a failed single-image load, means nothing is drawn and no
        // further redraw is scheduled.
        if (canvas == null || frames.isEmpty()) return;

        // The clip bounds give the width to fill, which offsetFor also uses for mirroring.
        canvas.getClipBounds(clipRect);

        float offset;

        this.advance();

        // Scroll current frame until off screen and advance
        while(scrollX <= -frameAt(frameIndex).getWidth()) {
            scrollX += frameAt(frameIndex).getWidth();
            frameIndex = (frameIndex + 1) % frameOrder.length;
        }

        // Fill the remaining screen realestate with following frames
        offset = scrollX;
        // Draw consecutive frames, each starting where the last one ended, until the running
        // offset reaches the clip width, so the view is covered without gaps.
        for (int i = 0; offset < clipRect.width(); i++) {
            Bitmap frame = frameAt((frameIndex + i) % frameOrder.length);
            float width = frame.getWidth();
            canvas.drawBitmap(frame, offsetFor(width, offset), 0, null);
            offset += width;
        }

        // Queue up next frame
        if (running && speed != 0) {
            tick();
        	if (this.advance()){
        		// The strip always moves left by |speed × 2.1| pixels per elapsed interval, 21 px
        		// for speed 10; offsetFor turns negative speeds into rightward motion on screen.
        		scrollX = scrollX - Math.abs(speed*2.1f);
        	}
        	// Reposts every 17 ms whether or not this pass moved, so elapsed time keeps being
        	// sampled.
        	postInvalidateDelayed(frameIntervalMs);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever size super.onMeasure set with twice the StartScreen screen width by
        // the screen height.
        this.setMeasuredDimension(StartScreen.screenWidth*2, StartScreen.screenHeight);
    }

    public void setSpeed(float speed) {
        this.speed = speed;

        if (running) {
            // Posting a draw restarts the loop when the previous speed was 0 and onDraw had
            // stopped rescheduling.
            postInvalidateOnAnimation();
        }
    }
}
