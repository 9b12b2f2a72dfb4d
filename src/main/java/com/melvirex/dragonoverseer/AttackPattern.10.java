/*
 * Builds the missile effects for several dragon attacks. Each spawn method starts a caster
 * animation and sizes targetIndices to the number of effects it needs. It then resets slotTimers
 * and runs collectActiveSlots, collectVisibleTargets, layoutPopups and copyIndexTable in that
 * order. A false from either collect step ends the attack before any missile is written. Otherwise
 * the method fills das at the indices held in targetIndices, creates every missile inactive, sends
 * an animation trigger and sets timer. facingLeft, boosted, altLayout, range and effectsMoved are
 * read here but never set, so the caller must prepare them.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;

public class AttackPattern {

    // ==================== ATTACK ====================
    SoundPlayer animator;
    SoundPlayer animB;
    /**
     * Only indices 0, 7 and effectsMoved are read, so effectsMoved must stay within 0 to 7.
     */
    PointF[] slotPositions = new PointF[8];
    /**
     * spawnVolley shifts x on every call and nothing here resets it, so repeated volleys push the
     * caster further along.
     */
    PointF casterPos = new PointF(0, 0);
    PointF target = new PointF(0, 0);

    /**
     * Recreated by each spawn with one entry per effect. After the collect steps every entry is
     * used as an index into das, so it must lie inside das. spawnVolley writes -1 to mark an
     * effect it skips.
     */
    int[] targetIndices;
    String[][] damageValues;
    /**
     * Each spawn replaces this with a fresh zeroed array of 17 entries.
     */
    int[] slotTimers;
    String message = "";
    boolean facingLeft = false;
    boolean[] slotUsed;
    boolean boosted;
    float offsetX;
    float offsetY;
    float timer;
    int range;
    /**
     * Of the flags below, spawnVolley sets breathing and started, and spawnTwoBlades sets blocked.
     * No method here ever clears them.
     */
    boolean finished;
    boolean breathing;
    boolean resolved;
    boolean blocked;
    boolean started;
    int effectsMoved;
    boolean altLayout;
    int[] indexTable;
    int leftSlot;
    int rightSlot;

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
