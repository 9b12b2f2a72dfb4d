/*
 * Drives a battle attack animation as three timer-driven state machines, one per attack style,
 * each called once per update with the shared missile and enemy arrays, the arena, the battle
 * state and an elapsed time. Each update method walks phaseDone in order: it acts on the first
 * unset flag, sets it when that phase's condition is met, and returns early so the timer is not
 * decremented on a transition update. The fields timer, delayTimer, warned and the flag arrays are
 * shared by all three methods, so one instance runs one attack. Missiles are always addressed
 * through targetIndices, and a negative entry there means an unused slot.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Random;

// Steps missiles and targets through the timed phases of a battle attack animation.
public class AttackPattern extends SkillAnimation {
    int casterSlot;
    int attackIndex;
    /**
     * Each send method replaces this with a new Bundle before dispatching, so two events never
     * share data.
     */
    Bundle eventData;
    /**
     * Held alongside eventData for messages posted through the handler.
     *
     * Last message handed to the handler; dispatchEvent rebuilds it on every call, so only the
     * most recent event is held here.
     */
    Message pendingMessage;
    String[][] altDamageValues;
    String[][] bonusValues;
    int[] hitOrder;
    int frame = 0;
    /**
     * Tested by pickTextColor for "ExpDrain" and by layoutEffectTexts for "3502".
     */
    String animName = "";
    String attackName = "Fireball";
    String skillName = "skill_breathoffire";
    /**
     * Volatile, so writes made on one thread are visible to other threads without locking.
     *
     * Per target, true while this instance holds the matching StartScreen.unusedFlags slot;
     * volatile applies to the array reference only, not to its elements.
     *
     * Per-slot marks that finishTexts releases together with the matching StartScreen.unusedFlags
     * entry. The field is volatile, so finishTexts sees writes made from another thread.
     */
    private volatile boolean[] busy = new boolean[8];
    String[] labels = new String[5];
    /**
     * Set for a target once its text has faded out; nothing here clears it.
     */
    boolean[] slotActive = new boolean[8];
    float elapsed;
    float moveTimer;
    /**
     * Starts at -1.
     */
    float remaining = -1.0F;
    String animKind = "";
    String animId = "-1";
    Random random = new Random();
    /**
     * Always passed through ScreenUtil.toPx before it moves casterPos, so the shift follows the
     * same unit conversion as the other pixel offsets here.
     */
    int range = 70;
    /**
     * Rounds to 41; burstCount rounds to 24 and angleStep to 46.
     */
    int holdFrames = Math.round(40.800003F);
    int burstCount = Math.round(24.0F);
    int angleStep = Math.round(45.600002F);
    int scrollEffectId = 35;
    float moveSpeed2 = 1800.0F;
    /**
     * Per-target time a shown text stays put before rising; reset to moveSpeed2 when a follow-up
     * line starts.
     */
    float[] delays;
    /**
     * Skill scroll stages: 0 is set once the scroll starts sliding in, 2 once it has been sent
     * out. Index 1 gates the exit and is only read by animateSkillStrike.
     */
    boolean[] finishedFlags;
    boolean casterDone = false;
    boolean soundEnabled = true;
    boolean singleUse = false;
    boolean paused;
    boolean looping = false;
    boolean counted = false;
    boolean countered;
    boolean showEffects = true;
    boolean dodged = false;
    /**
     * Of the flags below, spawnVolley sets breathing and started, and spawnTwoBlades sets blocked.
     * No method here ever clears them.
     */
    boolean finished;
    /**
     * When true, updateEffect also runs animateSkillStrike before the phase method on every frame
     * after the countdown.
     */
    boolean needsCleanup = false;
    boolean charging;
    boolean secondary = false;
    boolean diagonal = false;
    boolean animComplete = false;
    boolean started;
    int effectsMoved;
    boolean useShield = false;
    boolean usePhysical = true;
    int[] slotOrder;
    //popup slots, copied in pairs by copyIndexTable()
    /**
     * clearSpawns uses these entries as indices into the sprites array. Methods that reserve
     * sprites allocate 17 entries; spawnFlame and spawnSingleBlast leave the previous array in
     * place.
     *
     * Spawn methods that lay out popups allocate this with 17 entries; it is filled with -1 when
     * the start fails.
     *
     * Replaced with a fresh array of 17 zeros by every cast that also calls collectVisibleTargets;
     * castDirect, castQuickStrike and castSingleShot leave whatever array an earlier cast stored
     * here, which is null if none has run.
     *
     * Each spawn replaces this with a fresh zeroed array of 17 entries.
     */
    int[] slotTimers;
    int[] altSlots = new int[2];
    int[] extraFlags = new int[2];
    int[] extraTimers = new int[2];
    int[] attackDamage = new int[2];
    int[] auxFlags = new int[2];
    int[] auxTimers;
    /**
     * 7 is the last of the eight slots indexed by the length-8 arrays above.
     */
    int leadSlot = 7;
    int outcomeFlags = 0;
    /**
     * When this is null, dispatchEvent sends nothing and the events are dropped.
     */
    Handler handler;
    int[] hitIndices;
    int effectDuration, effectDelay, effectCount, effectStep;
    float[] effectValues;
    boolean[] stepFlags;
    boolean active;
    boolean finished2;
    boolean animDone;
    /**
     * Index into enemies of the sprite the skill scroll lines up with. The scroll's y is that
     * sprite's y plus 46% of its height, and its width is added to how far the scroll slides in.
     */
    int anchorIndex;
    /**
     * Set by layoutPopups and read by animateSkillStrike, so the layout must run before the scroll
     * starts moving.
     */
    int scrollTargetX;
    /**
     * Side the skill scroll enters from; it leaves toward that same side.
     */
    boolean scrollFromLeft;
    boolean auraMode;
    /**
     * Each pair array must already exist with length at least 2, since copyIndexTable only fills
     * them.
     */
    int[] firstSlotPair = new int[2];
    int[] secondSlotPair = new int[2];
    int[] thirdSlotPair = new int[2];
    int[] fourthSlotPair = new int[2];
    int[] fifthSlotPair = new int[2];
    int[] sixthSlotPair = new int[2];
    int[] seventhSlotPair = new int[2];
    int[] eighthSlotPair = new int[2];
    String[][] damageDurations;
    int[] hurtTimers;
    int hitCountB;
    String effectName = "";
    /**
     * Time left before updateEffect starts running phases. It starts at 1000 times the period
     * given to startSkillEffect and drops by dt each frame.
     */
    float countdown;
    float holdTimer;
    boolean breathing;
    boolean hurt;
    boolean casting;
    int rightSlot;
    /**
     * range is passed through DensityUtil.toPx before it shifts casterPos.x.
     */
    int damageSum;
    float lastFiredAt;
    /**
     * boosted is set by both projectile methods, charging and active2 by spawnOrbCluster, and
     * needsCleanup is cleared by castTimedSpawns. clearSpawns clears enraged and sets finished.
     * altLayout adds a collisionSpark emitter and chooses the orb slot.
     *
     * True once a spawn method has succeeded inside startSkillEffect.
     *
     * Set by activate(); together with enraged it gates updateEffect.
     */
    boolean enraged, active2;
    int hitCountA;
    int hitCountC;
    int shotCounter;
    float hitTimer;
    boolean animStarted;
    boolean altSeq;
    boolean magic;
    boolean physical;
    boolean isPlayer;
    boolean loops;
    int[] timers;
    String statusText = "";
    float progress;
    boolean pending;
    boolean resolved;
    int[] extraIndices;
    String message = "";
    boolean[] slotUsed;
    float offsetX;
    float offsetY;
    int[] indexTable;

    /**
     * Repeats the field defaults so that every state value is known after construction, and leaves
     * hitIndices null.
     */
    public AttackPattern(Handler handler, SoundPlayer animator, SoundPlayer animB, SoundPlayer animC) {
        this.handler = handler;
        this.animator = animator;
        this.animB = animB;
        this.animC = animC;
        this.elapsed = 0;
        // Overrides the 2000 initializer; the third style's delay phase therefore waits 3000
        // units.
        this.delayTimer = 3000;
        this.timer = 1500;
        this.moveTimer = 3000;
        this.moveSpeed2 = 1800;
        this.animName = "";
        this.casterPos = new PointF(0f, 0f);
        this.target = new PointF(0f, 0f);
        this.slotPositions = new PointF[8];
        this.facingLeft = false;
        this.centered = false;
        this.outcome = "hit";
        this.frameFlags = new int[8][2];
        this.busy = new boolean[8];
        this.boosted = false;
        this.delays = new float[8];
        this.charged = false;

        this.phaseDone = new boolean[20];
        this.finishedFlags = new boolean[20];
        this.started = false;

        // Reset the phase flags
        for (int i = 0; i < phaseDone.length; i++) {
            phaseDone[i] = false;
        }

        for (int i = 0; i < finishedFlags.length; i++) {
            finishedFlags[i] = false;
        }

        // frameFlags and slotActive both have length 8, so one loop clears both.
        for (int i = 0; i < frameFlags.length; i++) {
            frameFlags[i][0] = 0;
            frameFlags[i][1] = 0;
            slotActive[i] = false;
        }

        // Every slot delay starts at moveSpeed2, which is 1800.
        for(int i = 0; i <delays.length; i++){
            delays[i] = moveSpeed2;
        }

        // All rows have length 8, so using row 0's length for the inner bound covers every cell.
        for(int i = 0; i < hitCounts.length; i++) {
            for (int j = 0; j < hitCounts[0].length; j++) {
                hitCounts[i][j] = -1;
            }
        }
        hitCounts[0][0] = 7;
    }

    /**
     * Same setup as the other constructor, but also keeps the attack order. The array reference is
     * stored as is, so later changes by the caller are seen here.
     */
    public AttackPattern(Handler handler, int[] AttackOrder, SoundPlayer animator, SoundPlayer animB, SoundPlayer animC) {
        this.handler = handler;
        this.animator = animator;
        this.animB = animB;
        this.animC = animC;
        this.elapsed = 0;
        this.delayTimer = 3000;
        this.timer = 1500;
        this.moveTimer = 3000;
        this.moveSpeed2 = 1800;
        this.animName = "";
        this.casterPos = new PointF(0f, 0f);
        this.target = new PointF(0f, 0f);
        this.slotPositions = new PointF[8];
        this.facingLeft = false;
        this.centered = false;
        this.outcome = "hit";
        this.frameFlags = new int[8][2];
        this.busy = new boolean[8];
        this.boosted = false;
        this.delays = new float[8];
        this.charged = false;

        this.phaseDone = new boolean[20];
        this.finishedFlags = new boolean[20];
        this.started = false;

        this.hitIndices = AttackOrder;
        // Reset the phase flags
        for (int i = 0; i < phaseDone.length; i++) {
            phaseDone[i] = false;
        }

        for (int i = 0; i < finishedFlags.length; i++) {
            finishedFlags[i] = false;
        }

        for (int i = 0; i < frameFlags.length; i++) {
            frameFlags[i][0] = 0;
            frameFlags[i][1] = 0;
            slotActive[i] = false;
        }

        for(int i = 0; i <delays.length; i++){
            delays[i] = moveSpeed2;
        }

        for(int i = 0; i < hitCounts.length; i++) {
            for (int j = 0; j < hitCounts[0].length; j++) {
                hitCounts[i][j] = -1;
            }
        }
        hitCounts[0][0] = 7;
    }

    /**
     * Single-strike style: missile 0 is sent to a slot, then missile 1 is sent to the target, each
     * shown for 4000 units. Expects slotPositions[effectsMoved] to be filled beforehand; the
     * constructors leave that array full of nulls.
     */
    private void updateFirstPhase(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float timeStep) {
        layoutEffectTexts(enemies, arena, timeStep);

        if (!phaseDone[0]) {
            // Wait for initial timer
            if (timer < 0) {
                animator.play(animator.hitSound, 0.7f);

                Log.v("MovedFromTARGET?", String.valueOf(effectsMoved));
                // Both missiles are placed in the same update, but only missile 0 is made visible
                // now. Missile 1 waits at the target until the next phase.
                missiles[targetIndices[0]].moveTo(slotPositions[effectsMoved].x, slotPositions[effectsMoved].y, true, true);
                missiles[targetIndices[1]].moveTo(target.x, target.y, true, true);
                missiles[targetIndices[0]].setActive(true);

                // With a step of 16, 4000 needs 251 decrements before timer drops below zero (4000
                // - 16*251 = -16).
                timer = 4000;

                // Move to next phase
                phaseDone[0] = true;
                return;
            }

        } else if (!phaseDone[1]) {
            // Wait for delay timer
            if (timer < 0) {

                missiles[targetIndices[0]].finish();
                missiles[targetIndices[1]].setActive(true);
                timer = 4000;

                phaseDone[1] = true;
                return;
            }
        } else if (!phaseDone[2]) {
            if (timer < 0) {
                missiles[targetIndices[1]].finish();
                // Flags column 1 of all eight slots, not just the attacked one.
                for(int i = 0; i < frameFlags.length; i++){
                    frameFlags[i][1] = 1;
                }
                phaseDone[2] = true;
                finishAnimation();
                return;
            }
        } else {
            // All phases are done; returning here keeps timer from counting down any further.
            return;
        }

        // Reached only while a phase is still waiting, because every transition returns first.
        timer -= timeStep;
    }

    /**
     * Rain style: five falling missiles (indices 0–4) respawn above the screen each time they
     * land, with an impact burst (indices i+5) until a 5000 budget runs out. targetIndices must
     * therefore hold at least ten entries.
     */
    private void updateSecondPhase(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float deltaTime) {
        layoutEffectTexts(enemies, arena, deltaTime);

        if (!phaseDone[0]) {

            if (timer < 0) {
                missiles[targetIndices[0]].setActive(true);
                // nextInt(screenWidth - 50) + 25 gives an x from 25 to screenWidth - 26, so
                // screenWidth must exceed 50 or nextInt throws. For example, a width of 800 gives
                // x from 25 to 774.
                missiles[targetIndices[0]].moveTo(random.nextInt(StartScreen.screenWidth - 50) + 25, 0, true, false);
                missiles[targetIndices[1]].setActive(true);
                // The other four start up to 399 units above the top edge, so they reach the
                // ground at different times.
                missiles[targetIndices[1]].moveTo(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                missiles[targetIndices[2]].setActive(true);
                missiles[targetIndices[2]].moveTo(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                missiles[targetIndices[3]].setActive(true);
                missiles[targetIndices[3]].moveTo(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                missiles[targetIndices[4]].setActive(true);
                missiles[targetIndices[4]].moveTo(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);

                emitterAnimator.beginSnap(missiles[targetIndices[0]], 0, 1, 25);
                // Each missile aims to land between slotPositions[0].y and 124 units below it,
                // which requires slotPositions[0] to be set.
                emitterAnimator.beginAtY(missiles[targetIndices[0]], slotPositions[0].y + random.nextInt(125));

                emitterAnimator.beginSnap(missiles[targetIndices[1]], 0, 1, 25);
                emitterAnimator.beginAtY(missiles[targetIndices[1]], slotPositions[0].y + random.nextInt(125));

                emitterAnimator.beginSnap(missiles[targetIndices[2]], 0, 1, 25);
                emitterAnimator.beginAtY(missiles[targetIndices[2]], slotPositions[0].y + random.nextInt(125));

                emitterAnimator.beginSnap(missiles[targetIndices[3]], 0, 1, 25);
                emitterAnimator.beginAtY(missiles[targetIndices[3]], slotPositions[0].y + random.nextInt(125));

                emitterAnimator.beginSnap(missiles[targetIndices[4]], 0, 1, 25);
                emitterAnimator.beginAtY(missiles[targetIndices[4]], slotPositions[0].y + random.nextInt(125));

                emitterAnimator.setAutoReverse(targetIndices[0], true);
                emitterAnimator.setAutoReverse(targetIndices[1], true);
                emitterAnimator.setAutoReverse(targetIndices[2], true);
                emitterAnimator.setAutoReverse(targetIndices[3], true);
                emitterAnimator.setAutoReverse(targetIndices[4], true);

                phaseDone[0] = true;
                timer = 5000;
                return;
            }

        } else if (!phaseDone[1]) {

            // Phase 1 has no early return, so timer keeps counting down from 5000 here and decides
            // whether a landed missile falls again.
            for(int i = 0; i < 5; i++){
                // Column 4 of slotFlags marks that missile i has landed.
                if(emitterAnimator.stepsDone[targetIndices[i]][4]){

                    animator.play(animator.breatheSound, 0.4f);

                    // The burst missile is reset before it is moved, so each landing replays its
                    // burst from the start.
                    missiles[targetIndices[i+5]].resetParticles();
                    missiles[targetIndices[i+5]].resetTimer();
                    missiles[targetIndices[i+5]].moveTo(missiles[targetIndices[i]].getOriginX(), missiles[targetIndices[i]].getOriginY(),true,false);
                    missiles[targetIndices[i+5]].startBurst(1, false);
                    missiles[targetIndices[i+5]].setActive(true);

                    missiles[targetIndices[i]].moveTo(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), false, false);

                    // Before the 5000 budget runs out, the missile falls again. After that it is
                    // finished and its landed flag is cleared, so it is not handled twice.
                    if(timer > 0) {
                        emitterAnimator.beginAtY(missiles[targetIndices[i]], slotPositions[0].y + random.nextInt(125));
                    } else{
                        missiles[targetIndices[i]].finish();
                        emitterAnimator.stepsDone[targetIndices[i]][4] = false;
                    }
                }
            }

            // Moves on only when all five falling missiles are inactive. Until then the landing
            // loop keeps running even after timer is negative.
            if(!missiles[targetIndices[0]].isActive() && !missiles[targetIndices[1]].isActive() && !missiles[targetIndices[2]].isActive() && !missiles[targetIndices[3]].isActive() && !missiles[targetIndices[4]].isActive()) {
                phaseDone[1] = true;
                // 300 is already below warnTime (400), so the fade starts on the first update of
                // the next phase.
                timer = 300;
            }

        } else if (!phaseDone[2]) {

            if(timer < warnTime && !warned){
                warned = true;
                // Negative entries are skipped because they mark unused slots.
                for(int i = 0; i < targetIndices.length; i++){
                    if(targetIndices[i] > -1){
                        emitterAnimator.beginFade(missiles[targetIndices[i]], 0, 34);
                    }
                }
            }

            if (timer < 0) {

                // contains() matches any outcome string that includes "hit".
                if (outcome.contains("hit")) {
                    // Float.valueOf throws if damageValues[0][0] is not a number. The value is
                    // negated, so a damage of "25" sends -25.
                    sendHealthUpdate(-1 * Float.valueOf(damageValues[0][0]));
                    sendTrigger2("_ANIMATION_HURT");
                    sendEvent("_ANIMATION_HURT");
                }

                // Deactivates every missile, including the burst missiles, before finishing.
                for(int i = 0; i < targetIndices.length; i++){
                    if(targetIndices[i] > -1) {
                        missiles[targetIndices[i]].setActive(false);
                    }
                }

                finishAnimation();
                return;
            }

        } else {
            return;
        }

        timer -= deltaTime;

    }

    /**
     * Breath style: two missiles (0 and 1) travel from the caster toward the target. In centered
     * mode they pause at mid-screen while effect missiles 2, 3 and, if altLayout, 6 play, then go
     * on only if charged. The impact uses missiles 4 and 5, so targetIndices needs at least seven
     * entries.
     */
    private void updateThirdPhase(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float deltaTime) {
        layoutEffectTexts(enemies, arena, deltaTime);

        // Update target slot
        placeTarget(emitterAnimator, missiles[targetIndices[0]].getCount());
        // Runs on every update, before any phase check, so it keeps up with the counts of both
        // missiles.
        placeTarget(emitterAnimator, missiles[targetIndices[1]].getCount());

        if (!phaseDone[0]) {
            if (timer < 0) {
                missiles[targetIndices[0]].setActive(true);
                missiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                missiles[targetIndices[1]].setActive(true);
                missiles[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);

                // The offset is used only in centered mode. It places the stop point 40 units
                // before screen center, on the side the caster comes from.
                float offsetX = -40;
                if (facingLeft) {
                    offsetX = 40;
                }

                emitterAnimator.beginSnap(missiles[targetIndices[0]], 1, 0, effectId);
                emitterAnimator.beginSnap(missiles[targetIndices[1]], 1, 0, effectId);

                if (centered) {
                    // screenWidth / 2 is integer division. For example, a width of 801 gives 400,
                    // plus -40 gives 360.
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + offsetX);
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], StartScreen.screenWidth / 2 + offsetX);
                } else {
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x);
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x);
                }

                phaseDone[0] = true;
                return;
            }

        } else if (!phaseDone[1]) {
            // Waits until missile 0's slot is no longer busy, meaning its move has ended. This
            // phase always returns, so timer is untouched while waiting.
            if (!emitterAnimator.running[targetIndices[0]]) {
                if (centered) {

                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7f);
                    }

                    missiles[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[2]].setActive(true);

                    missiles[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[3]].setActive(true);

                    if (altLayout) {
                        missiles[targetIndices[6]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                        missiles[targetIndices[6]].setActive(true);
                    }

                } else {
                    // Outside centered mode the mid-screen delay phase is skipped by setting its
                    // flag here, and the next update goes straight to the impact phase.
                    phaseDone[2] = true;
                }

                phaseDone[1] = true;
            }
            return;

        } else if (!phaseDone[2]) {
            // Counts delayTimer, not timer. That value is 3000 from the constructor and is
            // decremented only in this phase.
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0f);

                missiles[targetIndices[2]].finish();
                missiles[targetIndices[3]].finish();

                if (altLayout) {
                    missiles[targetIndices[6]].finish();
                }

                // Charged attacks resume the flight from mid-screen to the target. Otherwise the
                // attack ends here with a fade over 70 frames.
                if (charged) {
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x);
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x);

                    phaseDone[2] = true;
                } else {

                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[1]].finish();

                    // Set before the fade so the later warnTime fade cannot start a second one.
                    warned = true;
                    for(int i = 0; i < targetIndices.length; i++){
                        if(targetIndices[i] > -1){
                            emitterAnimator.beginFade(missiles[targetIndices[i]], 0, 70);
                        }
                    }

                    finishAnimation();
                }
            } else {
                delayTimer -= deltaTime;
            }
            return;

        } else if (!phaseDone[3]) {
            // Again waits for missile 0 to stop, this time at the target.
            if (!emitterAnimator.running[targetIndices[0]]) {

                // "hit" is tested first, so an outcome containing both "hit" and "miss" is treated
                // as a hit.
                if (outcome.contains("hit")) {
                    animator.play(animator.hurtSound, 0.7f);

                    // In altLayout the health change is not sent from this method.
                    if (!altLayout) {
                        sendHealthUpdate(-1 * Float.valueOf(damageValues[0][0]));
                    }

                    missiles[targetIndices[4]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[4]].setActive(true);

                    missiles[targetIndices[5]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[5]].setActive(true);

                } else if (outcome.contains("dodged")) {
                    // Sends the missiles on past the target by the caster-to-target distance. For
                    // example, a caster x of 100 and a target x of 400 give 700.
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x + (target.x - casterPos.x));
                } else if (outcome.contains("miss")) {
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x + (target.x - casterPos.x));
                }

                // Every outcome waits 1500 before the next phase.
                timer = 1500;
                phaseDone[3] = true;
            }
            return;

        } else if (!phaseDone[4]) {
            if (timer < 0) {

                // On a miss or dodge, missiles 0 and 1 are not finished here and keep flying until
                // the final deactivation.
                if (outcome.contains("hit")) {
                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[1]].finish();
                }

                // Only slots 0 and 7 are flagged here, unlike the first style, which flags all
                // eight.
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;

                sendTrigger("_ANIMATION_HURT");

                timer = 1500;
                phaseDone[4] = true;
                return;
            }

        } else if (!phaseDone[5]) {
            // With timer reset to 1500, the fade starts once 400 remain, which is about 1100 units
            // into this phase.
            if(timer < warnTime && !warned){
                warned = true;
                for(int i = 0; i < targetIndices.length; i++){
                    if(targetIndices[i] > -1){
                        emitterAnimator.beginFade(missiles[targetIndices[i]], 0, 34);
                    }
                }
            }

            if (timer < 0) {
                for(int i = 0; i < targetIndices.length; i++){
                    if(targetIndices[i] > -1){
                        missiles[targetIndices[i]].setActive(false);
                    }
                }

                finishAnimation();
                return;
            }
        } else {
            return;
        }

        // Only the waiting branches of phases 0, 4 and 5 reach this line; phases 1 to 3 always
        // return before it.
        timer -= deltaTime;
    }

    /*
     * Drives the dragon's attack animations as step machines that run once per frame. Each private run
     * method gets the projectile and enemy arrays, the arena, the battle state and the elapsed time,
     * and moves through numbered steps recorded in phaseDone. Because of the else-if chains, only the
     * first pending step acts in a call. That step either waits for timer or delayTimer to drop below
     * zero, or polls ba.running until the lead projectile's move has ended. All methods share the
     * instance fields, so phaseDone and warned must start false, and timer and delayTimer must be set
     * before a sequence can run from its first step.
     */

    // Runs the timed steps of the attack animations

    /**
     * Two timed steps. Once timer is below zero, the charge effect plays and the first projectile
     * shows. After 3000 more, every used projectile fades, all frame flags are set and the
     * animation finishes. The test comes before the subtraction, so with timer at 100 and 16 per
     * frame, the timer reaches -12 on the seventh call and the charge fires on the eighth.
     */
    private void runBreathOfFire(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.play(animator.chargeEffect, 0.7f);
                projectiles[targetIndices[0]].setVisible(true);
                // The wait for step 1 starts on the next call, because the else-if keeps step 1
                // from being tested in this one.
                timer = 3000;
                phaseDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[1]) {
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
                for (int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i][1] = 1;
                }
                phaseDone[1] = true;
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /**
     * Shows the first projectile on its first call and does nothing after that. It never sets a
     * timer or calls finishAnimation.
     */
    private void dropFirstTarget(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        if (!phaseDone[0]) {
            projectiles[targetIndices[0]].setVisible(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Step 0 runs at once, and the step 1 test is a plain if rather than an else-if, so both act
     * on the first call. timer is set to 1500 and then already lowered by that call's
     * deltaTimeSeconds.
     */
    private void runHitSequence(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        if (!phaseDone[0]) {

            for (int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }

            projectiles[targetIndices[0]].setVisible(true);
            // A health update is sent only if the outcome contains "hit", hitCounts[0][0] is 0 and
            // damageValues[0][0] is not the empty string. The parsed value is passed with its sign
            // unchanged, so "25" sends 25.0.
            if(outcome.contains("hit")) {
                if(hitCounts[0][0] == 0) {
                    if (!String.valueOf(damageValues[0][0]).equals("")) {
                        sendHealthUpdate(Float.valueOf(damageValues[0][0]));
                    }
                }
            }
            phaseDone[0] = true;
            timer = 1500;
        }
        if (!phaseDone[1]) {
            // Fades start once timer falls under warnTime. With a warnTime of 500 that happens
            // after about 1000 of the 1500, and the lead projectile is hidden once the rest has
            // run out.
            if(timer < (float)warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                // Only the lead projectile is hidden here; the other roles were faded but are not
                // set invisible.
                projectiles[targetIndices[0]].setVisible(false);
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /**
     * Same timing as runBreathOfFire, but it plays the claw effect and shows roles 0 and 7.
     * targetIndices therefore needs at least eight entries, with real indices at 0 and 7.
     */
    private void runClawPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.play(animator.clawEffect, 0.7f);
                projectiles[targetIndices[0]].setVisible(true);
                projectiles[targetIndices[7]].setVisible(true);
                timer = 3000;
                phaseDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[1]) {
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
                for (int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i][1] = 1;
                }
                phaseDone[1] = true;
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /**
     * After the first wait, role 0 is launched from casterPos toward target.x or toward
     * mid-screen. When the move ends, centered runs show role 1 (and role 3 with altLayout) at
     * mid-screen and wait on delayTimer. The run then either goes on to target.x when charged or
     * stops and finishes. At the target the outcome is applied, and a last timed step fades and
     * hides every used projectile.
     */
    private void runTailPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        // Called on every frame with the lead projectile's current slot, before any step runs.
        placeTarget(ba, projectiles[targetIndices[0]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                projectiles[targetIndices[0]].setVisible(true);
                // The projectile is moved to the caster before its snap and move start, so the
                // move begins from casterPos.
                projectiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                float offset = -40;
                // With screenWidth 1080, the centered stop point is 540 - 40 = 500, or 580 when
                // facingLeft.
                if(facingLeft) { offset = 40; }
                ba.beginSnap(projectiles[targetIndices[0]], 1, 0, effectId);
                if(!centered) {
                    ba.beginAtX(projectiles[targetIndices[0]], target.x);
                }
                else {
                    ba.beginAtX(projectiles[targetIndices[0]], StartScreen.screenWidth/2 + offset);
                }
                phaseDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[1]) {
            // Nothing counts down here. The step waits until ba.running for the lead projectile's
            // index shows that the move started in step 0 has ended.
            if(!ba.running[targetIndices[0]]) {
                if(centered) {
                    if(altLayout) { animC.play(animC.chargeSound, 0.7f); }
                    projectiles[targetIndices[1]].moveTo(StartScreen.screenWidth/2, projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[1]].setVisible(true);
                    if(altLayout) {
                        projectiles[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, projectiles[targetIndices[0]].getOriginY(), true, false);
                        projectiles[targetIndices[3]].setVisible(true);
                    }
                }
                else {
                    // When not centered, step 2 is skipped, so the next frame goes straight to
                    // step 3 with the projectile already sent to target.x.
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        }
        else if (!phaseDone[2]) { //Only reached when centered
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0);

                projectiles[targetIndices[1]].finish();
                if(altLayout) { projectiles[targetIndices[3]].finish(); }

                // When charged, the lead projectile is sent on from mid-screen to target.x and
                // step 3 waits for it. Otherwise the sequence ends here with no fade, outcome
                // handling or hurt trigger.
                if(charged) {
                    ba.beginAtX(projectiles[targetIndices[0]], target.x);
                    phaseDone[2] = true;
                }
                else {
                    projectiles[targetIndices[0]].finish();
                    finishAnimation();
                }
            }
            else {
                delayTimer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[3]) {
            if(!ba.running[targetIndices[0]]) {
                // Rows 0 and 7 of frameFlags are set whatever the outcome.
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;

                if(outcome.contains("hit")) {
                    animator.play(animator.tailHitEffect, 0.7f);
                    projectiles[targetIndices[0]].finish();
                    projectiles[targetIndices[2]].moveTo(projectiles[targetIndices[0]].getOriginX(), projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[2]].setVisible(true);
                    // With altLayout no health update is sent. damageValues[0][0] must parse as a
                    // float here, or Float.valueOf throws NumberFormatException. The sign is
                    // flipped, so "25" sends -25.0.
                    if (!altLayout) {
                        sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                    }
                    sendTrigger("_ANIMATION_HURT");
                }
                else {
                    if(outcome.contains("dodged")) {
                        // With casterPos.x 100 and target.x 400, the destination is 400 + (400 - 100)
                        // = 700, beyond the target. The dodged and miss branches compute the same
                        // value.
                        float offsetX = Float.valueOf(target.x + (target.x - casterPos.x));
                        ba.beginAtX(projectiles[targetIndices[0]], offsetX);
                    }
                    else if (outcome.contains("miss")) {
                        float offsetX = Float.valueOf(target.x + (target.x - casterPos.x));
                        ba.beginAtX(projectiles[targetIndices[0]], offsetX);
                    }
                }

                // A hit waits 1500 before the final step; a dodge or miss waits 3200.
                timer = 1500;
                if (!outcome.contains("hit")) {
                    timer = 3200;
                }
                phaseDone[3] = true;
            }
        }
        else if (!phaseDone[4]) {
            // Fades start when timer falls below warnTime. When timer runs out, every used
            // projectile is hidden, not only the lead one.
            if(timer < (float)warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        projectiles[targetIndices[i]].setVisible(false);
                    }
                }
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }

        }
    }

    /**
     * Has the same effect as dropFirstTarget: it shows the first projectile once and never
     * finishes the animation.
     */
    private void dropSecondTarget(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        if (!phaseDone[0]) {
            projectiles[targetIndices[0]].setVisible(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Same flow as runHitSequence, except the damage is negated before it is sent, so "25" sends
     * -25.0.
     */
    private void runHitSequenceAlt(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        if (!phaseDone[0]) {
            for (int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }

            projectiles[targetIndices[0]].setVisible(true);
            if(outcome.contains("hit")) {
                if(hitCounts[0][0] == 0) {
                    if (!String.valueOf(damageValues[0][0]).equals("")) {
                        sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                    }
                }
            }
            phaseDone[0] = true;
            timer = 1500;
        }
        if (!phaseDone[1]) {
            if(timer < (float)warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                projectiles[targetIndices[0]].setVisible(false);
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /**
     * Three timed steps at slotPositions[leftSlot]. After the first wait, roles 1 and 2 appear
     * there. 2000 later role 0 joins them, and 6000 after that everything fades and the animation
     * finishes.
     */
    private void runRoarPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        if (!phaseDone[0]) {
            if (timer < 0) {
                projectiles[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                projectiles[targetIndices[2]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                projectiles[targetIndices[1]].setVisible(true);
                projectiles[targetIndices[2]].setVisible(true);
                timer = 2000;
                phaseDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[1]) {
            if (timer < 0) {
                projectiles[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                projectiles[targetIndices[0]].setVisible(true);
                phaseDone[1] = true;
                timer = 6000;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[2]) {
            // While blocked, the else branch keeps lowering timer below zero. The finish therefore
            // happens on the first frame after blocked turns false, however long the hold lasted.
            if(timer < 0 && !blocked) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
                for(int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i][1] = 1;
                }
                phaseDone[2] = true;
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /**
     * Roles 0 to 3 travel together, but only role 0's ba.running entry is polled. Centered runs
     * show roles 4 and 5, plus role 10 with altLayout, at mid-screen. Hits show roles 6 to 9 at
     * the lead projectile's position. targetIndices therefore needs real entries up to 9, or up to
     * 10 with altLayout.
     */
    private void runQuadPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        placeTarget(ba, projectiles[targetIndices[0]].getCount());
        placeTarget(ba, projectiles[targetIndices[1]].getCount());
        placeTarget(ba, projectiles[targetIndices[2]].getCount());
        placeTarget(ba, projectiles[targetIndices[3]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                // altLayout swaps the frame flag rows: row 0 is set at launch and row 7 after the
                // impact wait, otherwise the reverse. With altLayout, the health and mana updates
                // are sent at launch, so damageValues[0][1] must also parse, and step 4 skips its
                // health update.
                if(altLayout) {
                    frameFlags[0][1] = 1;
                }
                else {
                    frameFlags[7][1] = 1;
                }

                if(altLayout) {
                    sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                }

                if(altLayout) {
                    sendManaUpdate(Float.valueOf(Float.valueOf(damageValues[0][1]) * -1));
                }

                projectiles[targetIndices[0]].setVisible(true);
                projectiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                projectiles[targetIndices[1]].setVisible(true);
                projectiles[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);

                projectiles[targetIndices[2]].setVisible(true);
                projectiles[targetIndices[2]].moveTo(casterPos.x, casterPos.y, true, false);
                projectiles[targetIndices[3]].setVisible(true);
                projectiles[targetIndices[3]].moveTo(casterPos.x, casterPos.y, true, false);
                float offset = -40;

                if(facingLeft) { offset = 40; }

                ba.beginSnap(projectiles[targetIndices[0]], 1, 0, effectId);
                ba.beginSnap(projectiles[targetIndices[1]], 1, 0, effectId);
                ba.beginSnap(projectiles[targetIndices[2]], 1, 0, effectId);
                ba.beginSnap(projectiles[targetIndices[3]], 1, 0, effectId);

                if(!centered) {
                    ba.beginAtX(projectiles[targetIndices[0]], target.x);
                    ba.beginAtX(projectiles[targetIndices[1]], target.x);
                    ba.beginAtX(projectiles[targetIndices[2]], target.x);
                    ba.beginAtX(projectiles[targetIndices[3]], target.x);
                }
                else {
                    // Every projectile gets the same mid-screen stop point, for example 500 with
                    // screenWidth 1080 when not facing left.
                    ba.beginAtX(projectiles[targetIndices[0]], StartScreen.screenWidth/2 + offset);
                    ba.beginAtX(projectiles[targetIndices[1]], StartScreen.screenWidth/2 + offset);
                    ba.beginAtX(projectiles[targetIndices[2]], StartScreen.screenWidth/2 + offset);
                    ba.beginAtX(projectiles[targetIndices[3]], StartScreen.screenWidth/2 + offset);
                }
                phaseDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[1]) {
            // The step waits on role 0 alone, because all four moves were started together in step
            // 0.
            if(!ba.running[targetIndices[0]]) {
                if(centered) {
                    if(altLayout) { animC.play(animC.chargeSound, 0.7f); }
                    projectiles[targetIndices[4]].moveTo(StartScreen.screenWidth/2, projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[4]].setVisible(true);

                    projectiles[targetIndices[5]].moveTo(StartScreen.screenWidth/2, projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[5]].setVisible(true);
                    if(altLayout) {
                        projectiles[targetIndices[10]].moveTo(StartScreen.screenWidth / 2, projectiles[targetIndices[0]].getOriginY(), true, false);
                        projectiles[targetIndices[10]].setVisible(true);
                    }
                }
                else {
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        }
        else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0);

                projectiles[targetIndices[4]].finish();
                projectiles[targetIndices[5]].finish();
                if(altLayout) { projectiles[targetIndices[10]].finish(); }

                if(charged) {
                    ba.beginAtX(projectiles[targetIndices[0]], target.x);
                    ba.beginAtX(projectiles[targetIndices[1]], target.x);
                    ba.beginAtX(projectiles[targetIndices[2]], target.x);
                    ba.beginAtX(projectiles[targetIndices[3]], target.x);
                    phaseDone[2] = true;
                }
                else {
                    // When not charged, the fades use 50 in place of 34 as the last argument, and
                    // the sequence ends at mid-screen without outcome handling.
                    warned = true;
                    for(int i = 0; i < targetIndices.length; i++) {
                        if(targetIndices[i] > -1) {
                            ba.beginFade(projectiles[targetIndices[i]], 0, 50);
                        }
                    }
                    projectiles[targetIndices[0]].finish();
                    projectiles[targetIndices[1]].finish();
                    projectiles[targetIndices[2]].finish();
                    projectiles[targetIndices[3]].finish();
                    finishAnimation();
                }
            }
            else {
                delayTimer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[3]) {
            if(!ba.running[targetIndices[0]]) {
                if(outcome.contains("hit")) {
                    animator.play(animator.impactSound, 0.7f);
                    // On a hit only roles 0 and 1 are stopped. Roles 6 to 9 are placed at role 0's
                    // position.
                    projectiles[targetIndices[0]].finish();
                    projectiles[targetIndices[1]].finish();
                    projectiles[targetIndices[6]].moveTo(projectiles[targetIndices[0]].getOriginX(), projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[6]].setVisible(true);
                    projectiles[targetIndices[7]].moveTo(projectiles[targetIndices[0]].getOriginX(), projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[7]].setVisible(true);
                    projectiles[targetIndices[8]].moveTo(projectiles[targetIndices[0]].getOriginX(), projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[8]].setVisible(true);
                    projectiles[targetIndices[9]].moveTo(projectiles[targetIndices[0]].getOriginX(), projectiles[targetIndices[0]].getOriginY(), true, false);
                    projectiles[targetIndices[9]].setVisible(true);
                }
                else {
                    if(outcome.contains("dodged")) {
                        // Each role is sent to target.x + (target.x - casterPos.x), for example 700 for
                        // 100 and 400.
                        ba.beginAtX(projectiles[targetIndices[0]], Float.valueOf(target.x + (target.x - casterPos.x)));
                        ba.beginAtX(projectiles[targetIndices[1]], Float.valueOf(target.x + (target.x - casterPos.x)));
                        ba.beginAtX(projectiles[targetIndices[2]], Float.valueOf(target.x + (target.x - casterPos.x)));
                        ba.beginAtX(projectiles[targetIndices[3]], Float.valueOf(target.x + (target.x - casterPos.x)));
                    }
                    else if (outcome.contains("miss")) {
                        ba.beginAtX(projectiles[targetIndices[0]], Float.valueOf(target.x + (target.x - casterPos.x)));
                        ba.beginAtX(projectiles[targetIndices[1]], Float.valueOf(target.x + (target.x - casterPos.x)));
                        ba.beginAtX(projectiles[targetIndices[2]], Float.valueOf(target.x + (target.x - casterPos.x)));
                        ba.beginAtX(projectiles[targetIndices[3]], Float.valueOf(target.x + (target.x - casterPos.x)));
                    }
                }

                // After the outcome is applied, step 4 waits 3000 whatever the outcome was.
                timer = 3000;
                phaseDone[3] = true;
            }
        }
        else if (!phaseDone[4]) {
            // After that wait, a hit sends the hurt trigger, and with altLayout off it sends the
            // health update too. 2000 more then pass before the fade-and-hide step.
            if(timer < 0) {
                if(outcome.contains("hit")) {
                    if(!altLayout) {
                        sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                    }
                    sendTrigger("_ANIMATION_HURT");
                }
                if(altLayout) { frameFlags[7][1] = 1; }
                else { frameFlags[0][1] = 1; }
                timer = 2000;
                phaseDone[4] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!phaseDone[5]) {
            // The fades start once below warnTime. After the timer ends, all used projectiles are
            // hidden and the animation finishes.
            if(timer < (float)warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for(int i = 0; i < targetIndices.length; i++) {
                    if(targetIndices[i] > -1) {
                        projectiles[targetIndices[i]].setVisible(false);
                    }
                }
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /**
     * After the first wait, five projectiles appear at one slot. Roles 1 and 3 move 100 to the
     * left and roles 2 and 4 move 100 to the right. After 5000 all of them stop, fade and the
     * animation finishes.
     */
    private void runSpreadPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTimeSeconds);
        if(!phaseDone[0]) {
            if(timer < 0) {
                animator.play(animator.chargeEffect, 0.7f);
                //Use the last slot that has a damage value
                int index = 0;
                // Later matches overwrite index, so rows "", "12", "" give index 1, and no
                // non-empty row leaves it at 0. String.valueOf turns a null entry into "null",
                // which counts as a value. An index of 8 or more would go past slotPositions.
                for(int i = 0; i < damageValues.length; i++) {
                    if (!String.valueOf(damageValues[i][0]).equals("")) {
                        index = i;
                    }
                }

                projectiles[targetIndices[0]].moveTo(slotPositions[index].x, slotPositions[index].y, true, false);
                projectiles[targetIndices[1]].moveTo(slotPositions[index].x, slotPositions[index].y, true, false);
                projectiles[targetIndices[2]].moveTo(slotPositions[index].x, slotPositions[index].y, true, false);
                projectiles[targetIndices[3]].moveTo(slotPositions[index].x, slotPositions[index].y, true, false);
                projectiles[targetIndices[4]].moveTo(slotPositions[index].x, slotPositions[index].y, true, false);
                // setOrigin takes ints, so the slot coordinates are truncated, for example 300.7
                // becomes 300.
                projectiles[targetIndices[3]].moveToFollowing((int)slotPositions[index].x, (int)slotPositions[index].y);
                projectiles[targetIndices[4]].moveToFollowing((int)slotPositions[index].x, (int)slotPositions[index].y);

                projectiles[targetIndices[0]].setVisible(true);
                projectiles[targetIndices[1]].setVisible(true);

                projectiles[targetIndices[2]].setVisible(true);
                projectiles[targetIndices[3]].setVisible(true);
                projectiles[targetIndices[4]].setVisible(true);

                ba.beginSnap(projectiles[targetIndices[1]], 2, 0, 2);
                ba.beginSnap(projectiles[targetIndices[3]], 2, 0, 2);
                // getX is read after setPosition. With a slot x of 300, roles 1 and 3 head for 200
                // and roles 2 and 4 head for 400.
                ba.beginAtXWithDuration(projectiles[targetIndices[1]], projectiles[targetIndices[1]].getOriginX() - 100, 2);
                ba.beginAtXWithDuration(projectiles[targetIndices[3]], projectiles[targetIndices[3]].getOriginX() - 100, 2);

                ba.beginSnap(projectiles[targetIndices[2]], 1, 0, 2);
                ba.beginSnap(projectiles[targetIndices[4]], 1, 0, 2);
                ba.beginAtXWithDuration(projectiles[targetIndices[2]], projectiles[targetIndices[2]].getOriginX() + 100, 2);
                ba.beginAtXWithDuration(projectiles[targetIndices[4]], projectiles[targetIndices[4]].getOriginX() + 100, 2);
                timer = 5000;
                phaseDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if(!phaseDone[1]) {
            if(timer < 0) {
                for (int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i][1] = 1;
                }

                // All five projectiles are stopped and faded, and finishAnimation is called on the
                // same frame, so no later step waits for the fade.
                phaseDone[1] = true;
                projectiles[targetIndices[0]].finish();
                projectiles[targetIndices[1]].finish();
                projectiles[targetIndices[2]].finish();
                projectiles[targetIndices[3]].finish();
                projectiles[targetIndices[4]].finish();
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        ba.beginFade(projectiles[targetIndices[i]], 0, 34);
                    }
                }
                finishAnimation();
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
    }

    /*
     * Drives a timed attack sequence frame by frame. Each run*Phase method receives the elapsed
     * milliseconds, counts the shared timer down, switches particle emitters on or off at phase
     * boundaries and finally calls finishAnimation. Every phase first calls layoutEffectTexts, which
     * advances a per-target state machine in frameFlags. That state machine turns the value strings in
     * damageValues and the tags in altDamageValues into an icon and colored text on one of two sprites
     * per target, then lifts and fades it. The collect* helpers fill targetIndices and slotTimers from
     * live emitters and sprites, and the send* helpers put a trigger and a modifier into a fresh
     * Bundle before dispatchEvent.
     */

    /**
     * Instance state is shared across frames: the phase methods and layoutEffectTexts all read and
     * write timer, phaseDone, frameFlags and the value arrays. Targets 0 to 7 are indexed directly,
     * so the per-target arrays need at least eight entries.
     */

    /**
     * Three timed steps keyed by phaseDone[0..2]: show the texts of targets 1 and 6, then those
     * of 0 and 7 once the first pair is done, then stop the emitters and finish. Example with
     * timer at 5000 and 16 ms frames: the emitters at targetIndices[4] and [3] switch on from the
     * first frame below 4300, and targets 1 and 6 start about 313 frames after the first call,
     * when timer drops below 0.
     */
    private void runCounterPhase(ParticleEmitter[] emitterAnims, AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, EmitterAnimator emitterAnim, float ms) {
        layoutEffectTexts(animSprites, spriteAnim, ms);

        if (!phaseDone[0]) { // phase 0: show the texts of targets 1 and 6
            if (timer < 4300) {
                // Runs on every frame while timer is under 4300, so the two emitters are
                // re-activated repeatedly until phase 0 ends.
                emitterAnims[targetIndices[4]].setActive(true);
                emitterAnims[targetIndices[3]].setActive(true);
            }
            if (timer < 0) {
                frameFlags[1][1] = 1;
                frameFlags[6][1] = 1;
                // One second after this, phase 1 may start the second pair, provided the first
                // pair's texts are done.
                timer = 1000;
                phaseDone[0] = true;
                return;
            } else {
                timer = timer - ms;
            }
        } else {
            if (!phaseDone[1]) {
                if (timer < 0 && frameFlags[1][1] == 0 && frameFlags[6][1] == 0) { // waits for the texts of targets 1 and 6 to finish before showing those of targets 0 and 7
                    frameFlags[0][1] = 1;
                    frameFlags[7][1] = 1;
                    timer = 2000;
                    phaseDone[1] = true;
                } else if (timer < 0) {
                } else {
                    // Counting only happens while timer is non-negative; once it is below 0 the
                    // first branch simply polls the text states every frame.
                    timer = timer - ms;
                }
                // Returns on every frame of phase 1, so phase 2 never begins in the same frame
                // that the second pair starts.
                return;
            } else {
                if (!phaseDone[2]) {
                    if (timer < 0) {
                        // Silences the animB stream first; the emitters at targetIndices[4] and
                        // [3] get finish() while the other four are only deactivated.
                        animB.setVolume(animB.streamId, 0);
                        emitterAnims[targetIndices[5]].setActive(false);
                        emitterAnims[targetIndices[4]].finish();
                        emitterAnims[targetIndices[3]].finish();
                        emitterAnims[targetIndices[2]].setActive(false);
                        emitterAnims[targetIndices[1]].setActive(false);
                        emitterAnims[targetIndices[0]].setActive(false);
                        // Set before finishAnimation so later frames skip this block and only keep
                        // laying out texts.
                        phaseDone[2] = true;
                        finishAnimation();
                        return;
                    } else {
                        timer = timer - ms;
                    }
                }
            }
        }
    }

    /**
     * Two timed steps: the first expiry of timer arms a 3000 ms wait, and the second fades every
     * emitter in use, starts all target texts at once and calls finishAnimation.
     */
    private void runIntroPhase(ParticleEmitter[] emitterAnims, AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, EmitterAnimator emitterAnim, float ms) {
        layoutEffectTexts(animSprites, spriteAnim, ms);
        // wait, then fade out the emitters and show all texts
        if (!phaseDone[0]) {
            if (timer < 0) {
                timer = 3000;
                phaseDone[0] = true;
            } else {
                timer = timer - ms;
            }

        } else if (!phaseDone[1]) {
            if (timer < 0) {
                // Set before the fades begin; being volatile, the new value is visible to other
                // threads that read it.
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    // Entries of -1 in targetIndices mark unused slots and are skipped; each
                    // remaining emitter is faded to 0 with the argument 34.
                    if (targetIndices[i] > -1)
                        emitterAnim.beginFade(emitterAnims[targetIndices[i]], 0, 34);
                }
                // Start the effect texts for all targets
                for (int j = 0; j < frameFlags.length; j++) {
                    // State 1 is the start signal for layoutEffectTexts; targets whose current
                    // line is empty are reset to 0 there on the next pass.
                    frameFlags[j][1] = 1;
                }
                phaseDone[1] = true;

                finishAnimation();
                return;
            } else {
                timer = timer - ms;
            }
        }
    }

    /**
     * Follows exactly the same timing and effects as runIntroPhase.
     */
    private void runOutroPhase(ParticleEmitter[] emitterAnims, AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, EmitterAnimator emitterAnim, float ms) {
        layoutEffectTexts(animSprites, spriteAnim, ms);
        if (!phaseDone[0]) {
            if (timer < 0) {
                timer = 3000;
                phaseDone[0] = true;
            } else {
                timer = timer - ms;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1)
                        emitterAnim.beginFade(emitterAnims[targetIndices[i]], 0, 34);
                }
                // Start the effect texts for all targets
                for (int j = 0; j < frameFlags.length; j++) {
                    frameFlags[j][1] = 1;
                }
                phaseDone[1] = true;
                finishAnimation();
                return;
            } else {
                timer = timer - ms;
            }
        }
    }

    /**
     * For animations whose name contains "ExpDrain", only values containing "-" but not "Level"
     * get the second color; "Level" is tested first, so "-1 Level" still gets the first. Otherwise
     * boosted values get their own color unless triggeredByAura is true, and everything else gets
     * the default.
     */
    private int pickTextColor(String damageValue, boolean triggeredByAura) {
        if (animName.contains("ExpDrain")) {
            if (damageValue.contains("Level"))
                return 0xFFE5CA36;
            else if (damageValue.contains("-"))
                return 0xFFDD1919;
            else
                return 0xFFE5CA36;
        } else if (boosted && !triggeredByAura)
            return 0xFFE3D93D;
        else
            return 0xFFFFFFFF;
    }

    /**
     * Replaces eventData with a fresh Bundle before dispatching; a null healthChange throws when
     * it is unboxed for putFloat.
     */
    void sendHealthUpdate(Float healthChange) {
        eventData = new Bundle();
        eventData.putString("trigger", "_UPDATEHEALTH");
        eventData.putFloat("modifier", healthChange);
        dispatchEvent();
    }

    // Send triggering event
    void sendTrigger(String trigger) {
        eventData = new Bundle();
        eventData.putString("trigger", trigger);
        // The modifier records the layout: 1 when altLayout is set, 0 otherwise.
        if (altLayout)
            eventData.putFloat("modifier", 1f);
        else
            eventData.putFloat("modifier", 0f);
        dispatchEvent();
    }

    /**
     * Called once per frame from every phase, so all text timing is driven by the ms the phase
     * methods pass in. In one call a target advances by at most one state, because the states are
     * tested in an if/else chain.
     */
    void layoutEffectTexts(AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, float ms) {
        for (int i = 0; i < frameFlags.length; i++) {
            // Set the effect texts
            if (String.valueOf(damageValues[i][frameFlags[i][0]]).equals("")) {
                frameFlags[i][1] = 0;
            } else {
                int sprite = (i * 2) + frameFlags[i][0] % 2;
                // Starts only if the shared StartScreen.unusedFlags slot is free or this instance
                // already holds it through busy. busy stays true between lines, so follow-up lines
                // of the same target pass even though the shared flag is set.
                if (frameFlags[i][1] == 1 && (!StartScreen.unusedFlags[i] || busy[i])) {
                    busy[i] = true;
                    StartScreen.unusedFlags[i] = true;
                    // Setup effect display
                    if ((altDamageValues[i][frameFlags[i][0]].contains("damage"))) {
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_health_reduce", false, false, 32, 32, "DP", true);
                        // Prefixes a minus and a narrow space; measureTextSize later drops these
                        // two characters when sizing.
                        damageValues[i][frameFlags[i][0]] = "-" + '\u2006' + damageValues[i][frameFlags[i][0]];
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("healing")) {
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_health_increase", false, false, 32, 32, "DP", true);
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("effects")) {
                        // Builds a phrase from keywords, and the phrase replaces the numeric
                        // value. Tag "effects_fire_yours_remove_effects" yields "your " + "fire
                        // effects " + "removed ", capitalized to "Your fire effects removed ".
                        String temp = "";
                        if (altDamageValues[i][frameFlags[i][0]].contains("effects_")) {
                            if (altDamageValues[i][frameFlags[i][0]].contains("yours"))
                                temp += "your ";
                            else if (altDamageValues[i][frameFlags[i][0]].contains("opponents"))
                                temp += "opponents ";
                        }
                        if (altDamageValues[i][frameFlags[i][0]].contains("effects_all"))
                            temp += "effects ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("effects_fire"))
                            temp += "fire effects ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("effects_frost"))
                            temp += "frost effects ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("effects_light"))
                            temp += "light effects ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("effects_dark"))
                            temp += "dark effects ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("effects_targeteffect"))
                            temp += "effect ";
                        if (altDamageValues[i][frameFlags[i][0]].contains("remove_effects"))
                            temp += "removed ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("move_effects"))
                            temp += "moved here ";
                        else if (altDamageValues[i][frameFlags[i][0]].contains("enhance_effects"))
                            temp += "+" + '\u2006' + damageValues[i][frameFlags[i][0]];
                        else if (altDamageValues[i][frameFlags[i][0]].contains("weaken_effects"))
                            temp += "-" + '\u2006' + damageValues[i][frameFlags[i][0]];
                        // The percent sign follows the amount: "enhance_effects_percent" with
                        // value 20 reads "+", a narrow space, then "20% ", and the capitalization
                        // leaves "+" unchanged.
                        if (altDamageValues[i][frameFlags[i][0]].contains("percent"))
                            temp += "% ";
                        temp = temp.substring(0, 1).toUpperCase() + temp.substring(1);
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_other", false, false, 32, 32, "DP", true);
                        damageValues[i][frameFlags[i][0]] = temp;
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("enhance") ||
                            altDamageValues[i][frameFlags[i][0]].contains("weaken") ||
                            altDamageValues[i][frameFlags[i][0]].contains("increase") ||
                            altDamageValues[i][frameFlags[i][0]].contains("decrease")) {
                        String RecIncred;
                        // weaken or decrease select the reduce icon variant and get the minus
                        // prefix; enhance or increase select the increase variant and keep the
                        // value as is. For example, "weaken_dodge" shows "valueicon_dodge_reduce",
                        // and a tag matching no stat keyword sets no icon.
                        if (altDamageValues[i][frameFlags[i][0]].contains("weaken") || altDamageValues[i][frameFlags[i][0]].contains("decrease")) {
                            RecIncred = "reduce";
                            damageValues[i][frameFlags[i][0]] = "-" + '\u2006' + damageValues[i][frameFlags[i][0]];
                        } else {
                            RecIncred = "increase";
                        }
                        if (altDamageValues[i][frameFlags[i][0]].contains("dragonscale")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_dragonscale_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("dodge")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_dodge_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("dragonforce")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_dragonforce_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("magicpersistence")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_magicpersistence_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("mentalendurance")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_mentalendurance_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("opportunism")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_opportunism_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("willpower")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_willpower_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("mana")) {
                            // Tags containing "_max" switch to the icon names with "_max" for mana
                            // and health.
                            if (altDamageValues[i][frameFlags[i][0]].contains("_max"))
                                animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_mana_max_" + RecIncred, false, false, 32, 32, "DP", true);
                            else
                                animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_mana_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("health")) {
                            if (altDamageValues[i][frameFlags[i][0]].contains("_max"))
                                animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_health_max_" + RecIncred, false, false, 32, 32, "DP", true);
                            else
                                animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_health_" + RecIncred, false, false, 32, 32, "DP", true);
                        } else if (altDamageValues[i][frameFlags[i][0]].contains("duration")) {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_duration_" + RecIncred, false, false, 32, 32, "DP", true);
                        }
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("duration")) {
                        int duration;
                        // Reached only by tags with "duration" and none of the keywords above, so
                        // the value must parse as an integer; anything above 100 is shown as
                        // "Forever ".
                        duration = Integer.valueOf(damageValues[i][frameFlags[i][0]]);
                        if (duration > 100)
                            damageValues[i][frameFlags[i][0]] = "Forever ";
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_duration", false, false, 32, 32, "DP", true);
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("exp")) {
                        if (damageValues[i][frameFlags[i][0]].contains("-")) {
                            // A value such as "-50" becomes "-", a narrow space and "50", the same
                            // prefix form used elsewhere, so measureTextSize strips it the same
                            // way.
                            damageValues[i][frameFlags[i][0]] = "-" + '\u2006' + damageValues[i][frameFlags[i][0]].substring(1);
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_exp_reduce", false, false, 32, 32, "DP", true);
                        } else {
                            animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_exp_increase", false, false, 32, 32, "DP", true);
                        }
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("counter")) {
                        // The value is replaced by a fixed message chosen by countered.
                        if (!countered)
                            damageValues[i][frameFlags[i][0]] = "Counter failed";
                        else
                            damageValues[i][frameFlags[i][0]] = "Countered!";
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_other", false, false, 32, 32, "DP", true);
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("drawskill")) {
                        damageValues[i][frameFlags[i][0]] += " skills";
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_skill_increase", false, false, 32, 32, "DP", true);
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("discardskill")) {
                        damageValues[i][frameFlags[i][0]] += " skills lost";
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_skill_reduce", false, false, 32, 32, "DP", true);
                    } else if (altDamageValues[i][frameFlags[i][0]].contains("freeze")) {
                        // freeze reuses the dragonscale increase icon and extends the value, so
                        // "30" becomes "30% & Frozen".
                        damageValues[i][frameFlags[i][0]] += "% & Frozen";
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_dragonscale_increase", false, false, 32, 32, "DP", true);
                    } else {
                        if (altDamageValues[i][frameFlags[i][0]].contains("weaken") || altDamageValues[i][frameFlags[i][0]].contains("decrease")) {
                            damageValues[i][frameFlags[i][0]] = "-" + '\u2006' + damageValues[i][frameFlags[i][0]].substring(1);
                        }
                        animSprites[slotTimers[sprite]].replaceFrameWithOptions(1, "valueicon_other", false, false, 32, 32, "DP", true);
                        // Only animName "3502" adds text here; other unique tags show the value
                        // unchanged.
                        if (altDamageValues[i][frameFlags[i][0]].contains("unique")) {
                            if (String.valueOf(animName).equals("3502"))
                                damageValues[i][frameFlags[i][0]] += " cloned effects.";
                            else if (String.valueOf(animName).equals("XXX")) {
                            }
                        }
                    }
                    // Appended after every branch, whatever the tag type. The same keyword also
                    // exempts the text from the dodge/miss display below and from the boosted
                    // color and size.
                    if (altDamageValues[i][frameFlags[i][0]].contains("triggeredby"))
                        damageValues[i][frameFlags[i][0]] += "(triggered)";
                    // Make sure length of text displayed is correct, switch to non-numbers
                    if (!outcome.contains("hit") && !altDamageValues[i][frameFlags[i][0]].contains("triggeredby")) {
                        if (outcome.contains("dodged")) {
                            animSprites[slotTimers[sprite]].setText(0, "Dodged!", 0xFFB91111, measureTextSize("Dodged!", altDamageValues[i][frameFlags[i][0]].contains("triggeredby")), StartScreen.fontSemibold, 0.5f, 0, 0);
                            animSprites[slotTimers[sprite]].setText(1, "(" + damageValues[i][frameFlags[i][0]] + ")",
                                    pickTextColor(damageValues[i][frameFlags[i][0]], altDamageValues[i][frameFlags[i][0]].contains("triggeredby")),
                                    measureTextSize(damageValues[i][frameFlags[i][0]], altDamageValues[i][frameFlags[i][0]].contains("triggeredby")), StartScreen.fontSemibold, 1, 0.8f, 0);
                        } else if (outcome.contains("miss")) {
                            animSprites[slotTimers[sprite]].setText(0, "Missed", 0xFFFFFFFF,
                                    measureTextSize("Missed", altDamageValues[i][frameFlags[i][0]].contains("triggeredby")), StartScreen.fontSemibold, 0.5f, 0, 0);
                            animSprites[slotTimers[sprite]].setText(1, "(" + damageValues[i][frameFlags[i][0]] + ")",
                                    pickTextColor(damageValues[i][frameFlags[i][0]], altDamageValues[i][frameFlags[i][0]].contains("triggeredby")),
                                    measureTextSize(damageValues[i][frameFlags[i][0]], altDamageValues[i][frameFlags[i][0]].contains("triggeredby")), StartScreen.fontSemibold, 1, 0.8f, 0);
                        }
                    } else {
                        // On a hit, or for a triggered text, only slot 0 is used, holding the
                        // rewritten value.
                        animSprites[slotTimers[sprite]].setText(0, String.valueOf(damageValues[i][frameFlags[i][0]]),
                                pickTextColor(damageValues[i][frameFlags[i][0]], altDamageValues[i][frameFlags[i][0]].contains("triggeredby")),
                                measureTextSize(damageValues[i][frameFlags[i][0]], altDamageValues[i][frameFlags[i][0]].contains("triggeredby")), StartScreen.fontSemibold, 0.5f, 0, 0);
                    }
                    // End of setText
                    // Positioning
                    if (altLayout)
                        animSprites[slotTimers[sprite]].setPosition((int) slotPositions[i].x - DensityUtil.toPx(10), (int) slotPositions[i].y);
                    else
                        animSprites[slotTimers[sprite]].setPosition((int) slotPositions[i].x - animSprites[slotTimers[sprite]].getWidth2() + DensityUtil.toPx(10), (int) slotPositions[i].y);
                    // Above, altLayout anchors the text toPx(10) left of the slot x; otherwise the
                    // sprite is right-aligned so its right edge ends toPx(10) past the slot x. The
                    // sprite is then drawn from toPx(45) above the slot and faded in to 255.
                    animSprites[slotTimers[sprite]].setDrawEnabled(true);
                    spriteAnim.startFollow(animSprites[slotTimers[sprite]], 0, 2, 8);
                    spriteAnim.startAtSpriteY(animSprites[slotTimers[sprite]], slotPositions[i].y - DensityUtil.toPx(45));
                    spriteAnim.startFade(animSprites[slotTimers[sprite]], 255, 30);
                    // Moves on to state 2 so this setup runs once per line; repeating it would
                    // apply the in-place rewrites of damageValues a second time.
                    frameFlags[i][1]++;
                } else if (frameFlags[i][1] == 2) { // MOVE TEXT
                    // delays[i] counts down by ms only while the target is in this state.
                    if (delays[i] < 0) {
                        // Rises toward toPx(150) above the slot at pace 4 while fading to 0; state
                        // 3 waits for that fade to complete.
                        spriteAnim.startWithPace(animSprites[slotTimers[sprite]], slotPositions[i].y - DensityUtil.toPx(150), 4);
                        spriteAnim.startFade(animSprites[slotTimers[sprite]], 0, 25);
                        // A follow-up line is taken only if it exists, is non-empty and the
                        // outcome is a hit, so dodged or missed attacks show just one line. The
                        // new line starts in state 1 on the other sprite while this one keeps
                        // fading.
                        if (frameFlags[i][0] + 1 <= damageValues[i].length - 1) { // a further line may follow
                            if (!String.valueOf(damageValues[i][frameFlags[i][0] + 1]).equals("") && outcome.contains("hit")) {
                                frameFlags[i][0]++;
                                frameFlags[i][1] = 1;
                                delays[i] = moveSpeed2;
                            } else {
                                // With no usable next line, the target waits for the fade, and
                                // finishedFlags[1] records the case.
                                frameFlags[i][1]++;
                                finishedFlags[1] = true;
                            }
                        } else { // no further line, finish this target
                            frameFlags[i][1]++;
                        }
                    } else {
                        delays[i] -= ms;
                    }
                } else if (frameFlags[i][1] == 3) { // WAIT FOR FADE-OUT
                    // Done once the sprite's first alpha reaches 0. The sprite is then hidden and
                    // both the shared slot flag and busy are released, which lets this target
                    // start again.
                    if ((animSprites[slotTimers[sprite]].alphas[0]) == 0) {
                        Log.v("text for target " + i + ":", "DONE");
                        animSprites[slotTimers[sprite]].setDrawEnabled(false);
                        frameFlags[i][1] = 0;
                        slotActive[i] = true;
                        StartScreen.unusedFlags[i] = false;
                        busy[i] = false;
                    }
                }
            }
        } // for loop

        // finishTexts runs only when the scan reaches the last target without finding any state
        // above 0. With 8 targets and target 5 still in state 2, the loop breaks at i = 5 and
        // finishTexts waits for a later frame; with no targets the loop never runs and finishTexts
        // is not called.
        if (animDone && !charging) {
            for (int i = 0; i < frameFlags.length; i++) { // only runs when all others have completed
                if (frameFlags[i][1] > 0) {
                    charging = false; // so we don't finish attack while still drawing text
                    break; // we just need one to be true anyway - can drop out once this is so
                }
                if (i >= frameFlags.length - 1) { // all texts are done
                    finishTexts();
                }
            }
        }
    }

    // LAYOUT SHARED ANIMATORS WHEN TARGETED
    boolean placeTarget(EmitterAnimator emitterAnim, int index) {
        // Chooses an emitter duration from its x position and reports whether the target was
        // placed. It returns false only when centered is set and charged is not; otherwise it
        // returns true, setting a duration only when a position band matches.
        int animValue = 0;
        if (altLayout) {
            if (!centered || charged) {
                // Example with altLayout, slotPositions[5].x of 900 and a screen width of 1080: an
                // emitter at x 950 gets burstCount, one at 700 gets holdFrames, and one at 400
                // returns true with no duration set.
                if (emitterAnim.positions[index].x > slotPositions[5].x) {
                    animValue = burstCount;
                } else if (emitterAnim.positions[index].x > StartScreen.screenWidth / 2) {
                    animValue = holdFrames;
                } else {
                    return true;
                }
                emitterAnim.setDuration(index, animValue);
            } else {
                return false;
            }
        } else {
            if (!centered || charged) {
                // Mirrors the altLayout bands from the left side, using slotPositions[2] as the
                // outer boundary.
                if (centered && charged) {
                    if (emitterAnim.positions[index].x < slotPositions[2].x)
                        animValue = burstCount;
                    else if (emitterAnim.positions[index].x < StartScreen.screenWidth / 2)
                        animValue = holdFrames;
                    else
                        return true;
                } else {
                    // When not centered, only the left half of the screen gets a duration,
                    // angleStep.
                    if (emitterAnim.positions[index].x < StartScreen.screenWidth / 2)
                        animValue = angleStep;
                    else {
                        return true;
                    }
                }
                emitterAnim.setDuration(index, animValue);
            } else {
                return false;
            }
        }
        return true;
    }

    // SUPPORTING - collects the indices of the suspended sprites
    private boolean collectVisibleTargets(AnimatedSprite[] animSprites) {
        // Copies the indices of suspended sprites, from hitIndices[0] to the last element of
        // hitIndices inclusive, into slotTimers in ascending order; only those two elements of
        // hitIndices are read. Returns true as soon as slotTimers is full, or false if the range
        // runs out first, leaving the later entries unchanged. With 16 slots and 20 suspended
        // sprites in range, the first 16 found are stored.
        int count = 0;
        for (int i = hitIndices[0]; i <= hitIndices[hitIndices.length - 1]; i++) {
            if (animSprites[i].suspended) {
                slotTimers[count] = i;
                count++;
            }
            if (count > slotTimers.length - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans all emitters the same way, storing the looping ones in targetIndices. With fewer
     * looping emitters than slots it returns false, and the remaining entries keep whatever they
     * held before.
     */
    private boolean collectActiveSlots(ParticleEmitter[] emitterAnims) {
        int count = 0;
        for (int i = 0; i < emitterAnims.length; i++) {
            if (emitterAnims[i].looping) {
                targetIndices[count] = i;
                count++;
            }
            if (count > targetIndices.length - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a size from the character count, larger for boosted hits not triggered by an aura.
     * Text containing "-" anywhere loses its first two characters, which removes the minus and
     * narrow-space prefix built elsewhere. "-", a narrow space and "1200" counts as "1200", length
     * 4, giving 38 when boosted and 32 otherwise.
     */
    private int measureTextSize(String damageValue, boolean triggeredByAura) {
        String temp = String.valueOf(damageValue);
        if (temp.contains("-"))
            temp = temp.substring(2);
        if (boosted && outcome.contains("hit") && !triggeredByAura) {
            if (temp.length() < 4)
                return 46;
            else if (temp.length() < 6)
                return 38;
            else if (temp.length() < 10)
                return 30;
            else
                return 22;
        } else {
            if (temp.length() < 4)
                return 38;
            else if (temp.length() < 6)
                return 32;
            else if (temp.length() < 10)
                return 26;
            else
                return 20;
        }
    }

    /**
     * Same Bundle layout as sendHealthUpdate, with the "_UPDATEMANA" trigger; a null manaChange
     * fails on unboxing.
     */
    void sendManaUpdate(Float manaChange) {
        eventData = new Bundle();
        eventData.putString("trigger", "_UPDATEMANA");
        eventData.putFloat("modifier", manaChange);
        dispatchEvent();
    }

    /**
     * Unlike sendTrigger, the modifier here is always 1, whatever altLayout holds.
     */
    private void sendEvent(String trigger) {
        eventData = new Bundle();
        eventData.putString("trigger", trigger);
        eventData.putFloat("modifier", 1f);
        dispatchEvent();
    }

    /*
     * Drives the per-frame stages of a battle attack: a projectile from a Missile pool travels from
     * the caster either straight to the target or by way of the screen centre, then resolves as a hit,
     * dodge or miss, fades out and ends. Each update method is meant to be called once per frame with
     * the elapsed delta. It advances one-shot flags in phaseDone, counts timer, delayTimer or
     * moveTimer down, and ends by calling finishAnimation. The Enemy array doubles as a pool of popup
     * sprites whose indices come from slotTimers; layoutPopups lays them out, and the entry at
     * slotTimers[16] serves as the sliding skill scroll. Outcome events leave the class as Bundles
     * posted to a Handler.
     */

    /**
     * Returns ColorTable.lookupValue for the key unchanged; translateKey does the same with
     * lookupKey.
     */
    private String translateValue(String trigger) {
        
        return ColorTable.lookupValue(trigger);
    }

    private String translateKey(String trigger) {

        return ColorTable.lookupKey(trigger);
    }

    /**
     * One-shot: activates the first projectile on the first call. Later calls do nothing until
     * phaseDone[0] is cleared.
     */
    private void showFirstTarget(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {

        if(!phaseDone[0]) {
            missiles[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Like showFirstTarget, but first moves the projectile 50 dp left of and 40 dp below the
     * target point, since y grows downward on Android.
     */
    private void showFirstAtOffset(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {

        if(!phaseDone[0]) {
            missiles[targetIndices[0]].moveTo(target.x - DensityUtil.toPx(50),target.y + DensityUtil.toPx(40),true,false);
            missiles[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Two timed stages. First it waits for timer to go negative, then shows the projectile beside
     * the target, resets timer to 5500 and waits again. The second expiry fades everything, flags
     * every frameFlags row and finishes. Once phaseDone[1] is set, calls return before touching
     * timer.
     */
    private void updateIntro(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(enemies,arena,delta);
        if(!phaseDone[0]) {
            if(timer < 0){
                animator.play(animator.idleFrame, 0.7F);
                missiles[targetIndices[0]].moveTo(target.x - DensityUtil.toPx(50),target.y + DensityUtil.toPx(40),true,false);
                missiles[targetIndices[0]].setActive(true);
                // Returning right after this skips the decrement, so the 5500 count starts on the
                // next frame.
                timer = 5500.0f;
                phaseDone[0] = true;
                return;
            }
        }else{
            if(!phaseDone[1]) {
                if (timer < 0) {
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitterAnimator.beginFade(missiles[targetIndices[i]],0,34);
                        }
                    }

                    // Marks column 1 of every row, not just rows 0 and 7 as the projectile flows
                    // do.
                    for(int i = 0; i < frameFlags.length; i++) {
                        frameFlags[i][1] = 1;
                    }

                    phaseDone[1] = true;
                    finishAnimation();
                    return;

                }
            }else{
                return;
            }
        }

        timer-=delta;
    }

    /**
     * Shows the projectile beside the target on the first call and starts a count of 4000. The
     * fade starts once timer drops below warnTime; once timer goes negative, the projectile is
     * hidden and finishAnimation is called.
     */
    private void updateIntroOffset(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(enemies,arena,delta);
        if(!phaseDone[0]) {

            for(int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }

            missiles[targetIndices[0]].setActive(true);
            missiles[targetIndices[0]].moveTo(target.x - DensityUtil.toPx(50),target.y + DensityUtil.toPx(40),true,false);
            phaseDone[0] = true;

            timer = 4000.0f;

        }
        if(!phaseDone[1]) {

            if (timer < warnTime) {
                if (!warned) {
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitterAnimator.beginFade(missiles[targetIndices[i]],0,34);
                        }
                    }
                }
            }

            if (timer < 0) {
                missiles[targetIndices[0]].setActive(false);
                finishAnimation();
            } else {
                timer-=delta;
            }
        }
    }

    /**
     * Same flow as updateIntroOffset, except the projectile appears wherever it already is and the
     * count is 1500.
     */
    private void updateWaitHit(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(enemies,arena,delta);
        if(!phaseDone[0]) {

            for(int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }

            missiles[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
            timer = 1500.0f;

        }
        if(!phaseDone[1]) {
            if (timer < warnTime) {
                if(!warned) {
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitterAnimator.beginFade(missiles[targetIndices[i]],0,34);
                        }
                    }
                }
            }

            if (timer < 0) {
                missiles[targetIndices[0]].setActive(false);
                finishAnimation();
            } else {
                timer-=delta;
            }
        }
    }

    /**
     * Runs one projectile through five stages: wait out timer, then launch from the caster (0); on
     * arrival, show the centre effect or skip the centre (1); after delayTimer, fly on or finish
     * (2); on arrival at the target, resolve the outcome (3); then hold, fade and finish (4). Each
     * arrival stage waits for battle.running at the projectile's index to become false.
     * placeTarget gets the projectile's count every frame, before any stage logic runs.
     */
    private void updateSingleTarget(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(enemies,arena,delta);

        placeTarget(emitterAnimator, missiles[targetIndices[0]].getCount());
        if(phaseDone[0]) {

            if (!phaseDone[1]) {
                if (!emitterAnimator.running[targetIndices[0]]) {

                    if (centered) {
                        if (altLayout) {
                            animC.play(animC.chargeSound, 0.7f);
                        }

                        //move to the centre
                        missiles[targetIndices[1]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                        missiles[targetIndices[1]].setActive(true);

                        if (altLayout) {
                            missiles[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                            missiles[targetIndices[3]].setActive(true);
                        }

                    } else {
                        // With no centre stop there is nothing to wait for, so stage 2 is skipped
                        // and the next frame goes straight to resolving the outcome.
                        phaseDone[2] = true;
                    }

                    phaseDone[1] = true;
                }
                return;
            } else {
                if(!phaseDone[2]) {
                    // delayTimer is only decremented here, so its starting value must be set
                    // before this stage. It only starts counting after the projectile reaches the
                    // centre.
                    if (delayTimer < 0) {
                        animC.play(animC.chargeSound, 0.0f);
                        missiles[targetIndices[1]].finish();
                        if (altLayout) {
                            missiles[targetIndices[3]].finish();
                        }

                        // The projectile restarts from the centre toward target.x, and stage 3
                        // then waits for it to arrive.
                        if (charged) {
                            emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x);
                            phaseDone[2] = true;
                            return;
                        }

                        // Without charged, the attack ends at the centre with no outcome
                        // handling and no fade.
                        missiles[targetIndices[0]].finish();
                        finishAnimation();
                    }else{
                        delayTimer-=delta;
                    }

                    return;
                }

                if(!phaseDone[3]) {

                    if(!emitterAnimator.running[targetIndices[0]]){

                        frameFlags[0][1] = 1;
                        frameFlags[7][1] = 1;

                        if (outcome.contains("hit")) {

                            animator.play(animator.loopFrame,0.7F);
                            missiles[targetIndices[0]].finish();
                            // The impact effect at index 2 appears at the projectile's current
                            // origin.
                            missiles[targetIndices[2]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                            missiles[targetIndices[2]].setActive(true);

                            if(!altLayout) {
                                sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1);
                            }

                            sendTrigger("_ANIMATION_HURT");

                        } else if (outcome.contains("dodged")) {

                            // Dodged and missed projectiles keep flying. With casterPos.x 200 and
                            // target.x 500, the move heads toward x 600, twice the
                            // caster-to-target gap.
                            emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));

                        } else if (outcome.contains("miss")) {
                            emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                        }

                        // Hits hold for 1500 before ending; dodges, misses and unmatched outcomes
                        // hold for 3200.
                        timer = 1500;
                        if (!outcome.contains("hit")) {
                            timer = 3200;
                        }

                        phaseDone[3] = true;
                    }

                }else{

                    if (!phaseDone[4]) {

                        if (timer < warnTime) {
                            if (!warned) {

                                warned = true;
                                for (int i = 0; i < targetIndices.length; i++) {
                                    if (targetIndices[i] > -1) {
                                        emitterAnimator.beginFade(missiles[targetIndices[i]], 0, 34);
                                    }
                                }
                            }
                        }

                        // Every valid index is hidden before finishing, including the centre and
                        // impact effects.
                        if (timer < 0) {

                            for (int i = 0; i < targetIndices.length; i++) {
                                if (targetIndices[i] > -1) {
                                    missiles[targetIndices[i]].setActive(false);
                                }
                            }

                            finishAnimation();
                            return;
                        } else {
                            timer -= delta;
                        }
                    }
                }
            }
        }else{

            // Launch stage: timer counts down first, then the projectile snaps to the caster and
            // starts toward the centre point or target.x.
            if(timer < 0) {

                missiles[targetIndices[0]].setActive(true);

                //start at the caster
                missiles[targetIndices[0]].moveTo(casterPos.x,casterPos.y, true, false);

                // With screenWidth 1080, a centred shot stops at 500 when facing right and at 580
                // when facing left.
                float offset = -40.0f;
                if(facingLeft){
                    offset = 40.0f;
                }

                emitterAnimator.beginSnap(missiles[targetIndices[0]],1,0, effectId);

                //launch toward the centre or the target
                if(centered) {
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + offset);
                }else{
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x);
                }

                phaseDone[0] = true;
                return;
            }

            timer -= delta;
        }

    }

    /**
     * Same stage machine as updateSingleTarget, but with two projectiles at indices 0 and 1 moving
     * together. The centre effect moves to index 2, the impact to 3 and the alternate centre
     * effect to 4. Only projectile 0's arrival is checked, never projectile 1's. The decrement at
     * the end of the method serves both the launch wait and the hold stage.
     */
    private void updateDoubleTarget(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {

        layoutEffectTexts(enemies,arena,delta);

        placeTarget(emitterAnimator, missiles[targetIndices[0]].getCount());
        placeTarget(emitterAnimator, missiles[targetIndices[1]].getCount());
        if(phaseDone[0]) {
            if(!phaseDone[1]) {

                if (!emitterAnimator.running[targetIndices[0]]) {

                    if (centered) {
                        if (altLayout) {
                            animC.play(animC.chargeSound, 0.7f);
                        }

                        //move to the centre
                        missiles[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                        missiles[targetIndices[2]].setActive(true);

                        if (altLayout) {
                            missiles[targetIndices[4]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                            missiles[targetIndices[4]].setActive(true);
                        }

                    } else {
                        phaseDone[2] = true;
                    }

                    phaseDone[1] = true;
                }

                return;
            }else{
                if (!phaseDone[2]) {

                    if (delayTimer < 0) {
                        animC.play(animC.chargeSound, 0.0f);
                        missiles[targetIndices[2]].finish();
                        if (altLayout) {
                            missiles[targetIndices[4]].finish();
                        }

                        if (charged) {
                            emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x);
                            emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x);
                            phaseDone[2] = true;
                            return;
                        }

                        missiles[targetIndices[0]].finish();
                        missiles[targetIndices[1]].finish();

                        // Ending at the centre fades every projectile with 70 as the last
                        // argument, against 34 elsewhere, and sets warned so no second fade
                        // starts.
                        warned = true;
                        for (int i = 0; i < targetIndices.length; i++) {
                            if (targetIndices[i] > -1) {
                                emitterAnimator.beginFade(missiles[targetIndices[i]],0,70);
                            }
                        }

                        finishAnimation();
                    }else{
                        delayTimer-=delta;
                    }

                    return;
                }

                if (!phaseDone[3]) {

                    if (!emitterAnimator.running[targetIndices[0]]) {

                        frameFlags[0][1] = 1;
                        frameFlags[7][1] = 1;

                        if (outcome.contains("hit")) {

                            animator.play(animator.loopFrame,0.7F);
                            missiles[targetIndices[0]].finish();
                            missiles[targetIndices[1]].finish();

                            // On a hit both projectiles are hidden at once, whereas the single
                            // flow leaves its projectile visible until the end.
                            missiles[targetIndices[0]].setActive(false);
                            missiles[targetIndices[1]].setActive(false);

                            missiles[targetIndices[3]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                            missiles[targetIndices[3]].setActive(true);

                            if(!altLayout) {
                                sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1);
                            }

                            sendTrigger("_ANIMATION_HURT");

                        } else if (outcome.contains("dodged")) {
                            emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                            emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x + (target.x - casterPos.x));
                        } else if (outcome.contains("miss")) {
                            emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                            emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x + (target.x - casterPos.x));
                        }

                        timer = 1500;
                        if (!outcome.contains("hit")) {
                            timer = 3200;
                        }

                        phaseDone[3] = true;

                    }
                    return;
                } else {
                    if (phaseDone[4]) {
                        return;
                    }

                    if (timer < warnTime) {
                        if (!warned) {

                            warned = true;
                            for (int i = 0; i < targetIndices.length; i++) {
                                if (targetIndices[i] > -1) {
                                    emitterAnimator.beginFade(missiles[targetIndices[i]],0,34);
                                }
                            }
                        }
                    }

                    // While timer is not negative, control falls through to the decrement at the
                    // end of the method.
                    if (timer < 0) {

                        for (int i = 0; i < targetIndices.length; i++) {
                            if (targetIndices[i] > -1) {
                                missiles[targetIndices[i]].setActive(false);
                            }
                        }

                        finishAnimation();
                        return;
                    }
                }
            }
        }else{
            if(timer < 0) {
                missiles[targetIndices[0]].setActive(true);

                //start at the caster
                missiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);

                missiles[targetIndices[1]].setActive(true);

                missiles[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);

                float offset = -40.0f;
                if (facingLeft) {
                    offset = 40.0f;
                }

                emitterAnimator.beginSnap(missiles[targetIndices[0]],1,0, effectId);
                emitterAnimator.beginSnap(missiles[targetIndices[1]],1,0, effectId);

                //launch toward the centre or the target
                if (centered) {
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + offset);
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], StartScreen.screenWidth / 2 + offset);
                } else {
                    emitterAnimator.beginAtX(missiles[targetIndices[0]], target.x);
                    emitterAnimator.beginAtX(missiles[targetIndices[1]], target.x);
                }

                phaseDone[0] = true;
                return;
            }
        }

        timer -= delta;
    }

    /**
     * One-shot: shows both projectiles of the double flow together, using the same phaseDone[0]
     * flag as showFirstTarget.
     */
    private void showFirstAndSecond(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {
        if(!phaseDone[0]) {
            missiles[targetIndices[0]].setActive(true);
            missiles[targetIndices[1]].setActive(true);
            phaseDone[0] = true;
        }

    }

    /**
     * Moves the skill scroll at slotTimers[16]. On the first call it slides in to scrollTargetX.
     * Once finishedFlags[1] is true and moveTimer has gone negative, it slides back out if still
     * active. moveTimer counts down on every other call, including while waiting for
     * finishedFlags[1], so its starting value acts as a minimum time on screen.
     */
    private void animateSkillStrike(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float delta) {

        if(!finishedFlags[0]) {//start the skill scroll moving
            if (scrollFromLeft) {
                arena.startFollow(enemies[slotTimers[16]], 1, 0, scrollEffectId);
            } else {
                arena.startFollow(enemies[slotTimers[16]], 2, 0, scrollEffectId);
            }
            arena.setFading(enemies[slotTimers[16]], false);
            arena.startAtSpriteX(enemies[slotTimers[16]],scrollTargetX);
            finishedFlags[0] = true;
        }else if(finishedFlags[1] && !finishedFlags[2] && moveTimer < 0) {

            // An inactive scroll is not moved, but finishedFlags[2] is still set, so this branch
            // runs only once.
            if (enemies[slotTimers[16]].isDrawing()) {

                //send the scroll back out in the opposite direction
                if (scrollFromLeft) {
                    arena.startFollow(enemies[slotTimers[16]], 2, 0, scrollEffectId);
                } else {
                    arena.startFollow(enemies[slotTimers[16]], 1, 0, scrollEffectId);
                }

                if (scrollFromLeft) {
                    // Exit targets are fully off-screen: minus the scroll's own width on the left,
                    // or screenWidth on the right.
                    arena.startAtSpriteX(enemies[slotTimers[16]], -enemies[slotTimers[16]].getWidth2());
                } else {
                    arena.startAtSpriteX(enemies[slotTimers[16]], StartScreen.screenWidth);
                }

            }

            finishedFlags[2] = true;
        }else{
            moveTimer-=delta;
        }

    }

    /**
     * Posts any trigger with modifier 0 through dispatchEvent.
     */
    private void sendTrigger2(String trigger) {

        eventData = new Bundle();
        eventData.putString("trigger",trigger);
        eventData.putFloat("modifier", 0);
        dispatchEvent();
    }

    /**
     * The _FROZEN trigger carries modifier 1 under altLayout and 0 otherwise.
     */
    void sendFrozen() {

        eventData = new Bundle();
        eventData.putString("trigger","_FROZEN");
        if(altLayout) {
            eventData.putFloat("modifier", 1);
        }else{
            eventData.putFloat("modifier", 0);
        }
        dispatchEvent();

    }

    /**
     * Each send bumps StartScreen.retryCount and passes it as the message's what, but what is then
     * set to 1. The handler therefore always sees 1, and the counter only counts sends.
     * sendMessage queues the message, so it is handled later on the handler's thread.
     */
    private void dispatchEvent() {
        //post the event bundle to the handler
        if(handler != null) {
            StartScreen.retryCount++;
            pendingMessage = handler.obtainMessage(StartScreen.retryCount);
            pendingMessage.setData(eventData);
            pendingMessage.what = 1;
            handler.sendMessage(pendingMessage);
        }
    }

    /**
     * Resets every popup slot in enemies to two layers (a background and a 32 dp icon), 150 by 200
     * dp, transparent, inactive, with all text lines cleared. Slots 0 to 15 become value popups:
     * text right-aligned with the icon after it, or left-aligned with the icon before it under
     * altLayout. Slot 16 and beyond become the skill scroll, which is shown, parked off-screen and
     * given a stop point in scrollTargetX. If several slots lie past 15, the last one sets
     * scrollTargetX.
     */
    private void layoutPopups(AnimatedSprite[] enemies) {

        for(int i = 0; i < slotTimers.length; i++) {

            enemies[slotTimers[i]].replaceFrameWithOptions(0, "popup_background_black", false, false, 1.0f, 1.0f, "", true);
            enemies[slotTimers[i]].replaceFrameWithOptions(1, "valueicon_dragonscale_increase", false, false, 32, 32, "DP", true);

            enemies[slotTimers[i]].setAllSizeDp(150,200);

            enemies[slotTimers[i]].setOffsetDirect(0,0,0);
            // Layer 1's direct offset is minus half its scaled width. A 96 px icon gets -48, and a
            // 97 px icon also gets -48 because the cast truncates toward zero.
            enemies[slotTimers[i]].setOffsetDirect(1,0,(int)(-(float)enemies[slotTimers[i]].getScaledWidth(1,1)/2));

            enemies[slotTimers[i]].setActive(0, false);
            enemies[slotTimers[i]].resetHeight();
            enemies[slotTimers[i]].setAlpha2(0);
            enemies[slotTimers[i]].setOffsetAdjust(true);
            enemies[slotTimers[i]].suspended = false;
            enemies[slotTimers[i]].setDrawEnabled(false);

            for(int j = 0; j < enemies[slotTimers[i]].textCount; j++) {
                enemies[slotTimers[i]].setText(j, "", -1, 32, StartScreen.fontSemibold, 1.0f, 0.8f, 0);
            }

            if(i < 16) { //value popups
                if(altLayout) {
                    enemies[slotTimers[i]].setRightAligned(0, false);
                    // Leaves a 6 dp gap between the text and the icon on whichever side the icon
                    // sits.
                    enemies[slotTimers[i]].setOffsetX(1, -enemies[slotTimers[i]].getScaledWidth(1,1) - DensityUtil.toPx(6));
                }else{
                    enemies[slotTimers[i]].setRightAligned(0, true);
                    enemies[slotTimers[i]].setOffsetX(1, enemies[slotTimers[i]].getWidth2() + DensityUtil.toPx(6));
                }
            }else{ // skill scroll
                enemies[slotTimers[i]].setShadow(false);
                enemies[slotTimers[i]].replaceFrameWithOptions(0, "battle_skillscroll", false, false, 336, 36, "DP", true);
                enemies[slotTimers[i]].replaceFrameWithOptions(1, skillName, false, false, 16, 16, "DP", true);
                enemies[slotTimers[i]].setOffsetDirect(0,0,(int)(-(float)enemies[slotTimers[i]].getHeight2()/2));
                enemies[slotTimers[i]].setOffsetDirect(1,0,(int)(-(float)enemies[slotTimers[i]].getScaledWidth(1,1)/2));
                enemies[slotTimers[i]].setActive(0, true);
                enemies[slotTimers[i]].setAlphaAt(0, 255);
                enemies[slotTimers[i]].setAlphaAt(1, 255);

                enemies[slotTimers[i]].setText(0, attackName, -10996971, 32, StartScreen.fontSemibold, 0.0f, 0.5f, 0.07f);

                if(scrollFromLeft) {
                    enemies[slotTimers[i]].setRightAligned(0, true);
                }else{
                    enemies[slotTimers[i]].setRightAligned(0, false);
                }

                if(scrollFromLeft) {
                    // Places the icon just past the title text at wrap width plus first line width
                    // plus 10 dp, mirrored for the two entry directions.
                    enemies[slotTimers[i]].setOffsetX(1, enemies[slotTimers[i]].getWidth2() - enemies[slotTimers[i]].wrapWidths[0] - enemies[slotTimers[i]].lineWidths[0][0] - enemies[slotTimers[i]].getScaledWidth(1,1) - DensityUtil.toPx(10));
                }else {
                    enemies[slotTimers[i]].setOffsetX(1, enemies[slotTimers[i]].wrapWidths[0] + enemies[slotTimers[i]].lineWidths[0][0] + DensityUtil.toPx(10));
                }

                // place off-screen and remember where it should stop
                if(scrollFromLeft){
                    // The scroll's y is the anchor's y plus 46% of the anchor's height; for
                    // example 400 plus 0.46 of 300 gives 538 after truncation.
                    enemies[slotTimers[i]].setPosition(-enemies[slotTimers[i]].getWidth2(), enemies[anchorIndex].getY() + (int)(enemies[anchorIndex].getHeight2() * 0.46f));
                    scrollTargetX = -enemies[slotTimers[i]].getWidth2() + enemies[slotTimers[i]].lineWidths[0][0] + enemies[slotTimers[i]].wrapWidths[0] + enemies[slotTimers[i]].getScaledWidth(1,1) + DensityUtil.toPx(10) + enemies[anchorIndex].getWidth2();
                }else{
                    enemies[slotTimers[i]].setPosition(StartScreen.screenWidth,enemies[anchorIndex].getY() + (int)(enemies[anchorIndex].getHeight2() * 0.46f));
                    // The stop point leaves text, icon, a 10 dp gap and the anchor's width on
                    // screen. With screenWidth 1080, line width 200, wrap width 20, icon 48, 10 dp
                    // as 30 px and anchor width 150, scrollTargetX is 1080 - 200 - 20 - 48 - 30 -
                    // 150 = 632.
                    scrollTargetX = StartScreen.screenWidth - enemies[slotTimers[i]].lineWidths[0][0] - enemies[slotTimers[i]].wrapWidths[0] - enemies[slotTimers[i]].getScaledWidth(1,1) - DensityUtil.toPx(10) - enemies[anchorIndex].getWidth2();
                }

                enemies[slotTimers[i]].setDrawEnabled(true);
            }

        }
    }

    /**
     * Copies slotTimers 0 to 15 in order into the eight pair arrays, slots 2k and 2k+1 into the
     * k-th pair. slotTimers needs at least 16 entries.
     */
    private void copyIndexTable() {
        firstSlotPair[0] = slotTimers[0];
        firstSlotPair[1] = slotTimers[1];
        secondSlotPair[0] = slotTimers[2];
        secondSlotPair[1] = slotTimers[3];
        thirdSlotPair[0] = slotTimers[4];
        thirdSlotPair[1] = slotTimers[5];
        fourthSlotPair[0] = slotTimers[6];
        fourthSlotPair[1] = slotTimers[7];
        fifthSlotPair[0] = slotTimers[8];
        fifthSlotPair[1] = slotTimers[9];
        sixthSlotPair[0] = slotTimers[10];
        sixthSlotPair[1] = slotTimers[11];
        seventhSlotPair[0] = slotTimers[12];
        seventhSlotPair[1] = slotTimers[13];
        eighthSlotPair[0] = slotTimers[14];
        eighthSlotPair[1] = slotTimers[15];
    }

    /*
     * Runs frame-driven attack animations, one private update method per move, each called once per
     * frame with the missiles, enemy sprites, sprite animator, emitter and elapsed time. All the
     * methods share the same state. The phaseDone flags step through numbered phases in order, timer
     * and delayTimer count down by deltaTime, and targetIndices maps each role to a slot in the
     * missiles array. Projectile moves hand the flight to the emitter and poll its running array to
     * learn when the flight has stopped, then branch on outcome into hit, dodge or miss. A sequence
     * ends by fading its missiles once, hiding them and calling finishAnimation.
     */

    /**
     * Drives animated attack sequences built from missiles moved by an emitter animator.
     * Each update method advances its sequence one phase at a time, tracked in phaseDone.
     */

    /**
     * Two missiles fly from the caster to the target (or the screen centre),
     * then hit, get dodged or miss, and finally fade out.
     */
    private void updateBreathPhase(ParticleEmitter[] missiles,
                                   AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                   EmitterAnimator emitter, float deltaTime) {
        // Both helpers run on every frame before the phase logic, whatever phase is current, with
        // placeTarget called for each of the two projectiles.
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);
        placeTarget(emitter, missiles[targetIndices[0]].getCount());
        placeTarget(emitter, missiles[targetIndices[1]].getCount());
        // Phase 0: waits out the launch delay in timer, then activates both projectiles at the
        // caster and hands their flight to the emitter.
        if (!phaseDone[0]) {
            if (timer < 0) {
                // With a screen width of 1080, a left-facing caster sends the pair to x 580 and a
                // right-facing one to 500.
                float dir = facingLeft ? 40 : -40;
                missiles[targetIndices[0]].setActive(true);
                missiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                missiles[targetIndices[1]].setActive(true);
                missiles[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);
                emitter.beginSnap(missiles[targetIndices[0]], 1, 0, effectId);
                emitter.beginSnap(missiles[targetIndices[1]], 1, 0, effectId);
                if (centered) {
                    emitter.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + dir);
                    emitter.beginAtX(missiles[targetIndices[1]], StartScreen.screenWidth / 2 + dir);
                } else {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x);
                    emitter.beginAtX(missiles[targetIndices[1]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            // Only the first projectile's emitter slot is polled; the second projectile's running
            // flag is never checked.
            if (!emitter.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7F);
                    }
                    // The charge effect goes to the screen centre at the first projectile's origin
                    // height, so it sits level with where the flight stopped.
                    missiles[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[2]].setActive(true);
                    if (altLayout) {
                        missiles[targetIndices[5]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                        missiles[targetIndices[5]].setActive(true);
                    }
                } else {
                    // Without centering there is no charge stop, so phase 2 is marked done here
                    // and the next frame goes straight to waiting for the flight to target.x.
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            // Phase 2 holds the charge effects until delayTimer drops below zero, then ends them
            // and either resumes the flight or cancels the attack.
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0.0F);
                missiles[targetIndices[2]].finish();
                if (altLayout) {
                    missiles[targetIndices[5]].finish();
                }
                if (charged) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x);
                    emitter.beginAtX(missiles[targetIndices[1]], target.x);
                    phaseDone[2] = true;
                } else {
                    // Uncharged: phases 2 and 3 are both marked done, the countdown is set to 700
                    // and the fade issued at once with warned set, so phase 4 only counts down and
                    // hides everything about 700 later, with no hit logic or damage.
                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[1]].finish();
                    phaseDone[2] = true;
                    phaseDone[3] = true;
                    timer = 700;
                    warned = true;
                    for (int si = 0; si < targetIndices.length; si++) {
                        if (targetIndices[si] > -1) {
                            emitter.beginFade(missiles[targetIndices[si]], 0, 70);
                        }
                    }
                }
            } else {
                delayTimer -= deltaTime;
            }
        } else if (!phaseDone[3]) {
            // Phase 3 runs once the emitter reports the flight to the target has stopped.
            if (!emitter.running[targetIndices[0]]) {
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                // A hit replaces the projectiles with the two impact effects at the first
                // projectile's origin, plays the double hit sound, reports damage unless altLayout
                // is set, and sends the hurt trigger.
                if (outcome.contains("hit")) {
                    animator.play(animator.doubleHitSound, 0.7F);
                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[1]].finish();
                    missiles[targetIndices[0]].resetParticles();
                    missiles[targetIndices[3]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[3]].setActive(true);
                    missiles[targetIndices[4]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[4]].setActive(true);
                    if (!altLayout) {
                        sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                    }
                    sendTrigger("_ANIMATION_HURT");
                } else if (outcome.contains("dodged")) {
                    // Dodge and miss send the pair on to x target.x + (target.x - casterPos.x); a caster
                    // at 200 and a target at 700 give 1200.
                    emitter.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                    emitter.beginAtX(missiles[targetIndices[1]], target.x + (target.x - casterPos.x));
                } else if (outcome.contains("miss")) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                    emitter.beginAtX(missiles[targetIndices[1]], target.x + (target.x - casterPos.x));
                }
                // Every outcome, including one that matches none of the three, gets 5500 of linger
                // time before the hide.
                timer = 5500;
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            // Phase 4: the fade is issued once as the countdown passes warnTime, and once it goes
            // below zero every used missile is hidden and finishAnimation called.
            if (timer < warnTime && !warned) {
                warned = true;
                for (int si = 0; si < targetIndices.length; si++) {
                    if (targetIndices[si] > -1) {
                        emitter.beginFade(missiles[targetIndices[si]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int si = 0; si < targetIndices.length; si++) {
                    if (targetIndices[si] > -1) {
                        missiles[targetIndices[si]].setActive(false);
                    }
                }
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /**
     * One missile flies from the caster to the target (or the screen centre),
     * then hits, gets dodged or misses, and finally fades out.
     */
    private void updateClawPhase(ParticleEmitter[] missiles,
                                 AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                 EmitterAnimator emitter, float deltaTime) {
        // Runs on every frame before the phase logic, like the breath move but with only the
        // single projectile placed.
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);
        placeTarget(emitter, missiles[targetIndices[0]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                float dir = facingLeft ? 40 : -40;
                missiles[targetIndices[0]].setActive(true);
                missiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                emitter.beginSnap(missiles[targetIndices[0]], 1, 0, effectId);
                if (centered) {
                    emitter.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + dir);
                } else {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            // Unlike the breath move, slots 1 and 2 here are both charge effects placed at the
            // screen centre.
            if (!emitter.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7F);
                    }
                    missiles[targetIndices[1]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[1]].setActive(true);
                    missiles[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[2]].setActive(true);
                    if (altLayout) {
                        missiles[targetIndices[5]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                        missiles[targetIndices[5]].setActive(true);
                    }
                } else {
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            // Uncharged ends the move at once: the projectile is finished and finishAnimation
            // called with no fade, no hide loop and no damage.
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0.0F);
                missiles[targetIndices[1]].finish();
                missiles[targetIndices[2]].finish();
                if (altLayout) {
                    missiles[targetIndices[5]].finish();
                }
                if (charged) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x);
                    phaseDone[2] = true;
                } else {
                    missiles[targetIndices[0]].finish();
                    finishAnimation();
                }
            } else {
                delayTimer -= deltaTime;
            }
        } else if (!phaseDone[3]) {
            // Rows 0 and 7 of frameFlags are set whatever the outcome, on the frame the flight
            // stops.
            if (!emitter.running[targetIndices[0]]) {
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                if (outcome.contains("hit")) {
                    animator.play(animator.hitSound, 0.7F);
                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[3]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[3]].setActive(true);
                    missiles[targetIndices[4]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[4]].setActive(true);
                    if (!altLayout) {
                        sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                    }
                    sendTrigger("_ANIMATION_HURT");
                } else if (outcome.contains("dodged")) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                } else if (outcome.contains("miss")) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                }
                // Linger time depends on the outcome: 1500 after a hit, 3200 otherwise, including
                // text that matches none of the three.
                timer = 1500;
                if (!outcome.contains("hit")) {
                    timer = 3200;
                }
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < warnTime && !warned) {
                warned = true;
                for (int si = 0; si < targetIndices.length; si++) {
                    if (targetIndices[si] > -1) {
                        emitter.beginFade(missiles[targetIndices[si]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int si = 0; si < targetIndices.length; si++) {
                    if (targetIndices[si] > -1) {
                        missiles[targetIndices[si]].setActive(false);
                    }
                }
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /**
     * After a delay two missiles are shown with a hit sound; after 3000 they
     * fade out and the sequence ends.
     */
    private void updateStunPhase(ParticleEmitter[] missiles,
                                 AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                 EmitterAnimator emitter, float deltaTime) {
        // Runs on every frame; unlike the projectile moves, this one has no target to place.
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);

        if (!phaseDone[0]) {
            // Phase 0: after the delay, show both missiles
            if (timer < 0) {
                animator.play(animator.hitSound, 0.7F);
                missiles[targetIndices[0]].setActive(true);
                missiles[targetIndices[1]].setActive(true);
                // Reloads timer as the hold before the fade, so the two missiles stay fully shown
                // for just over 3000.
                timer = 3000;
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            // Phase 1: when the hold time is over, fade everything out
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitter.beginFade(missiles[targetIndices[i]], 0, 34);
                    }
                }

                // Every row of frameFlags is flagged here, not just rows 0 and 7 as in the
                // projectile moves.
                for (int f = 0; f < frameFlags.length; f++) {
                    frameFlags[f][1] = 1;
                }
                phaseDone[1] = true;
                // finishAnimation is called on the same frame the fade starts, without the hide
                // loop the projectile moves run.
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /** Shows the first missile once. */
    private void startIdle(ParticleEmitter[] missiles,
                           AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                           EmitterAnimator emitter, float deltaTime) {
        // Only activates slot 0 and sets phaseDone[0]; there is no timer, fade or finishAnimation
        // call, so later calls do nothing.
        if (!phaseDone[0]) {
            missiles[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Two missiles are shown at once, damage is applied on a hit, then they
     * linger and fade out.
     */
    private void updateSpitPhase(ParticleEmitter[] missiles,
                                 AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                 EmitterAnimator emitter, float deltaTime) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);

        // Phase 0: show both missiles simultaneously
        if (!phaseDone[0]) {
            // Phase 0 runs on the first call with no launch delay, flagging every frameFlags row
            // before the missiles appear.
            for (int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }
            missiles[targetIndices[0]].setActive(true);
            missiles[targetIndices[1]].setActive(true);

            // Damage applies only on a hit, while hitCounts[0][0] is 0 and the damage text is not
            // empty; for example "8" is reported as -8.
            if (outcome.contains("hit") && hitCounts[0][0] == 0 &&
                    !String.valueOf(damageValues[0][0]).equals("")) {
                sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
            }

            phaseDone[0] = true;
            // Phase 1 below is a plain if, so it runs in the same call and the 1500 countdown
            // starts dropping on the very frame the missiles appear.
            timer = 1500;
        }
        if (!phaseDone[1]) {
            // The fade begins once when the countdown passes warnTime; the hide and finish follow
            // once it drops below zero.
            if (timer < warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitter.beginFade(missiles[targetIndices[i]], 0, 34);
                    }
                }
            }

            if (timer < 0) {
                // Only slots 0 and 1 are hidden here, not every used slot as in the projectile
                // moves.
                missiles[targetIndices[0]].setActive(false);
                missiles[targetIndices[1]].setActive(false);
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /**
     * After a delay one missile is shown with the roar sound; after 3400 it
     * fades out and the sequence ends.
     */
    private void updateRoarPhase(ParticleEmitter[] missiles,
                                 AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                 EmitterAnimator emitter, float deltaTime) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);

        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.play(animator.roarSound, 0.7F);
                missiles[targetIndices[0]].setActive(true);
                // Holds the roar effect for 3400; its fade uses 20 as the last argument where most
                // moves pass 34.
                timer = 3400;
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitter.beginFade(missiles[targetIndices[i]], 0, 20);
                    }
                }

                for (int f = 0; f < frameFlags.length; f++) {
                    frameFlags[f][1] = 1;
                }
                phaseDone[1] = true;
                // As in the stun move, the fade starts and finishAnimation is called on the same
                // frame, with no hide loop.
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /**
     * Like the claw sequence, but plays the strike sound on a hit.
     */
    private void updateStrikePhase(ParticleEmitter[] missiles,
                                   AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                   EmitterAnimator emitter, float deltaTime) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);
        // Same flow as the claw move phase for phase, with one projectile placed on every frame.
        placeTarget(emitter, missiles[targetIndices[0]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                float dir = facingLeft ? 40 : -40;
                missiles[targetIndices[0]].setActive(true);
                missiles[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                emitter.beginSnap(missiles[targetIndices[0]], 1, 0, effectId);
                if (centered) {
                    emitter.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + dir);
                } else {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            if (!emitter.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7F);
                    }
                    missiles[targetIndices[1]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[1]].setActive(true);
                    missiles[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[2]].setActive(true);
                    if (altLayout) {
                        missiles[targetIndices[5]].moveTo(StartScreen.screenWidth / 2, missiles[targetIndices[0]].getOriginY(), true, false);
                        missiles[targetIndices[5]].setActive(true);
                    }
                } else {
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0.0F);
                missiles[targetIndices[1]].finish();
                missiles[targetIndices[2]].finish();
                if (altLayout) {
                    missiles[targetIndices[5]].finish();
                }
                if (charged) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x);
                    phaseDone[2] = true;
                } else {
                    missiles[targetIndices[0]].finish();
                    // Uncharged ends the move at the charge point with no fade, no hide loop and
                    // no damage.
                    finishAnimation();
                }
            } else {
                delayTimer -= deltaTime;
            }
        } else if (!phaseDone[3]) {
            if (!emitter.running[targetIndices[0]]) {
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                if (outcome.contains("hit")) {
                    // strikeSound on a hit is the only difference from the claw move; the impact
                    // effects, damage and hurt trigger match it.
                    animator.play(animator.strikeSound, 0.7F);
                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[3]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[3]].setActive(true);
                    missiles[targetIndices[4]].moveTo(missiles[targetIndices[0]].getOriginX(), missiles[targetIndices[0]].getOriginY(), true, false);
                    missiles[targetIndices[4]].setActive(true);
                    if (!altLayout) {
                        sendHealthUpdate(Float.valueOf(Float.valueOf(damageValues[0][0]) * -1));
                    }
                    sendTrigger("_ANIMATION_HURT");
                } else if (outcome.contains("dodged")) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                } else if (outcome.contains("miss")) {
                    emitter.beginAtX(missiles[targetIndices[0]], target.x + (target.x - casterPos.x));
                }
                // Linger time: 1500 after a hit, 3200 for dodge, miss or unmatched text.
                timer = 1500;
                if (!outcome.contains("hit")) {
                    timer = 3200;
                }
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < warnTime && !warned) {
                warned = true;
                for (int si = 0; si < targetIndices.length; si++) {
                    if (targetIndices[si] > -1) {
                        emitter.beginFade(missiles[targetIndices[si]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int si = 0; si < targetIndices.length; si++) {
                    if (targetIndices[si] > -1) {
                        missiles[targetIndices[si]].setActive(false);
                    }
                }
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /**
     * After a delay one missile is shown with the strike sound; after 3400 it
     * fades out and the sequence ends.
     */
    private void updateStrikeBlastPhase(ParticleEmitter[] missiles,
                                        AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                        EmitterAnimator emitter, float deltaTime) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);

        if (!phaseDone[0]) {
            if (timer < 0) {
                // Same two-phase flow as the roar move, but plays the strike sound and fades with
                // 34 as the last argument.
                animator.play(animator.strikeSound, 0.7F);
                missiles[targetIndices[0]].setActive(true);
                timer = 3400;
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitter.beginFade(missiles[targetIndices[i]], 0, 34);
                    }
                }

                for (int f = 0; f < frameFlags.length; f++) {
                    frameFlags[f][1] = 1;
                }
                phaseDone[1] = true;
                // The fade, the frameFlags rows and finishAnimation all happen on the frame the
                // 3400 hold runs out.
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /** Shows the first missile once. */
    private void startStrikeIdle(ParticleEmitter[] missiles,
                                 AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                 EmitterAnimator emitter, float deltaTime) {
        // Only activates slot 0 and sets phaseDone[0]; there is no timer, fade or finish, so later
        // calls do nothing.
        if (!phaseDone[0]) {
            missiles[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * One missile is shown, lingers for 1500 and fades out.
     */
    private void updateWingPhase(ParticleEmitter[] missiles,
                                 AnimatedSprite[] enemies, SpriteAnimator2 spriteAnimator,
                                 EmitterAnimator emitter, float deltaTime) {
        layoutEffectTexts(enemies, spriteAnimator, deltaTime);

        // Phase 0 runs on the first call with no delay: every frameFlags row is flagged and the
        // single missile shown, with no sound or damage.
        if (!phaseDone[0]) {
            for (int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }
            missiles[targetIndices[0]].setActive(true);

            phaseDone[0] = true;
            timer = 1500;
        }
        // A plain if, so the 1500 countdown starts in the same call; once it passes warnTime the
        // fade runs once, and below zero slot 0 is hidden and the sequence ended.
        if (!phaseDone[1]) {
            if (timer < warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitter.beginFade(missiles[targetIndices[i]], 0, 34);
                    }
                }
            }

            if (timer < 0) {
                missiles[targetIndices[0]].setActive(false);
                finishAnimation();
            } else {
                timer -= deltaTime;
            }
        }
    }

    /*
     * Runs the scripted visuals of a battle attack by creating effect missiles in free slots and
     * moving them through fixed phases. A prepare method picks the slots and fills targetIndices with
     * them. It places new Missile objects at those slots and sets timer so the first phase waits
     * before starting. An update method is then called once per frame with the same missile array and
     * a BattleState. Each update call advances one phase of that sequence, which is tracked in the
     * phaseDone flags and timed by timer and delayTimer. The sequence ends by fading and deactivating
     * every slot in targetIndices.
     */

	//Used for attacks with static effect/dodge/hit
	private void updateHitSequence(ParticleEmitter[] emitters, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float dt) {
		layoutEffectTexts(enemies, arena, dt);
		placeTarget(emitterAnimator, emitters[targetIndices[0]].getCount());
		placeTarget(emitterAnimator, emitters[targetIndices[1]].getCount());
		if(!phaseDone[0]) {//Preparing
			// timer starts at 700 from the prepare method, so the travelling pair appears after
			// about 700 units of dt.
			if(timer < 0) {
				//flash and show initial burst, then glide towards targets
				emitters[targetIndices[0]].setActive(true);
				emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
				emitters[targetIndices[1]].setActive(true);
				emitters[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);
				// Sets a horizontal offset from the screen centre for the centered case: facing
				// right gives half of StartScreen.screenWidth minus 40, and facing left gives half
				// plus 40.
				float angle = -40;
				if(facingLeft) {
					angle = 40;
				}
				emitterAnimator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
				emitterAnimator.beginSnap(emitters[targetIndices[1]], 1, 0, effectId);
				if(centered) {
					emitterAnimator.beginAtX(emitters[targetIndices[0]], StartScreen.screenWidth / 2 + angle);
					emitterAnimator.beginAtX(emitters[targetIndices[1]], StartScreen.screenWidth / 2 + angle);
				}
				else{
					emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
					emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x);
				}
				phaseDone[0] = true;
			}
			else{
				timer -= dt;
			}
		}
		else if(!phaseDone[1]) {//Show preparing burst
			// The burst is placed only after the first move has ended, because it reads missile
			// 0's origin y to align with it.
			if(!emitterAnimator.running[targetIndices[0]]) {
				if(centered) {
					if(altLayout) {
						animC.play(animC.chargeSound, 0.7f);
					}
					emitters[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
					emitters[targetIndices[2]].setActive(true);
					emitters[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
					emitters[targetIndices[3]].setActive(true);
					if(altLayout) {
						emitters[targetIndices[6]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
						emitters[targetIndices[6]].setActive(true);
					}
				}
				else{//no preparing burst, skip the final burst phase
					// A non-centred attack skips the final burst by marking phase 2 done here,
					// which sends the next frame straight to phase 3.
					phaseDone[2] = true;
				}
				phaseDone[1] = true;
			}
		}
		else if(!phaseDone[2]) {//Show final burst
			// delayTimer is not reset in this method, so the length of this wait depends entirely
			// on the value it held before.
			if(delayTimer < 0) {
				animC.play(animC.chargeSound, 0f);
				emitters[targetIndices[2]].finish();
				emitters[targetIndices[3]].finish();
				if(altLayout) {
					emitters[targetIndices[6]].finish();
				}
				// An uncharged attack ends here: it marks phases 2 to 5 done and sets warned so
				// the fade phase skips its own fade start. It then begins a fade of 70 and leaves
				// only the 700 countdown before deactivation.
				if(!charged) {
					emitters[targetIndices[0]].finish();
					emitters[targetIndices[1]].finish();
					phaseDone[2] = true;
					phaseDone[3] = true;
					phaseDone[4] = true;
					phaseDone[5] = true;
					timer = 700;
					warned = true;
					for (int i = 0; i < targetIndices.length; i++) {
						if (targetIndices[i] > -1) {
							emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 70);
						}
					}
				}
				else{
					// A charged attack sends the pair on from the centre to target.x and goes on
					// to phase 3 once that move ends.
					emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
					emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x);
					phaseDone[2] = true;
				}
			}
			else{
				delayTimer -= dt;
			}
		}
		else if(!phaseDone[3]) {//Shift to targets if needed
			if (!emitterAnimator.running[targetIndices[0]]) {
				// outcome is matched with contains, so any text holding "hit" takes this branch
				// even if it also holds "dodged" or "miss".
				if (outcome.contains("hit")) {
					animator.play(animator.hitSound, 0.7f);
					if(!altLayout && !damageValues[0][0].equals("")) {
						// Column 0 holds the first damage value, negated before it is sent; for
						// example "25" becomes -25. With altLayout no health update is sent here.
						sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1);
					}
					// When breathing, the pair keeps travelling 100 dp past the target, toward
					// lower x with altLayout and higher x otherwise, and phases 4 and 5 then bring
					// it back to the target.
					if(breathing) {
						if(altLayout) {
							emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x - DensityUtil.toPx(100));
							emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x - DensityUtil.toPx(100));
						}
						else{
							emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + DensityUtil.toPx(100));
							emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x + DensityUtil.toPx(100));
						}
					}
					else{//Otherwise, kill them both immediately
						emitters[targetIndices[0]].finish();
						emitters[targetIndices[1]].finish();
					}
					// The impact missiles are placed at missile 0's origin, which is read after
					// the new move has been started above.
					emitters[targetIndices[4]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
					emitters[targetIndices[4]].setActive(true);
					emitters[targetIndices[5]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
					emitters[targetIndices[5]].setActive(true);
					// The hurt trigger is sent if either row 0 or row 7 has a value in column 1.
					if(damageValues[0][1].equals("") && damageValues[7][1].equals("")) {
						//nothing
					}
					else{
						sendTrigger("_ANIMATION_HURT");
					}
				}
				else if (outcome.contains("dodged")) {
					// A dodge or miss sends the pair to twice the caster-to-target distance. For
					// example, with target.x 600 and casterPos.x 200 the pair moves to x 800.
					emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
					emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
				}
				else if(outcome.contains("miss")) {
					emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
					emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
				}
				phaseDone[3] = true;
				// Every outcome other than a breathing hit jumps to the fade phase. It marks rows
				// 0 and 7 finished and waits 1500, or 3200 when the outcome has no "hit". An
				// outcome matching none of the three words also lands here, with no movement
				// started.
				if(!outcome.contains("hit") || !breathing) {//Fading...
					frameFlags[0][1] = 1;
					frameFlags[7][1] = 1;
					timer = 1500;
					if(!outcome.contains("hit")) {//Matches "dodged" and "miss"
						timer = 3200;
					}
					phaseDone[4] = true;
					phaseDone[5] = true;
				}
			}
		}
		else if(!phaseDone[4]) {//Move on to the target
			// This phase runs only on a breathing hit and waits for the overshoot move to end
			// before returning the pair to target.x.
			if(!emitterAnimator.running[targetIndices[0]]) {
				emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
				emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x);
				phaseDone[4] = true;
			}
		}
		else if(!phaseDone[5]) {//Impact on the target
			// Second impact after the return move. It repeats the hit effects of phase 3, but it
			// uses column 1 of row 0 for the health update.
			if(!emitterAnimator.running[targetIndices[0]]) {
				animator.play(animator.hitSound, 0.7f);
				emitters[targetIndices[0]].finish();
				emitters[targetIndices[1]].finish();
				emitters[targetIndices[4]].startBurst(1, false);
				emitters[targetIndices[5]].startBurst(1, false);
				emitters[targetIndices[4]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
				emitters[targetIndices[4]].setActive(true);
				emitters[targetIndices[5]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
				emitters[targetIndices[5]].setActive(true);
				frameFlags[0][1] = 1;
				frameFlags[7][1] = 1;
				timer = 1500;
				if(!altLayout && !damageValues[0][1].equals("")) {
					sendHealthUpdate(Float.valueOf(damageValues[0][1]) * -1);
				}
				if(damageValues[0][1].equals("") && damageValues[7][1].equals("")) {
					//nothing
				}
				else{
					sendTrigger("_ANIMATION_HURT");
				}
				phaseDone[5] = true;
			}
		}
		else if(!phaseDone[6]) {//Fade out
			// The fade begins once timer has fallen below warnTime. For example, with timer 1500
			// and warnTime 500, the fade starts after about 1000 of dt and the missiles go
			// inactive once timer is below 0.
			if(timer < warnTime && !warned) {
				warned = true;
				for (int i = 0; i < targetIndices.length; i++) {
					if(targetIndices[i] > -1) {
						emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 34);
					}
				}
			}
			// phaseDone[6] is never set, so this phase is reached again on every later call; it
			// keeps counting down until timer is negative.
			if(timer < 0) {
				for (int i = 0; i < targetIndices.length; i++) {
					if(targetIndices[i] > -1) {
						emitters[targetIndices[i]].setActive(false);
					}
				}
				finishAnimation();
			}
			else{
				timer -= dt;
			}
		}
	}

	//Missiles are placed on their slots, then just blink out
	private void updateSimpleSequence(ParticleEmitter[] emitters, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator emitterAnimator, float dt) {
		// Two-phase version for missiles that appear already in place: roles 0 and 1 go to slot
		// leftSlot and role 2 to slot rightSlot. At least three entries in targetIndices are
		// needed.
		layoutEffectTexts(enemies, arena, dt);
		if(!phaseDone[0]) {//Moving into position
			if(timer < 0) {
				emitters[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
				emitters[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
				emitters[targetIndices[2]].moveTo(slotPositions[rightSlot].x, slotPositions[rightSlot].y, true, false);

				emitters[targetIndices[0]].setActive(true);
				emitters[targetIndices[1]].setActive(true);
				emitters[targetIndices[2]].setActive(true);
				// The missiles stay visible for 3000 before they blink out.
				timer = 3000;
				phaseDone[0] = true;
			}
			else{
				timer -= dt;
			}
		}
		else if(!phaseDone[1]){//blink out effect
			// The fade is started and finishAnimation is called in the same frame; this path does
			// not wait for the fade to end. Every row of frameFlags is marked finished here.
			if(timer < 0) {
				warned = true;
				for (int i = 0; i < targetIndices.length; i++) {
					if(targetIndices[i] > -1) {
						emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 34);
					}
				}
				for (int i = 0; i < frameFlags.length; i++) {
					frameFlags[i][1] = 1;
				}
				if(outcome.contains("hit") && altLayout) {
					// The mana update uses the first damage value unsigned, unlike the negated
					// health updates in the hit sequence.
					sendManaUpdate(Float.valueOf(damageValues[0][0]));
				}
				phaseDone[1] = true;
				finishAnimation();
			}
			else{
				timer -= dt;
			}
		}
	}

	/**
	 * Sets up the seven-role layout that updateHitSequence drives. It returns false if
	 * collectActiveSlots or collectVisibleTargets returns false. Note that the cast animation
	 * level, casting and the casterPos shift have already been applied before that check.
	 */
	public boolean prepareFrostBreath(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.castTrack, 0.7f);
		casting = true;
		// The caster point moves range dp toward the facing side; the offset is added to whatever
		// casterPos already holds.
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		// The array size equals the number of missile roles for this attack; the missiles are
		// stored at the slot numbers held in targetIndices once collectActiveSlots returns true.
		targetIndices = new int[7];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		// setCount stores the missile's own slot number, which updateHitSequence later passes to
		// placeTarget through getCount.
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.frozenOrb, 10);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		// Only the two travelling missiles get setFollow; the burst and impact missiles are placed
		// explicitly by the update code.
		missiles[targetIndices[0]].setFollow(true, true);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.iceshardDark, 60);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[1]].setFollow(true, true);
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.snowflakeSwirl, 50);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBlueDimBurst, 45);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.frostBurstLarge, 60);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		// The impact missiles are primed with startBurst now and are re-primed in phase 5 before
		// being shown again.
		missiles[targetIndices[4]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[4]].setScale(1.34f, false);
		}
		missiles[targetIndices[5]] = new ParticleEmitter(EffectType.iceshardSticky, 30);
		missiles[targetIndices[5]].setCount(targetIndices[5]);
		missiles[targetIndices[5]].setActive(false);
		missiles[targetIndices[5]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[5]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[6]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[6]].setCount(targetIndices[6]);
			missiles[targetIndices[6]].setActive(false);
		}
		else{
			// Without altLayout, role 6 is marked -1 so the fade loops skip it; the update code
			// reads role 6 only when altLayout is true.
			targetIndices[6] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		// This value is the delay that phase 0 of the update counts down before the first missiles
		// appear.
		timer = 700;//time until starting animation
		return true;
	}

	public boolean prepareIceStill(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.castTrack, 0.7f);
		casting = true;
		// leftSlot selects the slotPositions entry used by updateSimpleSequence: 7 with altLayout,
		// 0 otherwise.
		if(altLayout) {
			leftSlot = 7;
		}
		else{
			leftSlot = 0;
		}
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		targetIndices = new int[7];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.radialWhite, 1);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		// Unlike the other travelling missiles, role 0 here is created with a false second
		// argument to setFollow.
		missiles[targetIndices[0]].setFollow(true, false);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.bubbleThin, 80);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[1]].setFollow(true, true);
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.snowflakeSwirl, 50);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBlueDimBurst, 45);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.smokeBlueDimLarge, 60);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		missiles[targetIndices[4]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[4]].setScale(1.34f, false);
		}
		missiles[targetIndices[5]] = new ParticleEmitter(EffectType.snowflakeLarge, 60);
		missiles[targetIndices[5]].setCount(targetIndices[5]);
		missiles[targetIndices[5]].setActive(false);
		missiles[targetIndices[5]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[5]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[6]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[6]].setCount(targetIndices[6]);
			missiles[targetIndices[6]].setActive(false);
		}
		else{
			targetIndices[6] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	/**
	 * Six-role layout: role 5 is the optional spark, and the impact is the single parasiteSticky
	 * missile in role 4, which gets no startBurst call here.
	 */
	public boolean prepareParasiteAttack(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.altCastTrack, 0.7f);
		casting = true;
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		targetIndices = new int[6];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.smokeGreenDim, 30);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		missiles[targetIndices[0]].setFollow(true, true);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.parasite, 130);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[1]].setFollow(true, true);

		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.shadowTendril, 50);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.darkCollision, 40);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.parasiteSticky, 150);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[4]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[4]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[5]].setCount(targetIndices[5]);
			missiles[targetIndices[5]].setActive(false);
		}
		else{
			targetIndices[5] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	/**
	 * Unlike the other casts, this one shifts casterPos by a fixed 50 dp instead of range and
	 * leaves casting unchanged.
	 */
	public boolean prepareDrainAttack(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.altCastTrack, 0.7f);
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(50);
		}
		else{
			casterPos.x += DensityUtil.toPx(50);
		}
		targetIndices = new int[9];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.fireBurst, 0);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		// Role 0 is the only missile that any prepare method creates already active.
		missiles[targetIndices[0]].setActive(true);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.drainPurple, 80);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		// The three drain missiles are mirrored when the caster faces right, the opposite of every
		// other missile in this class.
		if(!facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.drainPurple, 80);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(!facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.drainPurple, 80);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(!facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.shadowTendril, 50);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[4]].flipBitmap(false);
		}
		missiles[targetIndices[5]] = new ParticleEmitter(EffectType.darkCollision, 40);
		missiles[targetIndices[5]].setCount(targetIndices[5]);
		missiles[targetIndices[5]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[5]].flipBitmap(false);
		}
		missiles[targetIndices[6]] = new ParticleEmitter(EffectType.shadowTendrilLong, 40);
		missiles[targetIndices[6]].setCount(targetIndices[6]);
		missiles[targetIndices[6]].setActive(false);
		// The long tendril and the large collision are primed with startBurst passing true, where
		// the frost and ice impacts pass false.
		missiles[targetIndices[6]].startBurst(1, true);
		if(facingLeft) {
			missiles[targetIndices[6]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[6]].setScale(1.34f, false);
		}
		missiles[targetIndices[7]] = new ParticleEmitter(EffectType.darkCollisionLarge, 15);
		missiles[targetIndices[7]].setCount(targetIndices[7]);
		missiles[targetIndices[7]].setActive(false);
		missiles[targetIndices[7]].startBurst(1, true);
		if(facingLeft) {
			missiles[targetIndices[7]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[7]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[8]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[8]].setCount(targetIndices[8]);
			missiles[targetIndices[8]].setActive(false);
		}
		else{
			// Nine roles in all; role 8 is -1 unless altLayout adds the spark.
			targetIndices[8] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	public boolean prepareLightShot(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.lightCastTrack, 0.7f);
		casting = true;
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		// Four roles: the wide collision travels, the soft collision and the burst stay put, and
		// role 3 is the optional spark.
		targetIndices = new int[4];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.lightCollisionWide, 30);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		missiles[targetIndices[0]].setFollow(true, true);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.lightCollisionSoft, 40);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.lightCollisionBurst, 45);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		missiles[targetIndices[2]].startBurst(1, true);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[2]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[3]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[3]].setCount(targetIndices[3]);
			missiles[targetIndices[3]].setActive(false);
		}
		else{
			targetIndices[3] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	//Single effect placed on the target, without target layout
	public boolean prepareSingleEffect(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		// This setup neither allocates slotTimers nor calls collectVisibleTargets or layoutPopups;
		// it only needs one free slot and the current target point.
		targetIndices = new int[1];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.kaleidoscopeDim, 15);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		// The missile is created inactive but already placed at target, so a later setActive(true)
		// is enough to show it there.
		missiles[targetIndices[0]].moveTo(target.x, target.y, true, false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		return true;
	}

	//Single effect placed on the target, after laying out the targets
	public boolean prepareSingleTargetEffect(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		// Same single missile as prepareSingleEffect, but it first runs the full target collection
		// and popup layout, and it fails if no target is collected.
		targetIndices = new int[1];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.lightCollisionBurst, 35);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		missiles[targetIndices[0]].moveTo(target.x, target.y, true, false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		return true;
	}

    /*
     * Sets up the particle emitters for a set of attack effects and later takes them down again. Each
     * spawn method first sizes targetIndices to the number of emitters it needs, and slotTimers to 17
     * where sprites are involved. It then calls the reservation helpers and returns false if either
     * one fails. Only after both succeed does it build ParticleEmitter objects at
     * aem[targetIndices[k]], create them inactive, place them and mirror them when facingLeft; many
     * methods also send an animation trigger and set timer. clearSpawns walks the same two index
     * arrays to deactivate emitters and hide sprites, then sets every entry to -1.
     */

    /**
     * The sound plays before the reservations, so it is heard even when the method returns false.
     * aem is changed only after both reservations succeed. One lightGroundDim emitter is then
     * built 40 dp below target.
     */
    public boolean fireBreath(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon breath particle effects
        animator.play(animator.soundSpell, 0.7f);
        targetIndices = new int[1];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        // create particle effects
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.lightGroundDim, 45);
        // Each emitter receives its own index in aem as its count.
        aem[targetIndices[0]].setCount(targetIndices[0]);
        // Emitters are created inactive, so this method starts no emission itself.
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(target.x, target.y + DensityUtil.toPx(40), true, false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        sendTrigger("_ANIMATION_SPELL");
        // The timer starts after the spell trigger is sent. Every later spawn method that sets a
        // timer follows the same order.
        timer = 700f;
        return true;
    }

    /**
     * Reserves emitters only, with no sprites, no sound, no trigger and no timer change. target is
     * used exactly as the caller left it.
     */
    public boolean spawnFlame(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon small fire burst
        targetIndices = new int[1];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.lightGroundDim2, 30);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(target.x, target.y + DensityUtil.toPx(40), true, false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }

    /**
     * Builds the same setup as fireBreath, but with particle speed scaled to 0.34 on both axes. It
     * sends no sound, no trigger and sets no timer.
     */
    public boolean spawnFlameWide(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon small fire burst
        targetIndices = new int[1];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.lightGroundDim, 45);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(target.x, target.y + DensityUtil.toPx(40), true, false);
        aem[targetIndices[0]].scaleSpawnInterval(0.34f, 0.34f);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }

    /**
     * Builds eight identical fireball emitters, one per slot position, with emitter k sitting at
     * slotPositions[k]. Any change to one block has to be repeated in the other seven.
     */
    public boolean spawnEightFireballs(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon eight fireballs
        animator.play(animator.soundSpell, 0.7f);
        targetIndices = new int[8];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(slotPositions[0].x, slotPositions[0].y, true, false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        aem[targetIndices[1]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[1]].setCount(targetIndices[1]);
        aem[targetIndices[1]].setActive(false);
        aem[targetIndices[1]].moveTo(slotPositions[1].x, slotPositions[1].y, true, false);
        if (facingLeft) {
            aem[targetIndices[1]].flipBitmap(false);
        }
        aem[targetIndices[2]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[2]].setCount(targetIndices[2]);
        aem[targetIndices[2]].setActive(false);
        aem[targetIndices[2]].moveTo(slotPositions[2].x, slotPositions[2].y, true, false);
        if (facingLeft) {
            aem[targetIndices[2]].flipBitmap(false);
        }
        aem[targetIndices[3]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[3]].setCount(targetIndices[3]);
        aem[targetIndices[3]].setActive(false);
        aem[targetIndices[3]].moveTo(slotPositions[3].x, slotPositions[3].y, true, false);
        if (facingLeft) {
            aem[targetIndices[3]].flipBitmap(false);
        }
        aem[targetIndices[4]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[4]].setCount(targetIndices[4]);
        aem[targetIndices[4]].setActive(false);
        aem[targetIndices[4]].moveTo(slotPositions[4].x, slotPositions[4].y, true, false);
        if (facingLeft) {
            aem[targetIndices[4]].flipBitmap(false);
        }
        aem[targetIndices[5]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[5]].setCount(targetIndices[5]);
        aem[targetIndices[5]].setActive(false);
        aem[targetIndices[5]].moveTo(slotPositions[5].x, slotPositions[5].y, true, false);
        if (facingLeft) {
            aem[targetIndices[5]].flipBitmap(false);
        }
        aem[targetIndices[6]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[6]].setCount(targetIndices[6]);
        aem[targetIndices[6]].setActive(false);
        aem[targetIndices[6]].moveTo(slotPositions[6].x, slotPositions[6].y, true, false);
        if (facingLeft) {
            aem[targetIndices[6]].flipBitmap(false);
        }
        aem[targetIndices[7]] = new ParticleEmitter(EffectType.fireball, 40);
        aem[targetIndices[7]].setCount(targetIndices[7]);
        aem[targetIndices[7]].setActive(false);
        aem[targetIndices[7]].moveTo(slotPositions[7].x, slotPositions[7].y, true, false);
        if (facingLeft) {
            aem[targetIndices[7]].flipBitmap(false);
        }
        sendTrigger("_ANIMATION_SPELL");
        timer = 700f;
        return true;
    }

    /**
     * Moves the caster forward by range before reserving anything. For example, if toPx(range)
     * gives 90 and casterPos.x is 500, x becomes 410 facing left or 590 facing right. None of the
     * four emitters is moved here.
     */
    public boolean spawnProjectileVolley(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon fireballs
        animator.play(animator.projectileSound, 0.7f);
        boosted = true;
        if (facingLeft) {
            casterPos.x = casterPos.x - DensityUtil.toPx(range);
        } else {
            casterPos.x = casterPos.x + DensityUtil.toPx(range);
        }
        targetIndices = new int[4];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.fireBlackFast, 65);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        aem[targetIndices[1]] = new ParticleEmitter(EffectType.fireBlackBurst, 60);
        aem[targetIndices[1]].setCount(targetIndices[1]);
        aem[targetIndices[1]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[1]].flipBitmap(false);
        }
        aem[targetIndices[2]] = new ParticleEmitter(EffectType.fireBlackSpiral, 100);
        aem[targetIndices[2]].setCount(targetIndices[2]);
        aem[targetIndices[2]].setActive(false);
        // Only the spiral emitter is started with a burst of 1.
        aem[targetIndices[2]].startBurst(1, true);
        if (facingLeft) {
            aem[targetIndices[2]].flipBitmap(false);
        }
        if (charged) {
            aem[targetIndices[2]].setScale(1.6f, false);
        } else {
            aem[targetIndices[2]].setScale(1.4f, false);
        }
        if (altLayout) {
            aem[targetIndices[3]] = new ParticleEmitter(EffectType.collisionSpark, 15);
            aem[targetIndices[3]].setCount(targetIndices[3]);
            aem[targetIndices[3]].setActive(false);
        } else {
            // Without altLayout the fourth index is marked -1, so clearSpawns does not touch an
            // aem entry that was never built.
            targetIndices[3] = -1;
        }
        sendTrigger("_ANIMATION_PROJECTILE");
        timer = 700f;
        return true;
    }

    /**
     * Reserves only emitters and builds one slow black fire emitter 40 dp below target. It sends
     * no sound, no trigger and sets no timer.
     */
    public boolean spawnSingleBlast(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon black fire
        targetIndices = new int[1];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.fireBlackDimSlow, 100);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(target.x, target.y + DensityUtil.toPx(40), true, false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }

    /**
     * Places the spiral exactly at target, without the 40 dp drop, and sends no trigger or timer.
     */
    public boolean spawnStrike(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon instant hit
        targetIndices = new int[1];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.fireBlackSpiral, 100);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(target.x, target.y, true, false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        return true;
    }

    /**
     * All three emitters share one slot position chosen by altLayout. The ice shard emitter is the
     * only one that is never flipped.
     */
    public boolean spawnOrbCluster(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon many orbs
        animator.play(animator.soundSpell, 0.7f);
        targetIndices = new int[3];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        // create particle effects
        leftSlot = 0;
        if (!altLayout) {
            leftSlot = 7;
        }
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.mirrorSmall, 1);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        aem[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        aem[targetIndices[1]] = new ParticleEmitter(EffectType.iceshardSlow, 30);
        aem[targetIndices[1]].setCount(targetIndices[1]);
        aem[targetIndices[1]].setActive(false);
        aem[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
        aem[targetIndices[1]].startBurst(1, true);

        aem[targetIndices[2]] = new ParticleEmitter(EffectType.smokeDimLong, 30);
        aem[targetIndices[2]].setCount(targetIndices[2]);
        aem[targetIndices[2]].setActive(false);
        aem[targetIndices[2]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
        if (facingLeft) {
            aem[targetIndices[2]].flipBitmap(false);
        }
        sendTrigger("_ANIMATION_SPELL");
        timer = 200f;
        // After the emitters exist, every frameFlags row gets column 1 cleared, every slotActive
        // entry is set, and charging and active2 are raised.
        for (int i = 0; i < frameFlags.length; i++) {
            frameFlags[i][1] = 0;
        }
        for (int i = 0; i < slotActive.length; i++) {
            slotActive[i] = true;
        }
        charging = true;
        active2 = true;
        return true;
    }

    /**
     * Shifts the caster by range just as spawnProjectileVolley does, then builds up to eleven
     * emitters without placing any of them.
     */
    public boolean spawnBarrage(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon many twisting projectiles
        animator.play(animator.projectileSound, 0.7f);
        boosted = true;
        if (facingLeft) {
            casterPos.x = casterPos.x - DensityUtil.toPx(range);
        } else {
            casterPos.x = casterPos.x + DensityUtil.toPx(range);
        }
        targetIndices = new int[11];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.shadowTendrilDim, 80);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        aem[targetIndices[1]] = new ParticleEmitter(EffectType.fireDarkRedSmall, 45);
        aem[targetIndices[1]].setCount(targetIndices[1]);
        aem[targetIndices[1]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[1]].flipBitmap(false);
        }
        aem[targetIndices[2]] = new ParticleEmitter(EffectType.redPurpleTint, 6);
        aem[targetIndices[2]].setCount(targetIndices[2]);
        aem[targetIndices[2]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[2]].flipBitmap(false);
        }
        // Indices 2, 3, 8 and 9 are switched to follow mode on both axes right after construction.
        aem[targetIndices[2]].setFollow(true, true);
        aem[targetIndices[3]] = new ParticleEmitter(EffectType.wishmaster, 1);
        aem[targetIndices[3]].setCount(targetIndices[3]);
        aem[targetIndices[3]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[3]].flipBitmap(false);
        }
        aem[targetIndices[3]].setFollow(true, true);
        aem[targetIndices[4]] = new ParticleEmitter(EffectType.shadowTendrilFaint, 50);
        aem[targetIndices[4]].setCount(targetIndices[4]);
        aem[targetIndices[4]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[4]].flipBitmap(false);
        }
        aem[targetIndices[5]] = new ParticleEmitter(EffectType.darkCollision, 40);
        aem[targetIndices[5]].setCount(targetIndices[5]);
        aem[targetIndices[5]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[5]].flipBitmap(false);
        }
        aem[targetIndices[6]] = new ParticleEmitter(EffectType.blood, 100);
        aem[targetIndices[6]].setCount(targetIndices[6]);
        aem[targetIndices[6]].setActive(false);
        if (charged) {
            aem[targetIndices[6]].setScale(1.34f, false);
        }
        aem[targetIndices[7]] = new ParticleEmitter(EffectType.darkRed, 45);
        aem[targetIndices[7]].setCount(targetIndices[7]);
        aem[targetIndices[7]].setActive(false);
        if (charged) {
            aem[targetIndices[7]].setScale(1.34f, false);
        }
        aem[targetIndices[8]] = new ParticleEmitter(EffectType.redPurpleTint, 3);
        aem[targetIndices[8]].setCount(targetIndices[8]);
        aem[targetIndices[8]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[8]].flipBitmap(false);
        }
        aem[targetIndices[8]].setFollow(true, true);
        aem[targetIndices[9]] = new ParticleEmitter(EffectType.wishmaster, 1);
        aem[targetIndices[9]].setCount(targetIndices[9]);
        aem[targetIndices[9]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[9]].flipBitmap(false);
        }
        aem[targetIndices[9]].setFollow(true, true);
        if (altLayout) {
            aem[targetIndices[10]] = new ParticleEmitter(EffectType.collisionSpark, 15);
            aem[targetIndices[10]].setCount(targetIndices[10]);
            aem[targetIndices[10]].setActive(false);
        } else {
            // Index 10 becomes -1 when altLayout is off, so clearSpawns skips it.
            targetIndices[10] = -1;
        }
        sendTrigger("_ANIMATION_PROJECTILE");
        timer = 700f;
        return true;
    }

    public boolean spawnWaveBurst(ParticleEmitter aem[], AnimatedSprite[] sprites) { // short wave burst effect
        animator.play(animator.soundSpell, 0.7f);
        targetIndices = new int[5];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        // For example, column 0 values "", "5", "", "3", "" give slotNum 3. If every value is
        // empty, slotNum stays 0. The chosen index is used on slotPositions, so it must be below
        // 8.
        int slotNum = 0; // the last slot holding a value is targeted
        for (int i = 0; i < damageValues.length; i = i + 1) {
            // String.valueOf turns a null entry into "null", which is not empty, so a null also
            // counts as a value.
            if (!String.valueOf(damageValues[i][0]).equals("")) {
                slotNum = i;
            }
        }
        // create particle effects
        aem[targetIndices[0]] = new ParticleEmitter(EffectType.fireSpray, 25);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        // All five emitters follow the same chosen slot. The two pixelGlowDest emitters also
        // anchor there, with the coordinates truncated to int.
        aem[targetIndices[0]].moveToFollowing(slotPositions[slotNum].x, slotPositions[slotNum].y);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        aem[targetIndices[0]].setFollow(true, true);
        aem[targetIndices[1]] = new ParticleEmitter(EffectType.elements, 30);
        aem[targetIndices[1]].setCount(targetIndices[1]);
        aem[targetIndices[1]].setActive(false);
        aem[targetIndices[1]].moveToFollowing(slotPositions[slotNum].x, slotPositions[slotNum].y);
        if (facingLeft) {
            aem[targetIndices[1]].flipBitmap(false);
        }
        aem[targetIndices[1]].setFollow(true, true);
        aem[targetIndices[2]] = new ParticleEmitter(EffectType.elements, 30);
        aem[targetIndices[2]].setCount(targetIndices[2]);
        aem[targetIndices[2]].setActive(false);
        aem[targetIndices[2]].moveToFollowing(slotPositions[slotNum].x, slotPositions[slotNum].y);
        if (facingLeft) {
            aem[targetIndices[2]].flipBitmap(false);
        }
        aem[targetIndices[2]].setFollow(true, true);
        aem[targetIndices[3]] = new ParticleEmitter(EffectType.pixelGlowDest, 65);
        aem[targetIndices[3]].setCount(targetIndices[3]);
        aem[targetIndices[3]].setActive(false);
        aem[targetIndices[3]].moveToFollowing(slotPositions[slotNum].x, slotPositions[slotNum].y);
        if (facingLeft) {
            aem[targetIndices[3]].flipBitmap(false);
        }
        aem[targetIndices[3]].setAnchorXY((int) slotPositions[slotNum].x, (int) slotPositions[slotNum].y);
        aem[targetIndices[4]] = new ParticleEmitter(EffectType.pixelGlowDest, 65);
        aem[targetIndices[4]].setCount(targetIndices[4]);
        aem[targetIndices[4]].setActive(false);
        aem[targetIndices[4]].moveToFollowing(slotPositions[slotNum].x, slotPositions[slotNum].y);
        if (facingLeft) {
            aem[targetIndices[4]].flipBitmap(false);
        }
        aem[targetIndices[4]].setAnchorXY((int) slotPositions[slotNum].x, (int) slotPositions[slotNum].y);
        sendTrigger("_ANIMATION_SPELL");
        timer = 700f;
        return true;
    }

    /**
     * No spell sound or animation trigger is sent; the looped beam sound starts only after both
     * reservations succeed. For example, with a screen width of 1080 and toPx(25) giving 75, the
     * beam width is 465 facing left or 615 facing right.
     */
    public boolean castTimedSpawns(ParticleEmitter aem[], AnimatedSprite[] sprites) { // beam with orb pools
        needsCleanup = false;
        targetIndices = new int[6];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();

        aem[targetIndices[0]] = new ParticleEmitter(EffectType.beamOrigin, 0);
        aem[targetIndices[0]].setCount(targetIndices[0]);
        aem[targetIndices[0]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[0]].flipBitmap(false);
        }
        aem[targetIndices[0]].moveTo(casterPos.x, casterPos.y, false, false);
        // Writes the caster x position to the verbose log each time the beam is set up.
        Log.v("originPos.x", String.valueOf(casterPos.x));

        aem[targetIndices[1]] = new ParticleEmitter(EffectType.beamTarget, 40);
        aem[targetIndices[1]].setCount(targetIndices[1]);
        aem[targetIndices[1]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[1]].flipBitmap(false);
        }
        // The beam target sits at the horizontal middle of the screen, at the caster's height.
        aem[targetIndices[1]].moveTo(StartScreen.screenWidth / 2, casterPos.y, false, false);

        aem[targetIndices[2]] = new ParticleEmitter(EffectType.beam, 30);
        aem[targetIndices[2]].setCount(targetIndices[2]);
        aem[targetIndices[2]].setActive(false);
        aem[targetIndices[2]].setHidden(true);
        if (facingLeft) {
            aem[targetIndices[2]].flipBitmap(false);
        }
        // the beam reaches from the caster to the middle of the screen
        if (facingLeft) {
            aem[targetIndices[2]].setWidth(StartScreen.screenWidth / 2 - DensityUtil.toPx(25));
        } else {
            aem[targetIndices[2]].setWidth(StartScreen.screenWidth / 2 + DensityUtil.toPx(25));
        }
        aem[targetIndices[2]].moveTo(casterPos.x, casterPos.y, false, false);

        aem[targetIndices[3]] = new ParticleEmitter(EffectType.orbPool, 60);
        aem[targetIndices[3]].setCount(targetIndices[3]);
        aem[targetIndices[3]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[3]].flipBitmap(false);
        }
        // The two orb pools start 40 raw pixels below and 30 raw pixels above the caster; these
        // offsets are not density converted. Both anchor 25 dp beyond target.x on the facing side.
        aem[targetIndices[3]].moveTo(casterPos.x, casterPos.y + 40.0f, false, false);
        if (facingLeft) {
            aem[targetIndices[3]].setAnchorXY((int) target.x - DensityUtil.toPx(25), (int) casterPos.y); //orb pool
        } else {
            aem[targetIndices[3]].setAnchorXY((int) target.x + DensityUtil.toPx(25), (int) casterPos.y); //orb pool
        }
        aem[targetIndices[3]].setDestinationAreaY(1000);

        aem[targetIndices[4]] = new ParticleEmitter(EffectType.orbPool, 60);
        aem[targetIndices[4]].setCount(targetIndices[4]);
        aem[targetIndices[4]].setActive(false);
        if (facingLeft) {
            aem[targetIndices[4]].flipBitmap(false);
        }
        aem[targetIndices[4]].moveTo(casterPos.x, casterPos.y - 30.0f, false, false);
        if (facingLeft) {
            aem[targetIndices[4]].setAnchorXY((int) target.x - DensityUtil.toPx(25), (int) casterPos.y); //orb pool
        } else {
            aem[targetIndices[4]].setAnchorXY((int) target.x + DensityUtil.toPx(25), (int) casterPos.y); //orb pool
        }
        aem[targetIndices[4]].setDestinationAreaY(1000);

        // 4500 is the longest timer set in this class.
        timer = 4500f;
        animB.loop(animB.soundBeam, 0.4f);

        if (altLayout) {
            // Index 5 gets an emitter only with altLayout. Unlike the other optional slots, it is
            // not set to -1 otherwise.
            aem[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark, 15);
            aem[targetIndices[5]].setCount(targetIndices[5]);
            aem[targetIndices[5]].setActive(false);
        }
        return true;
    }

    /**
     * Reserves one emitter index and the sprites but builds no emitter. It only sends the spell
     * trigger and sets the timer.
     */
    public boolean castSpellAnimation(ParticleEmitter aem[], AnimatedSprite[] sprites) { // simple spell animation
        targetIndices = new int[1];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        sendTrigger("_ANIMATION_SPELL");
        timer = 700f;
        return true;
    }

    /**
     * Does the same as castSpellAnimation but sends no trigger.
     */
    public boolean prepareIdle(ParticleEmitter aem[], AnimatedSprite[] sprites) {
        targetIndices = new int[1];
        slotTimers = new int[17];
        if (!collectActiveSlots(aem)) {
            return false;
        }
        if (!collectVisibleTargets(sprites)) {
            return false;
        }
        layoutPopups(sprites);
        copyIndexTable();
        timer = 700f;
        return true;
    }

    /**
     * Calls finishAnimation and then finishTexts; no emitter or sprite indices are touched here.
     */
    public void resetAll() {
        finishAnimation();
        finishTexts();
    }

    /**
     * Either index array may be null and is then skipped. Each emitter still in use is made
     * looping, deactivated, reset to full alpha, and has its animator and alpha animation stopped.
     */
    public void clearSpawns(ParticleEmitter aem[], AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator emitterAnimator) {
        if (targetIndices != null) {
            for (int i = 0; i < targetIndices.length; i = i + 1) {
                if (targetIndices[i] > -1) {
                    aem[targetIndices[i]].looping = true;
                    aem[targetIndices[i]].setActive(false);
                    aem[targetIndices[i]].alpha = 1.0f;
                    emitterAnimator.stop(targetIndices[i]);
                    emitterAnimator.alphaEnabled[targetIndices[i]] = false;
                }
            }
            // Resetting every index to -1 makes a second call skip all emitters and sprites and
            // only reset the flags.
            for (int i = 0; i < targetIndices.length; i = i + 1) {
                targetIndices[i] = -1;
            }
        }
        if (slotTimers != null) {
            for (int i = 0; i < slotTimers.length; i = i + 1) {
                // Each sprite still in use is suspended, stops drawing and has its animation
                // stopped.
                if (slotTimers[i] > -1) {
                    sprites[slotTimers[i]].suspended = true;
                    sprites[slotTimers[i]].setDrawEnabled(false);
                    spriteAnimator.stop(slotTimers[i]);
                }
            }
            for (int i = 0; i < slotTimers.length; i = i + 1) {
                slotTimers[i] = -1;
            }
        }
        // These flags are reset even when both index arrays were null.
        for (int i = 0; i < phaseDone.length; i++) {
            phaseDone[i] = true;
        }
        enraged = false;
        finished = true;
        // Gives back the damage-text slots this pattern holds, as finishTexts does.
        for (int i = 0; i < busy.length; i++) {
            if (busy[i]) {
                StartScreen.unusedFlags[i] = false;
                busy[i] = false;
            }
        }
    }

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

    /**
     * Fields are written by startSkillEffect and the spawn methods and read by updateEffect and the
     * finish methods, so one instance carries one attack from setup to completion.
     */

    /**
     * Prepares an attack and returns whether its emitters were created. streak is a one-element
     * array shared with the caller: it selects delayTimer and may be incremented here. On false,
     * targetIndices and slotTimers are filled with -1 so no slot stays reserved, and enraged is
     * left unchanged, so a fresh instance keeps updateEffect idle; the pattern is then finished.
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

        this.anchorIndex = attackCooldown;
        // Cloning an array is shallow, so the PointF objects still belong to the caller; casterPos
        // and target therefore copy x and y into their own points instead of keeping references.
        this.slotPositions = slotPositions.clone();
        // String.valueOf turns a null name into the text "null", so the equals checks below never
        // throw.
        this.animName = String.valueOf(animName);
        this.facingLeft = facingLeft;
        this.altLayout = altLayout;
        this.scrollFromLeft = altLayout;

        if (canFlee) {
            if (altLayout) {
                this.scrollFromLeft = false;
            }
            else {
                this.scrollFromLeft = true;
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
                started=castSpellAnimation(S, T);
            }
            else if (physical) {
                started=prepareIdle(S, T);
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
                started=prepareFrostBreath(S, T);
            }
            else if (String.valueOf(animName).equals("2203")) {
                started=prepareIceStill(S, T);
            }
            else if (String.valueOf(animName).equals("2302")) {
                started=prepareParasiteAttack(S, T);
            }
            else if (String.valueOf(animName).equals("2303")) {
                started=prepareDrainAttack(S, T);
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
                started=prepareLightShot(S, T);
            }
            else if (String.valueOf(animName).equals("2402") && player) {
                started=prepareSingleEffect(S, T);
            }
            else if (String.valueOf(animName).equals("2402") && !player) {
                started=prepareSingleTargetEffect(S, T);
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
                started=castTimedSpawns(S, T);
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
            // Nothing plays, so the pattern is finished at once.
            finished = true;
        }

        return started;
    }

    /**
     * Advances the attack by one frame of dt, which must be in the same unit as countdown. Nothing
     * happens until both activate() and a successful startSkillEffect have run. After that, the
     * frame that brings countdown to zero or below only subtracts, and dispatch starts on the next
     * frame.
     */
    public void updateEffect(ParticleEmitter[] s, AnimatedSprite[] t, SpriteAnimator2 spriteAnimator, EmitterAnimator emitterAnimator, float dt) {
        if (active2 && enraged) {
            if (countdown > 0) {
                countdown -= dt;
            }
            else {

                // Runs in addition to the phase chosen below, not instead of it.
                if (needsCleanup)
                    animateSkillStrike(s, t, spriteAnimator, emitterAnimator, dt);

                // This chain mirrors the one in startSkillEffect, except that the single-variant
                // ids here also require loops; when loops is false for them, only
                // animateSkillStrike (if enabled) and the elapsed update run.
                if (magic) {
                    runIntroPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (physical) {
                    runOutroPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animKind).equals("frozen")) {
                    showFirstAndSecond(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1101") && loops) {
                    updateSingleTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1104") && loops) {
                    updateBreathPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1201") && loops) {
                    updateClawPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1203") && loops) {
                    updateRoarPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1301") && loops) {
                    updateStrikePhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1401") && loops) {
                    updateSingleHitAttack(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1303") && loops) {
                    updateBreathAttack(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1402") && loops) {
                    updateFreezeAttack(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1403") && loops) {
                    updateSpitAttack(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1502") && loops) {
                    updateHitSequence(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1503") && loops) {
                    updateSimpleSequence(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1504") && loops) {
                    updateFirstPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2102") && loops) {
                    updateSecondPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2202") && loops) {
                    updateThirdPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2203") && loops) {
                    stepDoubleStrike(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2302") && loops) {
                    stepDoubleStrikeAlt(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2303") && loops) {
                    stepMultiTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2502") && loops) {
                    runClawPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("3202") && loops) {
                    runRoarPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("3302") && loops) {
                    runQuadPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("3502") && loops) {
                    runSpreadPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1102") && loops) {
                    updateDoubleTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1102") && isPlayer) {
                    showFirstTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1102") && !isPlayer) {
                    updateWaitHit(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1103") && loops) {
                    updateIntro(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1103") && isPlayer) {
                    showFirstAtOffset(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1103") && !isPlayer) {
                    updateIntroOffset(s, t, spriteAnimator, emitterAnimator, dt);
                }

                else if (String.valueOf(animName).equals("1202") && loops) {
                    updateStunPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1202") && isPlayer) {
                    startIdle(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1202") && !isPlayer) {
                    updateSpitPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }

                else if (String.valueOf(animName).equals("1302") && loops) {
                    updateStrikeBlastPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1302") && isPlayer) {
                    startStrikeIdle(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("1302") && !isPlayer) {
                    updateWingPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }

                else if (String.valueOf(animName).equals("2402") && loops) {
                    stepSingleTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2402") && isPlayer) {
                    stepStart(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2402") && !isPlayer) {
                    stepWait(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2403") && loops) {
                    runBreathOfFire(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2403") && isPlayer) {
                    dropFirstTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("2403") && !isPlayer) {
                    runHitSequence(s, t, spriteAnimator, emitterAnimator, dt);
                }

                else if (String.valueOf(animName).equals("3102") && loops) {
                    runTailPhase(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("3102") && isPlayer) {
                    dropSecondTarget(s, t, spriteAnimator, emitterAnimator, dt);
                }
                else if (String.valueOf(animName).equals("3102") && !isPlayer) {
                    runHitSequenceAlt(s, t, spriteAnimator, emitterAnimator, dt);
                }

                else if (String.valueOf(animName).equals("ExpDrain")) {
                    runCounterPhase(s, t, spriteAnimator, emitterAnimator, dt);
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
     * frameFlags[i][1] is still 0 gets 1. slotActive, frameFlags and phaseDone must all be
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
        for (int i = 0; i < phaseDone.length; i++) {
            phaseDone[i] = true;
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
        S[targetIndices[1]].setFollow(true, true);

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

    /**
     * Holds per-cast state in package-private fields that the cast methods both read and overwrite, so
     * one instance carries its positions, flags and index arrays from one cast to the next; none of
     * these methods resets them between calls.
     */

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
        missiles[targetIndices[1]].setFollow(true,true);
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

    /*
     * Builds the missile effects for several dragon attacks. Each spawn method starts a caster
     * animation and sizes targetIndices to the number of effects it needs. It then resets slotTimers
     * and runs collectActiveSlots, collectVisibleTargets, layoutPopups and copyIndexTable in that
     * order. A false from either collect step ends the attack before any missile is written. Otherwise
     * the method fills das at the indices held in targetIndices, creates every missile inactive, sends
     * an animation trigger and sets timer. facingLeft, boosted, altLayout, range and effectsMoved are
     * read here but never set, so the caller must prepare them.
     */

    /**
     * Two-missile spell effect from one side slot. Returns false, with no missiles or trigger,
     * when either collect step fails.
     */
    public boolean spawnTwoBlades(ParticleEmitter[] das, AnimatedSprite[] sortedSprites) {
        animator.play(animator.soundSpell, 0.7f);
        int bc = 2;
        targetIndices = new int[bc];
        slotTimers = new int[17];

        // The order matters: the missiles below read targetIndices and slotPositions only after
        // these steps have run.
        if (!collectActiveSlots(das)) return false;
        if (!collectVisibleTargets(sortedSprites)) return false;
        layoutPopups(sortedSprites);
        copyIndexTable();

        // altLayout starts both missiles at slot 0, otherwise at slot 7, the last of the eight
        // positions.
        leftSlot = 0;
        if (altLayout) leftSlot = 0;
        else leftSlot = 7;

            // setCount stores the missile's own das index. setActive(false) leaves it inactive
            // until something outside these methods activates it.
            int th = targetIndices[0];
            das[th] = new ParticleEmitter(EffectType.regenerate, 25);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
            if (facingLeft) das[th].flipBitmap(false);
            // Only the first of the two missiles is shrunk to 0.6.
            das[th].setScale(0.6f, false);

            th = targetIndices[1];
            das[th] = new ParticleEmitter(EffectType.regenerate, 30);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
            if (facingLeft) das[th].flipBitmap(false);

        sendTrigger("_ANIMATION_SPELL");
        // 300 is shorter than the 700 the other attacks use, and only this attack sets blocked.
        timer = 300;
        blocked = true;
        return true;
    }

    /**
     * Projectile attack of up to seven effects launched from a point pushed range ahead of the
     * caster.
     */
    public boolean spawnVolley(ParticleEmitter[] das, AnimatedSprite[] sortedSprites) {
        animator.play(animator.projectileSound, 0.7f);
        started = true;

        // breathing becomes true if any row has a non-empty second column. Each row needs at least
        // two entries, and damageValues must be non-null.
        for (int i = 0; i < damageValues.length; i++) {
            if (!damageValues[i][1].equals(""))
                breathing = true;
        }
        // The shift is range converted by DensityUtil.toPx, subtracted when facing left and added
        // otherwise, so it always moves in the facing direction.
        if (facingLeft)
            casterPos.x -= DensityUtil.toPx(range);
        else
            casterPos.x += DensityUtil.toPx(range);

        // Seven entries, one per effect, although the seventh is used only in altLayout.
        targetIndices = new int[7];
        slotTimers = new int[17];

        if (!collectActiveSlots(das)) return false;
        if (!collectVisibleTargets(sortedSprites)) return false;
        layoutPopups(sortedSprites);
        copyIndexTable();

            // The first two effects are set to follow, and neither is mirrored for facingLeft.
            int th = targetIndices[0];
            das[th] = new ParticleEmitter(EffectType.fireBlueBurst, 45);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].setFollow(true, true);

            th = targetIndices[1];
            das[th] = new ParticleEmitter(EffectType.vortexBurst, 45);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].setFollow(true, true);

            th = targetIndices[2];
            das[th] = new ParticleEmitter(EffectType.astralSwirl, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            if (facingLeft) das[th].flipBitmap(false);

            th = targetIndices[3];
            das[th] = new ParticleEmitter(EffectType.astral, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            if (facingLeft) das[th].flipBitmap(false);

            // Effects five and six begin a burst at once and grow to 1.34 when boosted.
            th = targetIndices[4];
            das[th] = new ParticleEmitter(EffectType.astralSwirlLong, 90);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (facingLeft) das[th].flipBitmap(false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[5];
            das[th] = new ParticleEmitter(EffectType.twirlTeal, 15);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (facingLeft) das[th].flipBitmap(false);
            if (boosted) das[th].setScale(1.34f, false);

            // Without altLayout the seventh entry is set to -1, so it holds no das index and no
            // collision spark is made.
            if (altLayout) {
                th = targetIndices[6];
                das[th] = new ParticleEmitter(EffectType.collisionSpark, 15);
                das[th].setCount(th);
                das[th].setActive(false);
            } else
                targetIndices[6] = -1;

        sendTrigger("_ANIMATION_PROJECTILE");
        timer = 700;
        return true;
    }

    /**
     * Three-missile spell: a star and one energy effect on the left slot, and a second energy
     * effect on the right slot.
     */
    public boolean spawnTriple(ParticleEmitter[] das, AnimatedSprite[] sortedSprites) {
        animator.play(animator.soundSpell, 0.7f);
        int bc = 3;
        targetIndices = new int[bc];
        slotTimers = new int[17];

        if (!collectActiveSlots(das)) return false;
        if (!collectVisibleTargets(sortedSprites)) return false;
        layoutPopups(sortedSprites);
        copyIndexTable();

        leftSlot = 0;
        rightSlot = 0;

        // altLayout mirrors the sides: left 7 and right 0, instead of left 0 and right 7.
        if (altLayout) {
            leftSlot = 7;
            rightSlot = 0;
        } else
            rightSlot = 7;

            int th = targetIndices[0];
            das[th] = new ParticleEmitter(EffectType.astralStar, 20);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
            if (facingLeft) das[th].flipBitmap(false);

            th = targetIndices[1];
            das[th] = new ParticleEmitter(EffectType.astralEnergy, 100);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
            if (facingLeft) das[th].flipBitmap(false);

            th = targetIndices[2];
            das[th] = new ParticleEmitter(EffectType.astralEnergy, 100);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].moveTo(slotPositions[rightSlot].x, slotPositions[rightSlot].y, true, false);
            if (facingLeft) das[th].flipBitmap(false);

        sendTrigger("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

    /**
     * One glow starts at the slot chosen by effectsMoved, and a sticky glow is placed on target.
     */
    public boolean spawnPair(ParticleEmitter[] das, AnimatedSprite[] sortedSprites) {
        animator.play(animator.soundSpell, 0.7f);
        int bc = 2;
        targetIndices = new int[bc];
        slotTimers = new int[17];
        if (!collectActiveSlots(das)) return false;
        if (!collectVisibleTargets(sortedSprites)) return false;
        layoutPopups(sortedSprites);
        copyIndexTable();

            int th = targetIndices[0];
            das[th] = new ParticleEmitter(EffectType.pixelGlow, 150);
            das[th].setCount(th);
            // Unlike the other attacks, moveTo runs before setActive(false) and passes true as its
            // last argument.
            das[th].moveTo(slotPositions[effectsMoved].x, slotPositions[effectsMoved].y, true, true);
            das[th].setActive(false);

            th = targetIndices[1];
            das[th] = new ParticleEmitter(EffectType.pixelGlowSticky, 150);
            das[th].setCount(th);
            das[th].moveTo(target.x, target.y, true, true);
            das[th].setActive(false);

        sendTrigger("_ANIMATION_SPELL");
        timer = 700;
        return true;
    }

    /**
     * Ten fire effects: indices 0–4 are fireLow and indices 5–9 are fireShort with an immediate
     * burst. All ten are scaled to 1.34 when boosted.
     */
    public boolean spawnSwarm(ParticleEmitter[] das, AnimatedSprite[] sortedSprites) {
        animator.play(animator.soundSpell, 0.7f);
        int bc = 10;
        targetIndices = new int[bc];
        slotTimers = new int[17];

        if (!collectActiveSlots(das)) return false;

        if (!collectVisibleTargets(sortedSprites)) return false;

        layoutPopups(sortedSprites);
        copyIndexTable();

            int th = targetIndices[0];
            das[th] = new ParticleEmitter(EffectType.fireLow, 50);
            das[th].setCount(th);
            das[th].setActive(false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[1];
            das[th] = new ParticleEmitter(EffectType.fireLow, 50);
            das[th].setCount(th);
            das[th].setActive(false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[2];
            das[th] = new ParticleEmitter(EffectType.fireLow, 50);
            das[th].setCount(th);
            das[th].setActive(false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[3];
            das[th] = new ParticleEmitter(EffectType.fireLow, 50);
            das[th].setCount(th);
            das[th].setActive(false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[4];
            das[th] = new ParticleEmitter(EffectType.fireLow, 50);
            das[th].setCount(th);
            das[th].setActive(false);
            if (boosted) das[th].setScale(1.34f, false);

            // From here on, each missile calls startBurst(1, false), which the first five do not.
            th = targetIndices[5];
            das[th] = new ParticleEmitter(EffectType.fireShort, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[6];
            das[th] = new ParticleEmitter(EffectType.fireShort, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[7];
            das[th] = new ParticleEmitter(EffectType.fireShort, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[8];
            das[th] = new ParticleEmitter(EffectType.fireShort, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (boosted) das[th].setScale(1.34f, false);

            th = targetIndices[9];
            das[th] = new ParticleEmitter(EffectType.fireShort, 40);
            das[th].setCount(th);
            das[th].setActive(false);
            das[th].startBurst(1, false);
            if (boosted) das[th].setScale(1.34f, false);

        // The trigger is sent only after every das slot has been filled, so a failed collect step
        // never sends it.
        sendTrigger("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

}
