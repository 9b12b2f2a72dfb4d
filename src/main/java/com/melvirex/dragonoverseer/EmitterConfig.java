/*
 * Builds a flat, mutable set of particle emitter settings by copying each value of an EffectType
 * into a public field once, at construction. The fields are filled by position in the constructor
 * rather than by matching names, so many fields hold a source value whose name differs from the
 * field's. Nothing is recomputed later, so changes to the EffectType after construction do not
 * reach these fields.
 */
package com.melvirex.dragonoverseer;

/**
 * Every field is public and written only by the constructor here, so any other code can read or
 * overwrite the values after construction.
 */
public class EmitterConfig {

    public String imageName;
    public float imageScale;
    public float fadeAmount;
    public int areaWidth;
    public int areaHeight;
    public String emitterType;
    public String positionMode;
    public boolean stretchX;
    public boolean stretchY;
    public boolean additiveBlend;
    public String emitMode;
    public float emitIntervalMin;
    public float emitIntervalMax;
    public float burstDelayMin;
    public float burstDelayMax;
    public float durationMin;
    public float durationMax;
    public String alignment;
    public float angleMin;
    public float angleMax;
    public float speedMin;
    public float speedMax;
    public float lifeMin;
    public float lifeMax;
    public int countMin;
    public int countMax;
    public float baseVelocityX;
    public float baseVelocityY;
    public String orientationMode;
    public float destinationAngle;
    public float angleSpread;
    public float directionX;
    public float directionY;
    public float rotationMin;
    public float rotationMax;
    public float orientationMin;
    public float orientationMax;
    public boolean alignToPath;
    public float spinSpeedMin;
    public float spinSpeedMax;
    public float alphaMin;
    public float alphaMax;
    public float gravity;
    public float weight1;
    public float weight2;
    public float weight3;
    public float weight4;
    public float weight5;
    public float sizeMin;
    public float sizeMax;
    public float maxSpeed;
    public float spreadRadius;
    public float offsetRadius;
    public float fadeFactor;
    public float sizeRange;
    public float delayRange;

    /**
     * Reads one EffectType field per target field, in declaration order, with no validation or
     * clamping. A min value larger than its max, or a negative count, is stored unchanged.
     */
    public EmitterConfig(EffectType assets) {

        imageName = String.valueOf(assets.particleName);
        imageScale = Float.valueOf(assets.scale);
        fadeAmount = Float.valueOf(assets.lifetime);
        areaWidth = Integer.valueOf(assets.sizeX);
        areaHeight = Integer.valueOf(assets.sizeY);
        emitterType = String.valueOf(assets.emitterKind);        // interval, burst, particle
        positionMode = String.valueOf(assets.anchor);       // center, left, right, top, bottom, _X:, _Y:, _XY:, none
        // The three flags are copied directly with no conversion: hasGravity fills stretchX,
        // fadesOut fills stretchY and repeats fills additiveBlend.
        stretchX = assets.hasGravity;
        stretchY = assets.fadesOut;
        additiveBlend = assets.repeats;
        emitMode = String.valueOf(assets.emissionMode);           // Continuous, Burst
        // The emit interval range comes from the spawn rate pair, and the burst delay range comes
        // from the drift pair.
        emitIntervalMin = Float.valueOf(assets.spawnRateMin);
        emitIntervalMax = Float.valueOf(assets.spawnRateMax);
        burstDelayMin = Float.valueOf(assets.driftMin);
        burstDelayMax = Float.valueOf(assets.driftMax);
        durationMin = Float.valueOf(assets.spinMin);
        durationMax = Float.valueOf(assets.spinMax);
        alignment = String.valueOf(assets.alignment);          // Aligned, NonAligned, Destination, DestinationX, DestinationY
        angleMin = Float.valueOf(assets.startAngleMin);
        angleMax = Float.valueOf(assets.startAngleMax);
        // The speed range is filled from the horizontal offset pair, and the life range from the
        // vertical offset pair, so any code reading speed or life here gets offset values.
        speedMin = Float.valueOf(assets.offsetXMin);
        speedMax = Float.valueOf(assets.offsetXMax);
        lifeMin = Float.valueOf(assets.offsetYMin);
        lifeMax = Float.valueOf(assets.offsetYMax);
        countMin = Integer.valueOf(assets.countMin);
        countMax = Integer.valueOf(assets.countMax);
        // The base velocity components take the radius range, with radiusMin giving X and
        // radiusMax giving Y.
        baseVelocityX = Float.valueOf(assets.radiusMin);
        baseVelocityY = Float.valueOf(assets.radiusMax);
        orientationMode = String.valueOf(assets.directionMode);    // Direction, Orientation, Destination
        destinationAngle = Float.valueOf(assets.pitchMin);
        angleSpread = Float.valueOf(assets.pitchMax);
        directionX = Float.valueOf(assets.yawMin);
        directionY = Float.valueOf(assets.yawMax);
        rotationMin = Float.valueOf(assets.rollMin);
        rotationMax = Float.valueOf(assets.rollMax);
        // The orientation range holds the source speed pair, while alignToPath mirrors
        // isBillboard.
        orientationMin = Float.valueOf(assets.speedMin);
        orientationMax = Float.valueOf(assets.speedMax);
        alignToPath = assets.isBillboard;
        // The spin speed range takes the start size pair, and the alpha range takes the end size
        // pair.
        spinSpeedMin = Float.valueOf(assets.sizeStartMin);
        spinSpeedMax = Float.valueOf(assets.sizeStartMax);
        alphaMin = Float.valueOf(assets.sizeEndMin);
        alphaMax = Float.valueOf(assets.sizeEndMax);
        // Gravity is read from alphaStart, and the five weights take the minimum red, green, blue
        // and alpha color components followed by colorMix, in that order.
        gravity = Float.valueOf(assets.alphaStart);
        weight1 = Float.valueOf(assets.colorRMin);
        weight2 = Float.valueOf(assets.colorGMin);
        weight3 = Float.valueOf(assets.colorBMin);
        weight4 = Float.valueOf(assets.colorAMin);
        weight5 = Float.valueOf(assets.colorMix);
        // The size range holds the fade-in and fade-out times, and maxSpeed with spreadRadius hold
        // the trail range.
        sizeMin = Float.valueOf(assets.fadeInTime);
        sizeMax = Float.valueOf(assets.fadeOutTime);
        maxSpeed = Float.valueOf(assets.trailMin);
        spreadRadius = Float.valueOf(assets.trailMax);
        // The last four values come from the delay pair, lifeJitter and windStrength, in that
        // order.
        offsetRadius = Float.valueOf(assets.delayMin);
        fadeFactor = Float.valueOf(assets.delayMax);
        sizeRange = Float.valueOf(assets.lifeJitter);
        delayRange = Float.valueOf(assets.windStrength);

    }

}
