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

public abstract class SkillAnimator {
    /**
     * Maps each role in a sequence to an index into the projectiles array. Entries of -1 or lower
     * mark unused roles and are skipped by the fade and hide loops. Roles that are addressed
     * directly, such as 0 to 10, must hold real indices.
     *
     * Indices into the missiles array. -1 marks an unused slot, but only the fade and deactivate
     * loops skip it, so every slot the code addresses directly must hold a valid index.
     *
     * Maps each role to a slot in the missiles array: 0 is the flying projectile, 1 and 2 are
     * charge effects (in the breath move 1 is a second projectile and 2 the only charge effect), 3
     * and 4 are impact effects, and 5 is an extra charge effect read only when altLayout is set. A
     * value of -1 marks an empty role that the fade and hide loops skip; roles read directly are
     * never checked and must hold valid slots.
     *
     * Missile-array slots used by the current attack, in the role order the prepare method
     * assigned; an entry of -1 means that role has no missile, and the fade loops skip such
     * entries.
     *
     * Entries are used as indices into the aem array passed to each method. An entry of -1 marks a
     * position with no emitter, and clearSpawns skips it. Every spawn method replaces the whole
     * array with a new one sized to its own emitter count.
     *
     * Indices into the caller's ParticleEmitter array reserved by the current spawn method. An
     * entry of -1 marks a slot the skill did not use, and every entry becomes -1 when
     * startSkillEffect fails.
     *
     * Reallocated at the start of every cast, with a length equal to the number of effects that
     * cast places; in the longer casts the final entry becomes -1 when altLayout is false, so any
     * reader must check for a negative index before using it on missiles.
     *
     * Recreated by each spawn with one entry per effect. After the collect steps every entry is
     * used as an index into das, so it must lie inside das. spawnVolley writes -1 to mark an
     * effect it skips.
     *
     * Maps each role to a slot in the emitters array. A slot value of -1 is skipped by the
     * fade and deactivate loops, but any role a method addresses directly must hold a valid
     * index.
     *
     * Positions in the emitters array passed to each update method. The fade and deactivate loops
     * skip entries below zero, so a negative entry marks an unused slot.
     */
    int[] targetIndices;
    /**
     * Rows are slots. Column 0 is parsed with Float.valueOf as the health amount and column 1 as
     * the mana amount in runQuadPhase. An empty string in column 0 marks a slot with no value.
     *
     * Only [0][0] is read. It is parsed as a float and negated before sendHealthUpdate, so "25"
     * becomes -25.0; a non-numeric string throws NumberFormatException.
     *
     * Only entry [0][0] is read, parsed as a float and negated before sendHealthUpdate, so "12" is
     * reported as -12; text that is not a number makes Float.valueOf throw NumberFormatException.
     *
     * Damage text per row and column, parsed with Float.valueOf when not empty; an empty string
     * means no value. The update code reads rows 0 and 7, so at least eight rows are expected.
     *
     * Only column 0 of each row is read, by spawnWaveBurst, to choose which slot position to aim
     * at.
     *
     * Only damageValues[0][0] is read: it is parsed with Float.valueOf and negated before a
     * health or mana update, so it must hold a numeric string whenever such an update runs.
     * For example, "25" is sent as -25.
     *
     * Only damageValues[0][0] is read. It is parsed with Float.valueOf, so it must hold a numeric
     * string or the frame throws NumberFormatException.
     */
    String[][] damageValues;
    /**
     * Both points start at the origin. casterPos is where travelling projectiles are placed before
     * they move, and target.x is where they are sent.
     *
     * Screen coordinates in pixels: projectiles spawn at casterPos and fly toward target. The gap
     * between their x values also sets how far a dodged or missed projectile keeps going.
     *
     * Launch point of every projectile; in dodge and miss its x is also subtracted from target.x
     * to get the x the projectile is sent on to.
     *
     * spawnProjectileVolley and spawnBarrage shift x by range in place, so each such call moves it
     * by another range. castTimedSpawns places the beam origin, the beam and both orb pools
     * relative to this point.
     *
     * Moved in place by the projectile casts, which add or subtract DensityUtil.toPx(range) along
     * x; two calls in a row therefore push it twice as far unless it is reset before the next
     * cast.
     *
     * spawnVolley shifts x on every call and nothing here resets it, so repeated volleys push the
     * caster further along.
     */
    PointF casterPos = new PointF(0.0F, 0.0F);
    /**
     * Most single-emitter effects are placed at this point plus 40 dp downward. spawnStrike uses
     * it unshifted, and castTimedSpawns uses only its x for the orb pool anchors.
     *
     * Assigned only by castDirect and castWithPath in this class; the other single-point casts
     * read it as it stands, so their effects land wherever target was last set.
     */
    PointF target = new PointF(0.0F, 0.0F);
    /**
     * The array elements start null, so every slot that is read (leftSlot in runRoarPhase, the
     * chosen index in runSpreadPhase) must be filled before those methods run.
     *
     * Besides placing texts, entries 5 and 2 serve as x thresholds in placeTarget.
     *
     * Eight fixed screen positions; leftSlot and rightSlot index into this array, so both must
     * stay within 0..7.
     *
     * The array starts with null elements, so an entry must be assigned before a spawn method
     * reads its x and y. spawnEightFireballs reads all eight, spawnOrbCluster reads 0 or 7, and
     * spawnWaveBurst reads the slot it selects.
     *
     * Battle positions indexed by slot. Shown code treats indices 0 and 7 as the two ends of the
     * row, and startSkillEffect replaces this array with a copy of the caller's.
     *
     * The array starts with eight null entries; slots 0 and 7 must be filled by the time
     * castDirect, castWithPath or castFreezeVolley reads their coordinates, or those reads throw
     * NullPointerException.
     *
     * Only indices 0, 7 and effectsMoved are read, so effectsMoved must stay within 0 to 7.
     *
     * The freeze attack uses the distance from slot 0 to slot 7 as its burst width. The spit
     * attack launches from slotPositions[leftSlot].
     */
    PointF[] slotPositions = new PointF[8];
    /**
     * facingLeft flips the mid-screen offset from -40 to +40. centered makes moving projectiles
     * stop at mid-screen first, and charged then decides whether they go on to target.x.
     *
     * Picks which side of the centre point a centred projectile stops at: -40 px when false, +40
     * px when true.
     *
     * Picks the sign of the 40 offset added to the screen centre when centered is set: +40 when
     * true, -40 when false.
     *
     * When true, almost every emitter created here gets flipBitmap(false). It also sets the sign
     * of the range shift, the beam width and the orb pool anchor offsets.
     *
     * Sets the direction of every casterPos shift (subtract when true, add when false) and makes
     * each effect call flipBitmap(false); in castFreezeVolley it also sets which side of each
     * anchor point the 25-unit steam offsets go.
     *
     * Flips the sign of the -40 centre offset and of the toPx(25) satellite offset.
     */
    boolean facingLeft = false;
    /**
     * When true, the projectile first stops at the screen centre, where the extra effects appear,
     * before any flight on to the target.
     *
     * When true the projectile first stops near the screen centre and the charge effects run
     * before it goes on; when false the charge phase is marked done and skipped.
     *
     * Read only by castFreezeVolley, where a true value skips the 10-unit downward nudge of
     * casterPos for left-facing casts.
     *
     * When true, the projectile stops near screen centre and a charge stage runs. When false,
     * the charge stage is skipped and delayTimer is never consulted.
     */
    boolean centered = false;
    /**
     * Matched by substring, and "hit" is tested before "dodged" and "miss", so any text containing
     * "hit" is handled as a hit. Text that matches none of them leaves the projectiles where they
     * stopped.
     *
     * Matched by substring: "hit", "dodged" and "miss" choose how texts are shown and whether
     * follow-up lines appear.
     *
     * Matched by substring in the order hit, dodged, miss, so a value containing both hit and miss
     * counts as a hit. Any other value only changes the hold time.
     *
     * Matched by substring in the order hit, dodged, miss, so text containing both "hit" and
     * "miss" takes the hit branch; text with none of the three leaves the projectile where it
     * stopped but still advances the phase.
     *
     * Matched with contains in the order hit, dodged, miss, so a value containing "hit"
     * anywhere counts as a hit. A value matching none of them still advances the stage, just
     * without any outcome effect.
     *
     * Matched with contains in the order hit, dodged, miss, so any value containing "hit" takes
     * the hit branch. A value matching none of them only resets the timer.
     */
    String outcome = "hit";
    /**
     * Only column 1 of each row is written, and always with 1. runTailPhase and runQuadPhase write
     * rows 0 and 7 directly, so at least eight rows are needed there.
     *
     * Display states: 0 idle, 1 start requested, 2 shown and waiting or rising, 3 fading out; the
     * phase methods only ever write 1.
     *
     * Only column 1 of each row is written, always set to 1. The projectile flows set rows 0 and
     * 7, so at least eight rows are needed.
     *
     * Only column 1 is written, always with 1; the projectile moves touch rows 0 and 7, so at
     * least eight rows are needed there, while the other moves set every row.
     *
     * The update code sets column 1 of a row to 1 when the effect for that row is over; the hit
     * sequence touches only rows 0 and 7.
     *
     * spawnOrbCluster zeroes column 1 of every row, so each row needs at least two elements.
     *
     * Rows 0 and 7 get column 1 set to 1 when the projectile arrives, and stepWait sets column
     * 1 of every row, so each row needs at least two entries.
     *
     * In the breath, single-hit and freeze attacks, column 1 of rows 0 and 7 is set to 1. The spit
     * attack sets column 1 of every row.
     */
    int[][] frameFlags;
    /**
     * Raises text sizes and selects its own color for hit texts not marked triggeredby.
     *
     * When set, only the effects started with startBurst get setScale(1.34f, false); all other
     * effects keep the scale Missile gives them.
     */
    boolean boosted;
    /**
     * The constructors set this to 3000.
     *
     * Both are lowered by deltaTimeSeconds on each call and tested for going below zero.
     * delayTimer only governs the pause at mid-screen in the centered paths.
     *
     * Counts down only in the charge phase of centered projectile moves and is never reloaded in
     * these methods, so its starting value is the whole charge hold.
     *
     * Chosen from the caller's streak in startSkillEffect: a longer streak gives a shorter value.
     *
     * Counts down only while the charge stage is active, and that stage ends only once this
     * drops below zero. Its starting value therefore sets how long the charge effect stays on
     * screen.
     *
     * Hold time for the charge phase at screen centre. It counts down only while phaseDone[2] is
     * the first open phase.
     */
    float delayTimer;
    /**
     * Count-downs in the same units as delta. A stage moves on once the value drops below zero,
     * not when it reaches zero.
     *
     * Shared countdown reused across phases: it first holds the launch delay, then is reloaded
     * with the linger time after impact. Phases fire on the frame it drops strictly below zero, so
     * a value of exactly 0 waits one more frame.
     *
     * Countdown in the same units as the dt passed to the update methods; each phase reloads it,
     * for example 700 before the first move or 1500 before the final fade.
     *
     * Set to 700 by most spawn methods, 200 by spawnOrbCluster and 4500 by castTimedSpawns.
     *
     * Written last by the casts that send a trigger: 700 after the projectile and freeze triggers
     * and in castDualStrike, 400 in castHeavyStrike and castBigBlast.
     *
     * Holds the pre-launch countdown first, and later the hold and fade countdowns reassigned
     * at each stage.
     *
     * Countdown in the same units as delta. It primes the launch delay and is then reset to fixed
     * lengths such as 1500 for later phases. A wait ends when the value goes negative, not when it
     * reaches zero.
     */
    float timer;
    /**
     * Rounds 32.4 to 32, the frame count passed to beginSnap in the third style.
     *
     * effectId is passed to beginSnap when a projectile launches; scrollEffectId is passed to
     * startFollow for every scroll movement.
     *
     * Passed to every beginSnap call that starts a projectile.
     */
    int effectId = Math.round(32.4F);
    /**
     * A remaining-timer threshold: once timer falls below 400, the fade-out of every missile
     * starts one time.
     *
     * Threshold on timer below which the one-time fade of every projectile starts. With warnTime
     * 500 and timer 1500, fading begins after about 1000 units and the stage ends 500 later.
     *
     * Compared with timer in the final phase; the fade starts on the first frame timer is below
     * it, e.g. a 1500 countdown with a warnTime of 400 fades after just over 1100 has passed.
     *
     * Fade-out begins once timer drops below this. With the timer set to 1500 and warnTime
     * 500, the effect shows fully for about 1000 and then fades over the remaining 500.
     *
     * Threshold on timer below which the final fade begins. For example, with warnTime 500 and
     * timer reset to 1500, the fade starts once about 1000 units of delta have passed.
     */
    int warnTime = 400;
    /**
     * After the centre pause, true sends the projectiles on to target.x, while false ends the
     * attack at the centre.
     *
     * Read once the charge hold ends: true sends the projectile on to target.x, false ends the
     * move at the charge point.
     *
     * Picks the larger scale: 1.6 instead of 1.4 for the volley spiral, and 1.34 instead of the
     * default for the barrage blood and dark red emitters.
     *
     * When true, the projectiles resume toward target.x after the charge; when false, the run
     * ends with a short fade instead.
     */
    boolean charged;
    /**
     * One flag per phase step; each run*Phase tests them in order and sets the next one when its
     * timer expires.
     *
     * One-shot stage flags, checked in order. Index 0 marks launch, and the single and double
     * target flows use indices up to 4.
     *
     * One flag per phase, indexes 0 to 4; each update runs only the first unfinished phase. These
     * methods only ever set flags, never clear them, so they must be cleared before a sequence
     * runs again.
     *
     * One flag per phase; updateHitSequence reads indices 0 to 6, so the array needs at least
     * seven entries.
     *
     * clearSpawns sets every element to true, so the array must exist before it is called.
     *
     * Stage markers read strictly in index order; the step methods use indices 0 to 5. All
     * must start false, because a stage whose flag is already true is skipped.
     *
     * One flag per phase. The else-if chains run only the first false entry each frame, and
     * setting a later entry early skips that phase.
     */
    boolean[] phaseDone;
    boolean blocked;
    /**
     * Volatile; in the shown code it is only ever set to true, never cleared.
     *
     * Set when the fades start. The warnTime tests check it so the fade loop runs only once, even
     * though the timer condition stays true on later frames.
     *
     * Guards the single fade of all projectiles. Being volatile, a write to it is seen by other
     * threads at once.
     *
     * Set when a fade is issued so the fade loop runs a single time even though the final phase
     * keeps ticking every frame.
     *
     * Set once the final fade has been started, so the fade is issued only once even though the
     * fade phase runs on every frame until timer runs out.
     *
     * Set once a fade has been requested, so the fade loop issues beginFade only once per run.
     * The uncharged path sets it to true in advance so that its own fade is not repeated by
     * the final branch.
     *
     * Set once fading starts so the fade loop is not restarted on every later frame.
     */
    volatile boolean warned;
    /**
     * Adds the extra centre effect at index 3 (single) or 4 (double), suppresses the health update
     * on a hit, flips popup alignment and sets the frozen event's modifier to 1.
     *
     * Adds the sixth charge effect and the charge sound, and suppresses the health update on a
     * hit; the hurt trigger still fires.
     *
     * Picks slot 0 instead of slot 7 as the hit point in castDirect and castWithPath, and decides
     * whether the trailing collisionSpark effect is created or its index is set to -1.
     *
     * Adds an extra charge emitter and the 0.7 charge sound, and suppresses the health or mana
     * update on a hit.
     */
    boolean altLayout;
    // ==================== ATTACK ====================
    /**
     * animator plays its idleFrame when the intro projectile appears and its loopFrame on a hit.
     * animC is restarted at its startFrame with 0.7 when the centre effect appears and with 0.0
     * when that effect is dismissed.
     *
     * Plays the impact and cue sounds; animC plays the charge sound at 0.7 and replays it with 0.0
     * when the charge hold ends.
     *
     * animator plays the one-shot spell and projectile sounds; animB plays the looped beam sound
     * in castTimedSpawns.
     *
     * Must be non-null before any cast that plays a clip, because those casts call animator.play
     * as their first step, before any slot check.
     *
     * Sound player used for arrival sounds. The step methods take a parameter also named
     * animator, which hides this field, so they reach it only as this.animator.
     */
    SoundPlayer animator;
    SoundPlayer animB;
    /**
     * Plays the charge sound when the charge effect starts (at 0.7 volume with altLayout) and
     * again at 0.0 volume when the charge ends.
     */
    SoundPlayer animC;
    boolean event2Fired;
    /**
     * Index into slotPositions where runRoarPhase places its three projectiles.
     *
     * Set by spawnOrbCluster: 0 when altLayout is true, otherwise 7, the last of the eight slot
     * positions.
     */
    int leftSlot;

    // Members of AttackPattern, the concrete class, that the update methods here and in
    // SkillAnimation call.
    abstract void layoutEffectTexts(AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, float ms);
    abstract boolean placeTarget(EmitterAnimator emitterAnim, int index);
    abstract void sendTrigger(String trigger);
    abstract void sendFrozen();
    abstract void sendHealthUpdate(Float healthChange);
    abstract void sendManaUpdate(Float manaChange);
    public abstract void finishAnimation();

    /**
     * Breath attack. Projectile emitters at indices 0 and 1 travel together, charge emitters 2 and
     * 3 (plus 6 with altLayout) glow at centre, and impact emitters 4 and 5 appear on a hit. The
     * phases are launch, arrival, charge release, outcome, hurt trigger after 1500, then fade and
     * finish after another 1500.
     */
    void updateBreathAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, spriteAnimator, delta);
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
                    // they head for x 1200.
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
                } else if (outcome.contains("miss")) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                    emitterAnimator.beginAtX(emitters[targetIndices[1]], target.x + (target.x - casterPos.x));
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
    void updateSingleHitAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, spriteAnimator, delta);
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
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
                } else if (outcome.contains("miss")) {
                    emitterAnimator.beginAtX(emitters[targetIndices[0]], target.x + (target.x - casterPos.x));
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
    void updateFreezeAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, spriteAnimator, delta);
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
                    // The cast truncates the destination: target 700.6 and caster 200 give
                    // (int)1201.2 = 1201.
                    emitters[targetIndices[3]].setAnchorX((int) (target.x + (target.x - casterPos.x)), true);
                } else if (outcome.contains("miss")) {
                    timer = 1500;
                    emitters[targetIndices[1]].setActive(false);
                    emitters[targetIndices[4]].setVisible(true);
                    emitters[targetIndices[3]].setAnchorX((int) (target.x + (target.x - casterPos.x)), true);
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
    void updateSpitAttack(ParticleEmitter[] emitters, AnimatedSprite[] sprites, SpriteAnimator2 spriteAnimator, EmitterAnimator emitterAnimator, float delta) {
        layoutEffectTexts(sprites, spriteAnimator, delta);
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
        // This is an else-if, so it is evaluated only once the first phase is done.
        } else if (!phaseDone[1]) {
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
