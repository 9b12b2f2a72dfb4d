/*
 * Sets up one skill attack animation in a battle scene and then advances it frame by frame, using
 * particle emitters in an array that the caller owns. startSkillEffect copies the caller's layout
 * and damage data into fields. It then picks a spawn method from the magic and physical flags, the
 * effect kind and the skill id, and records success in enraged. activate sets active2, and only
 * when both flags are true does updateEffect use up countdown and then dispatch to the matching
 * per-frame phase. Spawn methods reserve emitter indices in targetIndices and build emitters
 * there; many also post an animation trigger and set timer. finishAnimation and finishTexts each
 * set half of the completion state, and finished becomes true only once both have run, in either
 * order.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import java.util.Random;

/**
 * Fields are written by startSkillEffect and the spawn methods and read by updateEffect and the
 * finish methods, so one instance carries one attack from setup to completion.
 */
public class AttackPattern {

    int attackCooldown;
    int effectId;
    /**
     * Indices into the caller's ParticleEmitter array reserved by the current spawn method. An
     * entry of -1 marks a slot the skill did not use, and every entry becomes -1 when
     * startSkillEffect fails.
     */
    int[] targetIndices;
    Bundle eventData;
    String[][] damageValues;
    String[][] altDamageValues;
    String[][] bonusValues;
    /**
     * Spawn methods that lay out popups allocate this with 17 entries; it is filled with -1 when
     * the start fails.
     */
    int[] slotTimers;
    int frame = 0;
    String animName = "";
    String attackName="Fireball";
    String skillName="skill_breathoffire";
    PointF casterPos =new PointF(0, 0);
    PointF target =new PointF(0, 0);
    /**
     * Battle positions indexed by slot. Shown code treats indices 0 and 7 as the two ends of the
     * row, and startSkillEffect replaces this array with a copy of the caller's.
     */
    PointF[] slotPositions=new PointF[8];
    boolean facingLeft=false;
    boolean centered=false;
    /**
     * Per-slot marks that finishTexts releases together with the matching StartScreen.unusedFlags
     * entry. The field is volatile, so finishTexts sees writes made from another thread.
     */
    private volatile boolean[] busy=new boolean[8];
    String outcome="hit";
    String[] labels=new String[5];
    int[][] frameFlags;
    boolean[] slotActive;
    boolean boosted;
    float elapsed;
    /**
     * Chosen from the caller's streak in startSkillEffect: a longer streak gives a shorter value.
     */
    float delayTimer;
    float timer;
    float moveSpeed;
    /**
     * Time left before updateEffect starts running phases. It starts at 1000 times the period
     * given to startSkillEffect and drops by dt each frame.
     */
    float countdown;
    String animKind;
    String effectName;
    Random random;
    int range;
    int hitCountA;
    int hitCountB;
    int hitCountC;
    int burstCount;
    int shotCounter;
    int damageSum;
    float hitTimer;
    float[] delays;
    boolean charged;
    boolean[] stepDone;
    boolean[] finishedFlags;
    boolean finished;
    boolean animStarted;
    boolean animDone;
    boolean charging;
    /**
     * Set by activate(); together with enraged it gates updateEffect.
     */
    boolean active2;
    /**
     * True once a spawn method has succeeded inside startSkillEffect.
     */
    boolean enraged;
    /**
     * When true, updateEffect also runs animateSkillStrike before the phase method on every frame
     * after the countdown.
     */
    boolean needsCleanup;
    boolean canFlee;
    boolean paused;
    boolean altSeq;
    boolean magic;
    boolean countered;
    volatile boolean warned;
    boolean physical;
    boolean started;
    /**
     * Row 0, column 0 holds the slot index of the first target, which startSkillEffect uses to
     * place target.
     */
    int[][] hitCounts;
    int casterSlot;
    int effectsMoved;
    boolean altLayout;
    boolean isPlayer;
    boolean loops;
    int[] auxTimers;
    int[] timers;
    int leftSlot;
    Handler handler;
    SoundPlayer animator,animB, animC;
    int[] hitIndices;

    /**
     * Prepares an attack and returns whether its emitters were created. streak is a one-element
     * array shared with the caller: it selects delayTimer and may be incremented here. On false,
     * targetIndices and slotTimers are filled with -1 so no slot stays reserved, and enraged is
     * left unchanged, so a fresh instance keeps updateEffect idle.
     */
    public boolean startSkillEffect(String effect, int attackCooldown, boolean player, boolean loop, ParticleEmitter[] S, AnimatedSprite[] T, PointF[] slotPositions, String animName, String[][] damageValues, String[][] altDamageValues, boolean facingLeft, boolean altLayout, String battleResult, String hitOutcome, boolean boosted, int caster, int[][] hitCounts, String effectName, String[] labels, String[][] bonusValues, boolean magic, boolean physical, boolean canFlee, float period, int effectsMoved, int[] streak, boolean countered) {

        // the longer the streak, the shorter the delay
        if (streak[0] >= 5) {
            // Example: a streak[0] of 4 fails the >=5 test and passes >=3, giving 1300. A negative
            // value matches no branch and leaves delayTimer at its previous value.
            delayTimer = 900;
        }
        else if (streak[0] >= 3) {
            delayTimer = 1300;
        }
        else if (streak[0] >= 1) {
            delayTimer = 1800;
        }
        else if (streak[0]==0) {
            delayTimer = 2500;
        }

        this.attackCooldown = attackCooldown;
        // Cloning an array is shallow, so the PointF objects still belong to the caller; casterPos
        // and target therefore copy x and y into their own points instead of keeping references.
        this.slotPositions = slotPositions.clone();
        // String.valueOf turns a null name into the text "null", so the equals checks below never
        // throw.
        this.animName = String.valueOf(animName);
        this.facingLeft = facingLeft;
        this.altLayout = altLayout;
        this.canFlee = altLayout;

        if (canFlee) {
            if (altLayout) {
                this.canFlee = false;
            }
            else {
                this.canFlee = true;
            }
        }

        // caster and hitCounts[0][0] must be valid indices into slotPositions, or these lookups
        // throw.
        casterSlot = caster;
        casterPos.x = this.slotPositions[casterSlot].x;
        casterPos.y = this.slotPositions[casterSlot].y;
        // Only the outer array is copied; the inner rows are still shared with the caller.
        this.hitCounts = hitCounts.clone();

        target.x = this.slotPositions[this.hitCounts[0][0]].x;
        target.y = this.slotPositions[this.hitCounts[0][0]].y;

        outcome = String.valueOf(hitOutcome);
        this.boosted=boosted;
        this.damageValues = damageValues.clone();
        this.altDamageValues = altDamageValues.clone();
        this.animKind = String.valueOf(effect);
        this.isPlayer = player;
        this.loops = loop;
        // Attacks that are not the player's run animateSkillStrike each frame unless the physical
        // check below clears this again.
        if (!isPlayer) {
            needsCleanup = true;
        }
        this.effectName = effectName;
        skillName = translateKey(this.animName);
        attackName = translateValue(this.animName);
        this.labels = labels.clone();
        this.bonusValues = bonusValues.clone();
        this.magic = magic;
        this.physical = physical;
        this.effectsMoved = effectsMoved;
        Log.v("effectsMovedFromTarget", String.valueOf(effectsMoved));
        this.countered = countered;

        // Runs after the player check, so a physical attack never runs animateSkillStrike, whoever
        // casts it.
        if (physical) {
            needsCleanup = false;
        }

        // Example: a period of 1.5 gives a countdown of 1500.
        this.countdown = 1000 * period;
        // battleResult must be non-null. Any value without NONE marks the attack as centered, and
        // a value that also contains WON sets charged.
        if (battleResult.contains("NONE")) {
            centered=false;
        }
        else {
            centered=true;
            if (altLayout) {
                // The increment lands in the caller's array, so the next call made with the same
                // array picks a shorter delay.
                streak[0] = streak[0] + 1;
            }

            if (battleResult.contains("WON")) {
                charged=true;
            }
            else {
                charged=false;
            }
        }

        warned = false;

        // This local variable hides the started field; several spawn methods set that field to
        // true on their own.
        boolean started;
        // No spawn runs unless hitIndices is already non-null; otherwise the start reports false.
        // Branch order matters: the magic flag, then the physical flag, then the frozen effect
        // kind win over the skill id, and for ids with three variants the loop flag is tested
        // before the player flag.
        if (this.hitIndices!=null) {
            if (magic) {
                started=spawnMagicEffect(S, T);
            }
            else if (physical) {
                started=spawnPhysicalEffect(S, T);
            }
            else if (String.valueOf(effect).equals("frozen")) {
                started = spawnProjectiles(S, T);
            }
            else if (String.valueOf(animName).equals("1101")) {
                started=spawnFrozenEffect(S, T);
            }
            else if (String.valueOf(animName).equals("1104")) {
                started=castBreathOfFire(S, T);
            }
            else if (String.valueOf(animName).equals("1201")) {
                started=castSpellBarrage(S, T);
            }
            else if (String.valueOf(animName).equals("1203")) {
                started=castHeavyStrike(S, T);
            }
            else if (String.valueOf(animName).equals("1301")) {
                started=castStormVolley(S, T);
            }
            else if (String.valueOf(animName).equals("1401")) {
                started=castWaveAttack(S, T);
            }
            else if (String.valueOf(animName).equals("1303")) {
                started=castAssaultVolley(S, T);
            }
            else if (String.valueOf(animName).equals("1402")) {
                started=castFreezeVolley(S, T);
            }
            else if (String.valueOf(animName).equals("1403")) {
                started=spawnTwoBlades(S, T);
            }
            else if (String.valueOf(animName).equals("1502")) {
                started=spawnVolley(S, T);
            }
            else if (String.valueOf(animName).equals("1503")) {
                started=spawnTriple(S, T);
            }
            else if (String.valueOf(animName).equals("1504")) {
                started=spawnPair(S, T);
            }
            else if (String.valueOf(animName).equals("2102")) {
                started=spawnSwarm(S, T);
            }
            else if (String.valueOf(animName).equals("2202")) {
                started=prepareVolley(S, T);
            }
            else if (String.valueOf(animName).equals("2203")) {
                started=prepareBreathOfFire(S, T);
            }
            else if (String.valueOf(animName).equals("2302")) {
                started=prepareBarrage(S, T);
            }
            else if (String.valueOf(animName).equals("2303")) {
                started=prepareMultiStrike(S, T);
            }
            else if (String.valueOf(animName).equals("2502")) {
                started=spawnEightFireballs(S, T);
            }
            else if (String.valueOf(animName).equals("3202")) {
                started=spawnOrbCluster(S, T);
            }
            else if (String.valueOf(animName).equals("3302")) {
                started=spawnBarrage(S, T);
            }
            else if (String.valueOf(animName).equals("3502")) {
                started=spawnWaveBurst(S, T);
            }
            else if (String.valueOf(animName).equals("1102") && loop) {
                started=spawnChainEffect(S, T);
            }
            else if (String.valueOf(animName).equals("1102") && player) {
                started=spawnSingleTarget(S, T);
            }
            else if (String.valueOf(animName).equals("1102") && !player) {
                started=spawnTargetBurst(S, T);
            }
            else if (String.valueOf(animName).equals("1103") && loop) {
                started=spawnSideStrike(S, T);
            }
            else if (String.valueOf(animName).equals("1103") && player) {
                started=castDirect(S, T);
            }
            else if (String.valueOf(animName).equals("1103") && !player) {
                started=castWithPath(S, T);
            }
            else if (String.valueOf(animName).equals("1202") && loop) {
                started=castDualStrike(S, T);
            }
            else if (String.valueOf(animName).equals("1202") && player) {
                started=castQuickStrike(S, T);
            }
            else if (String.valueOf(animName).equals("1202") && !player) {
                started=castTwinStrike(S, T);
            }
            else if (String.valueOf(animName).equals("1302") && loop) {
                started=castBigBlast(S, T);
            }
            else if (String.valueOf(animName).equals("1302") && player) {
                started=castSingleShot(S, T);
            }
            else if (String.valueOf(animName).equals("1302") && !player) {
                started=castShrunkBlast(S, T);
            }
            else if (String.valueOf(animName).equals("2402") && loop) {
                started=prepareTripleShot(S, T);
            }
            else if (String.valueOf(animName).equals("2402") && player) {
                started=prepareHomingShot(S, T);
            }
            else if (String.valueOf(animName).equals("2402") && !player) {
                started=prepareSingleShot(S, T);
            }
            else if (String.valueOf(animName).equals("2403") && loop) {
                started=fireBreath(S, T);
            }
            else if (String.valueOf(animName).equals("2403") && player) {
                started=spawnFlame(S, T);
            }
            else if (String.valueOf(animName).equals("2403") && !player) {
                started=spawnFlameWide(S, T);
            }
            else if (String.valueOf(animName).equals("3102") && loop) {
                started=spawnProjectileVolley(S, T);
            }
            else if (String.valueOf(animName).equals("3102") && player) {
                started=spawnSingleBlast(S, T);
            }
            else if (String.valueOf(animName).equals("3102") && !player) {
                started=spawnStrike(S, T);
            }
            else if (String.valueOf(animName).equals("ExpDrain")) {
                started=spawnExpBurst(S, T);
            }
            else {
                // An id with no branch yields false, which triggers the slot cleanup below.
                started=false;
            }
        }
        else {
            started=false;
        }

        if (started) {
            enraged = true;
        }
        else {
            // Resets every reserved index to -1 so no emitter slot or timer from this failed
            // attempt stays claimed.
            if (targetIndices!=null) {
                for (int i = 0; i < targetIndices.length; i++) {
                    targetIndices[i]=-1;
                }
            }

            if (slotTimers!=null) {
                for (int i = 0; i < slotTimers.length; i++) {
                    slotTimers[i] = -1;
                }
            }
        }

        return started;
    }

    /**
     * Advances the attack by one frame of dt, which must be in the same unit as countdown. Nothing
     * happens until both activate() and a successful startSkillEffect have run. After that, the
     * frame that brings countdown to zero or below only subtracts, and dispatch starts on the next
     * frame.
     */
    public void updateEffect(ParticleEmitter[] s, AnimatedSprite[] t, SpriteAnimator2 behaviors, EmitterAnimator emitters, float dt) {
        if (active2 && enraged) {
            if (countdown > 0) {
                countdown -= dt;
            }
            else {

                // Runs in addition to the phase chosen below, not instead of it.
                if (needsCleanup)
                    animateSkillStrike(s, t, behaviors, emitters, dt);

                // This chain mirrors the one in startSkillEffect, except that the single-variant
                // ids here also require loops; when loops is false for them, only
                // animateSkillStrike (if enabled) and the elapsed update run.
                if (magic) {
                    runIntroPhase(s, t, behaviors, emitters, dt);
                }
                else if (physical) {
                    runOutroPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animKind).equals("frozen")) {
                    showBothTargets(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1101") && loops) {
                    updateSingleTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1104") && loops) {
                    updateBreathPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1201") && loops) {
                    updateClawPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1203") && loops) {
                    updateRoarPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1301") && loops) {
                    updateTailPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1401") && loops) {
                    updateSingleHitAttack(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1303") && loops) {
                    updateBreathAttack(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1402") && loops) {
                    updateFreezeAttack(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1403") && loops) {
                    updateSpitAttack(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1502") && loops) {
                    updateHitSequence(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1503") && loops) {
                    updateSimpleSequence(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1504") && loops) {
                    updateFirstPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2102") && loops) {
                    updateSecondPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2202") && loops) {
                    updateThirdPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2203") && loops) {
                    stepDoubleStrike(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2302") && loops) {
                    stepDoubleStrikeAlt(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2303") && loops) {
                    stepMultiTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2502") && loops) {
                    runClawPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("3202") && loops) {
                    runRoarPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("3302") && loops) {
                    runBlastPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("3502") && loops) {
                    runSpreadPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1102") && loops) {
                    updateDoubleTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1102") && isPlayer) {
                    showFirstTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1102") && !isPlayer) {
                    updateWaitHit(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1103") && loops) {
                    updateIntro(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1103") && isPlayer) {
                    showFirstAtOffset(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1103") && !isPlayer) {
                    updateIntroOffset(s, t, behaviors, emitters, dt);
                }

                else if (String.valueOf(animName).equals("1202") && loops) {
                    updateStunPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1202") && isPlayer) {
                    updateSpitPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1202") && !isPlayer) {
                    updateEnemySpitPhase(s, t, behaviors, emitters, dt);
                }

                else if (String.valueOf(animName).equals("1302") && loops) {
                    updateBitePhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1302") && isPlayer) {
                    startRest(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("1302") && !isPlayer) {
                    updateWingPhase(s, t, behaviors, emitters, dt);
                }

                else if (String.valueOf(animName).equals("2402") && loops) {
                    stepSingleTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2402") && isPlayer) {
                    stepStart(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2402") && !isPlayer) {
                    stepWait(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2403") && loops) {
                    runBreathOfFire(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2403") && isPlayer) {
                    dropFirstTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("2403") && !isPlayer) {
                    runHitSequence(s, t, behaviors, emitters, dt);
                }

                else if (String.valueOf(animName).equals("3102") && loops) {
                    runTailPhase(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("3102") && isPlayer) {
                    dropSecondTarget(s, t, behaviors, emitters, dt);
                }
                else if (String.valueOf(animName).equals("3102") && !isPlayer) {
                    runHitSequenceAlt(s, t, behaviors, emitters, dt);
                }

                else if (String.valueOf(animName).equals("ExpDrain")) {
                    runCounterPhase(s, t, behaviors, emitters, dt);
                }

                // Counts time since the countdown ran out, not since the start.
                elapsed+=dt;
            }
        }
    }

    /**
     * Creates a frozen emitter and a wide dim smoke emitter, both placed at one end slot: slot 7
     * when altLayout is set, otherwise slot 0.
     */
    public boolean spawnProjectiles(ParticleEmitter[] S, AnimatedSprite[] T) {

        targetIndices = new int[2];
        if (altLayout) {
            leftSlot = 7;
        }
        else {
            leftSlot = 0;
        }

        // The code below indexes S with each targetIndices entry, so they must hold valid slots;
        // on false no emitter is created.
        if (!collectActiveSlots(S)) return false;
        S[targetIndices[0]] = new ParticleEmitter(EffectType.frozen, 1);
        // Each emitter is given its own index in S.
        S[targetIndices[0]].setCount(targetIndices[0]);
        // Created inactive; switching it on is left to a later step.
        S[targetIndices[0]].setActive(false);
        S[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
        // Mirrors the bitmap so the effect points the way the caster faces.
        if (facingLeft) {
            S[targetIndices[0]].flipBitmap(false);
        }

        S[targetIndices[1]] = new ParticleEmitter(EffectType.smokeDimWide, 30);
        S[targetIndices[1]].setCount(targetIndices[1]);
        S[targetIndices[1]].setActive(false);
        S[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
        if (facingLeft) {
            S[targetIndices[1]].flipBitmap(false);
        }

        return true;
    }

    /**
     * Marks the animation side as done. A slot whose slotActive is false and whose
     * frameFlags[i][1] is still 0 gets 1. slotActive, frameFlags and stepDone must all be
     * allocated before this is called.
     */
    public void finishAnimation() {
        for (int i = 0; i < slotActive.length; i++) {
            if (!slotActive[i] && frameFlags[i][1]==0) {
                frameFlags[i][1]=1;
            }
        }
        // The log event is posted only while paused is false, and paused is set first, so a
        // non-player attack posts _UPDATELOG with effectName once per instance even if this method
        // runs again.
        if (!paused) {
            if (!isPlayer) {
                paused=true;
                eventData = new Bundle();
                eventData.putString("trigger", "_UPDATELOG");
                eventData.putString("logEntryNr", effectName);
                dispatchEvent();
            }
        }

        Log.v("FINISH ANIMATION", "DONE");
        for (int i = 0; i < stepDone.length; i++) {
            stepDone[i] = true;
        }

        animDone = true;

        // finishTexts sets charging, so whichever of the two finish methods runs second is the one
        // that sets finished.
        if (charging) {
            finished = true;
        }
    }

    /**
     * Builds burst, ember and spiral fire emitters plus an optional collision spark, then posts
     * _ANIMATION_PROJECTILE and sets timer to 700.
     */
    public boolean spawnFrozenEffect(ParticleEmitter[] S, AnimatedSprite[] T) {
        animator.play(animator.projectileSound,0.7f);

        started = true;

        // Moves casterPos by range dp toward the facing side, converted to pixels; for example,
        // range 30 while facing left subtracts toPx(30) from x. The sound and this shift happen
        // before the slot checks, so they remain even when the method returns false.
        if (facingLeft) {
            casterPos.x = casterPos.x - DensityUtil.toPx(range);
        }
        else {
            casterPos.x = casterPos.x + DensityUtil.toPx(range);
        }

        // Four emitter slots and 17 popup timers are reserved.
        targetIndices = new int[4];
        slotTimers=new int[17];
        // Order matters here: slots and visible targets are collected first, and then layoutPopups
        // and copyIndexTable work from them.
        if (!collectActiveSlots(S)) return false;
        if (!collectVisibleTargets(T)) return false;
        layoutPopups(T);
        copyIndexTable();

        S[targetIndices[0]] = new ParticleEmitter(EffectType.fireBurst, 40);
        S[targetIndices[0]].setCount(targetIndices[0]);
        S[targetIndices[0]].setActive(false);
        if (facingLeft) {
            S[targetIndices[0]].flipBitmap(false);
        }

        S[targetIndices[1]] = new ParticleEmitter(EffectType.fireEmber, 40);
        S[targetIndices[1]].setCount(targetIndices[1]);
        S[targetIndices[1]].setActive(false);
        if (facingLeft) {
            S[targetIndices[1]].flipBitmap(false);
        }

        S[targetIndices[2]] = new ParticleEmitter(EffectType.fireSpiral, 60);
        S[targetIndices[2]].setCount(targetIndices[2]);
        S[targetIndices[2]].setActive(false);
        // The spiral alone starts a burst at creation, while the other emitters only wait
        // inactive.
        S[targetIndices[2]].startBurst(1, true);
        if (facingLeft) {
            S[targetIndices[2]].flipBitmap(false);
        }
        // A boosted attack draws the spiral 1.34 times larger.
        if (boosted) {
            S[targetIndices[2]].setScale(1.34f, false);

        }

        // Without altLayout no spark is built, and -1 marks the fourth slot as unused.
        if (altLayout) {
            S[targetIndices[3]] = new ParticleEmitter(EffectType.collisionSpark, 15);
            S[targetIndices[3]].setCount(targetIndices[3]);
            S[targetIndices[3]].setActive(false);
        }
        else {
            targetIndices[3]=-1;
        }

        // The trigger goes out before timer is set, and the method reports success only after
        // every emitter exists.
        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700;
        return true;
    }

    /**
     * Marks the text side as done. It clears column 1 of every frameFlags row, sets every slot
     * active, sets charging and finishedFlags[1], and sets finished if finishAnimation already set
     * animDone. finishedFlags must hold at least two entries.
     */
    public void finishTexts() {
        Log.v("FINISH TEXTS", "DONE");
        for (int i = 0; i < frameFlags.length; i++) {
            frameFlags[i][1]=0;
        }
        for (int i = 0; i < slotActive.length; i++) {
            slotActive[i] = true;
        }

        charging = true;

        finishedFlags[1] = true;

        if (animDone) {
            finished = true;
        }
        // Releases each busy mark and the matching StartScreen.unusedFlags entry, so that array
        // needs at least as many entries as busy, which is eight.
        for (int i = 0; i < busy.length; i++) {
            if (busy[i]) {
                StartScreen.unusedFlags[i] = false;
                busy[i] = false;

            }

        }

    }

    /**
     * Same setup as spawnFrozenEffect with an extra leading fireInterval emitter and a fireMid
     * emitter. Five slots are reserved, so the ember, spiral and spark move to indices 2, 3 and 4.
     */
    public boolean spawnChainEffect(ParticleEmitter[] S, AnimatedSprite[] T) {
        animator.play(animator.projectileSound,0.7f);

        started = true;

        if (facingLeft) {
            casterPos.x = casterPos.x - DensityUtil.toPx(range);
        }
        else {
            casterPos.x = casterPos.x + DensityUtil.toPx(range);
        }

        targetIndices = new int[5];
        slotTimers=new int[17];
        if (!collectActiveSlots(S)) return false;
        if (!collectVisibleTargets(T)) return false;
        layoutPopups(T);
        copyIndexTable();
        S[targetIndices[0]] = new ParticleEmitter(EffectType.fireInterval, 45);
        S[targetIndices[0]].setCount(targetIndices[0]);
        S[targetIndices[0]].setActive(false);
        if (facingLeft) {
            S[targetIndices[0]].flipBitmap(false);
        }
        // The first emitter follows its anchor on both axes.
        S[targetIndices[0]].setFollow(true, true);
        S[targetIndices[1]] = new ParticleEmitter(EffectType.fireMid, 40);
        S[targetIndices[1]].setCount(targetIndices[1]);
        S[targetIndices[1]].setActive(false);
        if (facingLeft) {
            S[targetIndices[1]].flipBitmap(false);
        }
        S[targetIndices[0]].setFollow(true, true);

        S[targetIndices[2]] = new ParticleEmitter(EffectType.fireEmber, 40);
        S[targetIndices[2]].setCount(targetIndices[2]);
        S[targetIndices[2]].setActive(false);
        if (facingLeft) {
            S[targetIndices[2]].flipBitmap(false);
        }

        S[targetIndices[3]] = new ParticleEmitter(EffectType.fireSpiral, 60);
        S[targetIndices[3]].setCount(targetIndices[3]);
        S[targetIndices[3]].setActive(false);
        S[targetIndices[3]].startBurst(1, true);
        if (facingLeft) {
            S[targetIndices[3]].flipBitmap(false);
        }
        if (boosted) {
            S[targetIndices[3]].setScale(1.34f, false);

        }

        if (altLayout) {
            S[targetIndices[4]] = new ParticleEmitter(EffectType.collisionSpark, 15);
            S[targetIndices[4]].setCount(targetIndices[4]);
            S[targetIndices[4]].setActive(false);
        }
        else {
            targetIndices[4]=-1;
        }

        sendTrigger("_ANIMATION_PROJECTILE");
        timer=700;
        return true;
    }

    /**
     * Second half of the gate in updateEffect. Calling it before or after startSkillEffect both
     * work, because updateEffect checks both flags on every frame.
     */
    public void activate() {
        active2 = true;
    }

    /**
     * Reserves one emitter and places sparse fire 40 dp below the target set in startSkillEffect.
     * Unlike the other spawns shown, it skips target collection, popups and slotTimers, posts no
     * trigger and leaves timer unchanged.
     */
    public boolean spawnSingleTarget(ParticleEmitter[] S, AnimatedSprite[] T) {

        targetIndices = new int[1];

        if (!collectActiveSlots(S)) return false;
        S[targetIndices[0]] = new ParticleEmitter(EffectType.fireSparse, 35);
        S[targetIndices[0]].setCount(targetIndices[0]);
        S[targetIndices[0]].setActive(false);
        S[targetIndices[0]].moveTo(target.x, target.y + DensityUtil.toPx(40), true, false);
        if (facingLeft) {
            S[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }

    /**
     * Reserves one slot, runs the full target and popup setup, and puts a fire spiral directly on
     * the target.
     */
    public boolean spawnTargetBurst(ParticleEmitter[] S, AnimatedSprite[] T) {

        targetIndices = new int[1];
        slotTimers=new int[17];
        if (!collectActiveSlots(S)) return false;
        if (!collectVisibleTargets(T)) return false;
        layoutPopups(T);
        copyIndexTable();
        S[targetIndices[0]] = new ParticleEmitter(EffectType.fireSpiral, 60);
        S[targetIndices[0]].setCount(targetIndices[0]);
        S[targetIndices[0]].setActive(false);
        S[targetIndices[0]].moveTo(target.x, target.y, true, false);
        if (facingLeft) {
            S[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }

    /**
     * Plays the spell sound, reserves one emitter and aims a fire vortex at an end slot instead of
     * at the first hit target.
     */
    public boolean spawnSideStrike(ParticleEmitter[] S, AnimatedSprite[] T) {

        animator.play(animator.soundSpell,0.7f);
        targetIndices = new int[1];
        slotTimers=new int[17];
        if (!collectActiveSlots(S)) return false;
        if (!collectVisibleTargets(T)) return false;
        layoutPopups(T);
        copyIndexTable();
        // target is overwritten with the end slot opposite to the one spawnProjectiles uses: slot
        // 0 under altLayout, otherwise slot 7. Anything that reads target afterwards sees this
        // slot, not hitCounts[0][0].
        if (altLayout) {
            target.x = slotPositions[0].x;
            target.y = slotPositions[0].y;
        }
        else {
            target.x = slotPositions[7].x;
            target.y = slotPositions[7].y;
        }

        S[targetIndices[0]] = new ParticleEmitter(EffectType.fireVortex, 60);
        S[targetIndices[0]].setCount(targetIndices[0]);
        S[targetIndices[0]].setActive(false);
        // Example: with target at (x, y), the vortex starts 50 dp left of it and 40 dp below it,
        // and setAnchorXY receives the target's x cut to an int with a y of 0.
        S[targetIndices[0]].moveTo(target.x - DensityUtil.toPx(50), target.y + DensityUtil.toPx(40), true, false);
        S[targetIndices[0]].setAnchorXY((int)target.x, 0);

        // Posts the spell trigger and sets timer to 700, the same value the projectile spawns use.
        sendTrigger("_ANIMATION_SPELL");
        timer=700;
        return true;
    }

}
