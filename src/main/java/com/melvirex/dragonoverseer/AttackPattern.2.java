/*
 * Drives the dragon's attack animations as step machines that run once per frame. Each private run
 * method gets the projectile and enemy arrays, the arena, the battle state and the elapsed time,
 * and moves through numbered steps recorded in stepDone. Because of the else-if chains, only the
 * first pending step acts in a call. That step either waits for timer or delayTimer to drop below
 * zero, or polls ba.running until the lead projectile's move has ended. All methods share the
 * instance fields, so stepDone and warned must start false, and timer and delayTimer must be set
 * before a sequence can run from its first step.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;

// Runs the timed steps of the attack animations
public class AttackPattern {
    /**
     * Maps each role in a sequence to an index into the projectiles array. Entries of -1 or lower
     * mark unused roles and are skipped by the fade and hide loops. Roles that are addressed
     * directly, such as 0 to 10, must hold real indices.
     */
    int[] targetIndices;
    /**
     * Rows are slots. Column 0 is parsed with Float.valueOf as the health amount and column 1 as
     * the mana amount in runQuadPhase. An empty string in column 0 marks a slot with no value.
     */
    String damageValues[][];
    String skillName = "skill_breathoffire";
    /**
     * Both points start at the origin. casterPos is where travelling projectiles are placed before
     * they move, and target.x is where they are sent.
     */
    PointF casterPos = new PointF(0,0), target = new PointF(0,0);
    /**
     * The array elements start null, so every slot that is read (leftSlot in runRoarPhase, the
     * chosen index in runSpreadPhase) must be filled before those methods run.
     */
    PointF slotPositions[] = new PointF[8];
    /**
     * facingLeft flips the mid-screen offset from -40 to +40. centered makes moving projectiles
     * stop at mid-screen first, and charged then decides whether they go on to target.x.
     */
    boolean facingLeft = false, centered = false;
    /**
     * Matched by substring, and "hit" is tested before "dodged" and "miss", so any text containing
     * "hit" is handled as a hit. Text that matches none of them leaves the projectiles where they
     * stopped.
     */
    String outcome = "hit";
    /**
     * Only column 1 of each row is written, and always with 1. runTailPhase and runQuadPhase write
     * rows 0 and 7 directly, so at least eight rows are needed there.
     */
    int[][] frameFlags;
    /**
     * Both are lowered by deltaTimeSeconds on each call and tested for going below zero.
     * delayTimer only governs the pause at mid-screen in the centered paths.
     */
    float delayTimer, timer;
    int effectId, effectDuration, effectDelay, effectCount, effectStep, warnTime;
    float moveSpeed;
    float[] effectValues;
    boolean charged;
    boolean stepDone[];
    boolean[] stepFlags;
    boolean paused, active, blocked;
    /**
     * Set when the fades start. The warnTime tests check it so the fade loop runs only once, even
     * though the timer condition stays true on later frames.
     */
    volatile boolean warned;
    /**
     * hitCounts[0][0] must be 0 for the single-hit sequences to send their health update.
     */
    int hitCounts[][];
    boolean altLayout;
    int slotOrder[];
    int auxTimers[];
    /**
     * Index into slotPositions where runRoarPhase places its three projectiles.
     */
    int leftSlot;
    SoundPlayer animator, auxAnimator, centerAnimator;

    /**
     * Two timed steps. Once timer is below zero, the charge effect plays and the first projectile
     * shows. After 3000 more, every used projectile fades, all frame flags are set and the
     * animation finishes. The test comes before the subtraction, so with timer at 100 and 16 per
     * frame, the timer reaches -12 on the seventh call and the charge fires on the eighth.
     */
    private void runBreathOfFire(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        if (!stepDone[0]) {
            if (timer < 0) {
                animator.play(animator.chargeEffect, 0.7f);
                projectiles[targetIndices[0]].setVisible(true);
                // The wait for step 1 starts on the next call, because the else-if keeps step 1
                // from being tested in this one.
                timer = 3000;
                stepDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[1]) {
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
                stepDone[1] = true;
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
    private void dropFirstTarget(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        if (!stepDone[0]) {
            projectiles[targetIndices[0]].setVisible(true);
            stepDone[0] = true;
        }
    }

    /**
     * Step 0 runs at once, and the step 1 test is a plain if rather than an else-if, so both act
     * on the first call. timer is set to 1500 and then already lowered by that call's
     * deltaTimeSeconds.
     */
    private void runHitSequence(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        if (!stepDone[0]) {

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
            stepDone[0] = true;
            timer = 1500;
        }
        if (!stepDone[1]) {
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
    private void runClawPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        if (!stepDone[0]) {
            if (timer < 0) {
                animator.play(animator.clawEffect, 0.7f);
                projectiles[targetIndices[0]].setVisible(true);
                projectiles[targetIndices[7]].setVisible(true);
                timer = 3000;
                stepDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[1]) {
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
                stepDone[1] = true;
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
    private void runTailPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        // Called on every frame with the lead projectile's current slot, before any step runs.
        placeTarget(ba, projectiles[targetIndices[0]].getCount());
        if (!stepDone[0]) {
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
                stepDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[1]) {
            // Nothing counts down here. The step waits until ba.running for the lead projectile's
            // index shows that the move started in step 0 has ended.
            if(!ba.running[targetIndices[0]]) {
                if(centered) {
                    if(altLayout) { centerAnimator.play(centerAnimator.chargeSound, 0.7f); }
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
                    stepDone[2] = true;
                }
                stepDone[1] = true;
            }
        }
        else if (!stepDone[2]) { //Only reached when centered
            if (delayTimer < 0) {
                centerAnimator.play(centerAnimator.chargeSound, 0);

                projectiles[targetIndices[1]].finish();
                if(altLayout) { projectiles[targetIndices[3]].finish(); }

                // When charged, the lead projectile is sent on from mid-screen to target.x and
                // step 3 waits for it. Otherwise the sequence ends here with no fade, outcome
                // handling or hurt trigger.
                if(charged) {
                    ba.beginAtX(projectiles[targetIndices[0]], target.x);
                    stepDone[2] = true;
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
        else if (!stepDone[3]) {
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
                        // With casterPos.x 100 and target.x 400, the destination is (400 - 100) *
                        // 2 = 600, which is beyond the target in that case. The dodged and miss
                        // branches compute the same value.
                        float offsetX = Float.valueOf((target.x - casterPos.x) * 2);
                        ba.beginAtX(projectiles[targetIndices[0]], offsetX);
                    }
                    else if (outcome.contains("miss")) {
                        float offsetX = Float.valueOf((target.x - casterPos.x) * 2);
                        ba.beginAtX(projectiles[targetIndices[0]], offsetX);
                    }
                }

                // A hit waits 1500 before the final step; a dodge or miss waits 3200.
                timer = 1500;
                if (!outcome.contains("hit")) {
                    timer = 3200;
                }
                stepDone[3] = true;
            }
        }
        else if (!stepDone[4]) {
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
    private void dropSecondTarget(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        if (!stepDone[0]) {
            projectiles[targetIndices[0]].setVisible(true);
            stepDone[0] = true;
        }
    }

    /**
     * Same flow as runHitSequence, except the damage is negated before it is sent, so "25" sends
     * -25.0.
     */
    private void runHitSequenceAlt(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        if (!stepDone[0]) {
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
            stepDone[0] = true;
            timer = 1500;
        }
        if (!stepDone[1]) {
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
    private void runRoarPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        if (!stepDone[0]) {
            if (timer < 0) {
                projectiles[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                projectiles[targetIndices[2]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                projectiles[targetIndices[1]].setVisible(true);
                projectiles[targetIndices[2]].setVisible(true);
                timer = 2000;
                stepDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[1]) {
            if (timer < 0) {
                projectiles[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                projectiles[targetIndices[0]].setVisible(true);
                stepDone[1] = true;
                timer = 6000;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[2]) {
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
                stepDone[2] = true;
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
    private void runQuadPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        placeTarget(ba, projectiles[targetIndices[0]].getCount());
        placeTarget(ba, projectiles[targetIndices[1]].getCount());
        placeTarget(ba, projectiles[targetIndices[2]].getCount());
        placeTarget(ba, projectiles[targetIndices[3]].getCount());
        if (!stepDone[0]) {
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
                stepDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[1]) {
            // The step waits on role 0 alone, because all four moves were started together in step
            // 0.
            if(!ba.running[targetIndices[0]]) {
                if(centered) {
                    if(altLayout) { centerAnimator.play(centerAnimator.chargeSound, 0.7f); }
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
                    stepDone[2] = true;
                }
                stepDone[1] = true;
            }
        }
        else if (!stepDone[2]) {
            if (delayTimer < 0) {
                centerAnimator.play(centerAnimator.chargeSound, 0);

                projectiles[targetIndices[4]].finish();
                projectiles[targetIndices[5]].finish();
                if(altLayout) { projectiles[targetIndices[10]].finish(); }

                if(charged) {
                    ba.beginAtX(projectiles[targetIndices[0]], target.x);
                    ba.beginAtX(projectiles[targetIndices[1]], target.x);
                    ba.beginAtX(projectiles[targetIndices[2]], target.x);
                    ba.beginAtX(projectiles[targetIndices[3]], target.x);
                    stepDone[2] = true;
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
        else if (!stepDone[3]) {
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
                        // Each role is sent to (target.x - casterPos.x) * 2, for example 600 for
                        // 100 and 400.
                        ba.beginAtX(projectiles[targetIndices[0]], Float.valueOf((target.x - casterPos.x) * 2));
                        ba.beginAtX(projectiles[targetIndices[1]], Float.valueOf((target.x - casterPos.x) * 2));
                        ba.beginAtX(projectiles[targetIndices[2]], Float.valueOf((target.x - casterPos.x) * 2));
                        ba.beginAtX(projectiles[targetIndices[3]], Float.valueOf((target.x - casterPos.x) * 2));
                    }
                    else if (outcome.contains("miss")) {
                        ba.beginAtX(projectiles[targetIndices[0]], Float.valueOf((target.x - casterPos.x) * 2));
                        ba.beginAtX(projectiles[targetIndices[1]], Float.valueOf((target.x - casterPos.x) * 2));
                        ba.beginAtX(projectiles[targetIndices[2]], Float.valueOf((target.x - casterPos.x) * 2));
                        ba.beginAtX(projectiles[targetIndices[3]], Float.valueOf((target.x - casterPos.x) * 2));
                    }
                }

                // After the outcome is applied, step 4 waits 3000 whatever the outcome was.
                timer = 3000;
                stepDone[3] = true;
            }
        }
        else if (!stepDone[4]) {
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
                stepDone[4] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if (!stepDone[5]) {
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
    private void runSpreadPhase(ParticleEmitter[] projectiles, AnimatedSprite[] enemies, SpriteAnimator2 context, EmitterAnimator ba, float deltaTimeSeconds) {
        layoutEffectTexts(enemies, context, deltaTimeSeconds);
        if(!stepDone[0]) {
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
                stepDone[0] = true;
            }
            else {
                timer -= deltaTimeSeconds;
            }
        }
        else if(!stepDone[1]) {
            if(timer < 0) {
                for (int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i][1] = 1;
                }

                // All five projectiles are stopped and faded, and finishAnimation is called on the
                // same frame, so no later step waits for the fade.
                stepDone[1] = true;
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
}
