package com.melvirex.dragonoverseer;

/**
 * Per-emitter copy of the particle settings read from Assets. ParticleEmitter edits its fields at
 * runtime, such as positionMode, area size, counts and base velocity, so each emitter needs its
 * own instance.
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
     * Copies every value at construction. Later changes to Assets are not seen until setSettings
     * builds a new instance.
     */
    public EmitterConfig(Assets assets) {

        // String.valueOf turns a null reference into the text "null", which matches none of the
        // mode names.
        imageName = String.valueOf(assets.particleImageName);
        imageScale = Float.valueOf(assets.particleImageScale);
        fadeAmount = Float.valueOf(assets.particleFadeAmount);
        // Area sizes are halved and multiplied by sizeScale when used. 0 or less disables
        // scattering on that axis.
        areaWidth = Integer.valueOf(assets.particleAreaWidth);
        areaHeight = Integer.valueOf(assets.particleAreaHeight);
        emitterType = String.valueOf(assets.particleEmitterType);        // interval, burst, particle
        positionMode = String.valueOf(assets.particlePositionMode);       // center, left, right, top, bottom, _X:, _Y:, _XY:, none
        // When the source is text, Boolean.valueOf is true only for "true", ignoring case.
        stretchX = Boolean.valueOf(assets.particleStretchX);
        stretchY = Boolean.valueOf(assets.particleStretchY);
        additiveBlend = Boolean.valueOf(assets.particleAdditiveBlend);
        emitMode = String.valueOf(assets.particleEmitMode);           // Continuous, Burst
        emitIntervalMin = Float.valueOf(assets.particleEmitIntervalMin);
        emitIntervalMax = Float.valueOf(assets.particleEmitIntervalMax);
        burstDelayMin = Float.valueOf(assets.particleBurstDelayMin);
        // burstDelayMax is compared with -0.1 when seeding the interval and with 0 when counting
        // it down.
        burstDelayMax = Float.valueOf(assets.particleBurstDelayMax);
        durationMin = Float.valueOf(assets.particleDurationMin);
        durationMax = Float.valueOf(assets.particleDurationMax);
        alignment = String.valueOf(assets.particleAlignment);          // Aligned, NonAligned, Destination, DestinationX, DestinationY
        angleMin = Float.valueOf(assets.particleAngleMin);
        angleMax = Float.valueOf(assets.particleAngleMax);
        speedMin = Float.valueOf(assets.particleSpeedMin);
        speedMax = Float.valueOf(assets.particleSpeedMax);
        lifeMin = Float.valueOf(assets.particleLifeMin);
        lifeMax = Float.valueOf(assets.particleLifeMax);
        // The count is truncated when drawn, so countMax is normally exclusive.
        countMin = Integer.valueOf(assets.particleCountMin);
        countMax = Integer.valueOf(assets.particleCountMax);
        baseVelocityX = Float.valueOf(assets.particleBaseVelocityX);
        baseVelocityY = Float.valueOf(assets.particleBaseVelocityY);
        orientationMode = String.valueOf(assets.particleOrientationMode);    // Direction, Orientation, Destination
        destinationAngle = Float.valueOf(assets.particleDestinationAngle);
        angleSpread = Float.valueOf(assets.particleAngleSpread);
        // directionX and directionY are used as lower and upper angle bounds in degrees, not as
        // vector components.
        directionX = Float.valueOf(assets.particleDirectionX);
        directionY = Float.valueOf(assets.particleDirectionY);
        rotationMin = Float.valueOf(assets.particleRotationMin);
        rotationMax = Float.valueOf(assets.particleRotationMax);
        orientationMin = Float.valueOf(assets.particleOrientationMin);
        orientationMax = Float.valueOf(assets.particleOrientationMax);
        alignToPath = Boolean.valueOf(assets.particleAlignToPath);
        spinSpeedMin = Float.valueOf(assets.particleSpinSpeedMin);
        spinSpeedMax = Float.valueOf(assets.particleSpinSpeedMax);
        alphaMin = Float.valueOf(assets.particleAlphaMin);
        alphaMax = Float.valueOf(assets.particleAlphaMax);
        gravity = Float.valueOf(assets.particleGravity);
        // The five weights choose one of five equal bands of the alpha range. Only their ratios
        // matter.
        weight1 = Float.valueOf(assets.particleWeight1);
        weight2 = Float.valueOf(assets.particleWeight2);
        weight3 = Float.valueOf(assets.particleWeight3);
        weight4 = Float.valueOf(assets.particleWeight4);
        weight5 = Float.valueOf(assets.particleWeight5);
        sizeMin = Float.valueOf(assets.particleSizeMin);
        sizeMax = Float.valueOf(assets.particleSizeMax);
        maxSpeed = Float.valueOf(assets.particleMaxSpeed);
        spreadRadius = Float.valueOf(assets.particleSpreadRadius);
        offsetRadius = Float.valueOf(assets.particleOffsetRadius);
        fadeFactor = Float.valueOf(assets.particleFadeFactor);
        sizeRange = Float.valueOf(assets.particleSizeRange);
        delayRange = Float.valueOf(assets.particleDelayRange);

    }

}
