/*
 * Draws one frame at a time from a bitmap that holds frameCount (24) equal-width frames side by
 * side. It scales that frame into the rectangle set by setBounds and tints it with the color
 * filter, if one is set. Each draw call renders the current frame unless paused, then steps
 * frameIndex by the rules of playMode, so one draw per tick moves the animation one frame. advance
 * applies the same step without drawing, and both share frameIndex and direction, so calling both
 * in one tick moves two frames.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class SpriteAnimator{
	Paint paint = new Paint();
	Bitmap bitmap;
	Rect sourceRect = new Rect();
	Rect destRect = new Rect();
	int frameWidth;
	int frameHeight;
	int bitmapWidth;
	int bitmapHeight;
	int frameCount = 24;
	int frameTick = 0;
	int frameStep = 0;
	int lastTick = 0;
	int frameIndex = 0;
	float speedX = 0;
	float speedY = 0;
	boolean ready = true;
	boolean paused = false;
	CustomView view;
	int playMode = 1;
	int direction = 1;
	int drawWidth;
	int drawHeight;
	int offsetX;
	int offsetY;
	ColorMatrixColorFilter colorFilter;
	public SpriteAnimator(CustomView view, Bitmap bitmap){
		this.bitmap = bitmap;
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		this.view = view;
		// Integer division: a 2400-pixel-wide strip gives 100-pixel frames. With 2410 pixels the
		// frames are still 100 wide, and the last 10 columns are never drawn.
		frameWidth = bitmapWidth / frameCount;
		frameHeight = bitmapHeight;
	}
	public void setBounds(int offsetX, int offsetY, int drawWidth, int drawHeight){
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.drawWidth = drawWidth;
		this.drawHeight = drawHeight;
		ready = true;
	}
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
		bitmapWidth = this.bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		frameWidth = bitmapWidth / frameCount;
		frameHeight = bitmapHeight;
	}
	public void draw(Canvas canvas){
		// While paused nothing is drawn, yet the frame still steps below, so resume continues from
		// a later frame.
		if (!paused) {
			paint.setColorFilter(colorFilter);
			// For frameIndex 3 and 100-pixel frames, this takes columns 300 to 400 over the full
			// bitmap height.
			sourceRect.set(frameIndex * frameWidth, 0, (frameIndex + 1) * frameWidth, frameHeight);
			destRect.set(offsetX, offsetY, offsetX + drawWidth, offsetY + drawHeight);
			canvas.drawBitmap(bitmap, sourceRect, destRect, paint);
		}
		// Mode 1 cycles 0 to 23 and wraps. Mode 2 climbs to the last frame, frameCount - 1, steps
		// back down to 1, then climbs again. Any other mode holds the current frame.
		if(playMode == 1){
			frameIndex = (frameIndex + 1) % frameCount;
		}
		else if(playMode == 2){
			if(frameIndex == frameCount - 1)direction = -1;
			else if(frameIndex == 1 && direction < 0)direction = 1;//don't include first frame every second cycle
			frameIndex = frameIndex + direction;
		}
	}
	public void setColorFilter(ColorMatrixColorFilter colorFilter){
		this.colorFilter = colorFilter;
	}
	public boolean isReady(){
		return ready;
	}
	public void advance(){
		if(playMode == 1){
			frameIndex = (frameIndex + 1) % frameCount;
		}
		else if(playMode == 2){
			if(frameIndex == frameCount - 1)direction = -1;
			else if(frameIndex == 1 && direction < 0)direction = 1;//don't include first frame every second cycle
			frameIndex = frameIndex + direction;
		}
	}
	public void resume(){
		paused = false;
	}
	public void pause(){
		paused = true;
	}
}
