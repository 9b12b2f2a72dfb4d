/*
 * Moves and fades up to capacity particle emitters frame by frame, keeping each emitter's state in
 * parallel arrays indexed by the value emitter.getCount() returns. The begin methods record a
 * destination, duration or alpha target for one slot. All of them except beginSnap then hand off
 * to applyState, which clears that slot's completion flags and marks it running. Each animate call
 * walks slots 0 to count-1, advances each slot according to states[i], pushes the new position and
 * alpha to the emitter, and calls finish once every stepsDone flag is true again. The whole state
 * can be written to an Android Parcel and rebuilt from one, and both directions must handle fields
 * in the same order.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class EmitterAnimator implements Parcelable {
    /**
     * Per-slot value fed to toPixels in modes 1 and 4. Half of it, rounded and converted by
     * DensityUtil.toPx, becomes the base step per frame. It defaults to 70.
     */
    int[] durations;
    /**
     * Per-slot value fed to toPixels in mode 2, playing the role durations plays in modes 1 and 4.
     */
    int[] rates;
    /**
     * Signed alpha increment per frame, scaled by 1/255 in animate. beginFade makes it negative
     * when the target is below the current alpha.
     */
    int[] alphaSteps;
    // animation mode per emitter: 0, 1, 2 or 4; stepsDone[i][mode] marks that mode as complete
    int[] states;
    /**
     * Length of every per-slot array. count must never exceed it, or the loops in animate,
     * resetAll and markAllNeedsLayout index past the arrays.
     */
    int capacity;
    /**
     * Slot last touched by a begin method. It is overwritten on each call and is only meaningful
     * just after one.
     */
    int currentIndex = 0;
    /**
     * Number of slots animate, resetAll and markAllNeedsLayout process. It starts at 0 and changes
     * only through setCount or a Parcel.
     */
    int count = 0;
    // direction codes per axis: 1 or 2 while moving, 3 once settled
    Point[] moveDirections;
    /**
     * Mode 4 direction per axis: 1 increases the coordinate, 2 decreases it, and any other value
     * leaves that axis still.
     */
    Point[] targetDirections;
    /**
     * Mode 2 destination that floatPositions converges to.
     */
    Point[] restPositions;
    /**
     * Current position in mode 2, kept as floats so sub-pixel steps accumulate between frames.
     */
    PointF[] floatPositions;
    PointF[] startPositions;
    /**
     * Destination for modes 1 and 4. Mode 1 stops here, and mode 4 clamps to it when hasOrigin is
     * set.
     */
    PointF[] originPositions;
    /**
     * Remaining distance per axis in mode 1. It is recomputed as |position - origin| when
     * needsLayout is set and shrinks by one step per frame.
     */
    PointF[] travelDistances;
    /**
     * Mode 2 per-axis rate, (rest - pivot) / 10000. It is multiplied by the frame step and set to
     * 0 once that axis is within 3 of rest.
     */
    PointF[] velocities;
    /**
     * Current position used in modes 0, 1 and 4.
     */
    PointF[] positions;
    /**
     * Integer snapshot of floatPositions taken when mode 2 starts. It is used only to derive
     * velocities.
     */
    Point[] pivots;
    Point[] anchors;
    Point[] offsets;
    boolean[] running;
    boolean[] autoReverse;
    boolean[] looping;
    boolean[] alphaEnabled;
    /**
     * When true, mode 4 clamps at originPositions and animate can mark step 4 complete on reaching
     * it.
     */
    boolean[] hasOrigin;
    boolean[] pendingUpdate;
    /**
     * Tells mode 1 to recompute travel distances and directions on the next frame, after the start
     * position has changed.
     */
    boolean[] needsLayout;
    /**
     * Eight completion flags per slot. isFinished needs all of them true. In this class only
     * indices 1, 2, 4 and 5 are ever cleared, so the other four stay true.
     */
    boolean[][] stepsDone;
    /**
     * Alpha on a 0 to 255 scale, defaulting to 255. It is moved toward targetAlpha by alphaSteps
     * each frame while alphaEnabled is set.
     */
    float[] currentAlpha;
    float[] targetAlpha;
    /**
     * The arrays from here down have a fixed length of 10, independent of capacity. The Parcel
     * code relies on that length for its temporary buffers.
     */
    Point[] fixedPoints = new Point[10];
    PointF[] fixedFloats = new PointF[10];
    Point[] fixedTargets = new Point[10];
    int[] types = new int[10];
    boolean[] visibleFlags = new boolean[10];
    boolean[] lockedFlags = new boolean[10];
    boolean[] skipFlags = new boolean[10];
    PointF[] fixedSpeeds = new PointF[10];
    float[] scales = new float[10];
    PointF[] fixedOffsets = new PointF[10];

    /**
     * Allocates every per-slot array at capacity and fills each slot with zeroed points, duration
     * 70, full alpha and all completion flags set, so a fresh slot counts as finished and idle.
     */
    public EmitterAnimator(int capacity) {
        this.capacity = capacity;
        durations = new int[this.capacity];
        rates = new int[this.capacity];
        alphaSteps = new int[this.capacity];
        states = new int[this.capacity];
        moveDirections = new Point[this.capacity];
        targetDirections = new Point[this.capacity];
        startPositions = new PointF[this.capacity];
        travelDistances = new PointF[this.capacity];
        velocities = new PointF[this.capacity];
        pivots = new Point[this.capacity];
        anchors = new Point[this.capacity];
        restPositions = new Point[this.capacity];
        offsets = new Point[this.capacity];
        originPositions = new PointF[this.capacity];
        positions = new PointF[this.capacity];
        floatPositions = new PointF[this.capacity];
        hasOrigin = new boolean[this.capacity];
        pendingUpdate = new boolean[this.capacity];
        needsLayout = new boolean[this.capacity];
        running = new boolean[this.capacity];
        autoReverse = new boolean[this.capacity];
        looping = new boolean[this.capacity];
        alphaEnabled = new boolean[this.capacity];
        stepsDone = new boolean[this.capacity][8];
        currentAlpha = new float[this.capacity];
        targetAlpha = new float[this.capacity];
        // The Point and PointF objects are created once here and mutated in place afterwards. The
        // Parcel constructor depends on that, because it writes into them instead of replacing
        // them.
        for(int i = 0; i < capacity; i++) {
            this.autoReverse[i] = false;
            this.looping[i] = false;
            this.moveDirections[i] = new Point(0, 0);
            this.startPositions[i] = new PointF(0, 0);
            this.travelDistances[i] = new PointF(0, 0);
            this.velocities[i] = new PointF(0, 0);
            this.pivots[i] = new Point(0, 0);
            this.anchors[i] = new Point(0, 0);
            this.restPositions[i] = new Point(0, 0);
            this.offsets[i] = new Point(0, 0);
            this.targetDirections[i] = new Point(0, 0);
            this.originPositions[i] = new PointF(0, 0);
            this.positions[i] = new PointF(0, 0);
            this.floatPositions[i] = new PointF(0,0);
            this.durations[i] = 70;
            this.alphaEnabled[i] = false;
            // All eight flags start true, so isFinished reports true until a begin method clears
            // the flags for the steps it starts.
            for (int j = 0; j < stepsDone[0].length; j++) {
                stepsDone[i][j] = true;
            }
            this.currentAlpha[i] = 255f;
            this.targetAlpha[i] = 255f;
        }
        for(int i = 0; i < fixedTargets.length; i++) {
            this.fixedPoints[i] = new Point(0, 0);
            this.fixedTargets[i] = new Point(0, 0);
            this.fixedSpeeds[i] = new PointF(0, 0);
            this.fixedOffsets[i] = new PointF(0, 0);
            this.fixedFloats[i] = new PointF(0, 0);
        }

        // count is still 0 at this point, so both calls reach no slot. They only take effect for
        // slots after setCount raises count.
        resetAll();
        markAllNeedsLayout();
        Log.v("EmitterAnimator constructor called", "true");
    }

    /**
     * Rebuilds an animator in exactly the order writeToParcel wrote it. The leading int is the
     * capacity, and this(...) uses it to size the arrays so each array read below matches the
     * length written. Fields not read here, such as stepsDone, alphaEnabled and the alpha values,
     * keep the defaults set by this(...).
     */
    public EmitterAnimator(Parcel in) {
        this(in.readInt());
        currentIndex = in.readInt();
        count = in.readInt();
        in.readIntArray(durations);
        in.readIntArray(rates);
        in.readIntArray(alphaSteps);
        in.readIntArray(states);
        final int ARRAY_CAPACITY = capacity;
        int[] tempIntX = new int[ARRAY_CAPACITY];
        int[] tempIntY = new int[ARRAY_CAPACITY];
        float[] tempFloatX = new float[ARRAY_CAPACITY];
        float[] tempFloatY = new float[ARRAY_CAPACITY];
        // Each Point or PointF array arrives as two arrays, all x values then all y values. They
        // are copied into the objects the constructor already allocated.
        in.readIntArray(tempIntX);
        in.readIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            moveDirections[i].x = tempIntX[i];
            moveDirections[i].y = tempIntY[i];
        }
        in.readIntArray(tempIntX);
        in.readIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            targetDirections[i].x = tempIntX[i];
            targetDirections[i].y = tempIntY[i];
        }
        in.readIntArray(tempIntX);
        in.readIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            pivots[i].x = tempIntX[i];
            pivots[i].y = tempIntY[i];
        }
        in.readIntArray(tempIntX);
        in.readIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            anchors[i].x = tempIntX[i];
            anchors[i].y = tempIntY[i];
        }
        in.readIntArray(tempIntX);
        in.readIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            restPositions[i].x = tempIntX[i];
            restPositions[i].y = tempIntY[i];
        }
        in.readIntArray(tempIntX);
        in.readIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            offsets[i].x = tempIntX[i];
            offsets[i].y = tempIntY[i];
        }
        in.readFloatArray(tempFloatX);
        in.readFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            startPositions[i].x = tempFloatX[i];
            startPositions[i].y = tempFloatY[i];
        }
        in.readFloatArray(tempFloatX);
        in.readFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            travelDistances[i].x = tempFloatX[i];
            travelDistances[i].y = tempFloatY[i];
        }
        in.readFloatArray(tempFloatX);
        in.readFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            velocities[i].x = tempFloatX[i];
            velocities[i].y = tempFloatY[i];
        }
        in.readFloatArray(tempFloatX);
        in.readFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            originPositions[i].x = tempFloatX[i];
            originPositions[i].y = tempFloatY[i];
        }
        in.readFloatArray(tempFloatX);
        in.readFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            positions[i].x = tempFloatX[i];
            positions[i].y = tempFloatY[i];
        }
        in.readFloatArray(tempFloatX);
        in.readFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            floatPositions[i].x = tempFloatX[i];
            floatPositions[i].y = tempFloatY[i];
        }
        in.readBooleanArray(hasOrigin);
        in.readBooleanArray(pendingUpdate);
        in.readBooleanArray(needsLayout);
        in.readBooleanArray(running);
        in.readBooleanArray(autoReverse);
        in.readBooleanArray(looping);
        // These buffers are sized 10 to match the fixed-length arrays, not capacity.
        int[] tempIntX10 = new int[10];
        int[] tempIntY10 = new int[10];
        float[] tempFloatX10 = new float[10];
        float[] tempFloatY10 = new float[10];
        in.readIntArray(tempIntX10);
        in.readIntArray(tempIntY10);
        for(int i = 0; i < 10; i++) {
            fixedPoints[i].x = tempIntX10[i];
            fixedPoints[i].y = tempIntY10[i];
        }
        in.readIntArray(tempIntX10);
        in.readIntArray(tempIntY10);
        for(int i = 0; i < 10; i++) {
            fixedTargets[i].x = tempIntX10[i];
            fixedTargets[i].y = tempIntY10[i];
        }
        in.readFloatArray(tempFloatX10);
        in.readFloatArray(tempFloatY10);
        for(int i = 0; i < 10; i++) {
            fixedFloats[i].x = tempFloatX10[i];
            fixedFloats[i].y = tempFloatY10[i];
        }
        in.readFloatArray(tempFloatX10);
        in.readFloatArray(tempFloatY10);
        for(int i = 0; i < 10; i++) {
            fixedSpeeds[i].x = tempFloatX10[i];
            fixedSpeeds[i].y = tempFloatY10[i];
        }
        in.readFloatArray(tempFloatX10);
        in.readFloatArray(tempFloatY10);
        for(int i = 0; i < 10; i++) {
            fixedOffsets[i].x = tempFloatX10[i];
            fixedOffsets[i].y = tempFloatY10[i];
        }
        in.readIntArray(types);
        in.readBooleanArray(visibleFlags);
        in.readBooleanArray(lockedFlags);
        in.readBooleanArray(skipFlags);
        in.readFloatArray(scales);
    }

    /**
     * Halves the value, rounds it to an int and converts it with DensityUtil.toPx. For example, a
     * duration of 75 becomes 37.5, rounds to 38 and is converted as toPx(38).
     */
    private float toPixels(float velocity) {
        float pixels = (velocity / 2);
        return DensityUtil.toPx(Math.round(pixels));
    }

    /**
     * Forces mode 1 to recompute travel distances and directions for every active slot on its next
     * frame.
     */
    public void markAllNeedsLayout() {
        for(int i = 0; i < count; i++) {
            needsLayout[i] = true;
        }
    }

    public void setDuration(int emitterIndex, int durationMillis) {
        durations[emitterIndex] = durationMillis;
    }

    public void setAutoReverse(int emitterIndex, boolean autoReverse) {
        this.autoReverse[emitterIndex] = autoReverse;
    }
    /**
     * Starts whatever mode states[] already holds for the emitter's slot. Mode 1 takes its start
     * from the emitter's origin and requests a layout. Mode 2 snapshots the float position as
     * pivot and sets velocities toward rest. Mode 4 chooses a direction per axis toward
     * originPositions. Only the mode's own completion flag is cleared, plus flag 5 if a fade is
     * active, and the slot is marked running.
     */
    void applyState(ParticleEmitter emitter) {
        currentIndex = emitter.getCount();
        if (states[currentIndex] == 1) {
            stepsDone[currentIndex][1] = false;
            startPositions[currentIndex].x = positions[currentIndex].x = emitter.getOriginX();
            startPositions[currentIndex].y = positions[currentIndex].y = emitter.getOriginY();
            needsLayout[currentIndex] = true;
        } else if (states[currentIndex] == 2) {
            stepsDone[currentIndex][2] = false;
            pivots[currentIndex].y = (int)floatPositions[currentIndex].y;
            pivots[currentIndex].x = (int)floatPositions[currentIndex].x;
            // Division by 10000 gives a fixed per-unit rate. With rest.x 500 and pivot.x 100,
            // velocity.x is 0.04, so a frame step of 20 moves 0.8 along x.
            velocities[currentIndex].x = ((restPositions[currentIndex].x - pivots[currentIndex].x)/ 10000f);
            velocities[currentIndex].y = ((restPositions[currentIndex].y - pivots[currentIndex].y)/ 10000f);
        } else if (states[currentIndex] == 4) {
            stepsDone[currentIndex][4] = false;
            startPositions[currentIndex].x = positions[currentIndex].x = emitter.getOriginX();
            startPositions[currentIndex].y = positions[currentIndex].y = emitter.getOriginY();
            // A direction of 0 means the caller wants that axis still, so it is left at 0.
            // Otherwise 1 is chosen when the target is above the current position, which animate
            // turns into an increasing coordinate, and 2 is chosen otherwise.
            if(targetDirections[currentIndex].x != 0) {
                if (originPositions[currentIndex].x > positions[currentIndex].x)
                    this.targetDirections[currentIndex].x = 1;
                else
                    this.targetDirections[currentIndex].x = 2;
            }
            if(targetDirections[currentIndex].y != 0) {
                if (originPositions[currentIndex].y > positions[currentIndex].y)
                    this.targetDirections[currentIndex].y = 1;
                else
                    this.targetDirections[currentIndex].y = 2;
            }
        }
        if(alphaEnabled[currentIndex])
            stepsDone[currentIndex][5] = false;
        pendingUpdate[currentIndex] = false;
        running[currentIndex] = true;
    }

    /**
     * Sets only the x destination. y is taken from the emitter's current origin, so only x
     * travels. The duration is stored before applyState so the first frame already uses it.
     */
    public void beginAtXWithDuration(ParticleEmitter emitter, float x, int duration) {
        currentIndex = emitter.getCount();
        hasOrigin[currentIndex] = true;
        originPositions[currentIndex].x = x;
        originPositions[currentIndex].y = emitter.getOriginY();
        durations[currentIndex] = duration;
        applyState(emitter);
    }

    /**
     * Same as beginAtXWithDuration but keeps the slot's existing duration.
     */
    public void beginAtX(ParticleEmitter emitter, float x) {
        currentIndex = emitter.getCount();
        hasOrigin[currentIndex] = true;
        originPositions[currentIndex].x = x;
        originPositions[currentIndex].y = emitter.getOriginY();
        applyState(emitter);
    }

    /**
     * Begins a fade from the emitter's current alpha to the given alpha, moving step/255 per frame
     * at 100 percent speed. For a fade down, the sign of step is flipped, so callers pass a
     * positive step either way.
     */
    public void beginFade(ParticleEmitter emitter, int alpha, int step) {
        currentIndex = emitter.getCount();
        currentAlpha[currentIndex] = emitter.alpha;
        targetAlpha[currentIndex] = alpha;
        alphaEnabled[currentIndex] = true;
        alphaSteps[currentIndex] = step;
        if(targetAlpha[currentIndex] < currentAlpha[currentIndex])
            alphaSteps[currentIndex] *= -1;
        applyState(emitter);
    }

    /**
     * Starts mode 4 directly, without applyState, so the caller's direction codes are used as
     * given rather than derived from originPositions. hasOrigin is not set here, so clamping only
     * happens if an earlier begin call set it.
     */
    public void beginSnap(ParticleEmitter emitter, int directionX, int directionY, int duration) {
        currentIndex = emitter.getCount();
        states[currentIndex] = 4;
        stepsDone[currentIndex][4] = false;
        targetDirections[currentIndex].x = directionX;
        targetDirections[currentIndex].y = directionY;
        durations[currentIndex] = duration;
        positions[currentIndex].x = emitter.getOriginX();
        positions[currentIndex].y = emitter.getOriginY();
        running[currentIndex] = true;
    }

    /**
     * Advances every slot below count by one frame. percentSpeed 100 gives a multiplier of 1, and
     * 50 halves each step. Null emitters are skipped. Position updates run per mode, then the
     * fade, then the result is pushed to the emitter and completion is checked.
     */
    public synchronized void animate(ParticleEmitter[] emitters, float percentSpeed) {
        final float fps = 100f;
        float userMultiplier = percentSpeed / fps;
        for(int i = 0; i < count; i++) {
            if(emitters[i] == null)
                continue;
            if(states[i] == 1) {
                if(running[i]) {
                    float millisecondsNeeded = (float)durations[i];
                    float velocity = toPixels(millisecondsNeeded);
                    float movementMultiplier = velocity * userMultiplier;
                    if(needsLayout[i]) {
                        // Every branch of this case split computes |position - origin| for its
                        // axis. For example, origin -20 and position 30 gives 30 + 20 = 50.
                        if (originPositions[i].x >= 0) {
                            if (positions[i].x >= 0)
                                travelDistances[i].x = Math.abs(positions[i].x - originPositions[i].x);
                            else if (positions[i].x < 0)
                                travelDistances[i].x = Math.abs(positions[i].x) + originPositions[i].x;
                        } else if (originPositions[i].x < 0) {
                            if (positions[i].x >= 0)
                                travelDistances[i].x = positions[i].x + Math.abs(originPositions[i].x);
                            else if (positions[i].x < 0)
                                travelDistances[i].x = Math.abs(Math.abs(positions[i].x) - Math.abs(originPositions[i].x));
                        }
                        if (originPositions[i].y >= 0) {
                            if (positions[i].y >= 0)
                                travelDistances[i].y = Math.abs(positions[i].y - originPositions[i].y);
                            else if (positions[i].y < 0)
                                travelDistances[i].y = Math.abs(positions[i].y) + originPositions[i].y;
                        } else if (originPositions[i].y < 0) {
                            if (positions[i].y >= 0)
                                travelDistances[i].y = positions[i].y + Math.abs(originPositions[i].y);
                            else if (positions[i].y < 0)
                                travelDistances[i].y = Math.abs(Math.abs(positions[i].y) - Math.abs(originPositions[i].y));
                        }

                        // An axis farther than 14 from the target moves: code 1 when it is above
                        // the target, so it is decreased, and code 2 when it is below, so it is
                        // increased. An axis within 14 gets code 3 and is snapped to the target on
                        // the next step.
                        if (positions[i].x > originPositions[i].x && travelDistances[i].x > 14)
                            moveDirections[i].x = 1;
                        else if (positions[i].x < originPositions[i].x && travelDistances[i].x > 14)
                            moveDirections[i].x = 2;
                        else
                            moveDirections[i].x = 3;

                        if (positions[i].y > originPositions[i].y && travelDistances[i].y > 14)
                            moveDirections[i].y = 1;
                        else if (positions[i].y < originPositions[i].y && travelDistances[i].y > 14)
                            moveDirections[i].y = 2;
                        else
                            moveDirections[i].y = 3;
                        needsLayout[i] = false;
                    }
                    // Once both remaining distances drop to 0 or below, movement stops. A step
                    // larger than the distance left can drive a distance negative and push the
                    // position past the target until the axis switches to code 3.
                    if (travelDistances[i].x > 0 || travelDistances[i].y > 0) {
                        if (moveDirections[i].x == 1) {
                            travelDistances[i].x -= movementMultiplier;
                            positions[i].x -= movementMultiplier;
                        } else if (moveDirections[i].x == 2) {
                            travelDistances[i].x -= movementMultiplier;
                            positions[i].x += movementMultiplier;
                        } else if (moveDirections[i].x == 3) {
                            travelDistances[i].x = 0;
                            positions[i].x = originPositions[i].x;
                        }
                        if (moveDirections[i].y == 1) {
                            travelDistances[i].y -= movementMultiplier;
                            positions[i].y -= movementMultiplier;
                        } else if (moveDirections[i].y == 2) {
                            travelDistances[i].y -= movementMultiplier;
                            positions[i].y += movementMultiplier;
                        } else if (moveDirections[i].y == 3) {
                            travelDistances[i].y = 0;
                            positions[i].y = originPositions[i].y;
                        }
                        // With looping set, a slot whose axes have both settled ends immediately
                        // through finish, regardless of the other completion flags.
                        if (moveDirections[i].y == 3 && moveDirections[i].x == 3 && (looping[i]))
                            finish(i);
                        // The snap threshold is re-checked after each step, so the last stretch of
                        // 14 or less is covered by a jump to the target on the next frame instead
                        // of by partial steps.
                        if (travelDistances[i].x <= 14)
                            moveDirections[i].x = 3;
                        if (travelDistances[i].y <= 14)
                            moveDirections[i].y = 3;
                    } else if (looping[i]){
                        travelDistances[i].x = 0;
                        travelDistances[i].y = 0;
                        positions[i].x = originPositions[i].x;
                        positions[i].y = originPositions[i].y;
                        stepsDone[i][1] = true;
                    }
                }
            } else if(states[i] == 2) {
                if(running[i]) {
                    float rateAsMilliseconds = (float) rates[i];
                    float velocity = toPixels(rateAsMilliseconds);
                    float movementMultiplier = velocity * userMultiplier;

                    // If a whole step would reach or pass rest on an axis, that axis lands exactly
                    // on rest, so it never overshoots.
                    if (Math.abs(velocities[i].x*movementMultiplier) >= Math.abs(restPositions[i].x - floatPositions[i].x))
                        floatPositions[i].x = restPositions[i].x;
                    else
                        floatPositions[i].x += velocities[i].x*movementMultiplier;
                    if (Math.abs(velocities[i].y*movementMultiplier) >= Math.abs(restPositions[i].y - floatPositions[i].y))
                        floatPositions[i].y = restPositions[i].y;
                    else
                        floatPositions[i].y += velocities[i].y*movementMultiplier;

                    float currentX = Math.abs(floatPositions[i].x - restPositions[i].x);
                    float currentY = Math.abs(floatPositions[i].y - restPositions[i].y);

                    // Within 3 units of rest the axis stops moving. Its position keeps its
                    // remaining offset unless looping is set, in which case it is snapped below.
                    if (currentX < 3)
                        velocities[i].x = 0;
                    if (currentY < 3)
                        velocities[i].y = 0;

                    if(looping[i] && (currentX < 3 && currentY < 3)) {
                        floatPositions[i].x = restPositions[i].x;
                        floatPositions[i].y = restPositions[i].y;
                        stepsDone[i][2] = true;
                    }
                }
            } else if(states[i] == 4) {
                if(running[i]) {
                    float millisecondsNeeded = (float)durations[i];
                    float velocity = toPixels(millisecondsNeeded);
                    float movementMultiplier = velocity * userMultiplier;
                    // Code 1 moves the axis up and code 2 moves it down, each by one step per
                    // frame. With hasOrigin set, each direction is clamped so it cannot pass
                    // originPositions.
                    if (targetDirections[i].x == 1) {
                        positions[i].x += movementMultiplier;
                        if(hasOrigin[i] && originPositions[i].x < positions[i].x)
                            positions[i].x = originPositions[i].x;
                    }
                    else if (targetDirections[i].x == 2) {
                        positions[i].x -= movementMultiplier;
                        if(hasOrigin[i] && originPositions[i].x > positions[i].x)
                            positions[i].x = originPositions[i].x;
                    }
                    if (targetDirections[i].y == 1) {
                        positions[i].y += movementMultiplier;
                        if(hasOrigin[i] && originPositions[i].y < positions[i].y)
                            positions[i].y = originPositions[i].y;
                    }
                    else if (targetDirections[i].y == 2){
                        positions[i].y -= movementMultiplier;
                        if(hasOrigin[i] && originPositions[i].y > positions[i].y)
                            positions[i].y = originPositions[i].y;
                    } else
                        emitters[i].setActive(true);
                }
            }
            if(alphaEnabled[i]) {
                if(running[i]) {
                    // For example, alphaSteps 51 at 100 percent speed adds 0.2 per frame. When the
                    // value reaches or passes the target, it is pinned to the target and flag 5 is
                    // set. A step of 0 satisfies neither test, so flag 5 then stays cleared.
                    float fade = this.alphaSteps[i] / 255f;
                    currentAlpha[i] = currentAlpha[i] + (fade * userMultiplier);
                    if((this.alphaSteps[i] < 0 && currentAlpha[i] <= targetAlpha[i]) || (this.alphaSteps[i] > 0 && currentAlpha[i] >= targetAlpha[i])) {
                        currentAlpha[i] = targetAlpha[i];
                        stepsDone[i][5] = true;
                    }
                }
            }
            if(running[i]) {
                if (states[i] == 1) {
                    // Modes 0, 1 and 2 send rounded integer coordinates. Mode 4 passes the raw
                    // floats.
                    emitters[i].moveToFollowing(Math.round(positions[i].x), Math.round(positions[i].y));
                } else if (states[i] == 2) {
                    emitters[i].moveToFollowing(Math.round(floatPositions[i].x), Math.round(floatPositions[i].y));
                } else if (states[i] == 4) {
                    emitters[i].moveToFollowing(positions[i].x, positions[i].y);
                } else if (states[i] == 0) {
                    emitters[i].moveToFollowing(Math.round(positions[i].x), Math.round(positions[i].y));
                }
                if (alphaEnabled[i])
                    emitters[i].setAlpha(currentAlpha[i]);
                // Float.equals compares bit patterns, so this needs an exact match. Mode 4 reaches
                // it through the clamp, and mode 1 through the snap to origin.
                if (hasOrigin[i] && Float.valueOf(originPositions[i].y).equals(positions[i].y) && Float.valueOf(originPositions[i].x).equals(positions[i].x))
                    stepsDone[i][4] = true;
                if (isFinished(i))
                    finish(i);
            }
        }
    }

    /**
     * True only when all eight completion flags of the slot are set. Untouched slots report true
     * because of the constructor defaults.
     */
    public boolean isFinished(int emitterIndex) {
        for(int i = 0; i < stepsDone[emitterIndex].length; i++) {
            if(!stepsDone[emitterIndex][i])
                return false;
        }
        return true;
    }

    /**
     * Finishes every slot below count. Slots at or above count are left as they are.
     */
    public void resetAll() {
        for(int i = 0; i < count; i++) {
            finish(i);
        }
    }
    /**
     * Sets how many slots are processed per frame. The value must not exceed capacity or the
     * length of the emitter array passed to animate.
     */
    public void setCount(int newCount) {
        count = newCount;
    }

    /**
     * Sets only the y destination and takes x from the emitter's current origin, then starts the
     * slot's current mode.
     */
    public void beginAtY(ParticleEmitter emitter, float y) {
        currentIndex = emitter.getCount();
        hasOrigin[currentIndex] = true;
        originPositions[currentIndex].y = y;
        originPositions[currentIndex].x = emitter.getOriginX();
        applyState(emitter);
    }

    public void stop(int emitterIndex) {
        finish(emitterIndex);
    }

    /**
     * Stops the slot and sets every completion flag. Positions and alpha are left where they are,
     * so the emitter stays at its last pushed state.
     */
    public void finish(int emitterIndex) {
        running[emitterIndex] = false;
        for (int i = 0; i < stepsDone[0].length; i++) {
            stepsDone[emitterIndex][i] = true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(capacity);
        out.writeInt(currentIndex);
        out.writeInt(count);
        out.writeIntArray(durations);
        out.writeIntArray(rates);
        out.writeIntArray(alphaSteps);
        out.writeIntArray(states);
        final int ARRAY_CAPACITY = capacity;
        int[] tempIntX = new int[ARRAY_CAPACITY];
        int[] tempIntY = new int[ARRAY_CAPACITY];
        float[] tempFloatX = new float[ARRAY_CAPACITY];
        float[] tempFloatY = new float[ARRAY_CAPACITY];
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempIntX[i] = moveDirections[i].x;
            tempIntY[i] = moveDirections[i].y;
        }
        out.writeIntArray(tempIntX);
        out.writeIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempIntX[i] = targetDirections[i].x;
            tempIntY[i] = targetDirections[i].y;
        }
        out.writeIntArray(tempIntX);
        out.writeIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempIntX[i] = pivots[i].x;
            tempIntY[i] = pivots[i].y;
        }
        out.writeIntArray(tempIntX);
        out.writeIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempIntX[i] = anchors[i].x;
            tempIntY[i] = anchors[i].y;
        }
        out.writeIntArray(tempIntX);
        out.writeIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempIntX[i] = restPositions[i].x;
            tempIntY[i] = restPositions[i].y;
        }
        out.writeIntArray(tempIntX);
        out.writeIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempIntX[i] = offsets[i].x;
            tempIntY[i] = offsets[i].y;
        }
        out.writeIntArray(tempIntX);
        out.writeIntArray(tempIntY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempFloatX[i] = startPositions[i].x;
            tempFloatY[i] = startPositions[i].y;
        }
        out.writeFloatArray(tempFloatX);
        out.writeFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempFloatX[i] = travelDistances[i].x;
            tempFloatY[i] = travelDistances[i].y;
        }
        out.writeFloatArray(tempFloatX);
        out.writeFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempFloatX[i] = velocities[i].x;
            tempFloatY[i] = velocities[i].y;
        }
        out.writeFloatArray(tempFloatX);
        out.writeFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempFloatX[i] = originPositions[i].x;
            tempFloatY[i] = originPositions[i].y;
        }
        out.writeFloatArray(tempFloatX);
        out.writeFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempFloatX[i] = positions[i].x;
            tempFloatY[i] = positions[i].y;
        }
        out.writeFloatArray(tempFloatX);
        out.writeFloatArray(tempFloatY);
        for(int i = 0; i < ARRAY_CAPACITY; i++) {
            tempFloatX[i] = floatPositions[i].x;
            tempFloatY[i] = floatPositions[i].y;
        }
        out.writeFloatArray(tempFloatX);
        out.writeFloatArray(tempFloatY);
        // The boolean arrays are written whole, in the same order the Parcel constructor reads
        // them back.
        out.writeBooleanArray(hasOrigin);
        out.writeBooleanArray(pendingUpdate);
        out.writeBooleanArray(needsLayout);
        out.writeBooleanArray(running);
        out.writeBooleanArray(autoReverse);
        out.writeBooleanArray(looping);
        // The fixed-length arrays are written with buffers of 10, matching their fixed size.
        int[] tempIntX10 = new int[10];
        int[] tempIntY10 = new int[10];
        float[] tempFloatX10 = new float[10];
        float[] tempFloatY10 = new float[10];
        for(int i = 0; i < 10; i++) {
            tempIntX10[i] = fixedPoints[i].x;
            tempIntY10[i] = fixedPoints[i].y;
        }
        out.writeIntArray(tempIntX10);
        out.writeIntArray(tempIntY10);
        for(int i = 0; i < 10; i++) {
            tempIntX10[i] = fixedTargets[i].x;
            tempIntY10[i] = fixedTargets[i].y;
        }
        out.writeIntArray(tempIntX10);
        out.writeIntArray(tempIntY10);
        for(int i = 0; i < 10; i++) {
            tempFloatX10[i] = fixedFloats[i].x;
            tempFloatY10[i] = fixedFloats[i].y;
        }
        out.writeFloatArray(tempFloatX10);
        out.writeFloatArray(tempFloatY10);
        for(int i = 0; i < 10; i++) {
            tempFloatX10[i] = fixedSpeeds[i].x;
            tempFloatY10[i] = fixedSpeeds[i].y;
        }
        out.writeFloatArray(tempFloatX10);
        out.writeFloatArray(tempFloatY10);
        for(int i = 0; i < 10; i++) {
            tempFloatX10[i] = fixedOffsets[i].x;
            tempFloatY10[i] = fixedOffsets[i].y;
        }
        out.writeFloatArray(tempFloatX10);
        out.writeFloatArray(tempFloatY10);
        out.writeIntArray(types);
        out.writeBooleanArray(visibleFlags);
        out.writeBooleanArray(lockedFlags);
        out.writeBooleanArray(skipFlags);
        out.writeFloatArray(scales);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<EmitterAnimator> CREATOR = new ParcelCreator2();
}
