/*
 * Animates up to five sprites on a transparent surface that sits above its window, using a
 * background render thread. Callers fill slots with loadBitmap, which creates a SpriteAnimator for
 * each slot. setAllBounds then sets readyToDraw, and from then on run() starts timing frames.
 * resume starts the thread, and pause stops it and wipes every slot through reset. Each loop pass
 * measures elapsed time and sleeps until a frame is due. updateFrames then advances the sprites in
 * fixed steps, and the surface is redrawn only when it reports an advance.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("WrongCall")
public class CustomView extends SurfaceView implements Runnable, SurfaceHolder.Callback {

    ///	vars
    SurfaceHolder holder;
    Canvas canvas;
    /**
     * Set true when run() starts and false once its loop exits.
     */
    volatile Boolean running = false;
    Thread thread = null;
    /**
     * The loop condition of run(); clearing it ends the render thread after its current pass.
     */
    volatile boolean threadActive = false;
    boolean hasFocus = false;
    /**
     * Until this is true, run() only polls in 50 ms sleeps and draws nothing.
     */
    volatile boolean readyToDraw = false;
    /**
     * bitmaps and sprites are parallel five-slot arrays indexed the same way, so any index outside
     * 0-4 throws ArrayIndexOutOfBoundsException.
     */
    Bitmap[] bitmaps = new Bitmap[5];
    SpriteAnimator[] sprites = new SpriteAnimator[5];
    /**
     * frameDelay is the milliseconds per frame derived from fps, for example 20 fps gives 50 ms.
     */
    int fps;
    int frameDelay;
    /**
     * Milliseconds gathered by updateTime since updateFrames last consumed them.
     */
    int elapsed = 0;
    int currentTime;
    int lastFrameTime = 0;
    /**
     * One more than the highest slot created, which bounds the onDraw loop.
     */
    int spriteCount = 0;
    /**
     * Time left over between fixed steps, carried into the next updateFrames call.
     */
    int lag = 0;

    ///	functions
    public CustomView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Keeps the surface above the window, and the TRANSPARENT format lets cleared pixels show
        // what lies beneath.
        setZOrderOnTop(true);
        this.holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        fps = 20;
        frameDelay = Math.round(1000.0F / fps);
    }

    public CustomView(Context context) {
        super(context);
        setZOrderOnTop(true);
        this.holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        fps = 20;
        frameDelay = Math.round(1000.0F / fps);
    }

    /**
     * Returns the view to its constructed state and empties every slot, so sprites must be loaded
     * again after a stop.
     */
    private void reset() {

        Log.v("Resetting variables", "true");

        //--variables--//
        threadActive = false;
        hasFocus = false;
        readyToDraw = false;
        for (int s = 0; s < sprites.length; s++) {
            sprites[s] = null;
            bitmaps[s] = null;
        }
        elapsed = 0;
        lastFrameTime = 0;
        currentTime = 0;
        fps = 20;
        frameDelay = Math.round(1000.0F / fps);
        spriteCount = 0;
        //----------------//

    }//reset

    private void startThread() {

        // threadActive is set before start so the new thread's loop does not exit at once.
        this.threadActive = true;
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.NORM_PRIORITY);
        this.thread.start();
    }

    /**
     * Waits at most 50 ms for the render thread and then calls reset. Because reset clears
     * threadActive, the loop stops at its next check. The retry loop repeats only when the join is
     * interrupted.
     */
    public void stopThread() {
        Log.v("Trying to Exit Thread!", "True");
        boolean retry = true;

        while (retry == true) {
            try {
                if (thread != null) {
                    thread.join(50);
                }
                reset();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } //while
    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        // WRAP_CONTENT gets this fixed 40 by 100 size, MATCH_PARENT takes the parent's offered
        // size, and any other layout value is used as an explicit pixel size.
        int desiredWidth = 40;
        int desiredHeight = 100;
        int widthSize = View.MeasureSpec.getSize(wspec);
        int heightSize = View.MeasureSpec.getSize(hspec);

        int width;
        int height;

        //Measure Width
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {

            //Must be this size
            width = desiredWidth;
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT ||
                getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {

            //Take the size offered by the parent
            width = widthSize;
        } else {

            //Be whatever you want
            width = getLayoutParams().width;
        }

        //Measure Height
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {

            //Must be this size
            height = desiredHeight;
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT ||
                getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {

            //Take the size offered by the parent
            height = heightSize;
        } else {
            //Be whatever you want
            height = getLayoutParams().height;
        }

        //MUST CALL THIS
        setMeasuredDimension(width | View.MeasureSpec.EXACTLY, height | View.MeasureSpec.EXACTLY);
    }//onMeasure

    public void createSprite(int index) {
        this.sprites[index] = new SpriteAnimator(this, this.bitmaps[index]);
        // Creating slot 3 first gives spriteCount 4, so onDraw scans slots 0 to 3 and skips the
        // null ones.
        if (index + 1 > spriteCount) {
            spriteCount = index + 1;
        }
    }//createSprite

    /**
     * The same four values go to every existing sprite, and null slots are only logged.
     */
    public void setAllBounds(int anchor, int timeline, int length, int fade) {
        //update all sprites
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i] != null) {
                this.sprites[i].setBounds(anchor, timeline, length, fade);
            } else {
                Log.v("skips draw because sprite is null on position:", String.valueOf(i));
            }
        }
        // With the bounds known the render thread starts drawing.
        readyToDraw = true;
    }//setAllBounds

    public void loadBitmap(int index, String res) {

        //look up the drawable by name
        int resID = getResources().getIdentifier(String.valueOf(res), "drawable", StartScreen.packageName);

        // Replaces any sprite already in this slot with a new one built on the new bitmap.
        this.bitmaps[index] = BitmapFactory.decodeResource(this.getResources(), resID);

        //create a sprite
        createSprite(index);

    }//loadBitmap

    /**
     * This and the other slot methods below need a sprite already in the slot, or they throw
     * NullPointerException.
     */
    public void setSpriteFilter(ColorMatrixColorFilter filter, int index) {
        this.sprites[index].setColorFilter(filter);
    }

    public void activateSprite(int index) {
        this.sprites[index].resume();
    }

    /**
     * Unlike loadBitmap, this keeps the existing SpriteAnimator, swaps only its bitmap and then
     * resumes it.
     */
    public void loadSpriteBitmap(int index, String res) {
        int resID = getResources().getIdentifier(String.valueOf(res), "drawable", StartScreen.packageName);
        this.bitmaps[index] = BitmapFactory.decodeResource(this.getResources(), resID);
        //swap the bitmap of the existing sprite
        this.sprites[index].setBitmap(this.bitmaps[index]);
        activateSprite(index);
    }//loadSpriteBitmap

    public boolean updateFrames() {
        // Uses a fixed timestep: nothing happens until more than one frameDelay has passed. With
        // frameDelay 50 and elapsed 130, lag grows by 130, sprites advance twice and 30 carries
        // over.
        if (this.elapsed > this.frameDelay) {
            lag += this.elapsed;
            this.elapsed = 0;
        } else {
            return false;
        }

        // At least one step always runs here, because elapsed exceeded frameDelay; each step
        // advances every sprite once.
        while (lag >= this.frameDelay) {
            for (int i = 0; i < this.sprites.length; i++) {
                if (this.sprites[i] != null) {
                    this.sprites[i].advance();
                }
            }//for sprite
            lag -= this.frameDelay;
        }//while something needs updates

        // True tells run() that sprites moved and the surface should be redrawn.
        return true;
    }//update

    public void updateTime() {
        this.currentTime = (int) System.currentTimeMillis();

        //set time synchro
        if (lastFrameTime == 0) {
            // The first call after a reset or pause adds zero, so time spent stopped never turns
            // into catch-up steps.
            lastFrameTime = this.currentTime;
        }

        //update elapsed time
        this.elapsed += this.currentTime - this.lastFrameTime;

        //update time synchro
        this.lastFrameTime = this.currentTime;
    }//updateTime

    public void deactivateSprite(int index) {
        this.sprites[index].pause();
    }

    public void pause() {
        // Cleared so updateTime restarts its timing from the next call.
        lastFrameTime = 0;
        threadActive = false;
        stopThread();
    }//pause

    public void resume() {

        // A thread that is still alive is left running, so a second thread is never started beside
        // it; a finished one is joined and replaced.
        if (this.thread != null) {
            if (this.thread.isAlive()) {
                return;
            } else {
                boolean retry = true;
                while (retry == true) {
                    try {
                        this.thread.join(50);
                        this.thread = null;
                        retry = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } //while
            }//else
        }//if not null
        startThread();
    }//resume

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.sprites != null) {

            //clean
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            //draw all sprites
            for (int i = 0; i < spriteCount; i++) {
                SpriteAnimator sprite = this.sprites[i];
                if (sprite != null) {
                    // Sprites that are not ready are skipped this frame and only logged.
                    Boolean isReady = sprite.isReady();
                    //draw ready else skip
                    if (isReady) {
                        sprite.draw(canvas);
                    } else {
                        Log.v("Param is not set for sprite:", String.valueOf(i));
                    }
                }
            }//for sprite

        } //null screen
    }//onDraw

    @Override
    public void onWindowFocusChanged(boolean f) {
        // Records focus as gained on every call, whatever the argument.
        this.hasFocus = true;
        Log.v("CustomView FOCUS", "true");
    }

    @Override
    public void run() {
        //start while loop
        this.running = true;
        while (this.threadActive) {
            //test condition
            if (readyToDraw) {
                //check time
                updateTime();
                //test and adjust framerate
                if (this.elapsed <= this.frameDelay) {
                    // With frameDelay 50 and elapsed 30 this sleeps 21 ms, just past the due time,
                    // and never less than 10 ms.
                    SystemClock.sleep(Math.max(this.frameDelay - this.elapsed + 1, 10));
                    // Remeasures after sleeping so elapsed exceeds frameDelay and updateFrames can
                    // proceed.
                    updateTime();
                }
                // The surface is checked before locking, and a canvas is locked only when frames
                // actually advanced.
                if (holder.getSurface().isValid() && updateFrames()) {
                    try {
                        // lockCanvas may return null, so the finally block posts only a canvas
                        // that was really locked.
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            onDraw(canvas);
                        }
                    } finally {
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }//can't post a null canvas, it crashes
                    }//finally
                }//if
            }//if readyToDraw
            else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }//while threadActive
        this.running = false;
    }//run

    public void setFPS(int newFPS) {
        // Accepts 1 to 99; for example 30 gives round(33.33), which is 33 ms per frame. Rejected
        // values keep the current rate.
        if (newFPS > 0 && newFPS < 100) {
            this.fps = newFPS;
            this.frameDelay = Math.round(1000.0F / this.fps);
        }//if newFPS is within range
        else {
            Log.v("FPS number not valid set fps between:", "1-100");
        }
    }//setFPS

    /**
     * The surface callbacks are empty, so the thread's life follows pause and resume rather than
     * surface events.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}//surfaceView
