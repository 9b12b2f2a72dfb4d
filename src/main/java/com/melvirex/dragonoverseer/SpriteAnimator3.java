/*
 * Keeps per-frame geometry and flags for a sprite in parallel arrays sized by a frame count, plus
 * five animation slots whose speeds, directions, targets and state live in SecureVariable objects.
 * launch or setThemeLayer arms a slot, and each update call steps the moving slots by a share of
 * their speed. It writes the new values both into SecureVariable arrays passed in by the caller
 * and into plain float arrays. Slot 0 moves only its end value toward a target, capped by
 * groundLevel when rising, while slots 1 to 4 move only their start values. writeToParcel and the
 * Parcel constructor save and restore every field in one fixed order, so the two must change
 * together.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Holds the animation state data for a sprite and saves it to, and restores
 * it from, a Parcel.
 */
public class SpriteAnimator3 implements Parcelable {
	/**
	 * Android finds this public static CREATOR field when it rebuilds instances of this class from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<SpriteAnimator3> CREATOR = new SpriteAnimator3Creator();
	/**
	 * currentIndex records the slot last passed to launch. activeCount bounds the loops of
	 * enableAll and resetPaused and stays 0 until updateCount sets it.
	 */
	int currentIndex = 0, activeCount = 0;

	/**
	 * Length of every per-frame array below. It is fixed at construction and written first to the
	 * parcel, so the Parcel constructor can size its arrays before reading them.
	 */
	int count;
	int[] durations;
	int[] delays;
	int[] repeats;
	Point[] startPoints;
	Point[] endPoints;
	PointF[] positions;
	PointF[] velocities;
	PointF[] accelerations;
	Point[] controlPoints1;
	Point[] controlPoints2;
	Point[] targetPoints1;
	Point[] targetPoints2;
	PointF[] startOffsets;
	PointF[] offsets;
	PointF[] endOffsets;
	boolean[] visible;
	boolean[] looping;
	boolean[] active;
	boolean[] paused;
	boolean[] reversed;
	boolean[] done;

	/**
	 * Number of animation slots. It sizes every per-slot array and matches the fixed loop bound of
	 * 5 in update.
	 */
	static final int MAX_ANIMATIONS = 5;

	/**
	 * intValues and flags are carried through the parcel unchanged, and no other method here reads
	 * or writes them.
	 */
	int[] intValues = new int[MAX_ANIMATIONS];
	boolean flags[] = new boolean[MAX_ANIMATIONS];

	/**
	 * Upper cap on the end value of slot 0 while it rises in update. It is 20 unless a parcel
	 * restores another value.
	 */
	SecureVariable groundLevel = new SecureVariable(20f);

	/**
	 * Per-slot state: frameEnds[0] holds the end direction of slot 0 (1 up, 2 down, any other
	 * value leaves it still). startSpeeds and endSpeeds are step sizes, moving gates update, and
	 * finished turns on clamping and the automatic stop.
	 */
	SecureVariable[] frameStarts = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] frameEnds = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] startValues = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] endValues = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] startSpeeds = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] endSpeeds = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] moving = new SecureVariable[MAX_ANIMATIONS];
	SecureVariable[] finished = new SecureVariable[MAX_ANIMATIONS];

	/**
	 * Constructs a new animator with the specified number of frames.
	 * 
	 * @param count Number of frames in series
	 */
	public SpriteAnimator3(int count) {
		// A negative count throws NegativeArraySizeException at the first array allocation.
		this.count = count;
		durations = new int[this.count];
		delays = new int[this.count];
		repeats = new int[this.count];
		startPoints = new Point[this.count];
		endPoints = new Point[this.count];
		positions = new PointF[this.count];
		velocities = new PointF[this.count];
		accelerations = new PointF[this.count];
		controlPoints1 = new Point[this.count];
		controlPoints2 = new Point[this.count];
		targetPoints1 = new Point[this.count];
		targetPoints2 = new Point[this.count];
		startOffsets = new PointF[this.count];
		offsets = new PointF[this.count];
		endOffsets = new PointF[this.count];
		visible = new boolean[this.count];
		looping = new boolean[this.count];
		active = new boolean[this.count];
		paused = new boolean[this.count];
		reversed = new boolean[this.count];
		done = new boolean[this.count];

		// Every Point and PointF is created here, so the Parcel constructor can write straight
		// into their x and y fields. Durations default to 70, and everything else to zero or
		// false.
		for (int i = 0; i < this.count; i++) {
			reversed[i] = false;
			done[i] = false;
			startPoints[i] = new Point(0, 0);
			positions[i] = new PointF(0f, 0f);
			velocities[i] = new PointF(0f, 0f);
			accelerations[i] = new PointF(0f, 0f);
			controlPoints1[i] = new Point(0, 0);
			controlPoints2[i] = new Point(0, 0);
			targetPoints1[i] = new Point(0, 0);
			targetPoints2[i] = new Point(0, 0);
			endPoints[i] = new Point(0, 0);
			startOffsets[i] = new PointF(0f, 0f);
			offsets[i] = new PointF(0f, 0f);
			endOffsets[i] = new PointF(0f, 0f);
			durations[i] = 70;
		}

		// Each slot gets its own SecureVariable, so update and writeToParcel never meet a null
		// entry.
		for (int i = 0; i < frameStarts.length; i++) {
			frameStarts[i] = new SecureVariable(0);
			frameEnds[i] = new SecureVariable(0);
			startValues[i] = new SecureVariable(0f);
			endValues[i] = new SecureVariable(0f);
			startSpeeds[i] = new SecureVariable(0);
			endSpeeds[i] = new SecureVariable(0);
			moving[i] = new SecureVariable(false);
			finished[i] = new SecureVariable(false);
		}

		// activeCount is still 0 here, so both calls change no element. They take effect only when
		// called again after updateCount.
		resetPaused();
		enableAll();

		Log.v("SpriteAnimator constructor called", "true");
	}

	public SpriteAnimator3(Parcel in) {
		// Reads count first and lets the main constructor allocate the arrays and fill the
		// defaults. The remaining values then overwrite them in exactly the order writeToParcel
		// wrote them.
		this(in.readInt());
		currentIndex = in.readInt();
		activeCount = in.readInt();
		in.readIntArray(durations);
		in.readIntArray(delays);
		in.readIntArray(repeats);
		// Scratch arrays of length count, reused for each point group. Each pair of reads fills
		// the x values first, then the y values.
		int[] xValues = new int[count];
		int[] yValues = new int[count];
		float[] xFValues = new float[count];
		float[] yFValues = new float[count];

		in.readIntArray(xValues);
		in.readIntArray(yValues);
		for (int i = 0; i < count; i++) {
			startPoints[i].x = xValues[i];
			startPoints[i].y = yValues[i];
		}
		in.readIntArray(xValues);
		in.readIntArray(yValues);
		for (int i = 0; i < count; i++) {
			endPoints[i].x = xValues[i];
			endPoints[i].y = yValues[i];
		}
		in.readIntArray(xValues);
		in.readIntArray(yValues);
		for (int i = 0; i < count; i++) {
			controlPoints1[i].x = xValues[i];
			controlPoints1[i].y = yValues[i];
		}
		in.readIntArray(xValues);
		in.readIntArray(yValues);
		for (int i = 0; i < count; i++) {
			controlPoints2[i].x = xValues[i];
			controlPoints2[i].y = yValues[i];
		}
		in.readIntArray(xValues);
		in.readIntArray(yValues);
		for (int i = 0; i < count; i++) {
			targetPoints1[i].x = xValues[i];
			targetPoints1[i].y = yValues[i];
		}
		in.readIntArray(xValues);
		in.readIntArray(yValues);
		for (int i = 0; i < count; i++) {
			targetPoints2[i].x = xValues[i];
			targetPoints2[i].y = yValues[i];
		}

		in.readFloatArray(xFValues);
		in.readFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			positions[i].x = xFValues[i];
			positions[i].y = yFValues[i];
		}
		in.readFloatArray(xFValues);
		in.readFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			velocities[i].x = xFValues[i];
			velocities[i].y = yFValues[i];
		}
		in.readFloatArray(xFValues);
		in.readFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			accelerations[i].x = xFValues[i];
			accelerations[i].y = yFValues[i];
		}

		in.readFloatArray(xFValues);
		in.readFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			startOffsets[i].x = xFValues[i];
			startOffsets[i].y = yFValues[i];
		}
		in.readFloatArray(xFValues);
		in.readFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			offsets[i].x = xFValues[i];
			offsets[i].y = yFValues[i];
		}
		in.readFloatArray(xFValues);
		in.readFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			endOffsets[i].x = xFValues[i];
			endOffsets[i].y = yFValues[i];
		}

		in.readBooleanArray(visible);
		in.readBooleanArray(looping);
		in.readBooleanArray(active);
		in.readBooleanArray(paused);
		in.readBooleanArray(reversed);
		in.readBooleanArray(done);

		// Slot data is read in fixed lengths of MAX_ANIMATIONS, matching the arrays that
		// writeToParcel builds.
		int[] from = new int[MAX_ANIMATIONS];
		int[] to = new int[MAX_ANIMATIONS];
		float[] factors0 = new float[MAX_ANIMATIONS];
		float[] factors1 = new float[MAX_ANIMATIONS];

		in.readIntArray(from);
		in.readIntArray(to);
		for (int i = 0; i < MAX_ANIMATIONS; i++) {
			frameStarts[i].setInt(from[i]);
			frameEnds[i].setInt(to[i]);
		}
		in.readIntArray(from);
		in.readIntArray(to);
		for (int i = 0; i < MAX_ANIMATIONS; i++) {
			startSpeeds[i].setInt(from[i]);
			endSpeeds[i].setInt(to[i]);
		}
		in.readFloatArray(factors0);
		in.readFloatArray(factors1);
		for (int i = 0; i < MAX_ANIMATIONS; i++) {
			startValues[i].setFloatValue(factors0[i]);
			endValues[i].setFloatValue(factors1[i]);
		}
		in.readIntArray(intValues);
		boolean bools[] = new boolean[MAX_ANIMATIONS];
		in.readBooleanArray(bools);
		for (int i = 0; i < bools.length; i++)
			moving[i].setBoolean(bools[i]);
		in.readBooleanArray(bools);
		for (int i = 0; i < bools.length; i++)
			finished[i].setBoolean(bools[i]);
		// flags is read straight into the field, and the final float restores the ground cap.
		in.readBooleanArray(flags);
		groundLevel.setFloatValue(in.readFloat());
	}

	/**
	 * Enables all frames for animation.
	 */
	public void enableAll() {
		// Loops to activeCount, not count, so activeCount must not exceed count or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < activeCount; i++)
			active[i] = true;
	}

	/**
	 * Sets the number of frames in use.
	 * 
	 * @param activeCount Number of frames in use
	 */
	public void updateCount(int activeCount) {
		// There is no range check here, yet the value later bounds indexing into the per-frame
		// arrays.
		this.activeCount = activeCount;
	}

	/**
	 * Initialize the animator to begin moving to a new position.
	 * 
	 * @param aniIndex Animation index
	 * @param from     Current value
	 * @param to       Target value
	 * @param endSpeed Speed at which the end value moves
	 */
	public void launch(int aniIndex, float from, float to, int endSpeed) {
		// Arms slot aniIndex to move toward to. It turns finished on so update clamps, stores the
		// target in endValues, clears the start direction and speed, and picks the end direction
		// from from and to. For example, launch(0, 5f, 12f, 8) stores 12 and direction 1, while
		// equal from and to picks 2.
		currentIndex = aniIndex;

		if (!finished[aniIndex].boolValue)
			finished[currentIndex].setBoolean(true);

		// Float.equals compares bit patterns, so 0.0 and -0.0 count as different and NaN matches
		// NaN. The target is written only when it changes.
		if (!Float.valueOf(endValues[aniIndex].floatValue).equals(to)) {
			endValues[currentIndex].checkType("float");
			endValues[currentIndex].setFloatValue(to);
		}

		if (frameStarts[aniIndex].intValue != 0)
			frameStarts[currentIndex].setInt(0);

		// 1 moves the end value up, 2 moves it down
		if (from < to)
			frameEnds[aniIndex].setInt(1);
		else
			frameEnds[aniIndex].setInt(2);

		if (startSpeeds[aniIndex].intValue != 0)
			startSpeeds[currentIndex].setInt(0);

		// endSpeed is always stored, while moving is set only when it was off.
		endSpeeds[aniIndex].setInt(endSpeed);
		if (!moving[aniIndex].boolValue)
			moving[aniIndex].setBoolean(true);
	}

	/**
	 * Sets offset for the given frame.
	 * 
	 * @param ani Index of animation frame
	 * @param x   x-offset
	 * @param y   y-offset
	 */
	public void setPosition(int ani, int x, int y) {
		// The int arguments are converted into the float fields. Only offsets changes, not
		// startOffsets or endOffsets.
		offsets[ani].x = x;
		offsets[ani].y = y;
	}

	/**
	 * Configures the given animation with the specified directions and speeds.
	 * 
	 * @param aniIndex   The index of the animation to configure
	 * @param startFrame Value stored as frame start
	 * @param endFrame   Value stored as frame end
	 * @param startSpeed Speed at which the start value moves
	 * @param endSpeed   Speed at which the end value moves
	 */
	public void setThemeLayer(int aniIndex, int startFrame, int endFrame, int startSpeed, int endSpeed) {
		// Clearing finished means update neither clamps this slot nor stops it on its own. It
		// keeps moving until stop or setMode halts it, or until launch turns finished back on.
		finished[aniIndex].setBoolean(false);
		frameStarts[aniIndex].setInt(startFrame);
		frameEnds[aniIndex].setInt(endFrame);
		startSpeeds[aniIndex].setInt(startSpeed);
		endSpeeds[aniIndex].setInt(endSpeed);
		moving[aniIndex].setBoolean(true);
	}

	/**
	 * Advances the start and end values of all moving animations.
	 * 
	 * @param startValues Start values to advance
	 * @param endValues   End values to advance
	 * @param startOut    Receives the new start values
	 * @param endOut      Receives the new end values
	 * @param absSpeed    Speed in percent
	 * @param arrayCount  Divisor for the check arguments
	 */
	public void update(SecureVariable[] startValues, SecureVariable[] endValues, float[] startOut, float[] endOut, float absSpeed, int arrayCount) {

		// Example: absSpeed 50 gives shift 0.5, and a stored speed of 8 then moves a value by 8 *
		// 0.5 / 4 = 1.0 per call.
		float shift = absSpeed / 100f;

		// The parameters startValues and endValues shadow the fields of the same names. The prefix
		// this. selects the slot's own state, and the bare names select the caller's arrays.
		for (int i = 0; i < 5; i++) {
			// only the first animation limits its end value
			float limit;
			// The target for slot 0 is its own endValues entry as stored by launch, while other
			// slots use 0. Divisors use integer division with a floor of 1, so 256 / 300 gives 0,
			// which becomes 1, and arrayCount 0 throws ArithmeticException.
			if (i == 0)
				limit = this.endValues[i].getFloatChecked(Math.max(1, 256 / arrayCount));
			else
				limit = 0f;
			if (this.moving[i].getBooleanChecked(Math.max(1, 512 / arrayCount))) {
				int end;
				int start;
				// The direction comes from the slot index, not from frameStarts. Slot 0 moves only
				// its end value, by frameEnds[0]; slot 1 raises its start value, and slots 2 to 4
				// lower it.
				if (i == 0) {
					end = this.frameEnds[i].intValue;
					start = 0;
				} else {
					if (i == 1)
						start = 1;
					else if (i >= 2)
						start = 2;
					else
						start = 0;
					end = 0;
				}
				// 1 raises the value, 2 lowers it
				if (start == 1) {
					float speedValue = Float.valueOf(this.startSpeeds[i].getIntChecked(Math.max(1, 128 / arrayCount))) * shift / 4f;
					float newValue = startValues[i].getFloatChecked(1) + speedValue;
					// With finished on, a rising start value is clamped at 0 once it would pass
					// above it. For example, -0.4 plus a step of 1.0 gives 0.6, which becomes 0.
					if (this.finished[i].getBooleanChecked(Math.max(1, 32 / arrayCount)) && 0f < newValue) {
						startValues[i].setFloatValue(0f);
						startOut[i] = 0f;
					} else {
						startValues[i].setFloatValue(newValue);
						startOut[i] = newValue;
					}
				} else if (start == 2) {
					float speedValue = Float.valueOf(this.startSpeeds[i].getIntChecked(Math.max(1, 128 / arrayCount))) * shift / 4f;
					float newValue = startValues[i].getFloatChecked(1) - speedValue;
					// Mirror case: with finished on, a falling start value stops at 0 from above.
					if (this.finished[i].getBooleanChecked(Math.max(1, 32 / arrayCount)) && 0f > newValue) {
						startValues[i].setFloatValue(0f);
						startOut[i] = 0f;
					} else {
						startValues[i].setFloatValue(newValue);
						startOut[i] = newValue;
					}
				}
				if (end == 1) {
					float speedValue = Float.valueOf(this.endSpeeds[i].getIntChecked(Math.max(1, 128 / arrayCount))) * shift / 4f;
					float newValue = endValues[i].getFloatChecked(1) + speedValue;
					// A rising end value for slot 0 is capped by both the target and groundLevel.
					// For example, 11.5 plus a step of 1.0 with target 12 and ground 20 gives
					// 12.5, which becomes 12, while a target of 25 would stop it at 20.
					if (i == 0) newValue = Math.min(Math.min(newValue, limit), groundLevel.floatValue);
					if (this.finished[i].getBooleanChecked(Math.max(1, 32 / arrayCount)) && limit < newValue) {
						endValues[i].setFloatValue(limit);
						endOut[i] = limit;
					} else {
						endValues[i].setFloatValue(newValue);
						endOut[i] = newValue;
					}
				} else if (end == 2) {
					float speedValue = Float.valueOf(this.endSpeeds[i].getIntChecked(Math.max(1, 128 / arrayCount))) * shift / 4f;
					float newValue = endValues[i].getFloatChecked(1) - speedValue;
					// A falling end value never goes below the target, and groundLevel is not
					// applied in this direction.
					if (i == 0) newValue = Math.max(newValue, limit);
					if (this.finished[i].getBooleanChecked(Math.max(1, 32 / arrayCount)) && limit > newValue) {
						endValues[i].setFloatValue(limit);
						endOut[i] = limit;
					} else {
						endValues[i].setFloatValue(newValue);
						endOut[i] = newValue;
					}
				}

				// Stops the slot once finished is on and both caller values equal the slot's own
				// startValues and endValues entries, compared with Float.equals. For slot 0 that
				// happens when its end value has reached the stored target and its start value
				// matches the stored start.
				if (this.finished[i].getBooleanChecked(Math.max(1, 32 / arrayCount))) {
					float startValue = this.startValues[i].getFloatChecked(1);
					if (Float.valueOf(this.endValues[i].getFloatChecked(1)).equals(endValues[i].floatValue) && Float.valueOf(startValue)
							.equals(startValues[i].floatValue)) {
						moving[i].checkType("boolean");
						moving[i].setBoolean(false);
					}
				}
			}
		}
	}

	/**
	 * Clears the paused flag of all animations.
	 */
	public void resetPaused() {
		// Covers only indices below activeCount.
		for (int i = 0; i < activeCount; i++)
			resetPausedAt(i);
	}

	/**
	 * Clears the paused flag of the given single animation.
	 */
	public void resetPausedAt(int index) {
		paused[index] = false;
	}

	/**
	 * Sets the mode of animation 0 (0 land, 1 and 2 the directions launch stores) and stops it.
	 */
	public void setMode(int mode) {
		// update reads frameEnds[0] as the end direction of slot 0. Mode 0 matches neither branch,
		// so the end value stays put even if the slot moves again.
		frameEnds[0].setInt(mode);
		stop(0);
	}

	/**
	 * Stops movement of the given animation.
	 */
	public void stop(int position) {
		// Only moving changes, while speeds, targets and finished keep their values.
		if (moving[position].boolValue)
			moving[position].setBoolean(false);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// count goes first because the Parcel constructor reads it before anything else to size
		// its arrays. Every later write must keep the order of the reads there.
		dest.writeInt(this.count);
		dest.writeInt(this.currentIndex);
		dest.writeInt(this.activeCount);
		dest.writeIntArray(durations);
		dest.writeIntArray(delays);
		dest.writeIntArray(repeats);
		// Each point group is split into separate x and y arrays, reusing the same scratch arrays.
		int[] xValues = new int[count];
		int[] yValues = new int[count];
		float[] xFValues = new float[count];
		float[] yFValues = new float[count];
		for (int i = 0; i < count; i++) {
			xValues[i] = startPoints[i].x;
			yValues[i] = startPoints[i].y;
		}
		dest.writeIntArray(xValues);
		dest.writeIntArray(yValues);
		for (int i = 0; i < count; i++) {
			xValues[i] = endPoints[i].x;
			yValues[i] = endPoints[i].y;
		}
		dest.writeIntArray(xValues);
		dest.writeIntArray(yValues);
		for (int i = 0; i < count; i++) {
			xValues[i] = controlPoints1[i].x;
			yValues[i] = controlPoints1[i].y;
		}
		dest.writeIntArray(xValues);
		dest.writeIntArray(yValues);
		for (int i = 0; i < count; i++) {
			xValues[i] = controlPoints2[i].x;
			yValues[i] = controlPoints2[i].y;
		}
		dest.writeIntArray(xValues);
		dest.writeIntArray(yValues);
		for (int i = 0; i < count; i++) {
			xValues[i] = targetPoints1[i].x;
			yValues[i] = targetPoints1[i].y;
		}
		dest.writeIntArray(xValues);
		dest.writeIntArray(yValues);
		for (int i = 0; i < count; i++) {
			xValues[i] = targetPoints2[i].x;
			yValues[i] = targetPoints2[i].y;
		}
		dest.writeIntArray(xValues);
		dest.writeIntArray(yValues);
		for (int i = 0; i < count; i++) {
			xFValues[i] = positions[i].x;
			yFValues[i] = positions[i].y;
		}
		dest.writeFloatArray(xFValues);
		dest.writeFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			xFValues[i] = velocities[i].x;
			yFValues[i] = velocities[i].y;
		}
		dest.writeFloatArray(xFValues);
		dest.writeFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			xFValues[i] = accelerations[i].x;
			yFValues[i] = accelerations[i].y;
		}
		dest.writeFloatArray(xFValues);
		dest.writeFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			xFValues[i] = startOffsets[i].x;
			yFValues[i] = startOffsets[i].y;
		}
		dest.writeFloatArray(xFValues);
		dest.writeFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			xFValues[i] = offsets[i].x;
			yFValues[i] = offsets[i].y;
		}
		dest.writeFloatArray(xFValues);
		dest.writeFloatArray(yFValues);
		for (int i = 0; i < count; i++) {
			xFValues[i] = endOffsets[i].x;
			yFValues[i] = endOffsets[i].y;
		}
		dest.writeFloatArray(xFValues);
		dest.writeFloatArray(yFValues);
		dest.writeBooleanArray(visible);
		dest.writeBooleanArray(looping);
		dest.writeBooleanArray(active);
		dest.writeBooleanArray(paused);
		dest.writeBooleanArray(reversed);
		dest.writeBooleanArray(done);

		boolean bools[] = new boolean[MAX_ANIMATIONS];
		int[] from = new int[MAX_ANIMATIONS];
		int[] to = new int[MAX_ANIMATIONS];
		float[] factors0 = new float[MAX_ANIMATIONS];
		float[] factors1 = new float[MAX_ANIMATIONS];

		// Per-slot values are copied out through the accessor calls with argument 1 into
		// fixed-length arrays, then written as start and end pairs.
		for (int i = 0; i < MAX_ANIMATIONS; i++) {
			from[i] = frameStarts[i].getInt(1);
			to[i] = frameEnds[i].getInt(1);
		}
		dest.writeIntArray(from);
		dest.writeIntArray(to);

		for (int i = 0; i < MAX_ANIMATIONS; i++) {
			from[i] = startSpeeds[i].getInt(1);
			to[i] = endSpeeds[i].getInt(1);
		}
		dest.writeIntArray(from);
		dest.writeIntArray(to);

		for (int i = 0; i < MAX_ANIMATIONS; i++) {
			factors0[i] = startValues[i].getFloat(1);
			factors1[i] = endValues[i].getFloat(1);
		}
		dest.writeFloatArray(factors0);
		dest.writeFloatArray(factors1);
		dest.writeIntArray(intValues);

		for (int i = 0; i < MAX_ANIMATIONS; i++)
			bools[i] = moving[i].getBoolean(1);
		dest.writeBooleanArray(bools);
		for (int i = 0; i < MAX_ANIMATIONS; i++)
			bools[i] = finished[i].getBoolean(1);
		dest.writeBooleanArray(bools);
		// this.flags is needed because the parameter flags shadows the field.
		dest.writeBooleanArray(this.flags);
		// Written last, matching the final readFloat in the Parcel constructor.
		dest.writeFloat(groundLevel.getFloat(1));
	}

}
