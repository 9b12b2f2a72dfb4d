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
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.graphics.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Instance state is shared across frames: the phase methods and layoutEffectTexts all read and
 * write timer, phaseFlags, frameFlags and the value arrays. Targets 0 to 7 are indexed directly,
 * so the per-target arrays need at least eight entries.
 */
public class AttackPattern {
    int[] targetIndices; // indices of the emitters in use
    Bundle eventData;
    String[][] damageValues;
    String[][] altDamageValues;
    String[][] bonusValues;
    int[] slotTimers; // indices of the sprites used for the texts
    /**
     * Tested by pickTextColor for "ExpDrain" and by layoutEffectTexts for "3502".
     */
    String animName = "";
    /**
     * Besides placing texts, entries 5 and 2 serve as x thresholds in placeTarget.
     */
    PointF[] slotPositions = new PointF[8]; // text positions on screen for each target
    boolean centered = false;
    /**
     * Per target, true while this instance holds the matching StartScreen.unusedFlags slot;
     * volatile applies to the array reference only, not to its elements.
     */
    private volatile boolean[] busy = new boolean[8];
    /**
     * Matched by substring: "hit", "dodged" and "miss" choose how texts are shown and whether
     * follow-up lines appear.
     */
    String outcome = "hit";
    /**
     * Display states: 0 idle, 1 start requested, 2 shown and waiting or rising, 3 fading out; the
     * phase methods only ever write 1.
     */
    int[][] frameFlags; // per target: [0] current text line, [1] display state
    /**
     * Set for a target once its text has faded out; nothing here clears it.
     */
    boolean slotActive[];
    /**
     * Raises text sizes and selects its own color for hit texts not marked triggeredby.
     */
    boolean boosted;
    float timer; // counts down
    int holdFrames;
    int angleStep;
    int burstCount;
    float moveSpeed;
    /**
     * Per-target time a shown text stays put before rising; reset to moveSpeed when a follow-up
     * line starts.
     */
    float[] delays;
    boolean charged;
    /**
     * One flag per phase step; each run*Phase tests them in order and sets the next one when its
     * timer expires.
     */
    boolean[] phaseFlags;
    boolean[] finishedFlags;
    boolean finished;
    boolean finished2;
    boolean animDone;
    boolean charging;
    boolean active;
    boolean paused;
    boolean countered;
    volatile boolean warned;
    boolean altLayout;
    int[] slotOrder;
    int[] auxTimers;
    Handler handler;
    SoundPlayer animator;
    SoundPlayer animB;
    SoundPlayer animC;
    int[] hitIndices;

    /**
     * Three timed steps keyed by phaseFlags[0..2]: show the texts of targets 1 and 6, then those
     * of 0 and 7 once the first pair is done, then stop the emitters and finish. Example with
     * timer at 5000 and 16 ms frames: the emitters at targetIndices[4] and [3] switch on from the
     * first frame below 4300, and targets 1 and 6 start about 313 frames after the first call,
     * when timer drops below 0.
     */
    private void runCounterPhase(ParticleEmitter[] emitterAnims, AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, EmitterAnimator emitterAnim, float ms) {
        layoutEffectTexts(animSprites, spriteAnim, ms);

        if (!phaseFlags[0]) { // phase 0: show the texts of targets 1 and 6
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
                phaseFlags[0] = true;
                return;
            } else {
                timer = timer - ms;
            }
        } else {
            if (!phaseFlags[1]) {
                if (timer < 0 && frameFlags[1][1] == 0 && frameFlags[6][1] == 0) { // waits for the texts of targets 1 and 6 to finish before showing those of targets 0 and 7
                    frameFlags[0][1] = 1;
                    frameFlags[7][1] = 1;
                    timer = 2000;
                    phaseFlags[1] = true;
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
                if (!phaseFlags[2]) {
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
                        phaseFlags[2] = true;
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
        if (!phaseFlags[0]) {
            if (timer < 0) {
                timer = 3000;
                phaseFlags[0] = true;
            } else {
                timer = timer - ms;
            }

        } else if (!phaseFlags[1]) {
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
                phaseFlags[1] = true;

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
        if (!phaseFlags[0]) {
            if (timer < 0) {
                timer = 3000;
                phaseFlags[0] = true;
            } else {
                timer = timer - ms;
            }
        } else if (!phaseFlags[1]) {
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
                phaseFlags[1] = true;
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
    private void sendHealthUpdate(Float healthChange) {
        eventData = new Bundle();
        eventData.putString("trigger", "_UPDATEHEALTH");
        eventData.putFloat("modifier", healthChange);
        dispatchEvent();
    }

    // Send triggering event
    private void sendTrigger(String trigger) {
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
    private void layoutEffectTexts(AnimatedSprite[] animSprites, SpriteAnimator2 spriteAnim, float ms) {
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
                                delays[i] = moveSpeed;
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
                    if (Integer.valueOf(animSprites[slotTimers[sprite]].alphas[0]).equals(0)) {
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
                if (Integer.valueOf(frameFlags[i][1]) > 0) {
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
    private boolean placeTarget(EmitterAnimator emitterAnim, int index) {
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
    private void sendManaUpdate(Float manaChange) {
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

}
