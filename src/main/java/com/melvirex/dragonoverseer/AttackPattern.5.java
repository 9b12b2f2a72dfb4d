/*
 * Runs frame-driven attack animations, one private update method per move, each called once per
 * frame with the missiles, enemy sprites, sprite animator, emitter and elapsed time. All the
 * methods share the same state. The phaseDone flags step through numbered phases in order, timer
 * and delayTimer count down by deltaTime, and targetIndices maps each role to a slot in the
 * missiles array. Projectile moves hand the flight to the emitter and poll its running array to
 * learn when the flight has stopped, then branch on outcome into hit, dodge or miss. A sequence
 * ends by fading its missiles once, hiding them and calling finishAnimation.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;

/**
 * Drives animated attack sequences built from missiles moved by an emitter animator.
 * Each update method advances its sequence one phase at a time, tracked in phaseDone.
 */
public class AttackPattern {

    /**
     * Maps each role to a slot in the missiles array: 0 is the flying projectile, 1 and 2 are
     * charge effects (in the breath move 1 is a second projectile and 2 the only charge effect), 3
     * and 4 are impact effects, and 5 is an extra charge effect read only when altLayout is set. A
     * value of -1 marks an empty role that the fade and hide loops skip; roles read directly are
     * never checked and must hold valid slots.
     */
    int[] targetIndices;
    /**
     * Only entry [0][0] is read, parsed as a float and negated before sendHealthUpdate, so "12" is
     * reported as -12; text that is not a number makes Float.valueOf throw NumberFormatException.
     */
    String[][] damageValues;
    String[][] damageDurations;
    String[][] altDamageValues;
    String skillName = "skill_breathoffire";
    /**
     * Launch point of every projectile; in dodge and miss its x is also subtracted from target.x
     * to get the x the projectile is sent on to.
     */
    PointF casterPos = new PointF(0.0F, 0.0F);
    PointF target = new PointF(0.0F, 0.0F);
    PointF[] slotPositions = new PointF[8];
    /**
     * Picks the sign of the 40 offset added to the screen centre when centered is set: +40 when
     * true, -40 when false.
     */
    boolean facingLeft = false;
    /**
     * When true the projectile first stops near the screen centre and the charge effects run
     * before it goes on; when false the charge phase is marked done and skipped.
     */
    boolean centered = false;
    private volatile boolean[] busy = new boolean[8];
    /**
     * Matched by substring in the order hit, dodged, miss, so text containing both "hit" and
     * "miss" takes the hit branch; text with none of the three leaves the projectile where it
     * stopped but still advances the phase.
     */
    String outcome = "hit";
    String[] labels = new String[5];
    /**
     * Only column 1 is written, always with 1; the projectile moves touch rows 0 and 7, so at
     * least eight rows are needed there, while the other moves set every row.
     */
    int[][] frameFlags;
    /**
     * Counts down only in the charge phase of centered projectile moves and is never reloaded in
     * these methods, so its starting value is the whole charge hold.
     */
    float delayTimer;
    /**
     * Shared countdown reused across phases: it first holds the launch delay, then is reloaded
     * with the linger time after impact. Phases fire on the frame it drops strictly below zero, so
     * a value of exactly 0 waits one more frame.
     */
    float timer;
    int effectId;
    /**
     * Compared with timer in the final phase; the fade starts on the first frame timer is below
     * it, e.g. a 1500 countdown with a warnTime of 400 fades after just over 1100 has passed.
     */
    int warnTime;
    /**
     * Read once the charge hold ends: true sends the projectile on to target.x, false ends the
     * move at the charge point.
     */
    boolean charged;
    /**
     * One flag per phase, indexes 0 to 4; each update runs only the first unfinished phase. These
     * methods only ever set flags, never clear them, so they must be cleared before a sequence
     * runs again.
     */
    boolean[] phaseDone;
    boolean finished;
    boolean paused;
    /**
     * Set when a fade is issued so the fade loop runs a single time even though the final phase
     * keeps ticking every frame.
     */
    volatile boolean warned;
    /**
     * Only [0][0] is read, by the spit move, which applies damage only while it is 0.
     */
    int[][] hitCounts;
    /**
     * Adds the sixth charge effect and the charge sound, and suppresses the health update on a
     * hit; the hurt trigger still fires.
     */
    boolean altLayout;
    int[] auxTimers;
    int[] hurtTimers;
    /**
     * Plays the impact and cue sounds; animC plays the charge sound at 0.7 and replays it with 0.0
     * when the charge hold ends.
     */
    SoundPlayer animator;
    SoundPlayer animB;
    SoundPlayer animC;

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
                    // Dodge and miss send the pair on to x (target.x - casterPos.x) * 2; a caster
                    // at 200 and a target at 700 give 1000.
                    emitter.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                    emitter.beginAtX(missiles[targetIndices[1]], (target.x - casterPos.x) * 2);
                } else if (outcome.contains("miss")) {
                    emitter.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                    emitter.beginAtX(missiles[targetIndices[1]], (target.x - casterPos.x) * 2);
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
                    emitter.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                } else if (outcome.contains("miss")) {
                    emitter.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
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
                    emitter.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                } else if (outcome.contains("miss")) {
                    emitter.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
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

}
