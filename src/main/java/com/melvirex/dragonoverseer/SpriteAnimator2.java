/*
 * Holds per-sprite animation state in parallel arrays and advances it one frame at a time. The
 * start methods load a sprite's current place into these arrays and mark its entry active.
 * updateSprites then steps movement, size and alpha toward their goals and writes the results back
 * to each AnimatedSprite. An entry deactivates once all eight of its completion flags are set. A
 * second group of arrays, fixed at ten entries, drives computeDeltas, which moves caller-owned
 * coordinate arrays by a speed-capped velocity. All state round-trips through a Parcel:
 * writeToParcel and the Parcel constructor use one fixed field order.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SpriteAnimator2 implements Parcelable{
	/**
	 * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<SpriteAnimator2> CREATOR = new ParcelCreator();
	/**
	 * size fixes the length of every per-sprite array. count, set by setCount, is how many leading
	 * entries updateSprites, resetAll and requestDirections walk, so it must not exceed size or
	 * the length of the sprites array passed in.
	 */
	int size;
	/**
	 * Index of the entry most recently touched by a start method, setLimit or applySprite.
	 */
	int current = 0;
	int count = 0;
	/**
	 * pace is the per-frame step before scaling, 70 by default. In follow mode it is overwritten
	 * with the follow distance. mode holds one of the MODE_ codes.
	 */
	int[] pace, slideSpeed, fadeSpeed, mode;
	/**
	 * bounceState stores a per-axis BOUNCE_ code in x and y. direction stores per-axis follow
	 * codes, where 1 moves target up the axis and 2 moves it down.
	 */
	Point[] bounceState, direction, slidePosInt, anchor, slideTarget, aux;
	/**
	 * target is the point written to the sprite each frame. position is the goal that target is
	 * moved toward in bounce and follow modes, and the bound used when clamped is set.
	 */
	PointF[] startPos, remaining, slideVelocity, position, target, slidePos;
	/**
	 * The arrays initialised with ten slots are indexed by computeDeltas entry rather than by
	 * sprite, and their length does not depend on size.
	 */
	int[] spin = new int[10];
	Point[] moveDir = new Point[10];
	Point[] speed = new Point[10];
	boolean[] halfWidth, onScreen, snap, sliding, cycling, fading, active, dirty, directionPending, clamped;
	boolean[] halfHeight = new boolean[10];
	boolean[] moving = new boolean[10];
	boolean[] bounded = new boolean[10];
	boolean[] reset = new boolean[10];
	float[] alpha, alphaTarget;
	PointF[] velocity = new PointF[10];
	float[] angularVelocity = new float[10];
    PointF[] delta = new PointF[10];
    PointF[] limit = new PointF[10];
	/**
	 * doneFlags holds eight flags per entry. In this class only index 1 (bounce), 2 (slide), 4
	 * (clamp or follow) and 5 (fade) are ever cleared, so the remaining indexes stay true.
	 */
	boolean[][] doneFlags;
	/**
	 * The bounce branch of updateSprites compares against the literals 1, 2 and 3, so these values
	 * must not change.
	 */
	protected static final int BOUNCE_NEGATIVE = 2;
	protected static final int BOUNCE_POSITIVE = 1;
    protected static final int BOUNCE_OFF = 3;

	public static final int MODE_NONE = 0;
	public static final int MODE_BOUNCE = 1;
	public static final int MODE_FOLLOW = 4;
	/**
	 * GOTO moves target like FOLLOW but is left out of the final setPosition in updateSprites.
	 */
	public static final int MODE_GOTO = 6;

	/**
	 * Every entry starts inactive with all doneFlags true, so isDone is true and isMoving false
	 * until a start method clears a flag. Defaults are pace 70, halfWidth true and alpha 255.
	 */
	public SpriteAnimator2(int s) {
		size = s;
		pace = new int[size];
		slideSpeed = new int[size];
		fadeSpeed = new int[size];
		mode = new int[size];
		bounceState = new Point[size];
		direction = new Point[size];
		startPos = new PointF[size];
		remaining = new PointF[size];
		slideVelocity = new PointF[size];
		slidePosInt = new Point[size];
		anchor = new Point[size];
		slideTarget = new Point[size];
		aux = new Point[size];
		position = new PointF[size];
		target = new PointF[size];
		slidePos = new PointF[size];
		clamped = new boolean[size];
		dirty = new boolean[size];
		directionPending = new boolean[size];
		active = new boolean[size];
		halfWidth = new boolean[size];
		onScreen = new boolean[size];
		snap = new boolean[size];
		doneFlags = new boolean[size][8]; // one completion flag per animation part; a sprite is finished when all are set
		sliding = new boolean[size];
		cycling = new boolean[size];
		fading = new boolean[size];
		alpha = new float[size];
		alphaTarget = new float[size];
		for (int i = 0; i < size; i++){
			onScreen[i] = false;
			snap[i] = false;
			bounceState[i] = new Point(0,0);
			startPos[i] = new PointF(0,0);
			remaining[i] = new PointF(0,0);
			slideVelocity[i] = new PointF(0,0);
			slidePosInt[i] = new Point(0,0);
			anchor[i] = new Point(0,0);
			slideTarget[i] = new Point(0,0);
			aux[i] = new Point(0,0);
			direction[i] = new Point(0,0);
			position[i] = new PointF(0,0);
			target[i] = new PointF(0,0);
			slidePos[i] = new PointF(0,0);
			pace[i] = 70;

	        for (int n = 0; n < doneFlags[0].length; n++) {
	        	doneFlags[i][n] = true;
	        }
	        
			sliding[i] = false;
			cycling[i] = false;
			fading[i] = false;
			halfWidth[i] = true;
			alpha[i] = 255f;
	        alphaTarget[i] = 255f;
		}

		// moving, bounded and reset keep Java's default false, so no computeDeltas entry moves
		// until startMoving or setLimit is called.
		for (int i = 0; i < speed.length; i++) {
			moveDir[i] = new Point(0, 0);
        	speed[i] = new Point(0, 0);
			velocity[i] = new PointF(0,0);
        	delta[i] = new PointF(0,0);
        	limit[i] = new PointF(0,0);
			halfHeight[i] = true;
		}

		// Both calls loop only up to count, which is still 0 here. Entries added later through
		// setCount need requestDirections called again.
		resetAll();
		requestDirections();

		Log.v("SpriteAnimator constructor called", "true");
	}

	// reads the fields in the same order writeToParcel writes them
	public SpriteAnimator2(Parcel in) {
		// size is read first so the chaining constructor allocates arrays of the stored length.
		// Parcel.readIntArray and its float and boolean forms throw when the stored length differs
		// from the target array, so every read must mirror writeToParcel exactly.
		this(in.readInt());
		current = in.readInt();
		count = in.readInt();
		in.readIntArray(pace);
		in.readIntArray(slideSpeed);
		in.readIntArray(fadeSpeed);
		in.readIntArray(mode);

		// Scratch buffers reused for each Point or PointF array, which is stored as all x values
		// followed by all y values.
		int[] xs = new int[size];
		int[] ys = new int[size];
		float[] fxs = new float[size];
		float[] fys = new float[size];

		in.readIntArray(xs);
		in.readIntArray(ys);
		for (int i = 0; i < size; i++) {
			bounceState[i].x = xs[i];
			bounceState[i].y = ys[i];
		}
		in.readIntArray(xs);
		in.readIntArray(ys);
		for (int i = 0; i < size; i++) {
			direction[i].x = xs[i];
			direction[i].y = ys[i];
		}
		in.readIntArray(xs);
		in.readIntArray(ys);
		for (int i = 0; i < size; i++) {
			slidePosInt[i].x = xs[i];
			slidePosInt[i].y = ys[i];
		}
		in.readIntArray(xs);
		in.readIntArray(ys);
		for (int i = 0; i < size; i++) {
			anchor[i].x = xs[i];
			anchor[i].y = ys[i];
		}
		in.readIntArray(xs);
		in.readIntArray(ys);
		for (int i = 0; i < size; i++) {
			slideTarget[i].x = xs[i];
			slideTarget[i].y = ys[i];
		}
		in.readIntArray(xs);
		in.readIntArray(ys);
		for (int i = 0; i < size; i++) {
			aux[i].x = xs[i];
			aux[i].y = ys[i];
		}

		in.readFloatArray(fxs);
		in.readFloatArray(fys);
		for (int i = 0; i < size; i++) {
			startPos[i].x = fxs[i];
			startPos[i].y = fys[i];
		}
		in.readFloatArray(fxs);
		in.readFloatArray(fys);
		for (int i = 0; i < size; i++) {
			remaining[i].x = fxs[i];
			remaining[i].y = fys[i];
		}
		in.readFloatArray(fxs);
		in.readFloatArray(fys);
		for (int i = 0; i < size; i++) {
			slideVelocity[i].x = fxs[i];
			slideVelocity[i].y = fys[i];
		}
		in.readFloatArray(fxs);
		in.readFloatArray(fys);
		for (int i = 0; i < size; i++) {
			position[i].x = fxs[i];
			position[i].y = fys[i];
		}
		in.readFloatArray(fxs);
		in.readFloatArray(fys);
		for (int i = 0; i < size; i++) {
			target[i].x = fxs[i];
			target[i].y = fys[i];
		}
		in.readFloatArray(fxs);
		in.readFloatArray(fys);
		for (int i = 0; i < size; i++) {
			slidePos[i].x = fxs[i];
			slidePos[i].y = fys[i];
		}

		in.readBooleanArray(clamped);
		in.readBooleanArray(dirty);
		in.readBooleanArray(directionPending);
		in.readBooleanArray(active);
		in.readBooleanArray(halfWidth);
		in.readBooleanArray(onScreen);
		in.readBooleanArray(snap);

		// The ten-entry group follows the per-sprite boolean flags, in the same order
		// writeToParcel uses.
		int[] xs10 = new int[10];
		int[] ys10 = new int[10];
		float[] fxs10 = new float[10];
		float[] fys10 = new float[10];

		in.readIntArray(xs10);
		in.readIntArray(ys10);
		for (int i = 0; i < 10; i++) {
			moveDir[i].x = xs10[i];
			moveDir[i].y = ys10[i];
		}
		in.readIntArray(xs10);
		in.readIntArray(ys10);
		for (int i = 0; i < 10; i++) {
			speed[i].x = xs10[i];
			speed[i].y = ys10[i];
		}
		in.readFloatArray(fxs10);
		in.readFloatArray(fys10);
		for (int i = 0; i < 10; i++) {
			limit[i].x = fxs10[i];
			limit[i].y = fys10[i];
		}
		in.readFloatArray(fxs10);
		in.readFloatArray(fys10);
		for (int i = 0; i < 10; i++) {
			velocity[i].x = fxs10[i];
			velocity[i].y = fys10[i];
		}
		in.readFloatArray(fxs10);
		in.readFloatArray(fys10);
		for (int i = 0; i < 10; i++) {
			delta[i].x = fxs10[i];
			delta[i].y = fys10[i];
		}

		in.readIntArray(spin);
		in.readBooleanArray(moving);
		in.readBooleanArray(halfHeight);
		in.readBooleanArray(bounded);
		in.readBooleanArray(reset);
		in.readFloatArray(angularVelocity);
	}

	/**
	 * When halfWidth is set the value is halved, rounded and converted by DensityUtil.toPx. For
	 * example 15 becomes toPx(8), since Math.round(7.5) is 8. Otherwise the value is returned
	 * unchanged.
	 */
	private float scaleX(int i, float x){
		if (halfWidth[i]) {
			x = DensityUtil.toPx(Math.round(x / 2));
		}
		return x;
	}

	/**
	 * Same halving as scaleX, but controlled by the ten-entry halfHeight array, so i must be below
	 * 10.
	 */
	private float scaleY(int i, float x){
		if (halfHeight[i]) {
			x = DensityUtil.toPx(Math.round(x / 2));
		}
		return x;
	}

	/**
	 * Both axes and the spin are scaled through scaleY, so halfHeight governs all three. Example:
	 * speed.x 40 with halfHeight set gives toPx(20) * multiplier / 4.
	 */
	private void updateVelocity(int i, float speedMultiplier) {
		this.velocity[i].x = scaleY(i, speed[i].x) * speedMultiplier / 4;
        this.velocity[i].y = scaleY(i, speed[i].y) * speedMultiplier / 4;
        angularVelocity[i] = speedMultiplier * scaleY(i, spin[i]);
	}

	/**
	 * Makes the bounce branch recompute remaining distance and direction on the next update for
	 * the first count entries.
	 */
	public void requestDirections() {
		for (int i = 0; i < count; i++){
			this.directionPending[i] = true;
		}
	}
	
	public void setX(int i, float x){
		this.position[i].x = x;
	}

	/**
	 * Zeroing moveDir stops the axis branches in computeDeltas from adding velocity. On the next
	 * call, reset snaps crossPos to the limit, the bounded equality check then holds, and moving
	 * turns false. The entry lands on the limit within one call without updating delta.
	 */
	public void setLimit(int i, float limtX, float limtY){
		current = i;
		bounded[current] = true;
		limit[current].x = limtX;
		limit[current].y = limtY;
		this.moveDir[i].x = 0;
		this.moveDir[i].y = 0;
		this.reset[i] = true;
		moving[i] = true;
	}

	public void setMode(int i, int m){
		this.mode[i] = m;
	}
	
	/**
	 * Sets the point the sprite is drawn at on the next update, because target, not position, is
	 * what gets written to the sprite.
	 */
	public void setTarget(int i, int x, int y){
		this.target[i].x = x;
		this.target[i].y = y;
	}
	
	/**
	 * Clearing bounded disables the limit clamp and the equality stop in computeDeltas. The entry
	 * then moves until stopMoving or setLimit is called. Direction codes are 1 to add velocity and
	 * 2 to subtract it, and any other value leaves that axis still.
	 */
	public void startMoving(int i, int directionX, int directionY, int speedX, int speedY) {
        bounded[i] = false;
		this.moveDir[i].x = directionX;
		this.moveDir[i].y = directionY;
		this.speed[i].x = speedX;
        this.speed[i].y = speedY;
		this.moving[i] = true;
	}

	/**
	 * When true, the sprite is always drawn in follow and goto modes; otherwise it is drawn only
	 * while target lies near the screen.
	 */
	public void setOnScreen(int i, boolean on){
		onScreen[i] = on;
	}

	public void updateFromSprite(AnimatedSprite sprite) {
		current = sprite.getSelectedIndex();
		applySprite(sprite);
	}

	/**
	 * position becomes the goal the sprite moves toward. clamped keeps target from overshooting it
	 * and lets flag 4 complete when the two meet exactly.
	 */
	public void startAtSpriteX(AnimatedSprite sprite, float x) {
		current = sprite.getSelectedIndex();
		clamped[current] = true;
		position[current].x = x;
		position[current].y = sprite.getY();
		applySprite(sprite);
	}

	public void startAtPoint(AnimatedSprite sprite, float x, float y) {
		current = sprite.getSelectedIndex();
		clamped[current] = true;
		position[current].x = x;
		position[current].y = y;
		applySprite(sprite);
	}

	/**
	 * Giving target.x and position.x the same value leaves no distance on the x axis, so only y
	 * animates.
	 */
	public void startWithPace(AnimatedSprite sprite, float y, int newPace) {
		current = sprite.getSelectedIndex();
		clamped[current] = true;
		position[current].y = y;
		position[current].x = target[current].x = sprite.getX();
		pace[current] = newPace;
		applySprite(sprite);
	}

	/**
	 * The speed is negated when fading down. Example: alpha 255 to 0 at speed 15 gives -15, and at
	 * a speed percentage of 100 alpha reaches 0 after 17 frames.
	 */
	public void startFade(AnimatedSprite sprite, int alphaEnd, int fadeSpeed) {
        current = sprite.getSelectedIndex();
        alpha[current] = sprite.alpha;
        alphaTarget[current] = alphaEnd;
        fading[current] = true;
        this.fadeSpeed[current] = fadeSpeed;
        if (alphaTarget[current] < alpha[current]) {
            this.fadeSpeed[current] *= -1;
        }
		applySprite(sprite);
	}

	/**
	 * direction receives speedX and speedY as raw codes, so only 1 and 2 move an axis. This method
	 * does not call applySprite, so startPos, sliding and fading are left as they were.
	 */
	public void startFollow(AnimatedSprite sprite, int speedX, int speedY, int followDistance) {
		current = sprite.getSelectedIndex();
		mode[current] = MODE_FOLLOW;
		doneFlags[current][4] = false;
		direction[current].x = speedX;
		direction[current].y = speedY;
		pace[current] = followDistance;
		target[current].x = sprite.getX();
		target[current].y = sprite.getY();
		active[current] = true;
	}

	public void setFading(AnimatedSprite sprite, boolean fade) {
		current = sprite.getSelectedIndex();
		fading[current] = fade;
	}


	/**
	 * Both this method and computeDeltas lock the instance, so the two never interleave; the
	 * setters are not locked.
	 */
	public synchronized void updateSprites(AnimatedSprite[] sprites, float speedPercent) {
		// Turns a percentage into a multiplier, so 100 applies the full step and 50 applies half
		// of it.
		speedPercent = speedPercent / 100;

		for (int i = 0; i < count; i++) {
			// Null slots are skipped entirely, including the deactivation check.
			if (sprites[i] != null) {

				if (mode[i] == MODE_BOUNCE) {
					if (active[i]) {
						float step = scaleX(i, pace[i]) * speedPercent;
						if (directionPending[i]) {

							// All four sign cases reduce to |target - position|. Example: target
							// -30 and position 20 give 30 + 20 = 50.
							if (position[i].x >= 0) {
								if (target[i].x >= 0) {
									remaining[i].x = Math.abs(target[i].x - position[i].x);
								} else if (target[i].x < 0) {
									remaining[i].x = Math.abs(target[i].x) + position[i].x;
								}
							} else if (position[i].x < 0) {
								if (target[i].x >= 0) {
									remaining[i].x = target[i].x + Math.abs(position[i].x);
								} else if (target[i].x < 0) {
									remaining[i].x = Math.abs(Math.abs(target[i].x) - Math.abs(position[i].x));
								}
							}

							if (position[i].y >= 0) {
								if (target[i].y >= 0) {
									remaining[i].y = Math.abs(target[i].y - position[i].y);
								} else if (target[i].y < 0) {
									remaining[i].y = Math.abs(target[i].y) + position[i].y;
								}
							} else if (position[i].y < 0) {
								if (target[i].y >= 0) {
									remaining[i].y = target[i].y + Math.abs(position[i].y);
								} else if (target[i].y < 0) {
									remaining[i].y = Math.abs(Math.abs(target[i].y) - Math.abs(position[i].y));
								}
							}

                            // An axis within 14 units of its goal starts in BOUNCE_OFF. POSITIVE
                            // means target is above position and must decrease.
                            if ((target[i].x > position[i].x)
                                    && remaining[i].x > 14) {
                                bounceState[i].x = BOUNCE_POSITIVE;
                            } else if ((target[i].x < position[i].x)
                                    && remaining[i].x > 14) {
                                bounceState[i].x = BOUNCE_NEGATIVE;
                            } else {
                                bounceState[i].x = BOUNCE_OFF;
                            }

                            if ((target[i].y > position[i].y)
                                    && remaining[i].y > 14) {
                                bounceState[i].y = BOUNCE_POSITIVE;
                            } else if ((target[i].y < position[i].y)
                                    && remaining[i].y > 14) {
                                bounceState[i].y = BOUNCE_NEGATIVE;
                            } else {
                                bounceState[i].y = BOUNCE_OFF;
                            }

							// done computing direction of movement now
							directionPending[i] = false;
						}

						// target moves toward position by step on each live axis. Example: target
						// 60, position 40, step 25, remaining 20 gives remaining -5 and target 35.
						// That axis then turns OFF, and the next frame snaps target to 40.
						if (remaining[i].x > 0 || remaining[i].y > 0) {
							// now we're going to check the bounce state and update the position accordingly
							if (bounceState[i].x == 1) {
								remaining[i].x -= step;
								target[i].x -= step;
							} else if (bounceState[i].x == 2) {
								remaining[i].x -= step;
								target[i].x += step;
							} else if (bounceState[i].x == 3) {
								remaining[i].x = 0;
								target[i].x = position[i].x;
							}

							if (bounceState[i].y == 1) {
								remaining[i].y -= step;
								target[i].y -= step;
							} else if (bounceState[i].y == 2) {
								remaining[i].y -= step;
								target[i].y += step;
							} else if (bounceState[i].y == 3) {
								remaining[i].y = 0;
								target[i].y = position[i].y;
							}

							// This checks the states left from the previous frame, before the
							// 14-unit test below. Because active becomes false, the final
							// setPosition is skipped for this frame.
							if (bounceState[i].y == 3 && bounceState[i].x == 3 && snap[i]) {
								deactivate(i);
							}

                            if (remaining[i].x <= 14) {
                                bounceState[i].x = BOUNCE_OFF;
                            }
                            if (remaining[i].y <= 14) {
                                bounceState[i].y = BOUNCE_OFF;
                            }
						} else {
							// Without snap, flag 1 stays cleared here, so the entry stays active.
							if (snap[i]) {
								remaining[i].x = 0;
								remaining[i].y = 0;
								target[i].x = position[i].x;
								target[i].y = position[i].y;
								this.doneFlags[i][1] = true;
							}
						}
					}
				} else if (mode[i] == MODE_FOLLOW || mode[i] == MODE_GOTO) {
					if (active[i]) {
						// Follow and goto steps use the same scaled pace as bounce.
						float step = scaleX(i, pace[i]) * speedPercent;

                        // Values other than 1 and 2 leave the axis still, which is how an axis with
                        // direction 0 stays put.
                        if (direction[i].x == 1) {
							target[i].x += step;
							if (clamped[i]) {
								// When clamped, target may not pass position. Example: target 95,
								// position 100, step 20 gives 115, which is pulled back to 100.
								if (position[i].x < target[i].x) {
									target[i].x = position[i].x;
								}
							}
						} else if (direction[i].x == 2) { 
							target[i].x -= step;
							if (clamped[i]) {
								if (position[i].x > target[i].x) {
									target[i].x = position[i].x;
								}
							}
						}

                        if (direction[i].y == 1) {
							target[i].y += step;
							if (clamped[i]) {
								if (position[i].y < target[i].y) {
									target[i].y = position[i].y;
								}
							}
						} else if (direction[i].y == 2) { 
							target[i].y -= step;
							if (clamped[i]) {
								if (position[i].y > target[i].y) {
									target[i].y = position[i].y;
								}
							}
						}
						
						// The visible window is extended by the sprite's width2 and height2 only
						// on the left and top edges.
						if (!onScreen[i]) {
							if (   (target[i].x < StartScreen.screenWidth) 
                                && (target[i].x > -sprites[i].getWidth2())
                                && (target[i].y < StartScreen.screenHeight) 
                                && (target[i].y > -sprites[i].getHeight2())
                                ) {
								sprites[i].setDrawEnabled(true);
							} else {
								sprites[i].setDrawEnabled(false);
							}	
						} else {
							sprites[i].setDrawEnabled(true);
						}
					}
				}



				// Slide animates the sprite's size. Each frame moves slidePos by slideVelocity *
				// step, and a move that would reach or pass slideTarget lands exactly on it.
				if (sliding[i]) {
					if (active[i]) {
						float step = scaleX(i, slideSpeed[i]) * speedPercent;

						if (Math.abs(slideVelocity[i].x * step) >= Math.abs(slideTarget[i].x - slidePos[i].x))
							slidePos[i].x = slideTarget[i].x;
						else
							slidePos[i].x += slideVelocity[i].x * step;
						if (Math.abs(slideVelocity[i].y * step) >= Math.abs(slideTarget[i].y - slidePos[i].y))
							slidePos[i].y = slideTarget[i].y;
						else
							slidePos[i].y += slideVelocity[i].y * step;

						float dx = Math.abs(slidePos[i].x - slideTarget[i].x);
						float dy = Math.abs(slidePos[i].y - slideTarget[i].y);
						// Within 3 units an axis stops. With snap, both axes are set to the target
						// and flag 2 completes.
						if (dx < 3) slideVelocity[i].x = 0;
						if (dy < 3) slideVelocity[i].y = 0;
						if (snap[i]) {
							if (dx < 3 && dy < 3) {
								slidePos[i].x = slideTarget[i].x;
								slidePos[i].y = slideTarget[i].y;
								doneFlags[i][2] = true;
							}
						}
					}
				}

				// A fadeSpeed of 0 satisfies neither end test, so flag 5 stays cleared.
				if (fading[i]) {
					if (active[i]) {
						float step = (float) fadeSpeed[i] * speedPercent;
						alpha[i] += step;
						if ((fadeSpeed[i] < 0 && alpha[i] <= alphaTarget[i])
								|| (fadeSpeed[i] > 0 && alpha[i] >= alphaTarget[i])) {
							alpha[i] = alphaTarget[i];
							doneFlags[i][5] = true;
						}
					}
				}
				if (active[i]) {
					// MODE_GOTO is excluded, so in that mode target changes above without being
					// written to the sprite.
					if ((mode[i] == MODE_BOUNCE || mode[i] == MODE_FOLLOW || mode[i] == MODE_NONE)) {
						sprites[i].setPosition(Math.round(target[i].x),	Math.round(target[i].y));
					}

					if (sliding[i]) {
						sprites[i].setAllSize(Math.round(slidePos[i].x), Math.round(slidePos[i].y));
					}

					if (fading[i]) {
						// The same rounded alpha is passed to both sprite setters.
						sprites[i].setAlpha2(Math.round(alpha[i]));
						sprites[i].setAlphaAll(Math.round(alpha[i]));
					}

					// Float.equals compares bit patterns, so this needs an exact match. Here 0.0
					// and -0.0 count as different.
					if (clamped[i]) {
                        if (     Float.valueOf(position[i].y).equals(target[i].y)
                            	&& Float.valueOf(position[i].x).equals(target[i].x)
                                ) {
                            this.doneFlags[i][4] = true;
                        }
                    }
					
					// stop the sprite once every animation part is done
					if (this.isDone(i)) {
						this.deactivate(i);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when all eight flags of entry j are set.
	 */
	public boolean isDone(int j) {
		for (int n = 0; n < doneFlags[j].length; n++) {
            if (!this.doneFlags[j][n]) return false;
		}
		return true;	
	}

	/** Whether a move or animation of entry j is still under way. */
	public boolean isMoving(int j) {
		return !isDone(j);
	}

	/**
	 * For each moving entry, velocity is recomputed from speed, capped, then added to or
	 * subtracted from the caller's crossPosX and crossPosY in place. The returned array holds each
	 * axis's last applied step.
	 */
	public synchronized PointF[] computeDeltas(float[] crossPosX, float[] crossPosY, float speedPercent, float scaleX) {
		speedPercent = speedPercent / 100;

		for (int i = 0; i < speed.length; i++) {
			if (moving[i]) {
                updateVelocity(i, speedPercent);
                
                // The larger axis is capped at 0.4 * scaleX and the other is scaled by the same
                // ratio to keep direction. Example: velocity (10, -5) with scaleX 10 gives cap 4
                // and k 0.5, so the result is (4, -2).
                if (Math.abs(velocity[i].x) >= Math.abs(velocity[i].y)) {
                    if (Math.abs(velocity[i].x) > scaleX * .4f) {
                        float k = Math.abs(velocity[i].y) / Math.abs(velocity[i].x);
                        if (velocity[i].x > 0) {
                        	velocity[i].x = scaleX * .4f;                    
                        } else {
                            velocity[i].x = scaleX * -.4f;
                        }
                        if (velocity[i].y > 0) {
                        	velocity[i].y = scaleX * .4f;         
                        } else {
                            velocity[i].y = scaleX * -.4f;
                        }
                        velocity[i].y = velocity[i].y * k;
                    }
                } else if (Math.abs(velocity[i].y) > scaleX * .4f) {
                    float k = Math.abs(velocity[i].x) / Math.abs(velocity[i].y);
                    if (velocity[i].x > 0) {
                    	velocity[i].x = scaleX * .4f;                    
                    } else {
                        velocity[i].x = scaleX * -.4f;
                    }
                    if (velocity[i].y > 0) {
                    	velocity[i].y = scaleX * .4f;         
                    } else {
                        velocity[i].y = scaleX * -.4f;
                    }
                    velocity[i].x = velocity[i].x * k;
                    
                }
                
				// next, update the X position if applicable
				if (moveDir[i].x == 1) {
					crossPosX[i] += velocity[i].x;
					delta[i].x = velocity[i].x;
					// With bounded set, the coordinate is held at the limit so it cannot pass it
					// in the current direction.
					if (bounded[i]) {
						if (limit[i].x < crossPosX[i]) {
							crossPosX[i] = limit[i].x;
						}
					}
				} else if (moveDir[i].x == 2) {
					crossPosX[i] -= velocity[i].x;
					delta[i].x = -velocity[i].x;
					if (bounded[i]) {
						if (limit[i].x > crossPosX[i]) {
							crossPosX[i] = limit[i].x;
						}
					}
				}
				// and also update the Y position
				if (moveDir[i].y == 1) {
					crossPosY[i] += velocity[i].y;
					delta[i].y = velocity[i].y;
					if (bounded[i]) {
						if (limit[i].y < crossPosY[i]) {
							crossPosY[i] = limit[i].y;
						}
					}
				} else if (moveDir[i].y == 2) {
					crossPosY[i] -= velocity[i].y;
					delta[i].y = -velocity[i].y;
					if (bounded[i]) {
						if (limit[i].y > crossPosY[i]) {
							crossPosY[i] = limit[i].y;
						}
					}
				}


				if(reset[i]){ // jump straight to the limit once after setLimit
					crossPosX[i] = limit[i].x;
					crossPosY[i] = limit[i].y;
					reset[i] = false;
				}
				// Stops the entry only on an exact float match of both coordinates with the limit,
				// which the clamps above and the reset jump produce.
				if (bounded[i] && Float.valueOf(limit[i].y).equals(crossPosY[i]) && Float.valueOf(limit[i].x).equals(crossPosX[i])) {
					moving[i] = false;
				}
			}
		}
		// This is the object's own array, not a copy, and entries that did not move keep their
		// previous values.
		return delta;
	}

	public float getPositionX(int i){
		return this.position[i].x;
	}

	/**
	 * Deactivates only the first count entries.
	 */
	public void resetAll() {
		for (int i = 0; i < count; i++) {
			deactivate(i);
		}
	}

	public void setPositionY(int i, float y) {
		this.position[i].y = y;
	}

	public void setHalfWidth(int i, boolean half) {
		halfWidth[i] = half;
	}

	/**
	 * Bounce and follow both restart from the sprite's current location, with target and startPos
	 * copied from it. Bounce clears flag 1 and requests a direction computation. Follow clears
	 * flag 4.
	 */
	void applySprite(AnimatedSprite sprite) {
		current = sprite.getSelectedIndex();
		if (mode[current] == MODE_BOUNCE) {
			startPos[current].x = target[current].x = sprite.getX();
			startPos[current].y = target[current].y = sprite.getY();
			doneFlags[current][1] = false;
			directionPending[current] = true;
		} else if (mode[current] == MODE_FOLLOW) {
			startPos[current].x = target[current].x = sprite.getX();
			startPos[current].y = target[current].y = sprite.getY();
			// point the follow direction towards the stored position
			if (direction[current].x != 0) {
				// An axis whose code is 0 stays disabled. When position equals target, code 2 is
				// chosen.
				if (position[current].x > target[current].x) {
					direction[current].x = 1;
				} else {
					direction[current].x = 2;
				}
			}
			if (direction[current].y != 0) {
				if (position[current].y > target[current].y) {
					direction[current].y = 1;
				} else {
					direction[current].y = 2;
				}
			}
			doneFlags[current][4] = false;
		}

		// Velocity is a fixed fraction of the starting distance. Example: from 100 to 300 gives
		// 0.02, and a scaled step of 500 moves 10 units per frame.
		if (sliding[current]) {
			slidePosInt[current].y = (int) slidePos[current].y;
			slidePosInt[current].x = (int) slidePos[current].x;
			slideVelocity[current].x = (slideTarget[current].x - slidePosInt[current].x) / 10000f;
			slideVelocity[current].y = (slideTarget[current].y - slidePosInt[current].y) / 10000f;
			doneFlags[current][2] = false;
		}

		if (fading[current]) {
			doneFlags[current][5] = false;
		}

		// Marks the entry active, so the next updateSprites call processes it.
		dirty[current] = false;
		active[current] = true;
	}

	public void startAtSpriteY(AnimatedSprite sprite, float y) {
		current = sprite.getSelectedIndex();
		clamped[current] = true;
		position[current].y = y;
		position[current].x = sprite.getX();
		applySprite(sprite);
	}

	/**
	 * Nothing is cleared in doneFlags here. If every flag is already true, the next update writes
	 * target to the sprite, sets flag 4, and deactivates the entry at once.
	 */
	public void jumpTo(AnimatedSprite sprite, float x, float y) {
		current = sprite.getSelectedIndex();
		clamped[current] = true;
		startPos[current].x = target[current].x = position[current].x = x;
		startPos[current].y = target[current].y = position[current].y = y;
		mode[current] = MODE_NONE;
		dirty[current] = false;
		active[current] = true;
	}

	public float getPositionY(int i) {
		return this.position[i].y;
	}

	public void setHalfHeight(int i, boolean half) {
		halfHeight[i] = half;
	}

	/**
	 * Must be called before updateSprites, resetAll or requestDirections reach any entry.
	 */
	public void setCount(int c) {
		this.count = c;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void stop(int i) {
		deactivate(i);
	}

	/**
	 * Setting every flag makes isDone true; the arrays holding positions and targets are left
	 * intact.
	 */
	public void deactivate(int i) {
		active[i] = false;
		for (int n = 0; n < doneFlags[0].length; n++) {
			doneFlags[i][n] = true;
		}
	}

	/**
	 * Only affects the computeDeltas entry; crossPos and delta keep their last values.
	 */
	public void stopMoving(int i) {
		moving[i] = false;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(size);
		out.writeInt(current);
		out.writeInt(count);
		out.writeIntArray(pace);
		out.writeIntArray(slideSpeed);
		out.writeIntArray(fadeSpeed);
		out.writeIntArray(mode);

		int[] xs = new int[size];
		int[] ys = new int[size];
		float[] fxs = new float[size];
		float[] fys = new float[size];

		for (int i = 0; i < size; i++) {
			xs[i] = bounceState[i].x;
			ys[i] = bounceState[i].y;
		}
		out.writeIntArray(xs);
		out.writeIntArray(ys);
		for (int i = 0; i < size; i++) {
			xs[i] = direction[i].x;
			ys[i] = direction[i].y;
		}
		out.writeIntArray(xs);
		out.writeIntArray(ys);
		for (int i = 0; i < size; i++) {
			xs[i] = slidePosInt[i].x;
			ys[i] = slidePosInt[i].y;
		}
		out.writeIntArray(xs);
		out.writeIntArray(ys);
		for (int i = 0; i < size; i++) {
			xs[i] = anchor[i].x;
			ys[i] = anchor[i].y;
		}
		out.writeIntArray(xs);
		out.writeIntArray(ys);
		for (int i = 0; i < size; i++) {
			xs[i] = slideTarget[i].x;
			ys[i] = slideTarget[i].y;
		}
		out.writeIntArray(xs);
		out.writeIntArray(ys);
		for (int i = 0; i < size; i++) {
			xs[i] = aux[i].x;
			ys[i] = aux[i].y;
		}
		out.writeIntArray(xs);
		out.writeIntArray(ys);

		for (int i = 0; i < size; i++) {
			fxs[i] = startPos[i].x;
			fys[i] = startPos[i].y;
		}
		out.writeFloatArray(fxs);
		out.writeFloatArray(fys);
		for (int i = 0; i < size; i++) {
			fxs[i] = remaining[i].x;
			fys[i] = remaining[i].y;
		}
		out.writeFloatArray(fxs);
		out.writeFloatArray(fys);
		for (int i = 0; i < size; i++) {
			fxs[i] = slideVelocity[i].x;
			fys[i] = slideVelocity[i].y;
		}
		out.writeFloatArray(fxs);
		out.writeFloatArray(fys);
		for (int i = 0; i < size; i++) {
			fxs[i] = position[i].x;
			fys[i] = position[i].y;
		}
		out.writeFloatArray(fxs);
		out.writeFloatArray(fys);
		for (int i = 0; i < size; i++) {
			fxs[i] = target[i].x;
			fys[i] = target[i].y;
		}
		out.writeFloatArray(fxs);
		out.writeFloatArray(fys);
		for (int i = 0; i < size; i++) {
			fxs[i] = slidePos[i].x;
			fys[i] = slidePos[i].y;
		}
		out.writeFloatArray(fxs);
		out.writeFloatArray(fys);

		out.writeBooleanArray(clamped);
		out.writeBooleanArray(dirty);
		out.writeBooleanArray(directionPending);
		out.writeBooleanArray(active);
		out.writeBooleanArray(halfWidth);
		out.writeBooleanArray(onScreen);
		out.writeBooleanArray(snap);

		int[] xs10 = new int[10];
		int[] ys10 = new int[10];
		float[] fxs10 = new float[10];
		float[] fys10 = new float[10];

		for (int i = 0; i < 10; i++) {
			xs10[i] = moveDir[i].x;
			ys10[i] = moveDir[i].y;
		}
		out.writeIntArray(xs10);
		out.writeIntArray(ys10);
		for (int i = 0; i < 10; i++) {
			xs10[i] = speed[i].x;
			ys10[i] = speed[i].y;
		}
		out.writeIntArray(xs10);
		out.writeIntArray(ys10);
		for (int i = 0; i < 10; i++) {
			fxs10[i] = limit[i].x;
			fys10[i] = limit[i].y;
		}
		out.writeFloatArray(fxs10);
		out.writeFloatArray(fys10);
		for (int i = 0; i < 10; i++) {
			fxs10[i] = velocity[i].x;
			fys10[i] = velocity[i].y;
		}
		out.writeFloatArray(fxs10);
		out.writeFloatArray(fys10);
		for (int i = 0; i < 10; i++) {
			fxs10[i] = delta[i].x;
			fys10[i] = delta[i].y;
		}
		out.writeFloatArray(fxs10);
		out.writeFloatArray(fys10);

		out.writeIntArray(spin);
		out.writeBooleanArray(moving);
		out.writeBooleanArray(halfHeight);
		out.writeBooleanArray(bounded);
		out.writeBooleanArray(reset);
		out.writeFloatArray(angularVelocity);
	}

}
