/*
 * Builds the visual effects for a set of attack casts by writing new Missile objects into slots of
 * a shared missile array. Each cast method sizes targetIndices to the number of effects it needs,
 * calls collectActiveSlots, and in most cases also calls collectVisibleTargets, layoutPopups and
 * copyIndexTable. If any of these returns false, the cast stops and returns false before it writes
 * a missile. It then places mostly inactive missiles at the indices held in targetIndices,
 * positions them from the shared fields target, casterPos and slotPositions, and mirrors them when
 * facingLeft is set. Projectile casts first play an animator clip, set started and push casterPos
 * by range; most finish with sendTrigger and a timer value.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.util.Log;

/**
 * Holds per-cast state in package-private fields that the cast methods both read and overwrite, so
 * one instance carries its positions, flags and index arrays from one cast to the next; none of
 * these methods resets them between calls.
 */
public class AttackPattern {

    /**
     * Reallocated at the start of every cast, with a length equal to the number of effects that
     * cast places; in the longer casts the final entry becomes -1 when altLayout is false, so any
     * reader must check for a negative index before using it on missiles.
     */
    int[]     targetIndices;      // missile slot indices for the current cast
    String[][]  damageValues;
    String[][]  altDamageValues;
    String[][]  bonusValues;
    /**
     * Replaced with a fresh array of 17 zeros by every cast that also calls collectVisibleTargets;
     * castDirect, castQuickStrike and castSingleShot leave whatever array an earlier cast stored
     * here, which is null if none has run.
     */
    int[]   slotTimers;
    String statusText = "";
    String attackName = "Fireball";
    String skillKey = "skill_breathoffire";
    /**
     * Moved in place by the projectile casts, which add or subtract DensityUtil.toPx(range) along
     * x; two calls in a row therefore push it twice as far unless it is reset before the next
     * cast.
     */
    PointF casterPos = new PointF(0.0F, 0.0F);
    /**
     * Assigned only by castDirect and castWithPath in this class; the other single-point casts
     * read it as it stands, so their effects land wherever target was last set.
     */
    PointF target = new PointF(0.0F, 0.0F);
    /**
     * The array starts with eight null entries; slots 0 and 7 must be filled by the time
     * castDirect, castWithPath or castFreezeVolley reads their coordinates, or those reads throw
     * NullPointerException.
     */
    PointF[] slotPositions = new PointF[8];
    /**
     * Sets the direction of every casterPos shift (subtract when true, add when false) and makes
     * each effect call flipBitmap(false); in castFreezeVolley it also sets which side of each
     * anchor point the 25-unit steam offsets go.
     */
    boolean facingLeft = false;
    /**
     * Read only by castFreezeVolley, where a true value skips the 10-unit downward nudge of
     * casterPos for left-facing casts.
     */
    boolean centered = false;
    private volatile boolean[] slotFlags = new boolean[8];
    String hitState = "hit";
    String[]  labels = new String[5];
    int[][]  frameFlags;
    /**
     * When set, only the effects started with startBurst get setScale(1.34f, false); all other
     * effects keep the scale Missile gives them.
     */
    boolean boosted;
    float progress;
    /**
     * Written last by the casts that send a trigger: 700 after the projectile and freeze triggers
     * and in castDualStrike, 400 in castHeavyStrike and castBigBlast.
     */
    float timer;
    /**
     * Always passed through ScreenUtil.toPx before it moves casterPos, so the shift follows the
     * same unit conversion as the other pixel offsets here.
     */
    int range;
    boolean pending;
    boolean resolved;
    boolean started;
    /**
     * Picks slot 0 instead of slot 7 as the hit point in castDirect and castWithPath, and decides
     * whether the trailing collisionSpark effect is created or its index is set to -1.
     */
    boolean altLayout;
    int[] extraIndices;
    /**
     * Must be non-null before any cast that plays a clip, because those casts call animator.play
     * as their first step, before any slot check.
     */
    SoundPlayer animator;
    SoundPlayer secondAnimator;
    SoundPlayer thirdAnimator;

    /**
     * Places a single fireSpark effect near the hit point after checking slot availability only,
     * so it never reallocates slotTimers or calls the target and popup helpers; on a false return
     * the missiles array is left untouched.
     */
    public boolean castDirect(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        targetIndices = new int[1];
        if (!collectActiveSlots(missiles)) {
            return false;
        }

        // Place the hit at the first or last slot, depending on the layout
        target.x=altLayout?slotPositions[0].x:slotPositions[7].x;
        target.y=altLayout?slotPositions[0].y:slotPositions[7].y;

        // Assigning a new Missile replaces whatever object held this index in the shared array.
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.fireSpark,20);
        // setCount receives the missile's own index in the missiles array.
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        // Created inactive; none of these methods activates it afterwards.
        missiles[targetIndices[0]].setActive(false);
        // Placed 50 units left of and 40 units below the hit point, with both offsets converted by
        // ScreenUtil.toPx like range is.
        missiles[targetIndices[0]].moveTo(target.x-DensityUtil.toPx(50), target.y+DensityUtil.toPx(40),true,false);
        // The int cast truncates the float hit x, so 900.7 becomes 900; the anchor y is always 0.
        missiles[targetIndices[0]].setAnchorXY((int)target.x,0);


        return true;
    }

    /**
     * Places the same single fireSpark as castDirect but first runs the full setup chain (slot
     * check, collectVisibleTargets, layoutPopups, copyIndexTable) and stops at the first call that
     * returns false; it plays no animation and sends no trigger.
     */
    public boolean castWithPath(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        targetIndices = new int[1];
        // Allocated before the checks, so slotTimers is replaced even when the cast aborts
        // afterwards.
        slotTimers    = new int[17];

        // ── Resolve slot indices ───────────────────────────────────────────
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        target.x=altLayout?slotPositions[0].x:slotPositions[7].x;
        target.y=altLayout?slotPositions[0].y:slotPositions[7].y;

        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.fireSpark,20);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x-DensityUtil.toPx(50), target.y+DensityUtil.toPx(40),true,false);
        missiles[targetIndices[0]].setAnchorXY((int)target.x,0);

        return true;
    }

    /**
     * Plays the clip, sets started and shifts casterPos before any slot check, so a false return
     * still leaves the clip started and casterPos moved. On success it fills six slots: a
     * lavaball, black smoke, embers, two burst effects that grow when boosted, and an optional
     * collisionSpark.
     */
    public boolean castBreathOfFire(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.breathOfFireAnim,0.7f);
        started=true;
        if (facingLeft) {
            // Example: casterPos.x 600 and toPx(range) 120 give 480 facing left and 720 facing
            // right.
            casterPos.x -= DensityUtil.toPx(range);
        } else {
            casterPos.x += DensityUtil.toPx(range);
        }
        // ── Resolve slot indices ───────────────────────────────────────────
        targetIndices = new int[6];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.lavaball,1);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[0]].setFollow(true,true);

        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.smokeBlack,110);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        missiles[targetIndices[0]].setFollow(true,true);
        missiles[targetIndices[2]] = new ParticleEmitter(EffectType.fireEmber,40);
        missiles[targetIndices[2]].setCount(targetIndices[2]);
        missiles[targetIndices[2]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[2]].flipBitmap(false);
        }
        missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBlackDim,60);
        missiles[targetIndices[3]].setCount(targetIndices[3]);
        missiles[targetIndices[3]].setActive(false);
        // startBurst is called before the boost scaling and only on the two effects at indices 3
        // and 4; the three leading effects are not started as bursts.
        missiles[targetIndices[3]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[3]].flipBitmap(false);
        }
        if (boosted) {
            // Only burst effects are scaled; without boosted they keep their default scale.
            missiles[targetIndices[3]].setScale(1.34f,false);
        }
        missiles[targetIndices[4]] = new ParticleEmitter(EffectType.fireWide,60);
        missiles[targetIndices[4]].setCount(targetIndices[4]);
        missiles[targetIndices[4]].setActive(false);
        missiles[targetIndices[4]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[4]].flipBitmap(false);
        }
        if (boosted) {
            missiles[targetIndices[4]].setScale(1.34f,false);
        }
        if (altLayout) {
            missiles[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark,15);
            missiles[targetIndices[5]].setCount(targetIndices[5]);
            missiles[targetIndices[5]].setActive(false);
        } else {
            // -1 marks the sixth slot as unused when altLayout is off; whatever missile already
            // sits at the index the slot check supplied is left in place.
            targetIndices[5] = -1;
        }
        // Sent only after every slot is filled, so an early false return sends no trigger and
        // leaves timer unchanged.
        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700f;

        return true;
    }
    /**
     * Follows the same six-slot sequence as castBreathOfFire, with frost effects in place of fire,
     * the spellBarrageAnim clip, and no setFollow call on any effect.
     */
    public boolean castSpellBarrage(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.spellBarrageAnim,0.7f);
        started=true;
        if (facingLeft) {
            casterPos.x -= DensityUtil.toPx(range);
        } else {
            casterPos.x += DensityUtil.toPx(range);
        }
        // ── Resolve slot indices ───────────────────────────────────────────
        targetIndices = new int[6];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.breathFrost,50);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }

        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.frostTrail,45);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }

        missiles[targetIndices[2]] = new ParticleEmitter(EffectType.frostMist,40);
        missiles[targetIndices[2]].setCount(targetIndices[2]);
        missiles[targetIndices[2]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[2]].flipBitmap(false);
        }
        // As in castBreathOfFire, only the burst effects at indices 3 and 4 respond to boosted.
        missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBlueDimLarge,60);
        missiles[targetIndices[3]].setCount(targetIndices[3]);
        missiles[targetIndices[3]].setActive(false);
        missiles[targetIndices[3]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[3]].flipBitmap(false);
        }
        if (boosted) {
            missiles[targetIndices[3]].setScale(1.34f,false);
        }
        missiles[targetIndices[4]] = new ParticleEmitter(EffectType.snowflakeLarge,60);
        missiles[targetIndices[4]].setCount(targetIndices[4]);
        missiles[targetIndices[4]].setActive(false);
        missiles[targetIndices[4]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[4]].flipBitmap(false);
        }
        if (boosted) {
            missiles[targetIndices[4]].setScale(1.34f,false);
        }
        if (altLayout) {
            missiles[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark,15);
            missiles[targetIndices[5]].setCount(targetIndices[5]);
            missiles[targetIndices[5]].setActive(false);
        } else {
            targetIndices[5] = -1;
        }
        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700f;

        return true;
    }
    /**
     * Plays spellAnim and places two effects, a burst and an aura, both on the current target
     * point; it neither sets started nor moves casterPos.
     */
    public boolean castDualStrike(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.soundSpell,0.7f);
        targetIndices = new int[2];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.spellBurst,35);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        // target is not recomputed here, so both effects go wherever target was last set.
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.spellAura,50);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        missiles[targetIndices[1]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        // Spell casts send _ANIMATION_SPELL rather than the projectile trigger.
        sendTrigger("_ANIMATION_SPELL");
        timer=700f;
        return true;
    }
    /**
     * The lightest path: one spellFlash at target after only the slot check, with no animation,
     * trigger, timer change or slotTimers reset.
     */
    public boolean castQuickStrike(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        targetIndices = new int[1];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.spellFlash,35);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }
    /**
     * Uses the same two effects as castDualStrike with second constructor arguments 25 and 35
     * instead of 35 and 50, and omits the animation, trigger and timer.
     */
    public boolean castTwinStrike(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        targetIndices = new int[2];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.spellBurst,25);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.spellAura,35);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        missiles[targetIndices[1]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        return true;
    }
    /**
     * Places a single heavySpell effect at target after the full setup chain, then sets the
     * shorter 400 timer that castBigBlast also uses.
     */
    public boolean castHeavyStrike(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.soundSpell,0.7f);
        targetIndices = new int[1];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.heavySpell,40);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        sendTrigger("_ANIMATION_SPELL");
        timer=400f;
        return true;
    }
    /**
     * A six-slot projectile cast with the same structure as castBreathOfFire: lead bolt, spark
     * trail and glow, two burst effects scaled when boosted, and the optional collisionSpark.
     */
    public boolean castStormVolley(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.projectileSound,0.7f);
         started=true;
        if (facingLeft) {
            casterPos.x -= DensityUtil.toPx(range);
        } else {
            casterPos.x += DensityUtil.toPx(range);
        }
        // ── Resolve slot indices ───────────────────────────────────────────
        targetIndices = new int[6];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.stormBolt,50);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.sparkTrail, 40);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        missiles[targetIndices[2]] = new ParticleEmitter(EffectType.sparkGlow,40);
        missiles[targetIndices[2]].setCount(targetIndices[2]);
        missiles[targetIndices[2]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[2]].flipBitmap(false);
        }
        missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBurst,30);
        missiles[targetIndices[3]].setCount(targetIndices[3]);
        missiles[targetIndices[3]].setActive(false);
        missiles[targetIndices[3]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[3]].flipBitmap(false);
        }
        if (boosted) {
            missiles[targetIndices[3]].setScale(1.34f,false);
        }
        missiles[targetIndices[4]] = new ParticleEmitter(EffectType.debrisBurst,30);
        missiles[targetIndices[4]].setCount(targetIndices[4]);
        missiles[targetIndices[4]].setActive(false);
        missiles[targetIndices[4]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[4]].flipBitmap(false);
        }
        if (boosted) {
            missiles[targetIndices[4]].setScale(1.34f,false);
        }
        if (altLayout) {
            missiles[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark,15);
            missiles[targetIndices[5]].setCount(targetIndices[5]);
            missiles[targetIndices[5]].setActive(false);
        } else {
            targetIndices[5] = -1;
        }
        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700f;

        return true;
    }
    /**
     * Places one debuff effect at target with constructor argument 120, together with spellAnim,
     * the spell trigger and timer 400.
     */
    public boolean castBigBlast(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.soundSpell,0.7f);
        targetIndices = new int[1];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.debuff,120);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        sendTrigger("_ANIMATION_SPELL");
        timer=400f;
        return true;
    }
    /**
     * Like castQuickStrike, it runs only the slot check before placing one debuffSmall at target,
     * so slotTimers keeps the array from the previous cast.
     */
    public boolean castSingleShot(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        targetIndices = new int[1];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.debuffSmall,30);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }
    /**
     * Places the same debuff as castBigBlast with argument 30 and a fixed 0.34 scale, after the
     * full setup chain but with no animation, trigger or timer.
     */
    public boolean castShrunkBlast(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        targetIndices = new int[1];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.debuff,30);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        missiles[targetIndices[0]].moveTo(target.x,target.y, true, false);
        // This scaling is applied whether or not boosted is set, and both axes get the same
        // factor.
        missiles[targetIndices[0]].scaleSpawnInterval(0.34f,0.34f);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }
    /**
     * A seven-slot projectile cast in which the extra slot holds an assaultTrail that follows. Its
     * two burst effects call startBurst(1, false) and are never flipped, unlike the bursts in the
     * other volleys.
     */
    public boolean castAssaultVolley(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.projectileSound,0.7f);
        started=true;
        if (facingLeft) {
            casterPos.x -= DensityUtil.toPx(range);
        } else {
            casterPos.x += DensityUtil.toPx(range);
        }
        // ── Resolve slot indices ───────────────────────────────────────────
        targetIndices = new int[7];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.assaultBolt,40);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.assaultTrail,5);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        // Only the trail at index 1 gets setFollow here; the lead bolt does not.
        missiles[targetIndices[1]].setFollow(true,true);

        missiles[targetIndices[2]] = new ParticleEmitter(EffectType.sparkTrail,50);
        missiles[targetIndices[2]].setCount(targetIndices[2]);
        missiles[targetIndices[2]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[2]].flipBitmap(false);
        }
        missiles[targetIndices[3]] = new ParticleEmitter(EffectType.sparkGlow,40);
        missiles[targetIndices[3]].setCount(targetIndices[3]);
        missiles[targetIndices[3]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[3]].flipBitmap(false);
        }

        missiles[targetIndices[4]] = new ParticleEmitter(EffectType.smokeBurst,40);
        missiles[targetIndices[4]].setCount(targetIndices[4]);
        missiles[targetIndices[4]].setActive(false);
        missiles[targetIndices[4]].startBurst(1,false);
        if (boosted) {
            missiles[targetIndices[4]].setScale(1.34f,false);
        }

        missiles[targetIndices[5]] = new ParticleEmitter(EffectType.debrisBurst,15);
        missiles[targetIndices[5]].setCount(targetIndices[5]);
        missiles[targetIndices[5]].setActive(false);
        missiles[targetIndices[5]].startBurst(1,false);
        if (boosted) {
            missiles[targetIndices[5]].setScale(1.34f,false);
        }

        if (altLayout) {
            missiles[targetIndices[6]] = new ParticleEmitter(EffectType.collisionSpark,15);
            missiles[targetIndices[6]].setCount(targetIndices[6]);
            missiles[targetIndices[6]].setActive(false);
        } else {
            // With seven entries the optional effect sits at index 6, so -1 goes there instead of
            // index 5.
            targetIndices[6] = -1;
        }
        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700f;

        return true;
    }
    /**
     * A four-slot projectile cast: a waveCore that follows, a trickle, one burst scaled when
     * boosted, and the optional collisionSpark at index 3.
     */
    public boolean castWaveAttack(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        animator.play(animator.waveAnim,0.7f);
        started=true;
        if (facingLeft) {
            casterPos.x -= DensityUtil.toPx(range);
        } else {
            casterPos.x += DensityUtil.toPx(range);
        }
        // ── Resolve slot indices ───────────────────────────────────────────
        targetIndices = new int[4];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();

        // ── Initialize all slots ───────────────────────────────────────────
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.waveCore,30);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[0]].setFollow(true,true);

        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.trickle,40);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        missiles[targetIndices[2]] = new ParticleEmitter(EffectType.waveBurst,45);
        missiles[targetIndices[2]].setCount(targetIndices[2]);
        missiles[targetIndices[2]].setActive(false);
        missiles[targetIndices[2]].startBurst(1,true);
        if (facingLeft) {
            missiles[targetIndices[2]].flipBitmap(false);
        }
        if (boosted) {
            missiles[targetIndices[2]].setScale(1.34f,false);
        }
        if (altLayout) {
            missiles[targetIndices[3]] = new ParticleEmitter(EffectType.collisionSpark,15);
            missiles[targetIndices[3]].setCount(targetIndices[3]);
            missiles[targetIndices[3]].setActive(false);
        } else {
            targetIndices[3] = -1;
        }
        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700f;

        return true;
    }
    /**
     * Plays no clip but still sets started, and pushes casterPos 50 units further than the other
     * volleys. It positions every effect itself along the line from casterPos to the screen
     * centre, creates the flash and both steam effects active (steam hidden), and sends its own
     * freeze trigger.
     */
    public boolean castFreezeVolley(ParticleEmitter[] missiles, AnimatedSprite[] allAnimations) {
        started=true;
        if (facingLeft) {
            // range + 50 is added before the conversion, so range 100 moves casterPos.x by
            // toPx(150).
            casterPos.x -= DensityUtil.toPx(range+50);
        } else {
            casterPos.x += DensityUtil.toPx(range+50);
        }
        if (facingLeft&&!centered) {
            casterPos.y += DensityUtil.toPx(10);
        }
        // ── Resolve slot indices ───────────────────────────────────────────
        targetIndices = new int[6];
        slotTimers    = new int[17];
        if (!collectActiveSlots(missiles)) {
            return false;
        }
        if (!collectVisibleTargets(allAnimations)) {
            return false;
        }
        layoutPopups(allAnimations);
        copyIndexTable();
        // castFlash is created active and placed at the shifted caster position, unlike the
        // inactive lead effects of the other casts.
        missiles[targetIndices[0]] = new ParticleEmitter(EffectType.castFlash,0);
        missiles[targetIndices[0]].setCount(targetIndices[0]);
        missiles[targetIndices[0]].setActive(true);
        if (facingLeft) {
            missiles[targetIndices[0]].flipBitmap(false);
        }
        missiles[targetIndices[0]].moveTo(casterPos.x,casterPos.y, false, false);
        // Logs the shifted x at verbose level under a fixed tag each time this cast runs.
        Log.v("originPos.x",String.valueOf(casterPos.x));
        missiles[targetIndices[1]] = new ParticleEmitter(EffectType.trickle,40);
        missiles[targetIndices[1]].setCount(targetIndices[1]);
        missiles[targetIndices[1]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[1]].flipBitmap(false);
        }
        // The trickle is placed at horizontal screen centre on the caster's row.
        missiles[targetIndices[1]].moveTo(StartScreen.screenWidth / 2,casterPos.y, false, false);

        missiles[targetIndices[2]] = new ParticleEmitter(EffectType.steam,45);
        missiles[targetIndices[2]].setCount(targetIndices[2]);
        missiles[targetIndices[2]].setActive(true);
        missiles[targetIndices[2]].setHidden(true);
        if (facingLeft) {
            missiles[targetIndices[2]].flipBitmap(false);
        }
        if (facingLeft) {
            // Steam at index 2 is anchored 25 units off the screen centre; with centre 500 and
            // toPx(25) 50 the anchor is 450 facing left and 550 facing right.
            missiles[targetIndices[2]].setAnchorX(StartScreen.screenWidth/2 - DensityUtil.toPx(25), false);
        } else {
            missiles[targetIndices[2]].setAnchorX(StartScreen.screenWidth/2 + DensityUtil.toPx(25), false);
        }
        missiles[targetIndices[2]].moveTo(casterPos.x,casterPos.y, false, false);
        missiles[targetIndices[3]] = new ParticleEmitter(EffectType.steam,45);
        missiles[targetIndices[3]].setCount(targetIndices[3]);
        missiles[targetIndices[3]].setActive(true);
        missiles[targetIndices[3]].setHidden(true);
        if (facingLeft) {
            missiles[targetIndices[3]].flipBitmap(false);
        }
        if (facingLeft) {
            // The second steam effect uses the same offset around target.x instead of the centre;
            // this method does not recompute target, so its last value is used.
            missiles[targetIndices[3]].setAnchorX((int) target.x - DensityUtil.toPx(25), false);
        } else {
            missiles[targetIndices[3]].setAnchorX((int) target.x + DensityUtil.toPx(25), false);
        }
        missiles[targetIndices[3]].moveTo(casterPos.x,casterPos.y, false, false);
        missiles[targetIndices[4]] = new ParticleEmitter(EffectType.freezeBeam,80);
        missiles[targetIndices[4]].setCount(targetIndices[4]);
        missiles[targetIndices[4]].setActive(false);
        if (facingLeft) {
            missiles[targetIndices[4]].flipBitmap(false);
        }
        // The beam width is half the span between slots 0 and 7; x values 100 and 900 give 400,
        // and Math.round turns the float quotient into an int.
        missiles[targetIndices[4]].setWidth(Math.round((slotPositions[7].x-slotPositions[0].x)/2));

        // Midway between the caster and the screen centre
        if (facingLeft) {
            // With screen width 1000: facing left with casterPos.x 900 gives 500 + (900 - 500) / 2
            // = 700; facing right with casterPos.x 100 gives 100 + (500 - 100) / 2 = 300.
            missiles[targetIndices[4]].moveTo(StartScreen.screenWidth/2 + ((casterPos.x - StartScreen.screenWidth/2) / 2),casterPos.y, false, false);
        } else {
            missiles[targetIndices[4]].moveTo(casterPos.x + ((StartScreen.screenWidth/2 - casterPos.x) / 2),casterPos.y, false, false);
        }


        if (altLayout) {
            missiles[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark,15);
            missiles[targetIndices[5]].setCount(targetIndices[5]);
            missiles[targetIndices[5]].setActive(false);
        } else {
            targetIndices[5] = -1;
        }
        // Freeze casts use their own trigger name, while the timer matches the other projectile
        // casts at 700.
        sendTrigger("_ANIMATION_FREEZE_PROJECTILE");
        timer=700f;

        return true;
    }

}
