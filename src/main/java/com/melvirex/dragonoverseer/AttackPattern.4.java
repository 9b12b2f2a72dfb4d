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
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class AttackPattern
{
    /**
     * Last message handed to the handler; dispatchEvent rebuilds it on every call, so only the
     * most recent event is held here.
     */
    Message pendingMessage;
    /**
     * Each send method replaces this with a new Bundle before dispatching, so two events never
     * share data.
     */
    Bundle eventData;
    /**
     * When this is null, dispatchEvent sends nothing and the events are dropped.
     */
    Handler handler;

    /**
     * animator plays its idleFrame when the intro projectile appears and its loopFrame on a hit.
     * animC is restarted at its startFrame with 0.7 when the centre effect appears and with 0.0
     * when that effect is dismissed.
     */
    SoundPlayer animator;
    SoundPlayer animB;
    SoundPlayer animC;

    int frame = 0;
    String animName = "";
    String attackName = "Fireball";
    String skillName = "skill_breathoffire";
    /**
     * Screen coordinates in pixels: projectiles spawn at casterPos and fly toward target. The gap
     * between their x values also sets how far a dodged or missed projectile keeps going.
     */
    PointF casterPos = new PointF(0.0F, 0.0F);
    PointF target = new PointF(0.0F, 0.0F);
    /**
     * Picks which side of the centre point a centred projectile stops at: -40 px when false, +40
     * px when true.
     */
    boolean facingLeft = false;
    /**
     * When true, the projectile first stops at the screen centre, where the extra effects appear,
     * before any flight on to the target.
     */
    boolean centered = false;
    /**
     * Matched by substring in the order hit, dodged, miss, so a value containing both hit and miss
     * counts as a hit. Any other value only changes the hold time.
     */
    String outcome = "hit";
    /**
     * Count-downs in the same units as delta. A stage moves on once the value drops below zero,
     * not when it reaches zero.
     */
    float timer;
    float moveTimer;
    float delayTimer;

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
     * effectId is passed to beginSnap when a projectile launches; scrollEffectId is passed to
     * startFollow for every scroll movement.
     */
    int effectId;
    int scrollEffectId;
    /**
     * Threshold on timer below which the one-time fade of every projectile starts. With warnTime
     * 500 and timer 1500, fading begins after about 1000 units and the stage ends 500 later.
     */
    int warnTime;
    /**
     * One-shot stage flags, checked in order. Index 0 marks launch, and the single and double
     * target flows use indices up to 4.
     */
    boolean phaseDone[];

    /**
     * Indices into the missiles array. -1 marks an unused slot, but only the fade and deactivate
     * loops skip it, so every slot the code addresses directly must hold a valid index.
     */
    int[] targetIndices;
    /**
     * Only column 1 of each row is written, always set to 1. The projectile flows set rows 0 and
     * 7, so at least eight rows are needed.
     */
    int[][] frameFlags;

    /**
     * Adds the extra centre effect at index 3 (single) or 4 (double), suppresses the health update
     * on a hit, flips popup alignment and sets the frozen event's modifier to 1.
     */
    boolean altLayout;
    /**
     * Side the skill scroll enters from; it leaves toward that same side.
     */
    boolean scrollFromLeft;
    /**
     * After the centre pause, true sends the projectiles on to target.x, while false ends the
     * attack at the centre.
     */
    boolean continueToTarget;
    boolean auraMode;
    boolean canFlee;

    /**
     * Skill scroll stages: 0 is set once the scroll starts sliding in, 2 once it has been sent
     * out. Index 1 gates the exit and is only read by animateSkillStrike.
     */
    boolean[] finishedFlags;

    /**
     * Only [0][0] is read. It is parsed as a float and negated before sendHealthUpdate, so "25"
     * becomes -25.0; a non-numeric string throws NumberFormatException.
     */
    String[][] damageValues;

    //popup slots, copied in pairs by assignSlotPairs()
    int[] slotTimers;
    /**
     * Each pair array must already exist with length at least 2, since assignSlotPairs only fills
     * them.
     */
    int[] firstSlotPair;
    int[] secondSlotPair;
    int[] thirdSlotPair;
    int[] fourthSlotPair;
    int[] fifthSlotPair;
    int[] sixthSlotPair;
    int[] seventhSlotPair;
    int[] eighthSlotPair;

    /**
     * Guards the single fade of all projectiles. Being volatile, a write to it is seen by other
     * threads at once.
     */
    volatile boolean warned;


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
    private void showFirstTarget(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {

        if(!phaseDone[0]) {
            missiles[targetIndices[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Like showFirstTarget, but first moves the projectile 50 dp left of and 40 dp below the
     * target point, since y grows downward on Android.
     */
    private void showFirstAtOffset(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {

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
    private void updateIntro(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {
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
                            battle.beginFade(missiles[targetIndices[i]],0,34);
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
    private void updateIntroOffset(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {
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
                            battle.beginFade(missiles[targetIndices[i]],0,34);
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
    private void updateWaitHit(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {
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
                            battle.beginFade(missiles[targetIndices[i]],0,34);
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
    private void updateSingleTarget(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {
        layoutEffectTexts(enemies,arena,delta);

        placeTarget(battle, missiles[targetIndices[0]].getCount());
        if(phaseDone[0]) {

            if (!phaseDone[1]) {
                if (!battle.running[targetIndices[0]]) {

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
                        if (continueToTarget) {
                            battle.beginAtX(missiles[targetIndices[0]], target.x);
                            phaseDone[2] = true;
                            return;
                        }

                        // Without continueToTarget, the attack ends at the centre with no outcome
                        // handling and no fade.
                        missiles[targetIndices[0]].finish();
                        finishAnimation();
                    }else{
                        delayTimer-=delta;
                    }

                    return;
                }

                if(!phaseDone[3]) {

                    if(!battle.running[targetIndices[0]]){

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
                            battle.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);

                        } else if (outcome.contains("miss")) {
                            battle.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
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
                                        battle.beginFade(missiles[targetIndices[i]], 0, 34);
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

                battle.beginSnap(missiles[targetIndices[0]],1,0, effectId);

                //launch toward the centre or the target
                if(centered) {
                    battle.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + offset);
                }else{
                    battle.beginAtX(missiles[targetIndices[0]], target.x);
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
    private void updateDoubleTarget(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {

        layoutEffectTexts(enemies,arena,delta);

        placeTarget(battle, missiles[targetIndices[0]].getCount());
        placeTarget(battle, missiles[targetIndices[1]].getCount());
        if(phaseDone[0]) {
            if(!phaseDone[1]) {

                if (!battle.running[targetIndices[0]]) {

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

                        if (continueToTarget) {
                            battle.beginAtX(missiles[targetIndices[0]], target.x);
                            battle.beginAtX(missiles[targetIndices[1]], target.x);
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
                                battle.beginFade(missiles[targetIndices[i]],0,70);
                            }
                        }

                        finishAnimation();
                    }else{
                        delayTimer-=delta;
                    }

                    return;
                }

                if (!phaseDone[3]) {

                    if (!battle.running[targetIndices[0]]) {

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
                            battle.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                            battle.beginAtX(missiles[targetIndices[1]], (target.x - casterPos.x) * 2);
                        } else if (outcome.contains("miss")) {
                            battle.beginAtX(missiles[targetIndices[0]], (target.x - casterPos.x) * 2);
                            battle.beginAtX(missiles[targetIndices[1]], (target.x - casterPos.x) * 2);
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
                                    battle.beginFade(missiles[targetIndices[i]],0,34);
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

                battle.beginSnap(missiles[targetIndices[0]],1,0, effectId);
                battle.beginSnap(missiles[targetIndices[1]],1,0, effectId);

                //launch toward the centre or the target
                if (centered) {
                    battle.beginAtX(missiles[targetIndices[0]], StartScreen.screenWidth / 2 + offset);
                    battle.beginAtX(missiles[targetIndices[1]], StartScreen.screenWidth / 2 + offset);
                } else {
                    battle.beginAtX(missiles[targetIndices[0]], target.x);
                    battle.beginAtX(missiles[targetIndices[1]], target.x);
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
    private void showFirstAndSecond(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {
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
    private void animateSkillStrike(ParticleEmitter[] missiles, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator battle, float delta) {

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
    private void sendFrozen() {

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
    private void assignSlotPairs() {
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
}
