/*
 * Defines a catalogue of effect presets, each held in a public static field and built once, during
 * class initialization, from a single positional constructor. The constructor copies its arguments
 * into public, non-final fields without checking, reordering or deriving anything. The only
 * computed argument in any preset is the scale, written as baseScale times a per-preset factor.
 * Each static field holds one object that every reader shares, so changing a field through any
 * reference changes that preset for all code that uses it. Every preset lists its arguments in the
 * constructor's fixed order, so editing one means counting positions against the parameter list.
 */
package com.melvirex.dragonoverseer;

public class EffectType
{
   
    /**
     * First constructor argument. Presets reuse names, so particleName alone does not tell presets
     * apart: fireBurst, fireSpray and fireWide all pass 'particle_fire' with different settings.
     */
    public String particleName;

    /**
     * Every preset writes this argument as baseScale times a factor. The product is taken once,
     * when the preset is built, so it does not follow later changes to baseScale.
     */
    public float scale;
    /**
     * Across the presets this runs from 0.30 in astralSwirl to 1000 in lavaball and wishmaster. No
     * unit or range is enforced here.
     */
    public float lifetime;
    
    /**
     * These are ints, unlike the float pairs below. Many presets pass 0 for both. Some set only
     * sizeX (fireSpray passes 100, 0), and drainPurple sets only sizeY (0, 200).
     */
    public int sizeX, sizeY;
    
    /**
     * The presets pass 'particle', 'burst' or 'interval'. The value is kept as plain text with no
     * check against a fixed set, so any spelling compiles and is stored as written.
     */
    public String emitterKind;
    /**
     * Holds 'center', 'none' or a longer token string such as beam's '_X:1200:'. Nothing in this
     * class splits or parses it; the exact text is stored.
     */
    public String anchor;

    /**
     * These are arguments eight to ten, in this order. Because they are three adjacent booleans,
     * swapping two of them in a preset still compiles.
     */
    public boolean hasGravity;
    public boolean fadesOut;
    public boolean repeats;

    /**
     * The presets pass 'Burst' or 'Continuous'. emitterKind uses the lower-case 'burst', and
     * String.equals treats the two spellings as different values.
     */
    public String emissionMode;

    /**
     * Each Min/Max pair arrives as two consecutive arguments, Min first. The constructor stores
     * both exactly as given, so readers cannot rely on it to have put the smaller value in Min.
     */
    public float spawnRateMin, spawnRateMax;
    public float driftMin, driftMax;
    public float spinMin, spinMax;

    /**
     * The presets pass 'Aligned', 'NonAligned', 'Destination', 'DestinationX' or 'DestinationY'.
     * It sits between spinMax and startAngleMin in the argument list.
     */
    public String alignment;
    /**
     * Most presets pass 0 and 360. Entries such as shadowTendril and fireSpray use -110 and -70, a
     * span of 40. debuff, debuffSmall and fireBlueStream use 85 and 95.
     */
    public float startAngleMin, startAngleMax;
    public float offsetXMin, offsetXMax;
    public float offsetYMin, offsetYMax;
    /**
     * This is the only int pair besides sizeX and sizeY. A fixed count is written as equal ends,
     * as in twirlTeal's 15, 15.
     */
    public int countMin, countMax;
    /**
     * These are floats, and lightGroundDim and lightGroundDim2 pass -4 and 4, so negative values
     * occur. Where a preset writes an int such as 30, Java widens it to 30.0f.
     */
    public float radiusMin, radiusMax;
    /**
     * The presets pass 'Destination', 'Direction' or 'Orientation'. It opens the nine-argument run
     * that ends with speedMax.
     */
    public String directionMode;
    /**
     * The pitch, yaw, roll and speed pairs follow directionMode in that order. In fireBlueBurst
     * the run 45, 65, 0, 0, -45, 45, -90, -90 gives pitch 45..65, yaw 0..0, roll -45..45 and speed
     * -90..-90.
     */
    public float pitchMin, pitchMax;
    public float yawMin, yawMax;
    public float rollMin, rollMax;
    public float speedMin, speedMax;

    /**
     * This is argument 38 and leads the closing run of each preset, just before the sizeStart and
     * sizeEnd pairs (arguments 39 to 42).
     */
    public boolean isBillboard;
    public float sizeStartMin, sizeStartMax;
    public float sizeEndMin, sizeEndMax;
    /**
     * This is a single value, not a pair. The presets mostly pass 0; astral passes 0.4 and
     * parasiteSticky 0.6.
     */
    public float alphaStart;
    /**
     * Each channel has only a Min field. colorRMin, colorGMin, colorBMin, colorAMin and colorMix
     * are five consecutive float arguments, most often 20, 20, 20, 20, 20; beam passes 20, 4, 2,
     * 0.07, 0.
     */
    public float colorRMin, colorGMin, colorBMin, colorAMin;
    public float colorMix;
    /**
     * fadeInTime and fadeOutTime follow colorMix. Negative values are stored unchanged, for
     * example fireBurst's -0.7 and -0.2.
     */
    public float fadeInTime;
    public float fadeOutTime;

    /**
     * Across the presets, trailMin spans -100000 (fireEmber) to 100000 (fireBlueBurst). trailMax
     * is often 0 and reaches 80 in iceshardSticky.
     */
    public float trailMin, trailMax;
    /**
     * delayMin takes 300, 200 or 3000 across the presets. delayMax ranges from 0 up to 20.80 in
     * iceshardSticky.
     */
    public float delayMin, delayMax;
    /**
     * lifeJitter and windStrength close the argument list. In every preset lifeJitter is 0 or 1.2
     * and windStrength is 0.
     */
    public float lifeJitter;
    public float windStrength;
    
    /**
     * Takes 56 settings by position and assigns each to the field that shares its name without the
     * 'in' prefix. Nothing is validated, clamped, swapped or defaulted. Many neighbouring
     * parameters share a type, so an argument shifted by one place in a preset often still
     * compiles and silently lands in the next field.
     */
    public EffectType(
            String inParticleName,
            float inScale, float inLifetime, 
            int inSizeX, int inSizeY,
            String inEmitterKind, String inAnchor,
            boolean inHasGravity, boolean inFadesOut, boolean inRepeats,
            String inEmissionMode,
            float inSpawnRateMin, float inSpawnRateMax,
            float inDriftMin, float inDriftMax,
            float inSpinMin, float inSpinMax,
            String inAlignment,
            float inStartAngleMin, float inStartAngleMax,
            float inOffsetXMin, float inOffsetXMax,
            float inOffsetYMin, float inOffsetYMax,
            int inCountMin, int inCountMax,
            float inRadiusMin, float inRadiusMax,
            String inDirectionMode,
            float inPitchMin, float inPitchMax,
            float inYawMin, float inYawMax,
            float inRollMin, float inRollMax,
            float inSpeedMin, float inSpeedMax,
            boolean inIsBillboard,
            float inSizeStartMin, float inSizeStartMax,
            float inSizeEndMin, float inSizeEndMax,
            float inAlphaStart,
            float inColorRMin, float inColorGMin, float inColorBMin, float inColorAMin, float inColorMix,
            float inFadeInTime, float inFadeOutTime,
            float inTrailMin, float inTrailMax,
            float inDelayMin, float inDelayMax,
            float inLifeJitter, float inWindStrength)
    {
        // The assignments run in parameter order, but none reads another field, so their order has
        // no effect. Adding a field means adding a parameter here and an argument to every preset
        // below.
        particleName = inParticleName;

        scale = inScale;
        lifetime = inLifetime;
        
        sizeX = inSizeX;
        sizeY = inSizeY;

        emitterKind = inEmitterKind;
        anchor = inAnchor;

        hasGravity = inHasGravity;
        fadesOut = inFadesOut;
        repeats = inRepeats;

        emissionMode = inEmissionMode;

        spawnRateMin = inSpawnRateMin;
        spawnRateMax = inSpawnRateMax;
        driftMin = inDriftMin;
        driftMax = inDriftMax;
        spinMin = inSpinMin;
        spinMax = inSpinMax;

        alignment = inAlignment;
        startAngleMin = inStartAngleMin;
        startAngleMax = inStartAngleMax;
        offsetXMin = inOffsetXMin;
        offsetXMax = inOffsetXMax;
        offsetYMin = inOffsetYMin;
        offsetYMax = inOffsetYMax;

        countMin = inCountMin;
        countMax = inCountMax;
        radiusMin = inRadiusMin;
        radiusMax = inRadiusMax;
        directionMode = inDirectionMode;
        pitchMin = inPitchMin;
        pitchMax = inPitchMax;
        yawMin = inYawMin;
        yawMax = inYawMax;
        rollMin = inRollMin;
        rollMax = inRollMax;
        speedMin = inSpeedMin;
        speedMax = inSpeedMax;

        isBillboard = inIsBillboard;
        sizeStartMin = inSizeStartMin;
        sizeStartMax = inSizeStartMax;
        sizeEndMin = inSizeEndMin;
        sizeEndMax = inSizeEndMax;
        alphaStart = inAlphaStart;
        colorRMin = inColorRMin;
        colorGMin = inColorGMin;
        colorBMin = inColorBMin;
        colorAMin = inColorAMin;
        colorMix = inColorMix;
        fadeInTime = inFadeInTime;
        fadeOutTime = inFadeOutTime;

        trailMin = inTrailMin;
        trailMax = inTrailMax;
        delayMin = inDelayMin;
        delayMax = inDelayMax;
        lifeJitter = inLifeJitter;
        windStrength = inWindStrength;
    }
    
    // Scale multiplier applied to every effect below.
    static float baseScale = 1;

	/**
	 * Every preset uses the same layout. Line one holds particleName, scale, lifetime, sizeX and
	 * sizeY. Line two holds emitterKind, anchor and the three booleans. Line three holds
	 * emissionMode and the spawnRate and drift pairs. Line four holds the spin pair, alignment and
	 * the startAngle pair. Line five holds the offsetX and offsetY pairs, and line six the count
	 * and radius pairs. Line seven holds directionMode through speedMax, and the rest runs from
	 * isBillboard to windStrength. Here that gives count 7..16, fadeOutTime 0.20, trailMin 100000,
	 * delayMin 300, delayMax 0.7 and lifeJitter 1.2.
	 */
	public static EffectType fireBlueBurst = new EffectType(
	    "particle_fire_blue", baseScale * 1.5f, 2.00f, 135, 135,
	    "particle", "center", false, true, true,
	    "Burst", 0.005f, 0.010f, 0, 0,
	    0, 0, "Aligned", 0, 360,
	    0, 0, 0, 0,
	    7, 16, 30, 100,
	    "Destination", 45, 65, 0, 0,-45, 45, -90, -90, 
	    true, 0.6f, 1.2f, 0.05f, 0.1f, 0, 
	    20, 20, 20, 20, 20, 0, 0.20f, 100000, 0, 300, 0.7f, 1.2f, 0);
	
	/**
	 * Compared with fireBlueBurst it changes particleName, uses size 115, sets fadesOut false,
	 * spawnRate 0.0075..0.09, count 1..2, sizeStart 1.7..2.2, sizeEndMax 0.15 and fadeOutTime 0.4.
	 */
	public static EffectType vortexBurst = new EffectType(
		    "particle_vortex_2", baseScale * 1.5f, 2.00f, 115, 115,
		    "particle", "center", false, false, true,
		    "Burst", 0.0075f, 0.09f, 0, 0,
		    0, 0, "Aligned", 0, 360,
		    0, 0, 0, 0,
		    1, 2, 30, 100,
		    "Destination", 45, 65, 0, 0,-45, 45, -90, -90, 
		    true, 1.7f, 2.2f, 0.05f, 0.15f, 0, 20, 20, 20, 20, 20, 0, 0.4f, 100000, 0, 300, 0.7f, 1.2f, 0);
    
    /**
     * The scale is baseScale * 1.3f = 1.3, because baseScale is declared, and therefore
     * initialized, above the presets. Static initializers run in text order, and naming baseScale
     * by its simple name before its declaration would be rejected as an illegal forward reference.
     */
    public static EffectType fireBurst = new EffectType(
        "particle_fire", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        40, 60, 0, 0,
        2, 4, 2.0f, 10.0f,
        "Direction", 0, 360, 0, 360,-45, 45, 0, 360, 
        true, 0.5f, 1.4f, 0.5f, 1.8f, 0, 20, 20, 20, 20, 20, -0.7f, -0.2f, 100000, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * It is identical to fireBurst except for particleName, countMax 6 instead of 4, and sizeEnd
     * 0.65..2.3 instead of 0.5..1.8.
     */
    public static EffectType breathFrost = new EffectType(
        "particle_breath_frost", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        40, 60, 0, 0,
        2, 6, 2.0f, 10.0f,
        "Direction", 0, 360, 0, 360,-45, 45, 0, 360, 
        true, 0.5f, 1.4f, 0.65f, 2.3f, 0, 20, 20, 20, 20, 20, -0.7f, -0.2f, 100000, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * Here repeats is false and count is fixed at 2. The color run is 10, 20, 10, 5 with colorMix
     * 2 instead of the common 20s, and startAngle spans -110..-70.
     */
    public static EffectType shadowTendril = new EffectType(
        "particle_shadow_tendril", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        2, 2, 2.0f, 10.0f,
        "Direction", 0, 360, 0, 180,-32.5f, 32.5f, 0, 360, 
        false, 1.0f, 1.6f, 0.5f, 1.0f, 0, 10, 20, 10, 5, 2, 0, 0.5f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses count 3..5, radius 0..0 and roll -35..35. The tail gives trailMin -100, trailMax 0
     * and delayMin 300.
     */
    public static EffectType lightCollision = new EffectType(
        "particle_light_collision", baseScale * 1.0f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.05f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 5, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360,-35, 35, 0, 360,
        false, 0.5f, 1.4f, 0.7f, 1.5f, 0, 20, 20, 10, 2, 1, -0.2f, 0.5f, -100, 0, 300, 0, 0, 0
    );
    
    /**
     * It starts from fireBlueBurst's values but uses lifetime 1.0, size 115, fadesOut false,
     * spawnRate 0.001..0.002, count 3..6, isBillboard false, sizeStart 0.7..1.8, colorAMin 10 and
     * colorMix 5.
     */
    public static EffectType fireBlueSmall = new EffectType(
        "particle_fire_blue", baseScale * 1.5f, 1.00f, 115, 115,
        "particle", "center", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 6, 30, 100,
        "Destination", 45, 65, 0, 0,-45, 45, -90, -90, 
        false, 0.7f, 1.8f, 0.05f, 0.1f, 0, 20, 20, 20, 10, 5, 0, 0.20f, 100000, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * sizeX is 100 and sizeY 0, offsetX spans 50..200 and directionMode is 'Orientation'.
     * lifeJitter is 0 here, unlike fireBurst's 1.2.
     */
    public static EffectType fireSpray = new EffectType(
        "particle_fire", baseScale * 1.2f, 1.00f, 100, 0,
        "particle", "none", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        50, 200, 0, 0,
        3, 6, 5.0f, 20.0f,
        "Orientation", 0, 360, 0, 360,-45, 45, 0, 360, 
        false, 0.8f, 1.15f, 0.25f, 1.2f, 0, 20, 30, 20, 10, 5, -0.6f, -0.4f, 1000, 0, 300, 0.7f, 0, 0
    );

    /**
     * It matches lightCollision except for particleName, lifetime 0.6 instead of 1.0, sizeEndMin
     * 0.5 instead of 0.7, and fadeOutTime 0.7 instead of 0.5.
     */
    public static EffectType astralLightDim = new EffectType(
        "particle_light_astral2", baseScale * 1.0f, 0.6f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.05f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 5, 0.0f, 0.00f,
        "Direction", 0, 360, 0, 360,-35, 35, 0, 360,
        false, 0.5f, 1.4f, 0.5f, 1.5f, 0, 20, 20, 10, 2, 1, -0.2f, 0.7f, -100, 0, 300, 0, 0, 0
    );
    
    /**
     * The last line maps to isBillboard true, sizeStart 0.5..1.3, sizeEnd 0.35..1.0, alphaStart 0,
     * four colors of 20 plus colorMix 20, fades -1.2 and -1.5, trailMin -100000, trailMax 0.8,
     * delayMin 200, delayMax 2, lifeJitter 0 and windStrength 0.
     */
    public static EffectType fireEmber = new EffectType(
        "particle_fire", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.005f, 0.005f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -400, -600, 0, 0,
        3, 6, 280.0f, 330.0f,
        "Orientation", 0, 360, 0, 360,-45, 45, 110, 250,
        true, 0.5f, 1.3f, 0.35f, 1.0f, 0, 20, 20, 20, 20, 20, -1.2f, -1.5f, -100000, 0.8f, 200, 2, 0, 0
    );
    
    /**
     * It matches fireEmber except for particleName, scale factor 1.5 instead of 1.3, and repeats
     * false.
     */
    public static EffectType fireBlackBurst = new EffectType(
        "particle_fire_black", baseScale * 1.5f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.005f, 0.005f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -400, -600, 0, 0,
        3, 6, 280.0f, 330.0f,
        "Orientation", 0, 360, 0, 360,-45, 45, 110, 250,
        true, 0.5f, 1.3f, 0.35f, 1.0f, 0, 20, 20, 20, 20, 20, -1.2f, -1.5f, -100000, 0.8f, 200, 2, 0, 0
    );
    
// light and darkness
    
    public static EffectType lightCollisionSoft = new EffectType(
        "particle_light_collision", baseScale * 1.7f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.02f, 0.02f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 5, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, -15, 15, 220, 320,
        true, 0.4f, 0.8f, 0.6f, 1.8f, 0, 20, 20, 15, 5, 2, 0, 0, -100, 0, 300, 0, 0, 0
    );
    
    /**
     * count is 6..12, with radius fixed at 60 and offsetX fixed at -70. yaw spans 110..250, roll
     * and speed are 0, and sizeStart is fixed at 2.0.
     */
    public static EffectType shadowTendrilDim = new EffectType(
        "particle_shadow_tendril", baseScale * 1.55f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.4f, 0.7f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -70, -70, 0, 0,
        6, 12, 60, 60,
        "Direction", 0, 360, 110, 250,0, 0, 0, 0, 
        true, 2.0f, 2.0f, 0.2f, 0.5f, 0, 20, 20, 20, 5, 10, 0.2f, 0.5f, -100000, 0.8f, 200, 0.5f, 0, 0
    );
    
    /**
     * fadeInTime is 1 and fadeOutTime 2.4, both positive, whereas fireBurst passes negatives.
     * speed spans 220..320 and count 1..3.
     */
    public static EffectType darkCollision = new EffectType(
        "particle_dark_collision", baseScale * 1.1f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.1f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 3, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360,-40, 40, 220, 320,
        false, 0.7f, 1.3f, 0.15f, 0.4f, 0, 20, 20, 10, 3, 1, 1, 2.4f, -100, 0, 300, 0, 0, 0
    );
    
    /**
     * offsetX is -600 then -1040, and offsetY is 0..10. roll spans -600..600, against ±45 in
     * fireBurst. The tail reads trailMin 0, trailMax 0.7, delayMin 300, delayMax 0.4.
     */
    public static EffectType snowflakeSwirl = new EffectType(
        "particle_snowflake_2", baseScale * 1.1f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.010f,  0.030f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        -600, -1040, 0, 10,
        6, 9, 200.0f, 600.0f,
        "Orientation", 0, 360, 0, 360,-600, 600, 140, 230,
        false, 0.2f, 0.8f, 0.3f, 1.5f, 0, 5, 20, 20, 5, 10, -0.2f, -0.2f, 0, 0.7f, 300, 0.4f, 0, 0
    );
    
    /**
     * It matches fireEmber except for particleName, spawnRate 0.05 instead of 0.005, radius
     * 250..290 instead of 280..330, and sizeEndMin 0.5 instead of 0.35.
     */
    public static EffectType smokeBlueDimBurst = new EffectType(
        "particle_smoke_blue_dim", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.05f, 0.05f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -400, -600, 0, 0,
        3, 6, 250.0f, 290.0f,
        "Orientation", 0, 360, 0, 360,-45, 45, 110, 250,
        true, 0.5f, 1.3f, 0.5f, 1.0f, 0, 20, 20, 20, 20, 20, -1.2f, -1.5f, -100000, 0.8f, 200, 2, 0, 0
    );
    
// astral
	
    public static EffectType astralSwirl = new EffectType(
        "particle_astral_2", baseScale * 1.55f, 0.30f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.300f, 1.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -5000, -5000, 0, 0,
        15, 20, 200.0f, 200.0f,
        "Direction", 0, 360, 110, 250, 0, 0, 0, 0,
        true, 1.8f, 1.8f, 0.2f, 0.7f, 0.2f, 20, 20, 20, 5, 10, 0.1f, 0.3f, -1000, 60, 300, 0, 0, 0
    );
    
    /**
     * alphaStart is 0.4, colorBMin and colorAMin are 2, and colorMix is 5. roll is 0..0 and speed
     * 170..190. The tail gives trailMin 20, trailMax 40, delayMin 3000, delayMax 0.1.
     */
    public static EffectType astral = new EffectType(
        "particle_astral", baseScale * 1.55f, 0.60f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.100f, 0.300f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 2, 0.0f, 0.00f,
        "Direction", 0, 360, 0, 360,0, 0, 170, 190,
        false, 1.0f, 1.0f, 1.0f, 1.0f, 0.4f, 20, 20, 2, 2, 5, 0, 0, 20, 40, 3000, 0.1f, 0, 0
    );
    
    /**
     * roll, speed and radius are all 0. sizeStart is 0.1..0.2 and sizeEnd 1.0..2.0, and the tail
     * matches fireEmber's from trailMin on, except trailMin 100000.
     */
    public static EffectType collisionSpark = new EffectType(
        "particle_collision", baseScale * 1.55f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.01f, 0.01f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        2, 3, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, 0, 0, 0, 0,
        true, 0.1f, 0.2f, 1.0f, 2.0f, 0, 20, 20, 20, 10, 2, 0, 0, 100000, 0.8f, 200, 2, 0, 0
    );
    
    /**
     * Compared with astralSwirl it uses scale factor 1.5, lifetime 0.45, a fixed spawnRate of 0.2,
     * offsetX -7000, count 60..90, radius 280, yaw 0..360 instead of 110..250, and sizeStart 1.93.
     */
    public static EffectType astralSwirlLong = new EffectType(
        "particle_astral_2", baseScale * 1.5f, 0.45f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -7000, -7000, 0, 0,
        60, 90, 280.0f, 280.0f,
        "Direction", 0, 360, 0, 360, 0, 0, 0, 0,
        true, 1.93f, 1.93f, 0.2f, 0.7f, 0.2f, 20, 20, 20, 5, 10, 0.1f, 0.3f, -1000, 60, 300, 0, 0, 0
    );
    
    /**
     * count is fixed at 15, radius is 0 and roll spans 40..130. alphaStart is 0.15 and the fades
     * are -0.6 and 1.0. The tail repeats astral's 20, 40, 3000, 0.1.
     */
    public static EffectType twirlTeal = new EffectType(
    		"particle_twirl_teal", baseScale * 1.5f, 0.50f, 0, 0,
                "particle", "none", false, false, true,
                "Burst", 0.200f, 0.200f, 0, 0,
                0, 0, "Aligned", 0, 360,
                0, 0, 0, 0,
                15, 15, 0.0f, 0.0f,
                "Direction", 0, 360, 0, 360, 40, 130, 0, 360,
                false, 1.4f, 1.8f, 0.6f, 0.7f, 0.15f, 20, 20, 20, 20, 20, -0.6f, 1.0f, 20, 40, 3000, 0.1f, 0, 0
    );
    
    /**
     * offsetX is fixed at -400, count is 30..40 and radius 110..160. Roll and speed are 0.
     * trailMin is 20, whereas shadowTendril uses 100000 and shadowTendrilDim -100000.
     */
    public static EffectType shadowTendrilLong = new EffectType(
        "particle_shadow_tendril", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -400, -400, 0, 0,
        30, 40, 110, 160,
        "Direction", 0, 360, 0, 360, 0, 0, 0, 0,
        true, 2.0f, 2.50f, 0.400f, 0.5f, 0, 20, 20, 20, 5, 10, 0.2f, 0.350f, 20, 0.8f, 200, 0.5f, 0, 0
    );
    
    /**
     * It follows darkCollision with scale factor 0.9, a fixed spawnRate of 0.2, count 12..16,
     * speed 0..360, sizeStart 0.6..1.2, sizeEnd 0.15..0.35, colorAMin 2 and fadeOutTime 2.0.
     */
    public static EffectType darkCollisionLarge = new EffectType(
        "particle_dark_collision", baseScale * 0.9f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        12, 16, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360,-40, 40, 0, 360,
        false, 0.6f, 1.2f, 0.15f, 0.35f, 0, 20, 20, 10, 2, 1, 1, 2.0f, -100, 0, 300, 0, 0, 0
    );
    
    /**
     * count is 24..27 with radius 0. colorMix is 0 and both fades are 0, where lightCollision has
     * colorMix 1 and fades -0.2 and 0.5.
     */
    public static EffectType lightCollisionWide = new EffectType(
        "particle_light_collision", baseScale * 1.35f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        24, 27, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360,-45, 45, 0, 360,
        false, 0.5f, 1.0f, 0.6f, 2.2f, 0, 20, 20, 15, 5, 0, 0, 0, -100, 0, 300, 0, 0, 0
    );
    
    /**
     * offsetX is -750 then -900, count 50..60, radius 100..400 and roll -10..10. fadeInTime -1.0
     * and fadeOutTime 1.6 have opposite signs, and trailMin is 20.
     */
    public static EffectType fireSpiral = new EffectType(
        "particle_fire", baseScale * 0.9f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -900, 0, 0,
        50, 60, 100, 400,
        "Direction", 0, 360, 0, 360,-10, 10, 0, 360,
        true, 0.6f, 1.4f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.600f, 20, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses fireSpiral's values with particleName 'particle_fire_black', scale factor 1.2,
     * repeats false and count 65..90.
     */
    public static EffectType fireBlackSpiral = new EffectType(
        "particle_fire_black", baseScale * 1.2f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -900, 0, 0,
        65, 90, 100, 400,
        "Direction", 0, 360, 0, 360,-10, 10, 0, 360,
        true, 0.6f, 1.4f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.600f, 20, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses fireSpiral's values with particleName 'particle_smoke_blue_dim', count 40..50,
     * radius 100..650 and sizeStart 0.8..1.7.
     */
    public static EffectType smokeBlueDimLarge = new EffectType(
        "particle_smoke_blue_dim", baseScale * 0.9f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -900, 0, 0,
        40, 50, 100, 650,
        "Direction", 0, 360, 0, 360,-10, 10, 0, 360,
        true, 0.8f, 1.7f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.600f, 20, 0, 300, 0, 0, 0
    );
    
    /**
     * Compared with snowflakeSwirl it uses scale factor 1.0, a fixed spawnRate of 0.2, alignment
     * 'Aligned', offsetYMax 5, count 40..60, radius 200..550, speed 0..360 and trailMin 40. It
     * keeps trailMax 0.7 and delays 300 and 0.4.
     */
    public static EffectType snowflakeLarge = new EffectType(
        "particle_snowflake_2", baseScale * 1.0f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -600, -1040, 0, 5,
        40, 60, 200.0f, 550.0f,
        "Orientation", 0, 360, 0, 360,-600, 600, 0, 360,
        false, 0.3f, 1.6f, 0.3f, 1.5f, 0, 5, 20, 15, 2, 5, -0.2f, -0.2f, 40, 0.7f, 300, 0.4f, 0, 0
    );
    
// beam
    
    public static EffectType beam = new EffectType(
        "particle_beam", baseScale * 1.00f, 100.0f, 0, 0,
        "particle", "_X:1200:", false, true, true,
        "Burst", 0.020f, 0.035f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 500.0f, 500.0f, 
        "Direction", 0, 360, 0, 0, 0, 0, 0, 0,
        false, 3.0f, 3.0f, 1.2f, 3.7f, 0, 20, 4, 2, 0.07f, 0, 0, 0, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * sizeX is 1000 with sizeY 0, offsetX is -300 then -1000, count 5..15 and radius 150..450.
     * fadeOutTime is -4.0, trailMin -100000 and delayMax 0.5.
     */
    public static EffectType sparkleDim = new EffectType(
        "particle_sparkle_dim", baseScale * 1.00f, 1.00f, 1000, 0,
        "particle", "none", false, false, true,
        "Burst", 0.020f, 0.035f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -300, -1000, 0, 0,
        5, 15, 150.0f, 450.0f, 
        "Direction", 0, 360, 0, 360, 0, 0, 0, 360,
        true, 0.2f, 0.4f, 0.6f, 1.2f, 0, 20, 20, 20, 20, 20, 0, -4.0f, -100000, 0, 300, 0.5f, 0, 0
    );

    /**
     * hasGravity is true, and alignment holds 'Destination', the same text as directionMode.
     * offsetX, radius and pitch are fixed at 200, 200 and -65. sizeStart 2.0 and sizeEnd 0.8 are
     * fixed, and the fades are 0.6 and 1.0.
     */
    public static EffectType sparkle = new EffectType(
        "particle_sparkle", baseScale * 1.00f, 1.00f, 500, 500,
        "particle", "center", true, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Destination", 0, 360,
        200, 200, 0, 0,
        2, 4, 200.0f, 200.0f,
        "Destination", -65, -65, 0, 360, 0, 0, 0, 360,
        true, 2.0f, 2.0f, 0.8f, 0.8f, 0, 20, 20, 20, 20, 20, 0.6f, 1.0f, 0, 0, 300, 0, 0, 0
    );

// drain
    
    public static EffectType drainOrange = new EffectType(
        "particle_drain_orange", baseScale * 1.00f, 5.0f, 0, 0,
        "particle", "_XY:100:450:_DESTINATIONAREAY:1000:", true, true, true,
        "Burst", 0.050f, 0.050f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        400, 400, 0, 0,
        1, 1, 200.0f, 200.0f,
        "Direction", -65, 360, 180, 180, 0, 0, 180, 180,
        true, 10.0f, 10.0f, 1.2f, 2.4f, 0, 20, 20, 20, 20, 20, 0, 0, 0, 0, 300, 0, 0, 0
    );
    
// debuff
    
    public static EffectType debuff = new EffectType(
        "particle_debuff", baseScale * 1.00f, 1.2f, 300, 260,
        "burst", "none", false, false, true,
        "Continuous", 0.02f, 0.05f, 0, 0,
        0, 0, "NonAligned", 85, 95,
        0, 0, 0, 0,
        4, 8, 0.002f, 0.004f, 
        "Direction", 0, 360, 0, 360,-20, 20, 0, 360,
        false, 1.1f, 1.6f, 0.4f, 1.2f, 0.8f, 50, 35, 27, 3, 6, -0.3f, -0.7f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * It pairs emitterKind 'burst' with emissionMode 'Continuous' and radius 0.002..0.004.
     * Compared with debuff it changes lifetime 1.2 to 1.0, size 300x260 to 260x220, spawnRate to
     * 0.05..0.13, sizeStart to 1.6..2.2, alphaStart 0.8 to 0.5, colors R and G to 40 and 45, and
     * fades to -0.15 and -0.4.
     */
    public static EffectType debuffSmall = new EffectType(
        "particle_debuff", baseScale * 1.00f, 1.00f, 260, 220,
        "burst", "none", false, false, true,
        "Continuous", 0.05f, 0.13f, 0, 0,
        0, 0, "NonAligned", 85, 95,
        0, 0, 0, 0,
        4, 8, 0.002f, 0.004f,
        "Direction", 0, 360, 0, 360,-20, 20, 0, 360,
        false, 1.6f, 2.2f, 0.3f, 1.1f, 0.5f, 40, 45, 27, 3, 6, -0.15f, -0.4f, 100000, 0, 300, 0, 0, 0
    );

    /**
     * It uses scale factor 0.5 with size 180x180. sizeStart is 5.0..7.0 and sizeEnd 0.5..2.0,
     * repeats is false and roll spans -22.5..22.5.
     */
    public static EffectType smokeBlueDimSmall = new EffectType(
        "particle_smoke_blue_dim", baseScale * 0.5f, 1.00f, 180, 180,
        "particle", "none", false, false, false,
        "Burst", 0.100f, 0.400f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        3, 5, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 360,-22.5f, 22.5f, 0, 360,
        true, 5.0f, 7.0f, 0.5f, 2.0f, 0, 20, 20, 20, 5, 5, 0.1f, 0.5f, 100000, 0, 300, 0, 0, 0
    );
    
// snow

    public static EffectType snowflakeMist = new EffectType(
        "particle_snowflake_2", baseScale * 0.5f, 1.00f, 320, 320,
        "particle", "none", false, false, false,
        "Burst", 0.050f, 0.150f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0.2f,
        3, 5, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 180,-82.5f, 82.5f, 0, 360, 
        false, 2.0f, 4.0f, 0.5f, 1.0f, 0.2f, 10, 20, 10, 5, 2, 0, 1.0f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * It matches snowflakeMist except for size 200 instead of 320, spawnRate 0.3..0.9 instead of
     * 0.05..0.15, count 2..3 instead of 3..5, and sizeEnd 0.4..0.7 instead of 0.5..1.0.
     */
    public static EffectType snowflakeFall = new EffectType(
        "particle_snowflake_2", baseScale * 0.5f, 1.00f, 200, 200,
        "particle", "none", false, false, false,
        "Burst", 0.300f, 0.900f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0.2f,
        2, 3, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 180,-82.5f, 82.5f, 0, 360, 
        false, 2.0f, 4.0f, 0.4f, 0.7f, 0.2f, 10, 20, 10, 5, 2, 0, 1.0f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * count and spawnRate are fixed at 1 and 0.05, and lifetime is 2.0. The fades are -0.3 and
     * -0.5, with the color run 10, 20, 10, 5, 2.
     */
    public static EffectType shadowDeformed = new EffectType(
        "particle_shadow_deformed", baseScale * 1.0f, 2.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.050f, 0.050f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 2.0f, 10.0f,
        "Direction", 0, 360, 0, 180,-82.5f, 82.5f, 0, 360, 
        false, 1.5f, 2.5f, 1.0f, 1.5f, 0, 10, 20, 10, 5, 2, -0.3f, -0.5f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * radius is written 0.0f, 0, and Java widens the int 0 to 0.0f. directionMode is 'Orientation'
     * with pitch 45..85 and yaw 0. sizeStart is fixed at 2.5 and both fades are -0.35.
     */
    public static EffectType trailGreen = new EffectType(
        "particle_trail_green", baseScale * 1.0f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.400f, 0.800f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0,
        "Orientation", 45, 85, 0, 0,-120, -160, 0, 360, 
        false, 2.5f, 2.5f, 1.2f, 1.8f, 0, 10, 15, 20, 2, 2, -0.35f, -0.35f, 100000, 0, 300, 0.7f, 0, 0
    );
    
    /**
     * It differs from drainOrange only in particleName and sizeEnd 0.6..1.2 instead of 1.2..2.4.
     * All three booleans are true and offsetX is fixed at 400.
     */
    public static EffectType drainRed = new EffectType(
        "particle_drain_red", baseScale * 1.00f, 5.0f, 0, 0,
        "particle", "_XY:100:450:_DESTINATIONAREAY:1000:", true, true, true,
        "Burst", 0.050f, 0.050f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        400, 400, 0, 0,
        1, 1, 200.0f, 200.0f,
        "Direction", -65, 360, 180, 180, 0, 0, 180, 180,
        true, 10.0f, 10.0f, 0.6f, 1.2f, 0, 20, 20, 20, 20, 20, 0, 0, 0, 0, 300, 0, 0, 0
    );
    /**
     * It has drainRed's arguments except particleName. The literals 0.0500f and 0.050f are the
     * same float value.
     */
    public static EffectType drainBlue = new EffectType(
        "particle_drain_blue", baseScale * 1.00f, 5.0f, 0, 0,
        "particle", "_XY:100:450:_DESTINATIONAREAY:1000:", true, true, true,
        "Burst", 0.0500f, 0.0500f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        400, 400, 0, 0,
        1, 1, 200.0f, 200.0f,
        "Direction", -65, 360, 180, 180, 0, 0, 180, 180,
        true, 10.0f, 10.0f, 0.6f, 1.2f, 0, 20, 20, 20, 20, 20, 0, 0, 0, 0, 300, 0, 0, 0
    );
   
    /**
     * This is one of two 'interval' presets, with drainPurple. drift is 2..2 and spin 30..30, so
     * arguments 14 to 17 are not zero here. alignment and directionMode both hold 'Destination'.
     * lifetime is 40 and sizeStart is fixed at 100.
     */
    public static EffectType fireInterval = new EffectType(
        "particle_fire", baseScale * 1.1f, 40.0f, 80, 80,
        "interval", "center", false, false, true,
        "Burst", 0.030f, 0.080f, 2, 2,
        30, 30, "Destination", 0, 360,
        0, 0, 0, 0,
        1, 1, 200.0f, 200.0f,
        "Destination", -90, -82, 0, 360, -65, 65, 0, 360,
        false, 100.0f, 100.0f, 0.3f, 0.8f, 0, 20, 30, 20, 6, 2, 0, 0, 1000, 0, 300, 0.7f, 0, 0
    );
    
    /**
     * offsetX is 90..140, count 7..10 and radius 70..100. pitch spans -90..360, and delayMax is
     * 0.6 instead of fireSparse's 0.7.
     */
    public static EffectType fireMid = new EffectType(
        "particle_fire", baseScale * 1.0f, 1.0f, 80, 80,
        "particle", "center", false, false, true,
        "Burst", 0.05f, 0.1f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        90, 140, 0, 0,
        7, 10, 70.0f, 100.0f,
        "Destination", -90, 360, 0, 360, -65, 65, 0, 360,
        false, 0.4f, 1.0f, 0.3f, 0.8f, 0, 20, 30, 20, 6, 2, -0.2f, -0.6f, 1000, 0, 300, 0.6f, 0, 0
    );
    
    /**
     * lifetime is 0.4 and sizeX 80 with sizeY 0. yaw is -160..-20 and roll -65..65. The tail
     * matches fireSpray's: trailMin 1000, delayMin 300, delayMax 0.7.
     */
    public static EffectType fireSparse = new EffectType(
        "particle_fire", baseScale * 1.2f, 0.4f, 80, 0,
        "particle", "none", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        20, 100, 0, 0,
        2, 4, 5.0f, 20.0f,
        "Direction", 0, 360, -160, -20,-65, 65, 0, 360,
        false, 0.4f, 1.5f, 0.7f, 1.2f, 0, 20, 30, 20, 6, 2, -0.6f, -0.4f, 1000, 0, 300, 0.7f, 0, 0
    );
    
    /**
     * offsetYMin is 0 and offsetYMax -0.3. alphaStart is 0.2, sizeEnd 0.15..0.4 and fadeOutTime
     * 0.6.
     */
    public static EffectType regenerate = new EffectType(
        "particle_regenerate", baseScale * 1.00f, 1.00f, 250, 220,
        "particle", "none", false, false, true,
        "Burst", 0.015f, 0.050f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, -0.3f,
        1, 3, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 180, -82.5f, 82.5f, 0, 360, 
        false, 2.0f, 4.0f, 0.15f, 0.4f, 0.2f, 10, 20, 10, 5, 2, 0, 0.6f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses anchor '_XY:400:0:' with all three booleans true, alignment 'DestinationX', offsetX
     * fixed at 400, count 1 and radius 35. yaw is fixed at -90 and trailMin is 0.
     */
    public static EffectType fireVortex = new EffectType(
        "particle_fire", baseScale * 1.0f, 1.0f, 0, 0,
        "particle", "_XY:400:0:", true, true, true,
        "Burst", 0.05f, 0.05f, 0, 0,
        0, 0, "DestinationX", 0, 360,
        400, 400, 0, 0,
        1, 1, 35.0f, 35.0f,
        "Direction", -65, 360, -90, -90, -45, 45, 0, 360,
        false, 4.0f, 5.0f, 0.3f, 1.2f, 0, 20, 20, 20, 10, 5, 0, 0, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses fireVortex's settings with lifetime 0.5, drift 1.5..1.5, spin 4..4 and sizeStart
     * 3.0..4.0.
     */
    public static EffectType fireSpark = new EffectType(
        "particle_fire", baseScale * 1.0f, 0.5f, 0, 0,
        "particle", "_XY:400:0:", true, true, true,
        "Burst", 0.05f, 0.05f, 1.5f, 1.5f,
        4, 4, "DestinationX", 0, 360,
        400, 400, 0, 0,
        1, 1, 35.0f, 35.0f,
        "Direction", -65, 360, -90, -90, -45, 45, 0, 360,
        false, 3.0f, 4.0f, 0.3f, 1.2f, 0, 20, 20, 20, 10, 5, 0, 0, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * count is 1 and radius 0, yaw is fixed at 0 and roll is 15..65. sizeStart is fixed at 4.0 and
     * alphaStart is 0.1.
     */
    public static EffectType astralStar = new EffectType(
        "particle_astral_star", baseScale * 1.6f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.100f, 0.300f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Direction", 0, 360, 0, 0, 15, 65, 0, 360,
        false, 4.0f, 4.0f, 0.8f, 1.3f, 0.1f, 20, 20, 20, 20, 20, -0.15f, -0.2f, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * count is 10..20, radius 50..140 and pitch 0..65. The rest of its direction run matches
     * fireBlueBurst's: yaw 0, roll -45..45, speed -90. fadesOut is true.
     */
    public static EffectType astralEnergy = new EffectType(
        "particle_astral_energy2", baseScale * 1.0f, 1.00f, 450, 450,
        "particle", "center", false, true, true,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        10, 20, 50.0f, 140.0f,
        "Destination", 0, 65, 0, 0,-45, 45, -90, -90, 
        true, 0.5f, 1.0f, 0.1f, 0.5f, 0, 20, 20, 20, 6, 3, 0, 0, 100000, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * drift is 2..2 and spin 10..10, count 30..100 and radius 65..180. trailMin is 0.0001f and
     * lifetime 7.0.
     */
    public static EffectType pixelGlow = new EffectType(
        "particle_pixel_glow", baseScale * 1.0f, 7.0f, 0, 0,
        "particle", "none", false, true, true,
        "Burst", 0.02f, 0.1f, 2, 2,
        10, 10, "Aligned", 0, 360,
        -100, -100, 0, 0,
        30, 100, 65.0f, 180.0f,
        "Destination", 0, 360, 0, 360,0, 0, 0, 0, 
        false, 5.0f, 7.0f, 0.1f, 0.4f, 0, 20, 20, 20, 6, 3, 0, 0, 0.0001f, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * It shares pixelGlow's spawnRate, drift and spin. It sets size 550x550, an anchor token
     * string, hasGravity true, fadesOut false, offsetX 0, count 20..80, radius 50..100, sizeStart
     * 3.5..5.0 and trailMin 0.001f.
     */
    public static EffectType pixelGlowSticky = new EffectType(
        "particle_pixel_glow", baseScale * 1.0f, 7.0f, 550, 550,
        "particle", "center:_DESTINATIONAREAX:60:_DESTINATIONAREAY:60:_STICKYAREA", true, false, true,
        "Burst", 0.02f, 0.1f, 2, 2,
        10, 10, "Aligned", 0, 360,
        0, 0, 0, 0,
        20, 80, 50.0f, 100.0f,
        "Destination", 0, 360, 0, 360,0, 0, 0, 0, 
        false, 3.5f, 5.0f, 0.1f, 0.4f, 0, 20, 20, 20, 6, 3, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * lifetime is 1000, repeats is false and hasGravity is true. spin is fixed at 500 and roll at
     * 30. sizeStart is fixed at 500 and sizeEnd at 0.44.
     */
    public static EffectType lavaball = new EffectType(
        "particle_lavaball", baseScale * 1.0f, 1000.0f, 0, 0,
        "particle", "none", true, false, false,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 360,30, 30, 0, 0, 
        false, 500, 500, 0.44f, 0.44f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * size is 180x50, count 3..5 and radius 3..10. sizeStart is 1.0..2.6 and the fades are 0.3 and
     * 0.7.
     */
    public static EffectType smokeBlack = new EffectType(
        "particle_smoke_black", baseScale * 1.0f, 1.3f, 180, 50,
        "particle", "none", false, false, false,
        "Burst", 0.050f, 0.080f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        3, 5, 3.0f, 10.0f,
        "Direction", 0, 360, 0, 360,-22.5f, 22.5f, 0, 360,
        true, 1.0f, 2.6f, 0.3f, 0.7f, 0, 20, 20, 20, 5, 5, 0.3f, 0.7f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * spawnRate is fixed at 6.1, against 0.001..0.002 in fireBurst. offsetX is -750 then -1050,
     * count 50..60 and radius 400. trailMin is 20 and trailMax 0.9.
     */
    public static EffectType fireWide = new EffectType(
        "particle_fire", baseScale * 1.2f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 6.100f, 6.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -1050, 0, 0,
        50, 60, 400.0f, 400.0f,
        "Direction", 0, 360, 0, 360, -10, 10, 0, 360,
        false, 1.1f, 2.2f, 0.6f, 1.0f, 0, 20, 20, 20, 20, 20, -0.6f, 0.9f, 20, 0.9f, 300, 0, 0, 0
    );
    
    /**
     * It uses fireWide's geometry with particleName 'particle_smoke_black_dim', lifetime 0.7,
     * repeats false, sizeStart 3.0..4.0, sizeEnd 0.3..0.5, and fades 0 and 0.6.
     */
    public static EffectType smokeBlackDim = new EffectType(
        "particle_smoke_black_dim", baseScale * 1.2f, 0.7f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 6.100f, 6.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -1050, 0, 0,
        50, 60, 400.0f, 400.0f,
        "Direction", 0, 360, 0, 360, -10, 10, 0, 360,
        false, 3.0f, 4.0f, 0.3f, 0.5f, 0, 20, 20, 20, 20, 20, 0, 0.6f, 20, 0.9f, 300, 0, 0, 0
    );
    
    /**
     * hasGravity is true, drift 4..4 and spin 8..8. count is 2..4 and sizeStart is fixed at 7.0.
     * The colors are 10, 14, 20, 14 with colorMix 8.
     */
    public static EffectType crystals = new EffectType(
        "particle_crystals", baseScale * 1.3f, 2.2f, 170, 170,
        "particle", "none", true, false, true,
        "Burst", 0.350f, 0.700f, 4, 4,
        8, 8, "Aligned", 0, 360,
        0, 0, 0, 0,
        2, 4, 0.0f, 0.0f,
        "Destination", 0, 360, 0, 360, 0, 0, 0, 360,
        false, 7.0f, 7.0f, 0.5f, 2.2f, 0, 10, 14, 20, 14, 8, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * radius spans -4..4 and yaw is fixed at 90. sizeX is 260 with sizeY 0, hasGravity is true and
     * trailMin is 0.001f.
     */
    public static EffectType lightGroundDim = new EffectType(
        "particle_light_ground_dim", baseScale * 1.1f, 0.80f, 260, 0,
        "particle", "none", true, false, true,
        "Burst", 0.025f, 0.05f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 3, -4.0f, 4.0f,
        "Direction", 0, 360, 90, 90, 0, 0, 0, 0, 
        false, 0.7f, 1.6f, 0.8f, 1.5f, 0, 20, 30, 14, 6, 3, -0.25f, 0.5f, 0.001f, 0, 300, 0, 0, 0
    );
     
    /**
     * It follows lightGroundDim with scale factor 1.0, lifetime 0.7, sizeX 200, spawnRate
     * 0.05..0.1, count 1, sizeStart 1.7..2.6, sizeEnd 0.8..1.1, and fades -0.15 and 0.2.
     */
    public static EffectType lightGroundDim2 = new EffectType(
        "particle_light_ground_dim2", baseScale * 1.0f, 0.70f, 200, 0,
        "particle", "none", true, false, true,
        "Burst", 0.05f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, -4.0f, 4.0f,
        "Direction", 0, 360, 90, 90, 0, 0, 0, 0, 
        false, 1.7f, 2.6f, 0.8f, 1.1f, 0, 20, 30, 14, 6, 3, -0.15f, 0.2f, 0.001f, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses fireBurst's values with particleName 'particle_fire_black', scale factor 1.8,
     * repeats false, count 2..3 and isBillboard false.
     */
    public static EffectType fireBlackFast = new EffectType(
        "particle_fire_black", baseScale * 1.8f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        40, 60, 0, 0,
        2, 3, 2.0f, 10.0f,
        "Direction", 0, 360, 0, 360,-45, 45, 0, 360, 
        false, 0.5f, 1.4f, 0.5f, 1.8f, 0, 20, 20, 20, 20, 20, -0.7f, -0.2f, 100000, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * sizeX is 150, count 3..12 and radius 2..10. yaw is -110..-70, the same span as startAngle.
     * trailMin is 1000 and trailMax 0.3.
     */
    public static EffectType fireBlackDimSlow = new EffectType(
        "particle_fire_black_dim", baseScale * 1.6f, 1.00f, 150, 0,
        "particle", "none", false, false, false,
        "Burst", 0.005f, 0.010f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        50, 200, 0, 0,
        3, 12, 2.0f, 10.0f,
        "Direction", 0, 360, -110, -70,-45, 45, 0, 360,
        false, 0.8f, 1.15f, 0.4f, 1.2f, 0, 20, 30, 20, 10, 5, -0.6f, -0.4f, 1000, 0.3f, 300, 0.7f, 0, 0
    );
    
    /**
     * This is the second 'interval' preset. spawnRate 0.010 and 0.01 are equal, drift is
     * 0.35..0.55 and spin 0.3..0.8. It shares the drain anchor text and uses sizeY 200 with sizeX
     * 0, radius 300 and sizeEnd 0.8..2.2.
     */
    public static EffectType drainPurple = new EffectType(
        "particle_drain_purple4", baseScale * 1.0f, 5.0f, 0, 200,
        "interval", "_XY:100:450:_DESTINATIONAREAY:1000:", true, true, true,
        "Burst", 0.010f, 0.01f, 0.35f, 0.55f,
        0.3f, 0.8f, "DestinationY", 0, 360,
        400, 400, 0, 0,
        1, 1, 300.0f, 300.0f,
        "Direction", -65, 360, 180, 180, 0, 0, 180, 180,
        true, 10.0f, 10.0f, 0.8f, 2.2f, 0, 20, 20, 20, 6, 2, 0, 0, 0, 0, 300, 0, 0, 0
    );

    /**
     * count is fixed at 3, roll is 70..180 and lifetime is 2.0. The colors are 40, 40, 20, 20, 20.
     * The tail is 20, 40, 3000, 0.1, as in twirlTeal.
     */
    public static EffectType twirlTealSmall = new EffectType(
        "particle_twirl_teal", baseScale * 1.00f, 2.0f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.100f, 0.150f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 3, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, 70, 180, 0, 360,
        false, 1.4f, 1.8f, 0.6f, 1.2f, 0, 40, 40, 20, 20, 20, 0, 0.50f, 20, 40, 3000, 0.1f, 0, 0
    );

    /**
     * pitch is -85 then -89 and yaw is 0. colorRMin is 40 and colorGMin 30. fadesOut is true and
     * trailMin is 100000.
     */
    public static EffectType iceshard = new EffectType(
        "particle_iceshard", baseScale * 1.10f, 1.30f, 155, 155,
        "particle", "center", false, true, true,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        4, 6, 30.0f, 100.0f, 
        "Destination", -85, -89, 0, 0, -45, 45, -90, -90, 
        true, 1.7f, 2.2f, 0.05f, 0.3f, 0, 40, 30, 20, 10, 5, 0, 0, 100000, 0, 300, 0.7f, 1.2f, 0
    );

    /**
     * offsetX is 2500..4000, count 50..60, radius fixed at 0.001 and speed fixed at 90. The tail
     * reads trailMin 1000, trailMax 80, delayMin 300, delayMax 20.80, lifeJitter 0.
     */
    public static EffectType iceshardSticky = new EffectType(
        "particle_iceshard", baseScale * 1.25f, 4.00f, 600, 600,
        "particle", "center_DESTINATIONAREAX:1:_DESTINATIONAREAY:1:_STICKYAREA", true, false, true,
        "Burst", 0.500f, 1.000f, 0, 0,
        0, 0, "Aligned", 0, 360,
        2500, 4000, 0, 0,
        50, 60, 0.001f, 0.001f,
        "Destination", 0, 360, 0, 360, 0, 0, 90, 90,
        true, 8.0f, 10.0f, 0.15f, 0.7f, 0, 50, 30, 20, 5, 3, 0, 0.10f, 1000, 80, 300, 20.80f, 0, 0
    );

    /**
     * drift is fixed at 0.5 and spin at 7.5. count is fixed at 5 and radius is 6..17. fadeInTime
     * is 0.05 and fadeOutTime 0.15.
     */
    public static EffectType smokeDim = new EffectType(
        "particle_smoke_dim", baseScale * 1.0f, 0.5f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.5f, 0.5f, 0.5f, 0.5f,
        7.5f, 7.5f, "NonAligned", -110, -70,
        0, 0, 0, 0,
        5, 5, 6.0f, 17.0f,
        "Direction", 0, 360, 0, 360, -22.5f, 22.5f, 0, 360,
        true, 4.0f, 6.0f, 0.5f, 0.7f, 0, 20, 20, 20, 20, 20, 0.05f, 0.15f, 100000, 0, 300, 0, 0, 0
    );

    /**
     * It uses fireBurst's values with scale factor 0.6, lifetime 1.3, offsetX 50..80, radius
     * 3..15, sizeStart 0.5..1.1 and sizeEnd 0.7..2.0.
     */
    public static EffectType fireBurstSmall = new EffectType(
        "particle_fire", baseScale * 0.6f, 1.3f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        50, 80, 0, 0,
        2, 4, 3.0f, 15.0f,
        "Direction", 0, 360, 0, 360, -45, 45, 0, 360,
        true, 0.5f, 1.1f, 0.7f, 2.0f, 0, 20, 20, 20, 20, 20, -0.7f, -0.2f, 100000, 0, 300, 0.7f, 1.2f, 0
    );

    /**
     * It uses fireSpiral's values with scale factor 0.8 and spawnRate 0.1 instead of 0.2.
     */
    public static EffectType fireSpiralSmall = new EffectType(
        "particle_fire", baseScale * 0.8f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.1f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -900, 0, 0,
        50, 60, 100, 400,
        "Direction", 0, 360, 0, 360, -10, 10, 0, 360,
        true, 0.6f, 1.4f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.6f, 20, 0, 300, 0, 0, 0
    );

    /**
     * lifetime is 5.0, count 1 and radius 5..14. sizeStart is 2.5..3.5, sizeEnd 0.6..2.5, and the
     * fades are 0.05 and 0.15.
     */
    public static EffectType fireDarkRed = new EffectType(
        "particle_fire_darkred", baseScale * 1.5f, 5.0f, 80, 0,
        "particle", "none", false, false, true,
        "Burst", 0.08f, 0.1f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 14.0f,
        "Direction", 0, 360, 0, 360, -22.5f, 22.5f, 0, 360,
        true, 2.5f, 3.5f, 0.6f, 2.5f, 0, 20, 20, 20, 5, 5, 0.05f, 0.15f, 100000, 0, 300, 0, 0, 0
    );

    /**
     * Compared with fireDarkRed it uses lifetime 1.0, repeats false, spawnRate 0.08..0.12, radius
     * 5..20, roll -42.5..42.5, sizeStart 1.0..2.0, sizeEnd 1.4..1.6, and fades 0.2 and 0.3.
     */
    public static EffectType fireDarkRedShort = new EffectType(
        "particle_fire_darkred", baseScale * 1.5f, 1.0f, 80, 0,
        "particle", "none", false, false, false,
        "Burst", 0.08f, 0.12f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 360, -42.5f, 42.5f, 0, 360,
        true, 1.0f, 2.0f, 1.4f, 1.6f, 0, 20, 20, 20, 5, 5, 0.2f, 0.3f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses lavaball's values with particleName 'particle_frozenorb', scale factor 1.2, lifetime
     * 40, roll 60, sizeStart 80 and sizeEnd 0.3.
     */
    public static EffectType frozenOrb = new EffectType(
        "particle_frozenorb", baseScale * 1.2f, 40.0f, 0, 0,
        "particle", "none", true, false, false,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 360,60, 60, 0, 0, 
        false, 80, 80, 0.3f, 0.3f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );

    /**
     * It uses iceshard's values with scale factor 1.3, lifetime 3.2, size 135, spawnRate
     * 0.003..0.06 and colorRMin 45.
     */
    public static EffectType iceshardLarge = new EffectType(
        "particle_iceshard", baseScale * 1.3f, 3.2f, 135, 135,
        "particle", "center", false, true, true,
        "Burst", 0.003f, 0.06f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        4, 6, 30.0f, 100.0f,
        "Destination", -85, -89, 0, 0, -45, 45, -90, -90,
        true, 1.7f, 2.2f, 0.05f, 0.3f, 0, 45, 30, 20, 10, 5, 0, 0, 100000, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * hasGravity and repeats are true and lifetime is 14. yaw, roll and speed are 0, sizeStart is
     * 500 and sizeEnd 1.0.
     */
    public static EffectType frozen = new EffectType(
        "particle_frozen", baseScale * 1.00f, 14.0f, 0, 0,
        "particle", "none", true, false, true,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 0, 0, 0, 0, 0, 
        false, 500, 500, 1.0f, 1.0f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );
    
    /**
     * colorGMin and colorBMin are 0, with R 20, A 20 and colorMix 10. size is 120x80, count 1 and
     * sizeStart 4.0..7.0.
     */
    public static EffectType smokeDimWide = new EffectType(
        "particle_smoke_dim", baseScale * 1.00f, 0.5f, 120, 80,
        "particle", "none", false, false, true,
        "Burst", 0.600f, 0.800f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 14.0f,
        "Direction", 0, 360, 0, 360,-22.5f, 22.5f, 0, 360,
        true, 4.0f, 7.0f, 0.3f, 1.6f, 0, 20, 0, 0, 20, 10, 0.05f, 0.20f, 100000, 0, 300, 0, 0, 0
    );
   
    /**
     * lifetime is 4.0, count 5..10, radius 10..30 and roll -32.5..32.5. colorAMin and colorMix are
     * both 10.
     */
    public static EffectType smokeGreenDim = new EffectType(
        "particle_smoke_green_dim", baseScale * 1.00f, 4.0f, 120, 0,
        "particle", "none", false, false, false,
        "Burst", 0.300f, 0.400f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        5, 10, 10.0f, 30.0f,
        "Direction", 0, 360, 0, 360,-32.5f, 32.5f, 0, 360,
        true, 1.0f, 2.0f, 0.4f, 1.6f, 0, 20, 20, 20, 10, 10, 0.15f, 0.3f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * drift is 0.3..0.5, spin 0.3..0.7 and offsetX 150. count is 80..90 with radius fixed at 20.
     * sizeStart is 10..14, sizeEnd 4..6 and speed fixed at -90.
     */
    public static EffectType parasite = new EffectType(
        "particle_parasite2", baseScale * 1.00f, 10.0f, 160, 160,
        "particle", "center", false, false, true,
        "Burst", 0.500f, 0.500f, 0.3f, 0.5f,
        0.3f, 0.7f, "Destination", 0, 360,
        150, 150, 0, 0,
        80, 90, 20.0f, 20.0f,
        "Direction", 0, 360, 0, 360, 0, 0, -90, -90,
        true, 10.0f, 14.0f, 4.0f, 6.0f, 0, 20, 20, 20, 20, 20, 0, 0, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * Compared with parasite it uses lifetime 5, size 500, an anchor token string, hasGravity and
     * fadesOut true, drift and spin 0, offsetX 300, count 5..10, radius 20..50, a fixed sizeStart
     * of 2.5, alphaStart 0.6 and trailMax 0.75.
     */
    public static EffectType parasiteSticky = new EffectType(
        "particle_parasite2", baseScale * 1.00f, 5.0f, 500, 500,
        "particle", "center_DESTINATIONAREAX:10:_DESTINATIONAREAY:10:", true, true, true,
        "Burst", 0.010f, 0.020f, 0, 0,
        0, 0, "Destination", 0, 360,
        300, 300, 0, 0,
        5, 10, 20.0f, 50.0f,
        "Direction", 0, 360, 0, 360, 0, 0, -90, -90,
        true, 2.5f, 2.5f, 4.0f, 6.0f, 0.6f, 20, 20, 20, 20, 20, -0.5f, 0, 0, 0.75f, 300, 0, 0, 0
    );
    
    /**
     * Every argument matches frozen except particleName, and the two are still separate objects.
     */
    public static EffectType mirrorSmall = new EffectType(
        "particle_mirror_small_dim2", baseScale * 1.00f, 14.0f, 0, 0,
        "particle", "none", true, false, true,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 0, 0, 0, 0, 0, 
        false, 500, 500, 1.0f, 1.0f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );

    /**
     * spawnRate is fixed at 8.0, offsetX at 1500, count at 30 and radius at 0.1. size is 1000x600,
     * lifetime 0.6 and delayMax 20.
     */
    public static EffectType iceshardSpread = new EffectType(
        "particle_iceshard", baseScale * 1.0f, 0.6f, 1000, 600,
        "particle", "center_DESTINATIONAREAX:40:_DESTINATIONAREAY:0:_STICKYAREA", true, false, true,
        "Burst", 8.0f, 8.0f, 0, 0,
        0, 0, "Aligned", 0, 360,
        1500, 1500, 0, 0,
        30, 30, 0.1f, 0.1f,
        "Destination", 0, 360, 0, 360, 0, 0, 0, 360,
        false, 6.0f, 7.0f, 0.4f, 2.2f, 0, 20, 20, 20, 5, 3, 0, 0, 0, 60, 300, 20, 0, 0
    );

    /**
     * It uses smokeDimWide's values with size 200x150, spawnRate 0.35..0.5 and sizeEnd 0.5..2.2.
     */
    public static EffectType smokeDimLarge = new EffectType(
        "particle_smoke_dim", baseScale * 1.0f, 0.5f, 200, 150,
        "particle", "none", false, false, true,
        "Burst", 0.35f, 0.5f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 14.0f,
        "Direction", 0, 360, 0, 360, -22.5f, 22.5f, 0, 360,
        true, 4.0f, 7.0f, 0.5f, 2.2f, 0, 20, 0, 0, 20, 10, 0.05f, 0.2f, 100000, 0, 300, 0, 0, 0
    );

    /**
     * It matches fireSpiralSmall except for scale factor 0.9, which is fireSpiral's. Against
     * fireSpiral only spawnRate differs: 0.1 versus 0.2.
     */
    public static EffectType fireSpiralDense = new EffectType(
        "particle_fire", baseScale * 0.9f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.1f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -900, 0, 0,
        50, 60, 100, 400,
        "Direction", 0, 360, 0, 360, -10, 10, 0, 360,
        true, 0.6f, 1.4f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.6f, 20, 0, 300, 0, 0, 0
    );

    /**
     * spawnRate is fixed at 6.0, offsetX is 100..600, count 30..40 and radius 20..60. sizeStart is
     * 1.6..3.4, the fades are -1.0 and 1.0, trailMin is 100 and trailMax 0.4.
     */
    public static EffectType fireOutward = new EffectType(
        "particle_fire", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 6.0f, 6.0f, 0, 0,
        0, 0, "Aligned", 0, 360,
        100, 600, 0, 0,
        30, 40, 20.0f, 60.0f,
        "Direction", 0, 360, 0, 360, -10, 10, 0, 360,
        true, 1.6f, 3.4f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.0f, 100, 0.4f, 300, 0, 0, 0
    );

    /**
     * This is one of three 'Continuous' presets and the only one of them with emitterKind
     * 'particle'. offsetX is 3..4, offsetY 0..9.8, count 15..20 and roll 0..45, and repeats is
     * false.
     */
    public static EffectType fireBlueStream = new EffectType(
        "particle_fire_blue", baseScale * 1.0f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Continuous", 0.05f, 0.05f, 0, 0,
        0, 0, "NonAligned", 85, 95,
        3, 4, 0, 9.8f,
        15, 20, 50.0f, 100.0f,
        "Direction", 0, 360, 0, 360, 0, 45, 0, 360,
        true, 2.0f, 3.0f, 1.0f, 2.0f, 0, 20, 20, 20, 20, 20, 0.5f, 1.0f, 100000, 0, 300, 0, 0, 0
    );
    
    /**
     * emitterKind is 'burst' with emissionMode 'Burst'. yaw is -80..-20 and roll -205..205.
     * sizeStart is 2.0..3.0 and fadeOutTime 0.8.
     */
    public static EffectType astralElemental = new EffectType(
        "particle_astral_elemental", baseScale * 1.4f, 0.65f, 80, 80,
        "burst", "none", false, false, true,
        "Burst", 0.100f, 0.200f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        0, 0, 0, 0,
        1, 2, 0.0f, 0.00f,
        "Direction", 0, 360, -80, -20, -205, 205, 0, 360,
        false, 2.00f, 3.0f, 0.2f, 1.0f, 0, 10, 20, 20, 10, 5, 0, 0.8f, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * spawnRate is 100.2..100.3 and lifetime 50. count is fixed at 18, roll is -105..105 and
     * sizeStart 100..100.5. colorRMin is 45 and colorGMin 25.
     */
    public static EffectType kaleidoscope = new EffectType(
        "particle_kaleidoscope", baseScale * 1.1f, 50.0f, 0, 0,
        "burst", "none", false, false, true,
        "Burst", 100.200f, 100.300f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        0, 0, 0, 0,
        18, 18, 0.0f, 0.00f,
        "Direction", 0, 360, -80, -20, -105, 105, 0, 360,
        false, 100.0f, 100.5f, 0.5f, 1.4f, 0, 45, 25, 20, 20, 20, -0.2f, 0.2f, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * Compared with kaleidoscope it changes particleName and uses scale factor 1.2, lifetime 15, a
     * fixed spawnRate of 100, count 15, roll -65..65, sizeStartMax 101, colors R and G of 40 and
     * 10, and fades of 0.
     */
    public static EffectType kaleidoscopeDim = new EffectType(
        "particle_kaleidoscope_dim", baseScale * 1.2f, 15.0f, 0, 0,
        "burst", "none", false, false, true,
        "Burst", 100.000f, 100.000f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        0, 0, 0, 0,
        15, 15, 0.0f, 0.00f,
        "Direction", 0, 360, -80, -20, -65, 65, 0, 360,
        false, 100.0f, 101.0f, 0.5f, 1.4f, 0, 40, 10, 20, 20, 20, 0, 0, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses collisionSpark's values with particleName 'particle_collision_thin', scale factor
     * 1.6 and count 1..2.
     */
    public static EffectType collisionThin = new EffectType(
        "particle_collision_thin", baseScale * 1.6f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.010f, 0.010f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 2, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, 0, 0, 0, 0,
        true, 0.1f, 0.2f, 1.0f, 2.0f, 0, 20, 20, 20, 10, 2, 0, 0, 100000, 0.8f, 200, 2, 0, 0
    );
    
    /**
     * roll spans -400..400 and count is 2..3. alphaStart is 0.1, and the colors are 20, 20, 10, 10
     * with colorMix 20.
     */
    public static EffectType elements = new EffectType(
        "particle_elements5", baseScale * 1.00f, 0.65f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        0, 0, 0, 0,
        2, 3, 0.0f, 0.00f,
        "Direction", 0, 360, 0, 360, -400, 400, 0, 360,
        false, 0.80f, 1.1f, 0.6f, 1.2f, 0.1f, 20, 20, 10, 10, 20, -0.4f, -0.2f, 0, 0, 300, 0, 0, 0
    );
    
    /**
     * It uses an anchor token string, with alignment and directionMode both 'Destination'. offsetX
     * is fixed at 1200, count 1, radius 120 and pitch 70. trailMin is 0 and trailMax 60.
     */
    public static EffectType pixelGlowDest = new EffectType(
        "particle_pixel_glow", baseScale * 1.00f, 1.5f, 0, 0,
        "particle", "_XY:500:500:_DESTINATIONAREAX:3:_DESTINATIONAREAY:3:", false, false, true,
        "Burst", 0.020f, 0.050f, 0, 0,
        0, 0, "Destination", 0, 360,
        1200, 1200, 0, 0,
        1, 1, 120.0f, 120.0f,
        "Destination", 70, 70, 0, 360,0, 0, 0, 0, 
        false, 2.40f, 2.4f, 0.5f, 0.8f, 0, 20, 20, 10, 10, 5, -0.3f, -0.2f, 0, 60, 300, 0, 0, 0
    );
    
    /**
     * spinMax is written 0.0f. offsetX is 0 then -100, offsetY 0..3 and yaw -135..-45. The tail
     * reads trailMin -100000, trailMax 50, delayMin 300, delayMax 0, lifeJitter 1.2.
     */
    public static EffectType blood = new EffectType(
        "particle_blood", baseScale * 1.5f, 4.7f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0.0f, "Aligned", 0, 360,
        0, -100, 0, 3,
        2, 2, 15, 30, 
        "Direction", 0, 360, -135, -45, -25, 25, 0, 360,
        false, 3.0f, 3.0f, 0.2f, 0.8f, 0, 30, 20, 15, 8, 2, 0, 0, -100000, 50, 300, 0, 1.2f, 0
    );

    /**
     * Java allows the opening parenthesis on the next line. It follows darkCollision's pattern
     * with spawnRate 0.03..0.07, count 3..9, int radius 0, 0, speed 0..360, sizeStart 0.7..1.0,
     * sizeEnd 0.1..0.4 and fadeOutTime 2.5.
     */
    public static EffectType darkRed = new EffectType
    (
        "particle_dark_red", baseScale * 1.00f, 2.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.030f, 0.070f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 9, 0, 0,
        "Direction", 0, 360, 0, 360, -40, 40, 0, 360,
        false, 0.7f, 1.0f, 0.1f, 0.4f, 0, 20, 20, 10, 3, 1, 1, 2.50f, -100, 0, 300, 0, 0, 0
    );

    /**
     * hasGravity is true, spawnRate is fixed at 0.4 and count is 1. sizeStart is 1.0..1.2 and
     * sizeEnd is fixed at 1.0. The fades are 0.3 and 0.6, and trailMin is 0.001f.
     */
    public static EffectType redPurpleTint = new EffectType
    (
        "particle_red_purpletint", baseScale * 1.80f, 2.00f, 0, 0,
        "particle", "none", true, false, true,
        "Burst", 0.400f, 0.400f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0,
        "Destination", 0, 360, 0, 360, 0, 0, 0, 0,
        false, 1.00f, 1.2f, 1.0f, 1.0f, 0, 20, 20, 20, 20, 20, 0.3f, 0.60f, 0.001f, 0, 300, 0, 0, 0
    );

    /**
     * It uses lavaball's values with particleName 'particle_wishmaster', roll 0 instead of 30, and
     * sizeEnd 0.65 instead of 0.44.
     */
    public static EffectType wishmaster = new EffectType
    (
        "particle_wishmaster", baseScale * 1.00f, 1000.0f, 0, 0,
        "particle", "none", true, false, false,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 360,0, 0, 0, 0, 
        false, 500, 500, 0.65f, 0.65f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0
    );

    /**
     * Presets named by the attack casts (AttackPattern) that had no data of their own. Each takes
     * the arguments of the existing preset named beside it, the nearest in name and use.
     */
    public static EffectType assaultBolt = new EffectType( // as lavaball
        "particle_lavaball", baseScale * 1.0f, 1000.0f, 0, 0,
        "particle", "none", true, false, false,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 360,30, 30, 0, 0,
        false, 500, 500, 0.44f, 0.44f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0);

    /**
     * Every argument matches smokeBlackDim, but it is a separate object. Assigning to a field of
     * one leaves the other unchanged, and == between them is false.
     */
    public static EffectType assaultTrail = new EffectType( // as smokeBlackDim
        "particle_smoke_black_dim", baseScale * 1.2f, 0.7f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 6.100f, 6.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -1050, 0, 0,
        50, 60, 400.0f, 400.0f,
        "Direction", 0, 360, 0, 360, -10, 10, 0, 360,
        false, 3.0f, 4.0f, 0.3f, 0.5f, 0, 20, 20, 20, 20, 20, 0, 0.6f, 20, 0.9f, 300, 0, 0, 0);

    /**
     * It has the same arguments as beam, beamTarget and freezeBeam, yet all four are distinct
     * objects, so each can be tuned alone.
     */
    public static EffectType beamOrigin = new EffectType( // as beam
        "particle_beam", baseScale * 1.00f, 100.0f, 0, 0,
        "particle", "_X:1200:", false, true, true,
        "Burst", 0.020f, 0.035f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 500.0f, 500.0f,
        "Direction", 0, 360, 0, 0, 0, 0, 0, 0,
        false, 3.0f, 3.0f, 1.2f, 3.7f, 0, 20, 4, 2, 0.07f, 0, 0, 0, 100000, 0, 300, 0, 0, 0);

    /**
     * Its anchor '_X:1200:' is a compile-time constant, so Java interns it and every such literal
     * refers to the same String instance.
     */
    public static EffectType beamTarget = new EffectType( // as beam
        "particle_beam", baseScale * 1.00f, 100.0f, 0, 0,
        "particle", "_X:1200:", false, true, true,
        "Burst", 0.020f, 0.035f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 500.0f, 500.0f,
        "Direction", 0, 360, 0, 0, 0, 0, 0, 0,
        false, 3.0f, 3.0f, 1.2f, 3.7f, 0, 20, 4, 2, 0.07f, 0, 0, 0, 100000, 0, 300, 0, 0, 0);

    /**
     * It carries collisionThin's arguments: count 1..2, sizeStart 0.1..0.2, sizeEnd 1.0..2.0,
     * trailMin 100000, delayMin 200, delayMax 2.
     */
    public static EffectType bubbleThin = new EffectType( // as collisionThin
        "particle_collision_thin", baseScale * 1.6f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.010f, 0.010f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 2, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, 0, 0, 0, 0,
        true, 0.1f, 0.2f, 1.0f, 2.0f, 0, 20, 20, 20, 10, 2, 0, 0, 100000, 0.8f, 200, 2, 0, 0);

    /**
     * It carries lightCollisionSoft's values: scale 1.7, roll -15..15, speed 220..320, isBillboard
     * true, trailMin -100.
     */
    public static EffectType castFlash = new EffectType( // as lightCollisionSoft
        "particle_light_collision", baseScale * 1.7f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.02f, 0.02f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 5, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, -15, 15, 220, 320,
        true, 0.4f, 0.8f, 0.6f, 1.8f, 0, 20, 20, 15, 5, 2, 0, 0, -100, 0, 300, 0, 0, 0);

    /**
     * It matches collisionSpark, with particleName 'particle_collision' and count 2..3, where
     * bubbleThin has 1..2.
     */
    public static EffectType debrisBurst = new EffectType( // as collisionSpark
        "particle_collision", baseScale * 1.55f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.01f, 0.01f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        2, 3, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, 0, 0, 0, 0,
        true, 0.1f, 0.2f, 1.0f, 2.0f, 0, 20, 20, 20, 10, 2, 0, 0, 100000, 0.8f, 200, 2, 0, 0);

    /**
     * It has fireDarkRed's arguments, including scale factor 1.5, lifetime 5.0, count 1 and radius
     * 5..14.
     */
    public static EffectType fireDarkRedSmall = new EffectType( // as fireDarkRed
        "particle_fire_darkred", baseScale * 1.5f, 5.0f, 80, 0,
        "particle", "none", false, false, true,
        "Burst", 0.08f, 0.1f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 14.0f,
        "Direction", 0, 360, 0, 360, -22.5f, 22.5f, 0, 360,
        true, 2.5f, 3.5f, 0.6f, 2.5f, 0, 20, 20, 20, 5, 5, 0.05f, 0.15f, 100000, 0, 300, 0, 0, 0);

    /**
     * It has fireSparse's arguments: lifetime 0.4, sizeX 80 with sizeY 0, and yaw -160..-20.
     */
    public static EffectType fireLow = new EffectType( // as fireSparse
        "particle_fire", baseScale * 1.2f, 0.4f, 80, 0,
        "particle", "none", false, false, true,
        "Burst", 0.001f, 0.002f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        20, 100, 0, 0,
        2, 4, 5.0f, 20.0f,
        "Direction", 0, 360, -160, -20,-65, 65, 0, 360,
        false, 0.4f, 1.5f, 0.7f, 1.2f, 0, 20, 30, 20, 6, 2, -0.6f, -0.4f, 1000, 0, 300, 0.7f, 0, 0);

    /**
     * It has fireDarkRedShort's arguments, so particleName is 'particle_fire_darkred' and repeats
     * is false.
     */
    public static EffectType fireShort = new EffectType( // as fireDarkRedShort
        "particle_fire_darkred", baseScale * 1.5f, 1.0f, 80, 0,
        "particle", "none", false, false, false,
        "Burst", 0.08f, 0.12f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 360, -42.5f, 42.5f, 0, 360,
        true, 1.0f, 2.0f, 1.4f, 1.6f, 0, 20, 20, 20, 5, 5, 0.2f, 0.3f, 100000, 0, 300, 0, 0, 0);

    /**
     * It has fireMid's arguments: anchor 'center', count 7..10, radius 70..100 and delayMax 0.6.
     */
    public static EffectType fireball = new EffectType( // as fireMid
        "particle_fire", baseScale * 1.0f, 1.0f, 80, 80,
        "particle", "center", false, false, true,
        "Burst", 0.05f, 0.1f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        90, 140, 0, 0,
        7, 10, 70.0f, 100.0f,
        "Destination", -90, 360, 0, 360, -65, 65, 0, 360,
        false, 0.4f, 1.0f, 0.3f, 0.8f, 0, 20, 30, 20, 6, 2, -0.2f, -0.6f, 1000, 0, 300, 0.6f, 0, 0);

    /**
     * It is another copy of beam's arguments, alongside beamOrigin and beamTarget. particleName is
     * 'particle_beam' and lifetime is 100.
     */
    public static EffectType freezeBeam = new EffectType( // as beam
        "particle_beam", baseScale * 1.00f, 100.0f, 0, 0,
        "particle", "_X:1200:", false, true, true,
        "Burst", 0.020f, 0.035f, 0, 0,
        0, 0, "NonAligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 500.0f, 500.0f,
        "Direction", 0, 360, 0, 0, 0, 0, 0, 0,
        false, 3.0f, 3.0f, 1.2f, 3.7f, 0, 20, 4, 2, 0.07f, 0, 0, 0, 100000, 0, 300, 0, 0, 0);

    /**
     * It has snowflakeLarge's arguments: count 40..60, roll -600..600 and trailMin 40.
     */
    public static EffectType frostBurstLarge = new EffectType( // as snowflakeLarge
        "particle_snowflake_2", baseScale * 1.0f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -600, -1040, 0, 5,
        40, 60, 200.0f, 550.0f,
        "Orientation", 0, 360, 0, 360,-600, 600, 0, 360,
        false, 0.3f, 1.6f, 0.3f, 1.5f, 0, 5, 20, 15, 2, 5, -0.2f, -0.2f, 40, 0.7f, 300, 0.4f, 0, 0);

    /**
     * It has snowflakeMist's arguments: size 320x320, spawnRate 0.05..0.15, count 3..5 and
     * offsetYMax 0.2.
     */
    public static EffectType frostMist = new EffectType( // as snowflakeMist
        "particle_snowflake_2", baseScale * 0.5f, 1.00f, 320, 320,
        "particle", "none", false, false, false,
        "Burst", 0.050f, 0.150f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0.2f,
        3, 5, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 180,-82.5f, 82.5f, 0, 360,
        false, 2.0f, 4.0f, 0.5f, 1.0f, 0.2f, 10, 20, 10, 5, 2, 0, 1.0f, 100000, 0, 300, 0, 0, 0);

    /**
     * It has snowflakeFall's arguments: size 200x200, spawnRate 0.3..0.9 and count 2..3.
     */
    public static EffectType frostTrail = new EffectType( // as snowflakeFall
        "particle_snowflake_2", baseScale * 0.5f, 1.00f, 200, 200,
        "particle", "none", false, false, false,
        "Burst", 0.300f, 0.900f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0.2f,
        2, 3, 5.0f, 20.0f,
        "Direction", 0, 360, 0, 180,-82.5f, 82.5f, 0, 360,
        false, 2.0f, 4.0f, 0.4f, 0.7f, 0.2f, 10, 20, 10, 5, 2, 0, 1.0f, 100000, 0, 300, 0, 0, 0);

    /**
     * It has astralElemental's arguments: emitterKind 'burst', alignment 'DestinationY' and roll
     * -205..205.
     */
    public static EffectType heavySpell = new EffectType( // as astralElemental
        "particle_astral_elemental", baseScale * 1.4f, 0.65f, 80, 80,
        "burst", "none", false, false, true,
        "Burst", 0.100f, 0.200f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        0, 0, 0, 0,
        1, 2, 0.0f, 0.00f,
        "Direction", 0, 360, -80, -20, -205, 205, 0, 360,
        false, 2.00f, 3.0f, 0.2f, 1.0f, 0, 10, 20, 20, 10, 5, 0, 0.8f, 0, 0, 300, 0, 0, 0);

    /**
     * It has iceshard's arguments, and iceshardSlow below has the same, so all three are equal
     * field by field but remain separate objects.
     */
    public static EffectType iceshardDark = new EffectType( // as iceshard
        "particle_iceshard", baseScale * 1.10f, 1.30f, 155, 155,
        "particle", "center", false, true, true,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        4, 6, 30.0f, 100.0f,
        "Destination", -85, -89, 0, 0, -45, 45, -90, -90,
        true, 1.7f, 2.2f, 0.05f, 0.3f, 0, 40, 30, 20, 10, 5, 0, 0, 100000, 0, 300, 0.7f, 1.2f, 0);

    /**
     * It matches iceshard and iceshardDark, including lifetime 1.30 and size 155x155.
     */
    public static EffectType iceshardSlow = new EffectType( // as iceshard
        "particle_iceshard", baseScale * 1.10f, 1.30f, 155, 155,
        "particle", "center", false, true, true,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        4, 6, 30.0f, 100.0f,
        "Destination", -85, -89, 0, 0, -45, 45, -90, -90,
        true, 1.7f, 2.2f, 0.05f, 0.3f, 0, 40, 30, 20, 10, 5, 0, 0, 100000, 0, 300, 0.7f, 1.2f, 0);

    /**
     * It has lightCollisionWide's arguments: count 24..27 and colorMix 0.
     */
    public static EffectType lightCollisionBurst = new EffectType( // as lightCollisionWide
        "particle_light_collision", baseScale * 1.35f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        24, 27, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360,-45, 45, 0, 360,
        false, 0.5f, 1.0f, 0.6f, 2.2f, 0, 20, 20, 15, 5, 0, 0, 0, -100, 0, 300, 0, 0, 0);

    /**
     * It has frozenOrb's arguments: lifetime 40, spin 500, roll 60 and sizeStart 80.
     */
    public static EffectType orbPool = new EffectType( // as frozenOrb
        "particle_frozenorb", baseScale * 1.2f, 40.0f, 0, 0,
        "particle", "none", true, false, false,
        "Burst", 0.400f, 0.500f, 0.1f, 0.1f,
        500, 500, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 1, 0.0f, 0.00f,
        "Destination", 0, 360, 0, 360,60, 60, 0, 0,
        false, 80, 80, 0.3f, 0.3f, 0, 20, 20, 20, 20, 20, 0, 0, 0.001f, 0, 300, 0.7f, 1.2f, 0);

    /**
     * It has kaleidoscope's arguments: spawnRate 100.2..100.3, count 18 and lifetime 50.
     */
    public static EffectType radialWhite = new EffectType( // as kaleidoscope
        "particle_kaleidoscope", baseScale * 1.1f, 50.0f, 0, 0,
        "burst", "none", false, false, true,
        "Burst", 100.200f, 100.300f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        0, 0, 0, 0,
        18, 18, 0.0f, 0.00f,
        "Direction", 0, 360, -80, -20, -105, 105, 0, 360,
        false, 100.0f, 100.5f, 0.5f, 1.4f, 0, 45, 25, 20, 20, 20, -0.2f, 0.2f, 0, 0, 300, 0, 0, 0);

    /**
     * It has shadowTendrilDim's arguments: offsetX -70, count 6..12, radius 60 and trailMin
     * -100000.
     */
    public static EffectType shadowTendrilFaint = new EffectType( // as shadowTendrilDim
        "particle_shadow_tendril", baseScale * 1.55f, 1.00f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.4f, 0.7f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -70, -70, 0, 0,
        6, 12, 60, 60,
        "Direction", 0, 360, 110, 250,0, 0, 0, 0,
        true, 2.0f, 2.0f, 0.2f, 0.5f, 0, 20, 20, 20, 5, 10, 0.2f, 0.5f, -100000, 0.8f, 200, 0.5f, 0, 0);

    /**
     * It has smokeBlueDimBurst's arguments, so it too differs from fireEmber only in particleName,
     * spawnRate, radius and sizeEndMin.
     */
    public static EffectType smokeBurst = new EffectType( // as smokeBlueDimBurst
        "particle_smoke_blue_dim", baseScale * 1.3f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.05f, 0.05f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -400, -600, 0, 0,
        3, 6, 250.0f, 290.0f,
        "Orientation", 0, 360, 0, 360,-45, 45, 110, 250,
        true, 0.5f, 1.3f, 0.5f, 1.0f, 0, 20, 20, 20, 20, 20, -1.2f, -1.5f, -100000, 0.8f, 200, 2, 0, 0);

    /**
     * It has smokeDim's arguments, lifetime 0.5 included, with drift 0.5 and spin 7.5.
     */
    public static EffectType smokeDimLong = new EffectType( // as smokeDim
        "particle_smoke_dim", baseScale * 1.0f, 0.5f, 0, 0,
        "particle", "none", false, false, false,
        "Burst", 0.5f, 0.5f, 0.5f, 0.5f,
        7.5f, 7.5f, "NonAligned", -110, -70,
        0, 0, 0, 0,
        5, 5, 6.0f, 17.0f,
        "Direction", 0, 360, 0, 360, -22.5f, 22.5f, 0, 360,
        true, 4.0f, 6.0f, 0.5f, 0.7f, 0, 20, 20, 20, 20, 20, 0.05f, 0.15f, 100000, 0, 300, 0, 0, 0);

    /**
     * It has pixelGlow's arguments: count 30..100, radius 65..180 and trailMin 0.0001f.
     */
    public static EffectType sparkGlow = new EffectType( // as pixelGlow
        "particle_pixel_glow", baseScale * 1.0f, 7.0f, 0, 0,
        "particle", "none", false, true, true,
        "Burst", 0.02f, 0.1f, 2, 2,
        10, 10, "Aligned", 0, 360,
        -100, -100, 0, 0,
        30, 100, 65.0f, 180.0f,
        "Destination", 0, 360, 0, 360,0, 0, 0, 0,
        false, 5.0f, 7.0f, 0.1f, 0.4f, 0, 20, 20, 20, 6, 3, 0, 0, 0.0001f, 0, 300, 0.7f, 1.2f, 0);

    /**
     * It has fireSpark's arguments, and so fireVortex's apart from lifetime 0.5, drift 1.5, spin 4
     * and sizeStart 3.0..4.0.
     */
    public static EffectType sparkTrail = new EffectType( // as fireSpark
        "particle_fire", baseScale * 1.0f, 0.5f, 0, 0,
        "particle", "_XY:400:0:", true, true, true,
        "Burst", 0.05f, 0.05f, 1.5f, 1.5f,
        4, 4, "DestinationX", 0, 360,
        400, 400, 0, 0,
        1, 1, 35.0f, 35.0f,
        "Direction", -65, 360, -90, -90, -45, 45, 0, 360,
        false, 3.0f, 4.0f, 0.3f, 1.2f, 0, 20, 20, 20, 10, 5, 0, 0, 0, 0, 300, 0, 0, 0);

    /**
     * It has astralSwirl's arguments: lifetime 0.30, spawnRate 0.3..1.2, offsetX -5000 and count
     * 15..20.
     */
    public static EffectType spellAura = new EffectType( // as astralSwirl
        "particle_astral_2", baseScale * 1.55f, 0.30f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.300f, 1.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -5000, -5000, 0, 0,
        15, 20, 200.0f, 200.0f,
        "Direction", 0, 360, 110, 250, 0, 0, 0, 0,
        true, 1.8f, 1.8f, 0.2f, 0.7f, 0.2f, 20, 20, 20, 5, 10, 0.1f, 0.3f, -1000, 60, 300, 0, 0, 0);

    /**
     * It has astral's arguments: alphaStart 0.4 and delayMin 3000.
     */
    public static EffectType spellBurst = new EffectType( // as astral
        "particle_astral", baseScale * 1.55f, 0.60f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.100f, 0.300f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        1, 2, 0.0f, 0.00f,
        "Direction", 0, 360, 0, 360,0, 0, 170, 190,
        false, 1.0f, 1.0f, 1.0f, 1.0f, 0.4f, 20, 20, 2, 2, 5, 0, 0, 20, 40, 3000, 0.1f, 0, 0);

    /**
     * It has lightCollision's arguments: spawnRate 0.05..0.1, count 3..5 and trailMin -100.
     */
    public static EffectType spellFlash = new EffectType( // as lightCollision
        "particle_light_collision", baseScale * 1.0f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.05f, 0.1f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        3, 5, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360,-35, 35, 0, 360,
        false, 0.5f, 1.4f, 0.7f, 1.5f, 0, 20, 20, 10, 2, 1, -0.2f, 0.5f, -100, 0, 300, 0, 0, 0);

    /**
     * It has smokeDimWide's arguments: colorG and colorB of 0 and size 120x80.
     */
    public static EffectType steam = new EffectType( // as smokeDimWide
        "particle_smoke_dim", baseScale * 1.00f, 0.5f, 120, 80,
        "particle", "none", false, false, true,
        "Burst", 0.600f, 0.800f, 0, 0,
        0, 0, "NonAligned", -110, -70,
        0, 0, 0, 0,
        1, 1, 5.0f, 14.0f,
        "Direction", 0, 360, 0, 360,-22.5f, 22.5f, 0, 360,
        true, 4.0f, 7.0f, 0.3f, 1.6f, 0, 20, 0, 0, 20, 10, 0.05f, 0.20f, 100000, 0, 300, 0, 0, 0);

    /**
     * It has astralEnergy's arguments: size 450x450, count 10..20 and pitch 0..65.
     */
    public static EffectType stormBolt = new EffectType( // as astralEnergy
        "particle_astral_energy2", baseScale * 1.0f, 1.00f, 450, 450,
        "particle", "center", false, true, true,
        "Burst", 0.050f, 0.100f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        10, 20, 50.0f, 140.0f,
        "Destination", 0, 65, 0, 0,-45, 45, -90, -90,
        true, 0.5f, 1.0f, 0.1f, 0.5f, 0, 20, 20, 20, 6, 3, 0, 0, 100000, 0, 300, 0.7f, 1.2f, 0);

    /**
     * It has drainBlue's arguments, which differ from drainRed only in particleName.
     */
    public static EffectType trickle = new EffectType( // as drainBlue
        "particle_drain_blue", baseScale * 1.00f, 5.0f, 0, 0,
        "particle", "_XY:100:450:_DESTINATIONAREAY:1000:", true, true, true,
        "Burst", 0.0500f, 0.0500f, 0, 0,
        0, 0, "DestinationY", 0, 360,
        400, 400, 0, 0,
        1, 1, 200.0f, 200.0f,
        "Direction", -65, 360, 180, 180, 0, 0, 180, 180,
        true, 10.0f, 10.0f, 0.6f, 1.2f, 0, 20, 20, 20, 20, 20, 0, 0, 0, 0, 300, 0, 0, 0);

    /**
     * It has smokeBlueDimLarge's arguments: count 40..50 and radius 100..650.
     */
    public static EffectType waveBurst = new EffectType( // as smokeBlueDimLarge
        "particle_smoke_blue_dim", baseScale * 0.9f, 1.00f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        -750, -900, 0, 0,
        40, 50, 100, 650,
        "Direction", 0, 360, 0, 360,-10, 10, 0, 360,
        true, 0.8f, 1.7f, 0.8f, 1.2f, 0, 20, 20, 20, 20, 20, -1.0f, 1.600f, 20, 0, 300, 0, 0, 0);

    /**
     * It has twirlTeal's arguments: count fixed at 15, roll 40..130 and alphaStart 0.15.
     */
    public static EffectType waveCore = new EffectType( // as twirlTeal
        "particle_twirl_teal", baseScale * 1.5f, 0.50f, 0, 0,
        "particle", "none", false, false, true,
        "Burst", 0.200f, 0.200f, 0, 0,
        0, 0, "Aligned", 0, 360,
        0, 0, 0, 0,
        15, 15, 0.0f, 0.0f,
        "Direction", 0, 360, 0, 360, 40, 130, 0, 360,
        false, 1.4f, 1.8f, 0.6f, 0.7f, 0.15f, 20, 20, 20, 20, 20, -0.6f, 1.0f, 20, 40, 3000, 0.1f, 0, 0);
}
