/*
 * Advances one 2D moving object a frame at a time: position, velocity, rotation angle, scale and
 * age. Call configure first to set the start state and tuning values and mark the object alive.
 * setTarget can then give it a point to head for; this turns on targeting, and also seeking when
 * the curve type contains "Destination". Each update(delta) derives a desired velocity and seek
 * acceleration, limits turning, moves the object, tests its swept box against the target, and
 * advances angle, scale and age. hasLifeLeft compares age with the lifespan; after configure, only
 * a destroying hit clears alive.
 */
package com.melvirex.dragonoverseer;

import java.util.Random;

public class Mover
{
    public float accelerationScale;
    public float dragFactor;
    public float scaleInfluence;
    public float speedInfluence;
    public float maxSpeed;
    /**
     * At 360 or more, update skips the turn limit.
     */
    public float maxTurnDegrees;
    public float headingAngle;
    public float spinRate;
    public float lifeSpan;
    public float growthRate;
    public float jitter;
    public float scale;
    /**
     * The scale before jitter; update starts again from this value, so random jitter never builds
     * up across frames.
     */
    public float previousScale;
    public float age;
    public float angle;
    public boolean alignToHeading;
    public boolean seeking;
    /**
     * Set only by setTarget; it turns on desired-velocity updates and hit tests.
     */
    public boolean active;
    public boolean alive;
    public boolean paused;
    public boolean stopOnHit;
    public boolean destroyOnHit;
    public boolean hasBounds;
    public boolean followX;
    public boolean followY;
    public boolean snapToTarget;

    public Vector2 position = new Vector2();
    public Vector2 previousPosition = new Vector2();
    public Vector2 velocity = new Vector2();
    public Vector2 startVelocity = new Vector2();
    public Vector2 target = new Vector2();
    public Vector2 desiredVelocity = new Vector2();
    public Vector2 acceleration = new Vector2();
    public Vector2 targetSize = new Vector2();
    public Vector2 hitSize = new Vector2();
    public Vector2 scratch = new Vector2();
    public Vector2 bounds = new Vector2();
    private Random random = new Random();

    public Mover()
    {
        this.paused = false;
        this.active = false;
        this.alive = false;
        this.seeking = false;
        this.followX = true;
        this.followY = true;
        this.hasBounds = false;
        this.snapToTarget = false;
        this.stopOnHit = false;
        this.destroyOnHit = false;
    }

    private float randomBetween(float min, float max)
    {
        return min + this.random.nextFloat() * (max - min);
    }

    /**
     * The angle is in radians; OUT receives a unit-length vector.
     */
    private static void setDirectionFromAngle(double angle, Vector2 OUT) {
        float x = (float) Math.cos(angle);
        float y = (float) Math.sin(angle);
        OUT.set(x, y);
    }

    public void update(float delta)
    {
        this.scale = this.previousScale;

        // desiredVelocity is recomputed only while active; otherwise it keeps its last value.
        if (this.active)
        {
            if (followX && followY)
            {
                this.desiredVelocity.set(target.x - this.position.x, target.y - this.position.y);
            } else if (followX && !followY)
            {
                // When only one axis is followed, the other axis gets a fixed positive constant
                // instead of the target offset, and the X-only case mirrors this.
                this.desiredVelocity.set(target.x - this.position.x, 5.000001f);
            } else if (!followX && followY)
            {
                this.desiredVelocity.set(5.000001f, target.y - this.position.y);
            } else
            {
                this.desiredVelocity.set(0f, 0f);
            }

        }


        // Compute deceleration
        if (seeking)
        {

            // angle() is treated as radians, which matches the cos/sin here and the toDegrees call
            // below.
            setDirectionFromAngle(this.desiredVelocity.angle(), this.scratch);

            // The magnitude is accelerationScale times 1 + dragFactor*(100/distance - 1): with
            // dragFactor 0.5 this is 0.75x at distance 200, 1x at 100 and 1.5x at 50; the max
            // avoids dividing by zero at the target.
            this.acceleration.x = this.scratch.x * this.accelerationScale * (1f + (dragFactor) * ((100f / Math.max(0.00000001f, this.desiredVelocity.length()) - 1f)));
            this.acceleration.y = this.scratch.y * this.accelerationScale * (1f + (dragFactor) * ((100f / Math.max(0.00000001f, this.desiredVelocity.length()) - 1f)));
        }

        if (maxTurnDegrees < 360f)
        {
            // IEEEremainder wraps the heading difference into -π..π, so headings of 350° against
            // 10° differ by -20°, not 340°.
            double turnDiff = Math.IEEEremainder(this.velocity.angle() - this.desiredVelocity.angle(), 2.0 * Math.PI);
            if ((turnDiff > Math.toRadians(Math.abs(maxTurnDegrees))) || (turnDiff < -Math.toRadians(Math.abs(maxTurnDegrees))))
            {
                // send on a course for wanting to go maxTurnDegrees before actually being on that course

                setDirectionFromAngle(this.desiredVelocity.angle() + Math.toRadians(maxTurnDegrees), this.scratch);
                // scratch has unit length, so ratio equals the current speed and only the
                // direction changes, to the desired angle plus maxTurnDegrees.
                float ratio = velocity.length() / scratch.length();
                this.velocity.x = this.scratch.x * ratio;
                this.velocity.y = this.scratch.y * ratio;
            }
        }

        if (this.followX)
        {
            // The speed factor is 1 at maxSpeed and, with speedInfluence 1, 0.5 at half speed,
            // with a floor of 0.05; the scale factor is 1 + (1 - scale)*scaleInfluence, so scale
            // 0.5 with influence 1 gives 1.5.
            this.velocity.x = this.velocity.x + this.acceleration.x * delta * Math.max(0.05f, 1f+(this.speedInfluence*((Math.abs(this.velocity.length())/maxSpeed)-1f))) * (1f+(-1f*(scale-1f)) * this.scaleInfluence);
        }
        if (this.followY)
        {
            this.velocity.y = this.velocity.y + this.acceleration.y * delta * Math.max(0.05f, 1f+(this.speedInfluence*((Math.abs(this.velocity.length())/maxSpeed)-1f))) * (1f+(-1f*(scale-1f)) * this.scaleInfluence);
        }


        if (hasBounds)
        {
            // Bounds cap velocity in the direction of acceleration: with bounds.x 10 and positive
            // acceleration, 12 becomes 10; an axis with zero acceleration is never clamped.
            if ((acceleration.x < 0 && velocity.x < this.bounds.x) || (acceleration.x > 0 && velocity.x > this.bounds.x))
            {
                velocity.x = bounds.x;
            }
            if ((acceleration.y < 0 && velocity.y < this.bounds.y) || (acceleration.y > 0 && velocity.y > this.bounds.y))
            {
                velocity.y = bounds.y;
            }
        }


        position.x = this.position.x + this.velocity.x * delta;
        position.y = this.position.y + this.velocity.y * delta;



        if (active)
        {
            // The box covers the whole move since the last frame, so a fast mover that crosses the
            // target within one step still counts as a hit.
            float minX = Math.min(this.previousPosition.x, this.position.x);
            float maxX = Math.max(this.previousPosition.x, this.position.x);
            float minY = Math.min(this.previousPosition.y, this.position.y);
            float maxY = Math.max(this.previousPosition.y, this.position.y);

            // The half-size is the larger of hitSize*scale and half of targetSize: hitSize 10,
            // scale 2 and targetSize 30 give 20, a box from target-20 to target+20.
            float mLeft = this.target.x-Math.max(this.hitSize.x*this.scale,this.targetSize.x/2f);
            float mRight = this.target.x+Math.max(this.hitSize.x*this.scale,this.targetSize.x/2f);
            float mBottom = this.target.y-Math.max(this.hitSize.y*this.scale,this.targetSize.y/2f);
            float mTop = this.target.y+Math.max(this.hitSize.y*this.scale,this.targetSize.y/2f);


            if (minX < mRight && maxX > mLeft && minY < mTop && maxY > mBottom)
            {

                if (stopOnHit)
                {

                    // With snapToTarget the object goes back to last frame's position; otherwise
                    // it is placed on the target. Velocity is left unchanged either way.
                    if (this.snapToTarget)
                    {
                        this.position.x = this.previousPosition.x;
                        this.position.y = this.previousPosition.y;
                    }
                    else
                    {
                        this.position.x = this.target.x;
                        this.position.y = this.target.y;
                    }
                }

                if (destroyOnHit)
                {
                    this.alive = false;
                }

            }
        }

        // Saved after the hit test, so the next sweep starts from the corrected position.
        this.previousPosition.x = this.position.x;
        this.previousPosition.y = this.position.y;

        if (alignToHeading)
        {
            // The angle is in degrees: either the velocity heading plus headingAngle, or else
            // spinRate per unit of delta.
            angle = (float) Math.toDegrees(velocity.angle()) + this.headingAngle;
        } else
        {
            angle = this.angle + this.spinRate * delta;
        }

        this.scale = this.scale + growthRate * delta;
        // Clamped at zero, so a negative growthRate cannot push the scale below zero.
        if (this.scale < 0f)
        {
            this.scale = 0;
        }
        this.previousScale = scale;

        if (this.jitter > 0.001f)
        {
            // A jitter of 0.1 multiplies the scale by a random value in [0.9, 1.1).
            this.scale = this.scale * randomBetween(1f - this.jitter, 1f + this.jitter);
        }

        age = age + delta;
    }

    public void setTarget(float targ_x, float targ_y, Vector2 targetSize, boolean followX, boolean followY, boolean stopOnHit, boolean destroyOnHit, String curveType, boolean snapToTarget)
    {
        this.active = true;
        this.target.x = targ_x;
        this.target.y = targ_y;
        this.stopOnHit=stopOnHit;
        this.destroyOnHit=destroyOnHit;
        // Nothing here turns seeking off, so it stays on after a later call without "Destination".
        if (curveType.contains("Destination"))
        {
            this.seeking=true;
        }



        // Copied by value, unlike hitSize in configure, which keeps the caller's vector itself, so
        // later changes to that vector change hitSize.
        this.targetSize.x = targetSize.x;
        this.targetSize.y = targetSize.y;
        this.snapToTarget=snapToTarget;
        this.followX=followX;
        this.followY=followY;
    }

    public void configure(Vector2 startPos, Vector2 startVelocity, Vector2 startAccel, float angle, boolean alignToHeading, float spinRate, float scale,
                          float gRate, float jitter, float life,
                          Vector2 mBounds, float speedInfluence, float baseMaxSpeed, float scaleInfluence,
                          float baseAcceleration, float baseDrag, float maxTurnRate, Vector2 targetSize)
    {

        this.position.x = startPos.x;
        this.position.y = startPos.y;
        this.previousPosition.x = startPos.x;
        this.previousPosition.y = startPos.y;
        this.velocity.x = startVelocity.x;
        this.velocity.y = startVelocity.y;

        this.startVelocity.x = startVelocity.x;
        this.startVelocity.y = startVelocity.y;

        this.acceleration.x = startAccel.x;
        this.acceleration.y = startAccel.y;
        // headingAngle keeps the start angle as the offset used with alignToHeading.
        this.headingAngle = angle;
        this.angle = angle;
        this.alignToHeading = alignToHeading;
        this.spinRate = spinRate;
        this.scale = scale;

        this.previousScale = scale;

        this.growthRate = gRate;
        this.jitter = jitter;
        this.lifeSpan = life;
        this.age = 0;

        // A zero-length mBounds leaves bounds and hasBounds as they were.
        if (Float.valueOf(mBounds.length()) > 0f)
        {
            this.bounds.x = mBounds.x;
            this.bounds.y = mBounds.y;
            this.hasBounds = true;
        }

        this.speedInfluence = speedInfluence;
        this.maxSpeed = baseMaxSpeed;
        this.scaleInfluence = scaleInfluence;
        this.accelerationScale = baseAcceleration;
        this.dragFactor = baseDrag;
        this.maxTurnDegrees = maxTurnRate;

        this.hitSize = targetSize;

        this.alive = true;
    }

    public boolean hasLifeLeft()
    {
        // The comparison is strict: with lifeSpan 2, life ends when age reaches exactly 2. alive
        // is not checked here.
        if (this.age < this.lifeSpan)
        {
            return true;
        } else
        {
            return false;
        }
    }
}
