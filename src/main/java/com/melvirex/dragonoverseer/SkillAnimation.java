/*
 * Runs skill effect animations as staged state machines over a shared array of particle emitters.
 * Each step method is called once per frame with the elapsed dt. It uses entries of phaseDone as stage
 * markers, timer and delayTimer as countdowns in the same units as dt, and targetIndices to pick
 * which emitter plays each role. A typical run waits, launches projectiles from the caster,
 * optionally shows a charge effect at screen centre, then travels on to the target or fades early.
 * Once there, it resolves outcome into hit, dodged or miss, holds, fades, deactivates its emitters
 * and calls finishAnimation.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import java.util.Random;

public abstract class SkillAnimation extends SkillAnimator {
    /**
     * Every cell is set to -1 in the constructors except [0][0], which becomes 7.
     *
     * hitCounts[0][0] must be 0 for the single-hit sequences to send their health update.
     *
     * Only [0][0] is read, by the spit move, which applies damage only while it is 0.
     *
     * Row 0, column 0 holds the slot index of the first target, which startSkillEffect uses to
     * place target.
     *
     * stepWait applies its health update only when hitCounts[0][0] is zero.
     */
    int[][] hitCounts = new int[10][8];
    /**
     * Sent through sendTrigger at the moment a hit lands in each multi-stage step method, and once
     * more after the second hold in stepDoubleStrike.
     */
    private static final String ANIM_HURT_TRIGGER = "_ANIMATION_HURT";
    float xOffset;
    int[] mentalIndices;

    /**
     * Two projectiles (roles 0 and 1) move together; roles 2 and 3 are the charge effect, role 6
     * is the extra charge emitter with altLayout, and roles 4 and 5 are the hit burst. Unlike the
     * other steps, the hurt trigger and sendFrozen fire only after a second hold of 1500, and a
     * true phaseDone[5] stops all progress.
     */
    void stepDoubleStrike(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator animator, float dt) {
        // Text layout and hit counts are refreshed on every frame, whatever the stage.
        layoutEffectTexts(sprites, spriteAnimator, dt);
        placeTarget(animator,emitters[targetIndices[0]].getCount());
        placeTarget(animator,emitters[targetIndices[1]].getCount());
        if (!phaseDone[0])
        {
            // Until the countdown goes negative, each call only decrements timer; the else-if
            // chain means no later stage runs in that frame.
            if (timer < 0) {
                emitters[targetIndices[0]].setActive(true);
                emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                emitters[targetIndices[1]].setActive(true);
                emitters[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);
                // The launch point sits 40 left of centre, or 40 right when facing left. With a
                // screenWidth of 1080 the goal x is 500 facing right and 580 facing left.
                float playOffset = -40f;
                if (facingLeft) {
                    playOffset *= -1f;
                }
                animator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                animator.beginSnap(emitters[targetIndices[1]], 1, 0, effectId);
                if (centered) {
                    // don't use board target position
                    animator.beginAtX(emitters[targetIndices[0]], (StartScreen.screenWidth/2) + playOffset);
                    animator.beginAtX(emitters[targetIndices[1]], (StartScreen.screenWidth/2) + playOffset);
                }
                else {
                    // use board target position
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                    animator.beginAtX(emitters[targetIndices[1]], target.x);
                }
                phaseDone[0] = true;
                return;
            }
            else {
                timer -= dt;
            }
        }
        else if (!phaseDone[1]) {
            // Only projectile 0's motion is polled; projectile 1 got the same goal, so it is
            // treated as arriving together.
            if (!animator.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7f);
                    }
                    // The charge emitters are placed at horizontal centre, at the height the
                    // projectile currently has.
                    emitters[targetIndices[2]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[2]].setActive(true);
                    emitters[targetIndices[3]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[3]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[6]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[6]].setActive(true);
                    }
                }
                else
                    phaseDone[2] = true;
                phaseDone[1] = true;
            }
            return;
        }
        else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                // Playing the charge sound at 0.0 volume silences it as the charge ends.
                animC.play(animC.chargeSound, 0.0f);
                emitters[targetIndices[2]].finish();
                emitters[targetIndices[3]].finish();
                if (altLayout) {
                    emitters[targetIndices[6]].finish();
                }
                // The charged path sends both projectiles on to the target and returns; stage 3
                // then waits for their arrival.
                if (charged) {
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                    animator.beginAtX(emitters[targetIndices[1]], target.x);
                    phaseDone[2] = true;
                    return;
                }
                // not charged: skip straight to the fade-out
                phaseDone[2] = true;
                phaseDone[3] = true;
                phaseDone[4] = true;

                timer = 700;
                warned = true;

                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        animator.beginFade(emitters[targetIndices[i]], 0, 70);
                    }
                }

                emitters[targetIndices[0]].finish();
                emitters[targetIndices[1]].finish();
            }
            else {
                delayTimer -= dt;
                return;
            }
        }
        else {
            if (!phaseDone[3]) {
                if (!animator.running[targetIndices[0]]) {
                    // A hit starts burst emitters 4 and 5 where projectile 0 is. Dodged and miss
                    // send both projectiles to x = target.x + (target.x - casterPos.x); for example, a
                    // caster at 100 and a target at 400 give 700.
                    if (outcome.contains("hit")) {
                        this.animator.play(this.animator.burstSound, 0.7f);
                        emitters[targetIndices[4]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[4]].setActive(true);
                        emitters[targetIndices[5]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[5]].setActive(true);
                    }
                    else if (outcome.contains("dodged")) {
                        animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                        animator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
                    }
                    else if (outcome.contains("miss")) {
                        animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                        animator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
                    }
                    // Hold of 1500 before the hurt effects are sent in the next stage.
                    timer = 1500;
                    phaseDone[3] = true;
                }
                return;
            }
            else if (!phaseDone[4]) {
                if (timer < 0) {
                    // The projectiles are finished and the hurt signals sent only on a hit.
                    // frameFlags are set for every outcome before the 1500 fade stage begins.
                    if (outcome.contains("hit")) {
                        emitters[targetIndices[0]].finish();
                        emitters[targetIndices[1]].finish();
                        sendTrigger(ANIM_HURT_TRIGGER);
                        sendFrozen();
                    }
                    frameFlags[0][1] = 1;
                    frameFlags[7][1] = 1;
                    timer = 1500;
                    phaseDone[4] = true;
                }
                else {
                    timer -= dt;
                    return;
                }
            }
            else if (phaseDone[5]) {
                return;
            }
            else {
                // fade out every emitter in use
                if (timer < warnTime && !warned) {
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            animator.beginFade(emitters[targetIndices[i]], 0, 34);
                        }
                    }
                }
                // Every emitter with a valid slot is deactivated before finishAnimation, including
                // roles that were never activated.
                if (timer < 0) {
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitters[targetIndices[i]].setActive(false);
                        }
                    }
                    finishAnimation();
                }
                else {
                    timer -= dt;
                }
            }
        }
    }

    /**
     * Same launch and charge flow as stepDoubleStrike, but role 5 is the extra charge emitter and
     * role 4 is the only impact emitter. All hit effects fire on arrival, followed by a 3000 hold,
     * and a true phaseDone[4] stops progress.
     */
    void stepDoubleStrikeAlt(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator animator, float dt) {
        layoutEffectTexts(sprites, spriteAnimator, dt);
        placeTarget(animator,emitters[targetIndices[0]].getCount());
        placeTarget(animator,emitters[targetIndices[1]].getCount());
        if (!phaseDone[0])
        {
            if (timer < 0) {
                emitters[targetIndices[0]].setActive(true);
                emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                emitters[targetIndices[1]].setActive(true);
                emitters[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);
                float playOffset = -40f;
                if (facingLeft) {
                    playOffset *= -1f;
                }
                animator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                animator.beginSnap(emitters[targetIndices[1]], 1, 0, effectId);
                if (centered) {
                    // don't use board target position
                    animator.beginAtX(emitters[targetIndices[0]], (StartScreen.screenWidth/2) + playOffset);
                    animator.beginAtX(emitters[targetIndices[1]], (StartScreen.screenWidth/2) + playOffset);
                }
                else {
                    // use board target position
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                    animator.beginAtX(emitters[targetIndices[1]], target.x);
                }
                phaseDone[0] = true;
                return;
            }
            else {
                timer -= dt;
            }
        }
        else if (!phaseDone[1]) {
            if (!animator.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7f);
                    }
                    emitters[targetIndices[2]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[2]].setActive(true);
                    emitters[targetIndices[3]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[3]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[5]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[5]].setActive(true);
                    }
                }
                else
                    phaseDone[2] = true;
                phaseDone[1] = true;
            }
            return;
        }
        else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                // Unlike stepDoubleStrike, the uncharged path here leaves the projectile emitters
                // running; they are only faded and then deactivated when the 700 countdown
                // expires.
                animC.play(animC.chargeSound, 0.0f);
                emitters[targetIndices[2]].finish();
                emitters[targetIndices[3]].finish();
                if (altLayout) {
                    emitters[targetIndices[5]].finish();
                }
                if (charged) {
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                    animator.beginAtX(emitters[targetIndices[1]], target.x);
                    phaseDone[2] = true;
                    return;
                }
                // not charged: skip straight to the fade-out
                phaseDone[2] = true;
                phaseDone[3] = true;

                // phaseDone[4] stays false here, so the next call falls into the fade branch with
                // warned already true.
                timer = 700;
                warned = true;

                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        animator.beginFade(emitters[targetIndices[i]], 0, 70);
                    }
                }
            }
            else {
                delayTimer -= dt;
                return;
            }
        }
        else {
            if (!phaseDone[3]) {
                if (!animator.running[targetIndices[0]]) {
                    // frameFlags are set on arrival for every outcome, before the outcome is
                    // checked.
                    frameFlags[0][1] = 1;
                    frameFlags[7][1] = 1;
                    if (outcome.contains("hit")) {
                        this.animator.play(this.animator.impactSound, 0.7f);
                        emitters[targetIndices[0]].finish();
                        emitters[targetIndices[1]].finish();
                        emitters[targetIndices[4]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[4]].setActive(true);
                        if (!altLayout) {
                            // Damage is sent as a negated health update; for example, "30"
                            // becomes -30.
                            sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1f);
                        }
                        sendTrigger(ANIM_HURT_TRIGGER);
                    } else
                    if (outcome.contains("dodged")) {
                        animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                        animator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
                    } else
                    if (outcome.contains("miss")) {
                        animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                        animator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
                    }
                    // A single 3000 hold covers every outcome before the fade and deactivation.
                    timer = 3000;
                    phaseDone[3] = true;
                }
                return;
            }
            else if (phaseDone[4]) {
                return;
            }
            else {
                // fade out every emitter in use
                if (timer < warnTime && !warned) {
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            animator.beginFade(emitters[targetIndices[i]], 0, 34);
                        }
                    }
                }
                if (timer < 0) {
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitters[targetIndices[i]].setActive(false);
                        }
                    }
                    finishAnimation();
                }
                else {
                    timer -= dt;
                }
            }
        }
    }

    /**
     * Role 0 is the main projectile and roles 1 to 3 are satellites anchored beside the
     * destination. Roles 4 and 5 are the charge effect, role 8 is the extra charge emitter with
     * altLayout, and roles 6 and 7 are the impact effect on a hit. Only role 0's motion gates the
     * stage changes.
     */
    void stepMultiTarget(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator animator, float dt) {
        layoutEffectTexts(sprites, spriteAnimator, dt);
        placeTarget(animator,emitters[targetIndices[0]].getCount());
        if (!phaseDone[0])
        {
            if (timer < 0) {
                emitters[targetIndices[0]].setActive(true);
                emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                // The satellites start at the caster and are anchored toPx(25) beyond the
                // destination on the facing side, with a destination area height of 1000.
                for (int i = 1; i <= 3; i++) {
                    emitters[targetIndices[i]].setActive(true);
                    emitters[targetIndices[i]].moveTo(casterPos.x, casterPos.y, true, false);
                    if (centered) {
                        if (facingLeft) {
                            // When facing left the anchor sits left of centre: for a centre of
                            // 540, it is 540 minus the toPx(25) value.
                            emitters[targetIndices[i]].setAnchorXY((StartScreen.screenWidth / 2) - DensityUtil.toPx(25), (int) casterPos.y);
                        }
                        else {
                            emitters[targetIndices[i]].setAnchorXY((StartScreen.screenWidth / 2) + DensityUtil.toPx(25), (int) casterPos.y);
                        }
                        emitters[targetIndices[i]].setDestinationAreaY(1000);
                    }
                    else {
                        if (facingLeft) {
                            emitters[targetIndices[i]].setAnchorXY(((int) target.x) - DensityUtil.toPx(25), (int) casterPos.y);
                        }
                        else {
                            emitters[targetIndices[i]].setAnchorXY(((int) target.x) + DensityUtil.toPx(25), (int) casterPos.y);
                        }
                        emitters[targetIndices[i]].setDestinationAreaY(1000);
                    }
                }
                float playOffset = -40f;
                if (facingLeft) {
                    playOffset *= -1f;
                }
                animator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                if (centered) {
                    // Only the main projectile is sent to the -40 offset point; the satellites
                    // keep the anchors set above.
                    animator.beginAtX(emitters[targetIndices[0]], (StartScreen.screenWidth / 2) + playOffset);
                }
                else {
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                }
                phaseDone[0] = true;
                return;
            }
            else {
                timer -= dt;
            }
        }
        else if (!phaseDone[1]) {
            if (!animator.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7f);
                    }
                    emitters[targetIndices[4]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[4]].setActive(true);
                    emitters[targetIndices[5]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[5]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[8]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[8]].setActive(true);
                    }
                }
                else
                    phaseDone[2] = true;
                phaseDone[1] = true;
            }
            return;
        }
        else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0.0f);
                emitters[targetIndices[4]].finish();
                emitters[targetIndices[5]].finish();
                if (altLayout) {
                    emitters[targetIndices[8]].finish();
                }
                if (charged) {
                    // On resuming, the satellites are moved to anchors beside target.x rather than
                    // beside screen centre.
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                    for (int i = 1; i <= 3; i++) {
                        if (facingLeft) {
                            emitters[targetIndices[i]].setAnchorAt(((int) target.x) - DensityUtil.toPx(25), (int) casterPos.y, true);
                            emitters[targetIndices[i]].setDestinationAreaY(1000);
                        }
                        else {
                            emitters[targetIndices[i]].setAnchorAt(((int) target.x) + DensityUtil.toPx(25), (int) casterPos.y, true);
                            emitters[targetIndices[i]].setDestinationAreaY(1000);
                        }
                    }
                    phaseDone[2] = true;
                    return;
                }
                // The uncharged path ends the run at once, with no fade stage: the projectile and
                // satellites are finished and finishAnimation is called.
                emitters[targetIndices[0]].finish();
                for (int i = 1; i <= 3; i++) {
                    emitters[targetIndices[i]].finish();
                }
                finishAnimation();
            }
            else {
                delayTimer -= dt;
                return;
            }
        }
        else {
            if (!phaseDone[3]) {
                if (!animator.running[targetIndices[0]]) {
                    frameFlags[0][1] = 1;
                    frameFlags[7][1] = 1;
                    // A hit finishes the projectile and satellites, starts impact roles 6 and 7 at
                    // role 0's position, and sends a negated health update unless altLayout is
                    // set.
                    if (outcome.contains("hit")) {
                        this.animator.play(this.animator.impactSound, 0.7f);
                        emitters[targetIndices[0]].finish();
                        for (int i = 1; i <= 3; i++) {
                            emitters[targetIndices[i]].finish();
                        }
                        emitters[targetIndices[6]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[6]].setActive(true);
                        emitters[targetIndices[7]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[7]].setActive(true);
                        if (!altLayout) {
                            sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1f);
                        }
                        sendTrigger(ANIM_HURT_TRIGGER);
                    }
                    else if (outcome.contains("dodged") || outcome.contains("miss")) {
                        animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                        for (int i = 1; i <= 3; i++) {
                            if (facingLeft) {
                                emitters[targetIndices[i]].setAnchorAt((int) (target.x + (target.x - casterPos.x)), (int) casterPos.y, true);
                                emitters[targetIndices[i]].setDestinationAreaY(1000);
                            }
                            else {
                                emitters[targetIndices[i]].setAnchorAt((int) (target.x + (target.x - casterPos.x)), (int) casterPos.y, true);
                                emitters[targetIndices[i]].setDestinationAreaY(1000);
                            }
                        }
                    }
                    // Hold of 3500 before deactivation; the fade starts when it drops below
                    // warnTime.
                    timer = 3500;
                    phaseDone[3] = true;
                }
                return;
            }
            else if (phaseDone[4]) {
                return;
            }
            else {
                // fade out every emitter in use
                if (timer < warnTime && !warned) {
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            animator.beginFade(emitters[targetIndices[i]], 0, 34);
                        }
                    }
                }
                if (timer < 0) {
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitters[targetIndices[i]].setActive(false);
                        }
                    }
                    finishAnimation();
                }
                else {
                    timer -= dt;
                }
            }
        }
    }

    /**
     * One projectile (role 0), one charge emitter (role 1, plus role 3 with altLayout) and one
     * impact emitter (role 2). The arrival stage sets a shorter hold for a hit than for dodged or
     * miss, and a true phaseDone[4] stops progress.
     */
    void stepSingleTarget(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator animator, float dt) {
        layoutEffectTexts(sprites, spriteAnimator, dt);
        placeTarget(animator,emitters[targetIndices[0]].getCount());
        if (!phaseDone[0])
        {
            if (timer < 0) {

                emitters[targetIndices[0]].setActive(true);
                emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                float playOffset = -40f;
                if (facingLeft) {
                    playOffset *= -1f;
                }
                animator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                if (centered) {
                    animator.beginAtX(emitters[targetIndices[0]], (StartScreen.screenWidth / 2) + playOffset);
                }
                else {
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                }
                phaseDone[0] = true;
                return;
            }
            else {
                timer -= dt;
            }
        }
        else if (!phaseDone[1]) {
            if (!animator.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) {
                        animC.play(animC.chargeSound, 0.7f);
                    }
                    emitters[targetIndices[1]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[1]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[3]].moveTo(StartScreen.screenWidth/2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[3]].setActive(true);
                    }
                }
                else
                    phaseDone[2] = true;
                phaseDone[1] = true;
            }
            return;
        }
        else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0.0f);
                // The charge emitters are finished whether or not the projectile continues.
                emitters[targetIndices[1]].finish();
                if (altLayout) {
                    emitters[targetIndices[3]].finish();
                }
                if (charged) {
                    animator.beginAtX(emitters[targetIndices[0]], target.x);
                    phaseDone[2] = true;
                    return;
                }
                // not charged: skip straight to the fade-out
                emitters[targetIndices[0]].finish();
                phaseDone[2] = true;
                phaseDone[3] = true;

                timer = 700;
                warned = true;

                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        animator.beginFade(emitters[targetIndices[i]], 0, 70);
                    }
                }
            }
            else {
                delayTimer -= dt;
                return;
            }
        }
        else if (!phaseDone[3]) {
            if (!animator.running[targetIndices[0]]) {
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                if (outcome.contains("hit")) {
                    // A hit plays the strike sound, swaps the projectile for the impact emitter at
                    // its position, and sends a negated health update unless altLayout is set.
                    this.animator.play(this.animator.strikeSound, 0.7f);
                    emitters[targetIndices[0]].finish();
                    emitters[targetIndices[2]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[2]].setActive(true);
                    if (!altLayout) {
                        sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1f);
                    }
                    sendTrigger(ANIM_HURT_TRIGGER);
                }
                else if (outcome.contains("dodged")) {
                    animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                }
                else if (outcome.contains("miss")) {
                    animator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                }
                timer = 1500;
                // A hit holds for 1500 and any other outcome for 3200, which leaves time for the
                // projectile to travel past the target before it fades.
                if (!outcome.contains("hit"))
                    timer = 3200;
                phaseDone[3] = true;
            }
            return;
        }
        else if (phaseDone[4]) {
            return;
        }
        else {
            // fade out every emitter in use
            if (timer < warnTime && !warned) {
                // Fade requests skip slots marked -1; warned ensures they are sent only once per
                // run.
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        animator.beginFade(emitters[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitters[targetIndices[i]].setActive(false);
                    }
                }
                finishAnimation();
            }
            else {
                timer -= dt;
            }
        }
    }

    /**
     * Activates the role 0 emitter on the first call only; it never advances phaseDone[1] or calls
     * finishAnimation.
     */
    void stepStart(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator animator, float dt) {
        if (!phaseDone[0]) {
            emitters[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Shows a single emitter for a 1500 countdown, fading it once timer passes warnTime, then
     * deactivates it and calls finishAnimation. The first call also does the one-time setup.
     */
    void stepWait(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator animator, float dt) {
        layoutEffectTexts(sprites, spriteAnimator, dt);
        if (!phaseDone[0]) {
            // Column 1 of every frameFlags row is set, not just rows 0 and 7, so every row needs
            // at least two entries.
            for (int i = 0; i < frameFlags.length; i++) {
                frameFlags[i][1] = 1;
            }
            emitters[targetIndices[0]].setActive(true);
            if (outcome.contains("hit")) {
                // The health update is applied only when no hits have been counted yet and the
                // damage string is non-empty; an empty string would make Float.valueOf throw.
                if (hitCounts[0][0] == 0 && !String.valueOf(damageValues[0][0]).equals("")) {
                    sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1f);
                }
            }
            phaseDone[0] = true;
            // The countdown is set and then decremented within the same first call, since the fade
            // block below runs straight away.
            timer = 1500;
        }
        if (!phaseDone[1]) {
            // fade out every emitter in use
            if (timer < warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        animator.beginFade(emitters[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                // Only role 0 is deactivated here, since it is the only emitter this step
                // activates.
                emitters[targetIndices[0]].setActive(false);
                finishAnimation();
            }
            else {
                timer -= dt;
            }
        }
    }
}
