/*
 * Plays skill effects frame by frame as small state machines. Each update method is called once
 * per frame with the elapsed delta. It runs only the first phase whose phaseDone flag is still
 * false, and moves on either by counting timer or delayTimer down or by waiting until the
 * EmitterAnimator reports that the lead emitter has stopped moving. Emitters are reached through
 * targetIndices, positions come from casterPos, target and slotPositions, and sounds go through
 * the three SoundPlayer fields. Each method ends in finishAnimation, either after impact and
 * fade-out or early when an uncharged skill is cancelled.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;

public class SkillAnimator {
    /**
     * Positions in the emitters array passed to each update method. The fade and deactivate loops
     * skip entries below zero, so a negative entry marks an unused slot.
     */
    int[] targetIndices;
    String skillName = "skill_breathoffire";
    PointF casterPos = new PointF(0.0F, 0.0F);
    PointF target = new PointF(0.0F, 0.0F);
    /**
     * The freeze attack uses the distance from slot 0 to slot 7 as its burst width. The spit
     * attack launches from slotPositions[leftSlot].
     */
    PointF[] slotPositions = new PointF[8];
    boolean facingLeft = false;
    /**
     * Matched with contains in the order hit, dodged, miss, so any value containing "hit" takes
     * the hit branch. A value matching none of them only resets the timer.
     */
    String outcome = "hit";
    /**
     * Only damageValues[0][0] is read. It is parsed with Float.valueOf, so it must hold a numeric
     * string or the frame throws NumberFormatException.
     */
    String[][] damageValues;
    boolean altLayout;

    int effectId;
    /**
     * Countdown in the same units as delta. It primes the launch delay and is then reset to fixed
     * lengths such as 1500 for later phases. A wait ends when the value goes negative, not when it
     * reaches zero.
     */
    float timer;
    /**
     * Hold time for the charge phase at screen centre. It counts down only while phaseDone[2] is
     * the first open phase.
     */
    float delayTimer;
    float elapsed;
    /**
     * One flag per phase. The else-if chains run only the first false entry each frame, and
     * setting a later entry early skips that phase.
     */
    boolean[] phaseDone;

    boolean charged;
    boolean boosted;
    boolean blocked;
    /**
     * Set once fading starts so the fade loop is not restarted on every later frame.
     */
    volatile boolean warned;
    boolean paused;
    boolean event2Fired;
    /**
     * Threshold on timer below which the final fade begins. For example, with warnTime 500 and
     * timer reset to 1500, the fade starts once about 1000 units of delta have passed.
     */
    int warnTime;
    int leftSlot;
    boolean[] slotActive;
    int[] slotOrder;
    boolean centered = false;
    int[] auxTimers;
    /**
     * In the breath, single-hit and freeze attacks, column 1 of rows 0 and 7 is set to 1. The spit
     * attack sets column 1 of every row.
     */
    int[][] frameFlags;
    /**
     * Every update method has a SpriteAnimator2 parameter of the same name that shadows this
     * field, so the sound player is reached through this.animator.
     */
    SoundPlayer animator;
    SoundPlayer animB;
    SoundPlayer animC;

    /**
     * Breath attack. Projectile emitters at indices 0 and 1 travel together, charge emitters 2 and
     * 3 (plus 6 with altLayout) glow at centre, and impact emitters 4 and 5 appear on a hit. The
     * phases are launch, arrival, charge release, outcome, hurt trigger after 1500, then fade and
     * finish after another 1500.
     */
    private void updateBreathAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 animator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, animator, delta);
        // Runs every frame before the phase chain, whatever phase is active.
        placeTarget(emitterAnimator, emitters[targetIndices[0]].getCount());
        placeTarget(emitterAnimator, emitters[targetIndices[1]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                emitters[targetIndices[0]].setActive(true);
                emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                emitters[targetIndices[1]].setActive(true);
                emitters[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);
                // Worked example: with screenWidth 1080, facingLeft gives a centred stop at 580,
                // otherwise at 500.
                float xOrthog = facingLeft ? 40 : -40;
                emitterAnimator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                emitterAnimator.beginSnap(emitters[targetIndices[1]], 1, 0, effectId);
                if (centered) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], StartScreen.screenWidth/2 + xOrthog);
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], StartScreen.screenWidth/2 + xOrthog);

                } else {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            // Only emitter 0's running flag is checked; emitter 1 was given the same animations,
            // so it is treated as arriving with it.
            if (!emitterAnimator.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) animC.play(animC.chargeSound, 0.7f);
                    emitters[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[2]].setActive(true);
                    emitters[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[3]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[6]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[6]].setActive(true);
                    }
                } else {
                    // Without centering the projectiles were already sent to target.x at launch,
                    // so marking phaseDone[2] skips the charge hold and the next frame goes
                    // straight to the outcome.
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0f);
                emitters[targetIndices[2]].finish();
                emitters[targetIndices[3]].finish();
                if (altLayout) emitters[targetIndices[6]].finish();
                // A charged skill carries on from centre to target.x. An uncharged one is
                // cancelled: projectiles finish, warned blocks the later fade, and every emitter
                // fades with 70 instead of 34.
                if (charged) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x);
                    phaseDone[2] = true;
                } else {
                    emitters[targetIndices[0]].finish();
                    emitters[targetIndices[1]].finish();
                    warned = true;
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) {
                            emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 70);
                        }
                    }
                    finishAnimation();
                    return;

                }
            } else {
                delayTimer -= delta;
            }
        } else if (!phaseDone[3]) {
            if (!emitterAnimator.running[targetIndices[0]]) {
                // Runs once the projectiles stop at target.x, which is the impact point for every
                // outcome.
                if (outcome.contains("hit")) {
                    this.animator.play(this.animator.fireHitSound, 0.7f);
                    if (!altLayout) {
                        // Sign depends on layout: a stored "25" sends -25.0 normally and 25.0 with
                        // altLayout.
                        Float healthUpdate = Float.valueOf(damageValues[0][0]) * -1;
                        sendHealthUpdate(healthUpdate);
                    } else if (altLayout) {
                        Float healthUpdate = Float.valueOf(damageValues[0][0]);
                        sendHealthUpdate(healthUpdate);
                    }
                    // Impact emitters start where projectile 0 stopped, so they must be placed
                    // before projectile 0 is finished in the next phase.
                    emitters[targetIndices[4]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[4]].setActive(true);
                    emitters[targetIndices[5]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[5]].setActive(true);
                } else if (outcome.contains("dodged")) {
                    // Sends the projectiles past the target. With caster at 200 and target at 700,
                    // they head for x 1000.
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], (target.x - casterPos.x) * 2);
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], (target.x - casterPos.x) * 2);
                } else if (outcome.contains("miss")) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], (target.x - casterPos.x) * 2);
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], (target.x - casterPos.x) * 2);
                }
                timer = 1500;
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < 0) {
                emitters[targetIndices[0]].finish();
                emitters[targetIndices[1]].finish();
                // The hurt trigger comes 1500 after impact, and timer is then reset to give the
                // fade phase its own 1500.
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                sendTrigger("_ANIMATION_HURT");
                timer = 1500;
                phaseDone[4] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[5]) {
            // Start fading out all emitters once the remaining time drops below the warning time
            if (timer < warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 34);
                    }
                }
            }
            // Deactivates every used emitter before handing off, so nothing stays visible after
            // the fade.
            if (timer < 0) {
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) emitters[targetIndices[i]].setActive(false);
                }
                finishAnimation();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Single-hit attack. Projectile 0 travels alone, charge emitter 1 (plus 3 with altLayout)
     * shows at centre, and emitter 2 bursts on a hit. Unlike the breath attack, the hurt trigger
     * fires at impact, and a health update is sent only without altLayout.
     */
    private void updateSingleHitAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 animator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, animator, delta);
        placeTarget(emitterAnimator, emitters[targetIndices[0]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                emitters[targetIndices[0]].setActive(true);
                emitters[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
                float xOrthog = facingLeft ? 40 : -40;
                emitterAnimator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                if (centered) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], StartScreen.screenWidth/2 + xOrthog);

                } else {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            if (!emitterAnimator.running[targetIndices[0]]) {
                if (centered) {
                    if (altLayout) animC.play(animC.chargeSound, 0.7f);
                    emitters[targetIndices[1]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[1]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[3]].setActive(true);
                    }
                } else {
                    // Skips the charge hold because the projectile is already heading to target.x.
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0f);
                emitters[targetIndices[1]].finish();
                if (altLayout) emitters[targetIndices[3]].finish();
                if (charged) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x);
                    phaseDone[2] = true;
                } else {
                    // The cancel path finishes the projectile without the fade or warned flag that
                    // the breath attack sets.
                    emitters[targetIndices[0]].finish();
                    finishAnimation();
                    return;

                }
            } else {
                delayTimer -= delta;
            }
        } else if (!phaseDone[3]) {
            if (!emitterAnimator.running[targetIndices[0]]) {
                // Set on every outcome, before the branch.
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                if (outcome.contains("hit")) {
                    this.animator.play(this.animator.hitSound, 0.7f);
                    emitters[targetIndices[0]].finish();
                    // Burst position is read from emitter 0 just after finish is called on it.
                    emitters[targetIndices[2]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[2]].setActive(true);
                    if (!altLayout) {
                        Float healthUpdate = Float.valueOf(damageValues[0][0]) * -1;
                        sendHealthUpdate(healthUpdate);
                    }
                    sendTrigger("_ANIMATION_HURT");
                } else if (outcome.contains("dodged")) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], (target.x - casterPos.x) * 2);
                } else if (outcome.contains("miss")) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], (target.x - casterPos.x) * 2);
                }
                timer = 1500;
                // Non-hits get a longer tail so a projectile sent past the target keeps moving.
                // With warnTime 500, the fade starts after about 2700 instead of 1000.
                if (!outcome.contains("hit")) timer = 3200;
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < warnTime && !warned) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) emitters[targetIndices[i]].setActive(false);
                }
                finishAnimation();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Freeze attack. Emitter 0 always flies to near screen centre first and the freeze sound loops
     * from arrival. It then either holds a charge or moves on to the target, and the result is
     * applied only when the final 1500 countdown expires, together with the unfreeze trigger.
     */
    private void updateFreezeAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 animator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, animator, delta);
        // Only emitter 0's count is passed, unlike the two calls in the breath attack.
        placeTarget(emitterAnimator, emitters[targetIndices[0]].getCount());
        if (!phaseDone[0]) {
            if (timer < 0) {
                float xOrthog = facingLeft ? 40 : -40;
                emitterAnimator.beginSnap(emitters[targetIndices[0]], 1, 0, effectId);
                // Unlike the other attacks, the first stop is centre-based whatever centered says.
                emitterAnimator.beginAtX(emitters[targetIndices[0]], StartScreen.screenWidth/2 + xOrthog);
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            if (!emitterAnimator.running[targetIndices[0]]) {
                animB.loop(animB.freezeSound, 0.7f);
                if (centered) {
                    if (altLayout) animC.play(animC.chargeSound, 0.7f);
                    // Emitter 2 is hidden for the charge and made visible again on a hit or when
                    // the last countdown drops below 1300.
                    emitters[targetIndices[2]].setVisible(false);
                    emitters[targetIndices[4]].setActive(true);
                    emitters[targetIndices[1]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[1]].setActive(true);
                    if (altLayout) {
                        emitters[targetIndices[5]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                        emitters[targetIndices[5]].setActive(true);
                    }
                } else {
                    // Timed moves: 400 when skipping the charge here, 800 after a completed
                    // charge.
                    emitterAnimator.beginAtXWithDuration(emitters[targetIndices[0]], target.x, 400);
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (delayTimer < 0) {
                animC.play(animC.chargeSound, 0f);
                if (altLayout) emitters[targetIndices[5]].finish();
                if (charged) {
                    emitterAnimator.beginAtXWithDuration(emitters[targetIndices[0]], target.x, 800);
                    phaseDone[2] = true;
                } else {
                    // Cancel path: everything is deactivated, the looping freeze sound gets a play
                    // call at volume 0, and the unfreeze trigger is sent so the freeze state is
                    // paired with its release.
                    for (int i = 0; i < targetIndices.length; i++) {
                        if (targetIndices[i] > -1) emitters[targetIndices[i]].setActive(false);
                    }
                    animB.play(animB.freezeSound, 0f);
                    sendTrigger("_ANIMATION_UNFREEZE");
                    finishAnimation();
                    return;
                }
            } else {
                delayTimer -= delta;
            }
        } else if (!phaseDone[3]) {
            if (!emitterAnimator.running[targetIndices[0]]) {
                emitters[targetIndices[0]].finish();
                emitters[targetIndices[4]].setActive(true);
                // Width spans the slot row. For example, slot 0 at x 100 and slot 7 at x 980 give
                // 880, truncated by the int cast.
                emitters[targetIndices[4]].setWidth((int) (slotPositions[7].x - slotPositions[0].x));
                emitters[targetIndices[4]].scaleCount(2f);
                emitters[targetIndices[4]].moveTo(StartScreen.screenWidth / 2, emitters[targetIndices[0]].getOriginY(), true, false);
                if (outcome.contains("hit")) {
                    this.animator.play(this.animator.hitSound, 0.7f);
                    timer = 1500;
                    emitters[targetIndices[2]].setVisible(true);
                    emitters[targetIndices[3]].setVisible(false);
                    if (boosted) emitters[targetIndices[4]].setScale(1.34f, false);
                    emitters[targetIndices[1]].moveTo(emitters[targetIndices[0]].getOriginX(), emitters[targetIndices[0]].getOriginY(), true, false);
                    emitters[targetIndices[1]].setActive(true);
                } else if (outcome.contains("dodged")) {
                    timer = 1500;
                    emitters[targetIndices[1]].setActive(false);
                    emitters[targetIndices[4]].setVisible(true);
                    // The cast applies to the difference before doubling: target 700.6 and caster
                    // 200 give (int)500.6 = 500, then 1000.
                    emitters[targetIndices[3]].setAnchorX((int) (target.x - casterPos.x) * 2, true);
                } else if (outcome.contains("miss")) {
                    timer = 1500;
                    emitters[targetIndices[1]].setActive(false);
                    emitters[targetIndices[4]].setVisible(true);
                    emitters[targetIndices[3]].setAnchorX((int) (target.x - casterPos.x) * 2, true);
                }
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < 0) {
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) emitters[targetIndices[i]].setActive(false);
                }
                frameFlags[0][1] = 1;
                frameFlags[7][1] = 1;
                // Health and hurt are applied at the end of the countdown, not at impact as in the
                // single-hit attack.
                if (outcome.contains("hit")) {
                    if (!altLayout) {
                        Float healthUpdate = Float.valueOf(damageValues[0][0]) * -1;
                        sendHealthUpdate(healthUpdate);
                    }
                    sendTrigger("_ANIMATION_HURT");
                }
                animB.play(animB.freezeSound, 0f);
                sendTrigger("_ANIMATION_UNFREEZE");
                finishAnimation();
            } else {
                timer -= delta;
            }
            // Checked after the countdown, so it also runs on the finishing frame. From a reset of
            // 1500 the swap happens once more than 200 units have passed.
            if (timer < 1300.0F) {
                emitters[targetIndices[2]].setVisible(true);
                emitters[targetIndices[3]].setVisible(false);
                emitters[targetIndices[4]].setVisible(false);
            }
        }
    }

    /**
     * Spit attack. Two emitters are launched from slotPositions[leftSlot] 400 apart, then a 3000
     * countdown ends in a fade, sets column 1 of every frameFlags row, and finishes. No target
     * placement or projectile movement is involved.
     */
    private void updateSpitAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 animator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, animator, delta);
        if (!phaseDone[0]) {
            if (timer < 0) {
                this.animator.play(this.animator.spitSound, 0.5f);
                emitters[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                emitters[targetIndices[0]].setActive(true);
                timer = 400;
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        }
        // This is a separate if rather than else-if, so it is evaluated on the same frame as the
        // first phase.
        if (!phaseDone[1]) {
            // While blocked stays true the timer keeps falling, so the second shot fires on the
            // first frame after blocked clears.
            if (timer < 0 && !blocked) {
                this.animator.play(this.animator.spitSound, 0.7f);
                emitters[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
                emitters[targetIndices[1]].setActive(true);
                timer = 3000;
                phaseDone[1] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[2]) {
            if (timer < 0) {
                warned = true;
                for (int i = 0; i < targetIndices.length; i++) {
                    if (targetIndices[i] > -1) {
                        emitterAnimator.beginFade(emitters[targetIndices[i]], 0, 34);
                    }
                }
                for (int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i][1] = 1;
                }
                // Only a hit with altLayout sends a health update, and it is positive. For
                // example, "25" gives 25.0. Other cases send nothing.
                if (this.outcome.contains("hit") && altLayout) {
                    Float healthUpdate = Float.valueOf(damageValues[0][0]);
                    sendHealthUpdate(healthUpdate);
                }
                phaseDone[2] = true;
                finishAnimation();
                return;
            } else {
                timer -= delta;
            }
        }
    }

}
