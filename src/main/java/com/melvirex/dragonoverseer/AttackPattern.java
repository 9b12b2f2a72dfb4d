/*
 * Drives a battle attack animation as three timer-driven state machines, one per attack style,
 * each called once per update with the shared missile and enemy arrays, the arena, the battle
 * state and an elapsed time. Each update method walks phaseFlags in order: it acts on the first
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
public class AttackPattern {

    int casterSlot;
    int attackIndex;
    int[] targetIndices;
    Bundle eventData;
    String[][] damageValues;
    /**
     * Held alongside eventData for messages posted through the handler.
     */
    Message pendingMessage;
    String[][] altDamageValues;
    String[][] bonusValues;
    int[] hitOrder;
    int frame = 0;
    String animName = "";
    String attackName = "Fireball";
    String skillName = "skill_breathoffire";
    PointF casterPos = new PointF(0.0F, 0.0F);
    PointF target = new PointF(0.0F, 0.0F);
    PointF[] slotPositions = new PointF[8];
    boolean facingLeft = false;
    boolean centered = false;
    /**
     * Volatile, so writes made on one thread are visible to other threads without locking.
     */
    private volatile boolean[] busy = new boolean[8];
    String outcome = "hit";
    String[] labels = new String[5];
    int[][] frameFlags = new int[8][2];
    boolean[] slotActive = new boolean[8];
    boolean boosted = false;
    float elapsed = 0.0F;
    /**
     * The constructor overwrites this with 3000, so the 2000 set here never survives construction.
     */
    float delayTimer = 2000.0F;
    float timer = 1500.0F;
    float delayTimer2 = 3000.0F;
    /**
     * Starts at -1.
     */
    float remaining = -1.0F;
    String animKind = "";
    String animId = "-1";
    Random random = new Random();
    int range = 70;
    /**
     * Rounds 32.4 to 32, the frame count passed to beginSnap in the third style.
     */
    int effectId = Math.round(32.4F);
    /**
     * Rounds to 41; burstFrames rounds to 24 and longFrames to 46.
     */
    int holdFrames = Math.round(40.800003F);
    int burstFrames = Math.round(24.0F);
    int longFrames = Math.round(45.600002F);
    int fadeFrames = 35;
    /**
     * A remaining-timer threshold: once timer falls below 400, the fade-out of every missile
     * starts one time.
     */
    int warnTime = 400;
    float moveSpeed2 = 1800.0F;
    float[] delays = new float[8];
    boolean charged = false;
    boolean[] phaseFlags = new boolean[20];
    boolean[] finishedFlags = new boolean[20];
    boolean casterDone = false;
    boolean soundEnabled = true;
    boolean singleUse = false;
    boolean paused = false;
    boolean looping = false;
    boolean counted = false;
    boolean countered = false;
    boolean showEffects = true;
    boolean blocked = false;
    boolean dodged = false;
    boolean finished = false;
    boolean needsCleanup = false;
    boolean charging = false;
    boolean secondary = false;
    boolean diagonal = false;
    /**
     * Volatile; in the shown code it is only ever set to true, never cleared.
     */
    volatile boolean warned = false;
    boolean animComplete = false;
    boolean started = false;
    /**
     * Every cell is set to -1 in the constructors except [0][0], which becomes 7.
     */
    int[][] hitCounts = new int[10][8];
    int frameCounter = 0;
    int attackCooldown = 0;
    int effectsMoved = 0;
    boolean altLayout = true;
    boolean useShield = false;
    boolean usePhysical = true;
    int[] slotOrder = new int[2];
    int[] slotTimers = new int[2];
    int[] altSlots = new int[2];
    int[] extraFlags = new int[2];
    int[] extraTimers = new int[2];
    int[] attackDamage = new int[2];
    int[] auxFlags = new int[2];
    int[] auxTimers = new int[2];
    /**
     * 7 is the last of the eight slots indexed by the length-8 arrays above.
     */
    int leadSlot = 7;
    int outcomeFlags = 0;
    Handler handler;
    SoundPlayer animator;
    SoundPlayer animB;
    SoundPlayer animC;
    int[] attackOrder;

    /**
     * Repeats the field defaults so that every state value is known after construction, and leaves
     * attackOrder null.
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
        this.delayTimer2 = 3000;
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

        this.phaseFlags = new boolean[20];
        this.finishedFlags = new boolean[20];
        this.started = false;

        // Reset the phase flags
        for (int i = 0; i < phaseFlags.length; i++) {
            phaseFlags[i] = false;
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
        this.delayTimer2 = 3000;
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

        this.phaseFlags = new boolean[20];
        this.finishedFlags = new boolean[20];
        this.started = false;

        this.attackOrder = AttackOrder;
        // Reset the phase flags
        for (int i = 0; i < phaseFlags.length; i++) {
            phaseFlags[i] = false;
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
    private void updateFirstPhase(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battleState, float timeStep) {
        layoutEffectTexts(enemies, arena, timeStep);

        if (!phaseFlags[0]) {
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
                phaseFlags[0] = true;
                return;
            }

        } else if (!phaseFlags[1]) {
            // Wait for delay timer
            if (timer < 0) {

                missiles[targetIndices[0]].finish();
                missiles[targetIndices[1]].setActive(true);
                timer = 4000;

                phaseFlags[1] = true;
                return;
            }
        } else if (!phaseFlags[2]) {
            if (timer < 0) {
                missiles[targetIndices[1]].finish();
                // Flags column 1 of all eight slots, not just the attacked one.
                for(int i = 0; i < frameFlags.length; i++){
                    frameFlags[i][1] = 1;
                }
                phaseFlags[2] = true;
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
    private void updateSecondPhase(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battleState, float deltaTime) {
        layoutEffectTexts(enemies, arena, deltaTime);

        if (!phaseFlags[0]) {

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

                battleState.beginSnap(missiles[targetIndices[0]], 0, 1, 25);
                // Each missile aims to land between slotPositions[0].y and 124 units below it,
                // which requires slotPositions[0] to be set.
                battleState.beginAtY(missiles[targetIndices[0]], slotPositions[0].y + random.nextInt(125));

                battleState.beginSnap(missiles[targetIndices[1]], 0, 1, 25);
                battleState.beginAtY(missiles[targetIndices[1]], slotPositions[0].y + random.nextInt(125));

                battleState.beginSnap(missiles[targetIndices[2]], 0, 1, 25);
                battleState.beginAtY(missiles[targetIndices[2]], slotPositions[0].y + random.nextInt(125));

                battleState.beginSnap(missiles[targetIndices[3]], 0, 1, 25);
                battleState.beginAtY(missiles[targetIndices[3]], slotPositions[0].y + random.nextInt(125));

                battleState.beginSnap(missiles[targetIndices[4]], 0, 1, 25);
                battleState.beginAtY(missiles[targetIndices[4]], slotPositions[0].y + random.nextInt(125));

                battleState.setAutoReverse(targetIndices[0], true);
                battleState.setAutoReverse(targetIndices[1], true);
                battleState.setAutoReverse(targetIndices[2], true);
                battleState.setAutoReverse(targetIndices[3], true);
                battleState.setAutoReverse(targetIndices[4], true);

                phaseFlags[0] = true;
                timer = 5000;
                return;
            }

        } else if (!phaseFlags[1]) {

            // Phase 1 has no early return, so timer keeps counting down from 5000 here and decides
            // whether a landed missile falls again.
            for(int i = 0; i < 5; i++){
                // Column 4 of slotFlags marks that missile i has landed.
                if(battleState.stepsDone[targetIndices[i]][4]){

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
                        battleState.beginAtY(missiles[targetIndices[i]], slotPositions[0].y + random.nextInt(125));
                    } else{
                        missiles[targetIndices[i]].finish();
                        battleState.stepsDone[targetIndices[i]][4] = false;
                    }
                }
            }

            // Moves on only when all five falling missiles are inactive. Until then the landing
            // loop keeps running even after timer is negative.
            if(!missiles[targetIndices[0]].isActive() && !missiles[targetIndices[1]].isActive() && !missiles[targetIndices[2]].isActive() && !missiles[targetIndices[3]].isActive() && !missiles[targetIndices[4]].isActive()) {
                phaseFlags[1] = true;
                // 300 is already below warnTime (400), so the fade starts on the first update of
                // the next phase.
                timer = 300;
            }

        } else if (!phaseFlags[2]) {

            if(timer < warnTime && !warned){
                warned = true;
                // Negative entries are skipped because they mark unused slots.
                for(int i = 0; i < targetIndices.length; i++){
                    if(targetIndices[i] > -1){
                        battleState.beginFade(missiles[targetIndices[i]], 0, 34);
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
    private void updateThirdPhase(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battleState, float deltaTime) {
        layoutEffectTexts(enemies, arena, deltaTime);

        // Update target slot
        placeTarget(battleState, missiles[targetIndices[0]].getCount());
        // Runs on every update, before any phase check, so it keeps up with the counts of both
        // missiles.
        placeTarget(battleState, missiles[targetIndices[1]].getCount());

        if (!phaseFlags[0]) {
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

                battleState.beginSnap(missiles[targetIndices[0]], 1, 0, effectId);
                battleState.beginSnap(missiles[targetIndices[1]], 1, 0, effectId);

                if (centered) {
                    // screenWidth / 2 is integer division. For example, a width of 801 gives 400,
                    // plus -40 gives 360.
                    battleState.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + offsetX);
                    battleState.beginAtX(missiles[targetIndices[1]], StartScreen.screenWidth / 2 + offsetX);
                } else {
                    battleState.beginAtX(missiles[targetIndices[0]], target.x);
                    battleState.beginAtX(missiles[targetIndices[1]], target.x);
                }

                phaseFlags[0] = true;
                return;
            }

        } else if (!phaseFlags[1]) {
            // Waits until missile 0's slot is no longer busy, meaning its move has ended. This
            // phase always returns, so timer is untouched while waiting.
            if (!battleState.running[targetIndices[0]]) {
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
                    phaseFlags[2] = true;
                }

                phaseFlags[1] = true;
            }
            return;

        } else if (!phaseFlags[2]) {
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
                    battleState.beginAtX(missiles[targetIndices[0]], target.x);
                    battleState.beginAtX(missiles[targetIndices[1]], target.x);

                    phaseFlags[2] = true;
                } else {

                    missiles[targetIndices[0]].finish();
                    missiles[targetIndices[1]].finish();

                    // Set before the fade so the later warnTime fade cannot start a second one.
                    warned = true;
                    for(int i = 0; i < targetIndices.length; i++){
                        if(targetIndices[i] > -1){
                            battleState.beginFade(missiles[targetIndices[i]], 0, 70);
                        }
                    }

                    finishAnimation();
                }
            } else {
                delayTimer -= deltaTime;
            }
            return;

        } else if (!phaseFlags[3]) {
            // Again waits for missile 0 to stop, this time at the target.
            if (!battleState.running[targetIndices[0]]) {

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
                    // Sends the missiles on past the target by twice the caster-to-target
                    // distance. For example, a caster x of 100 and a target x of 400 give 600.
                    battleState.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                    battleState.beginAtX(missiles[targetIndices[1]], (target.x - casterPos.x) * 2);
                } else if (outcome.contains("miss")) {
                    battleState.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                    battleState.beginAtX(missiles[targetIndices[1]], (target.x - casterPos.x) * 2);
                }

                // Every outcome waits 1500 before the next phase.
                timer = 1500;
                phaseFlags[3] = true;
            }
            return;

        } else if (!phaseFlags[4]) {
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
                phaseFlags[4] = true;
                return;
            }

        } else if (!phaseFlags[5]) {
            // With timer reset to 1500, the fade starts once 400 remain, which is about 1100 units
            // into this phase.
            if(timer < warnTime && !warned){
                warned = true;
                for(int i = 0; i < targetIndices.length; i++){
                    if(targetIndices[i] > -1){
                        battleState.beginFade(missiles[targetIndices[i]], 0, 34);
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

}
