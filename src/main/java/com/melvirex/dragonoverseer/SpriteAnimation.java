/*
 * Plays an animation from a sprite sheet laid out as frameCount equal frames side by side in one
 * bitmap. Each draw call copies the current frame's strip into the rectangle set by
 * setFrameBounds, applying the optional color filter, then advances frameIndex according to mode.
 * nextFrame advances the same way without drawing. Pausing only stops the drawing, because the
 * index still moves on every draw call.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class SpriteAnimation {

    int frameCount = 24;
    boolean visible = true;
    boolean paused = false;

    //mode 1=loop 2=pingpong, any other value keeps the current frame
    int mode = 1;
    int direction = 1;

    Bitmap bitmap;
    Paint paint = new Paint();
    ColorMatrixColorFilter colorFilter;
    int left, top, width, height;
    int frameWidth, frameHeight;
    Rect source = new Rect();
    Rect destination = new Rect();
    CustomView view;

    int bitmapWidth;
    int bitmapHeight;
    int delay = 0;
    int rotation = 0;
    int timer = 0;
    int frameIndex = 0;
    float speed = 0.0f;
    float alpha = 0.0f;

    public SpriteAnimation(final CustomView thisView, final Bitmap thisBitmap) {
        this.bitmap = thisBitmap;
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        this.view = thisView;
        // Integer division: a 1000-pixel-wide sheet with 24 frames gives 41-pixel frames, and the
        // last 16 pixels are never drawn.
        this.frameWidth = this.bitmapWidth / this.frameCount;
        this.frameHeight = this.bitmapHeight;
    }

    public void pause()
    {
        this.paused = true;
    }

    public void setFrameBounds(int thisLeft, int thisTop, int thisWidth, int thisHeight) {
        this.left = thisLeft;
        this.top = thisTop;
        this.width = thisWidth;
        this.height = thisHeight;
        this.visible = true;
    }

    public void setBitmap(Bitmap thisBitmap) {
        this.bitmap = thisBitmap;
        this.bitmapWidth = this.bitmap.getWidth();
        this.bitmapHeight = this.bitmap.getHeight();
        // Frame sizes are recomputed for the new bitmap with the unchanged frameCount.
        this.frameWidth = this.bitmapWidth / this.frameCount;
        this.frameHeight = this.bitmapHeight;
    }

    public void draw(Canvas thisCanvas) {
        if (!paused) {
            // A null filter clears any filter left on the shared Paint by an earlier call.
            this.paint.setColorFilter(this.colorFilter);
            // Frame n spans x from n*frameWidth to (n+1)*frameWidth over the full height. With
            // 41-pixel frames, frame 2 covers x 82 to 123.
            this.source.set(this.frameIndex * this.frameWidth, 0, (this.frameIndex + 1) * this.frameWidth, this.frameHeight);

            // Drawn at left, top, scaled to width x height.
            this.destination.set(this.left, this.top, this.left + this.width, this.top + this.height);

            thisCanvas.drawBitmap(this.bitmap, this.source, this.destination, this.paint);
        }

        // Runs even while paused, so resuming shows a later frame than the one last drawn.
        if (this.mode == 1) {
            // With the default 24 frames, the index wraps from 23 back to 0.
            this.frameIndex = (this.frameIndex + 1) % this.frameCount;
        } else if (this.mode == 2) {
            // Ping-pong turns back when the index reaches the last frame and turns forward again at 1
            // while moving down.
            if (this.frameIndex==frameCount-1) {
                this.direction=-1;
            } else if (this.frameIndex==1&&this.direction<0) {
                this.direction=1;
            }
            // Traced with 24 frames: 0, 1, ..., 23, 22, ..., 1, 2, and so on. Frame 0 appears only
            // before the first turn.
            this.frameIndex=this.frameIndex+this.direction;
        } else {
            return;
        }
    }

    public void setColorFilter(ColorMatrixColorFilter thisColorFilter) {
        this.colorFilter = thisColorFilter;
    }

    public void resume()
    {
        this.paused = false;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public void nextFrame() {
        if (this.mode == 1) {
            this.frameIndex = (this.frameIndex + 1) % this.frameCount;
        } else if (this.mode == 2) {
            if (this.frameIndex==frameCount-1) {
                this.direction=-1;
            } else if (this.frameIndex==1&&this.direction<0) {
                this.direction=1;
            }
            this.frameIndex=this.frameIndex+this.direction;
        } else {
            return;
        }
    }

}
