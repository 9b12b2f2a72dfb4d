/*
 * Sets up the particle emitters for a set of attack effects and later takes them down again. Each
 * spawn method first sizes targetIndices to the number of emitters it needs, and slotTimers to 17
 * where sprites are involved. It then calls the reservation helpers and returns false if either
 * one fails. Only after both succeed does it build ParticleEmitter objects at
 * aem[targetIndices[k]], create them inactive, place them and mirror them when facingLeft; many
 * methods also send an animation trigger and set timer. clearSpawns walks the same two index
 * arrays to deactivate emitters and hide sprites, then sets every entry to -1.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.util.Log;

public class AttackPattern {
    /**
     * Entries are used as indices into the aem array passed to each method. An entry of -1 marks a
     * position with no emitter, and clearSpawns skips it. Every spawn method replaces the whole
     * array with a new one sized to its own emitter count.
     */
    int[] targetIndices; // keep track of particles in the particle emitters lists
    /**
     * Only column 0 of each row is read, by spawnWaveBurst, to choose which slot position to aim
     * at.
     */
    String[][] damageValues;
    /**
     * clearSpawns uses these entries as indices into the sprites array. Methods that reserve
     * sprites allocate 17 entries; spawnFlame and spawnSingleBlast leave the previous array in
     * place.
     */
    int[] slotTimers; // indices of the sprites used by the pattern
    String animName = "";
    String skillName = "skill_breathoffire";
    /**
     * spawnProjectileVolley and spawnBarrage shift x by range in place, so each such call moves it
     * by another range. castTimedSpawns places the beam origin, the beam and both orb pools
     * relative to this point.
     */
    PointF casterPos = new PointF(0.0f, 0.0f);
    /**
     * Most single-emitter effects are placed at this point plus 40 dp downward. spawnStrike uses
     * it unshifted, and castTimedSpawns uses only its x for the orb pool anchors.
     */
    PointF target = new PointF(0.0f, 0.0f);
    /**
     * The array starts with null elements, so an entry must be assigned before a spawn method
     * reads its x and y. spawnEightFireballs reads all eight, spawnOrbCluster reads 0 or 7, and
     * spawnWaveBurst reads the slot it selects.
     */
    PointF[] slotPositions = new PointF[8];
    /**
     * When true, almost every emitter created here gets flipBitmap(false). It also sets the sign
     * of the range shift, the beam width and the orb pool anchor offsets.
     */
    boolean facingLeft = false;
    /**
     * spawnOrbCluster zeroes column 1 of every row, so each row needs at least two elements.
     */
    int[][] frameFlags;
    boolean[] slotActive;
    /**
     * Picks the larger scale: 1.6 instead of 1.4 for the volley spiral, and 1.34 instead of the
     * default for the barrage blood and dark red emitters.
     */
    boolean charged;
    /**
     * Set to 700 by most spawn methods, 200 by spawnOrbCluster and 4500 by castTimedSpawns.
     */
    float timer;
    /**
     * range is passed through DensityUtil.toPx before it shifts casterPos.x.
     */
    int range, warnTime, angleStep, damageSum, effectId, holdFrames, burstCount;
    float lastFiredAt;
    float[] delays;
    boolean started;
    boolean[] finishedFlags;
    /**
     * clearSpawns sets every element to true, so the array must exist before it is called.
     */
    boolean[] activeFlags;
    /**
     * boosted is set by both projectile methods, charging and active2 by spawnOrbCluster, and
     * needsCleanup is cleared by castTimedSpawns. clearSpawns clears enraged and finished.
     * altLayout adds a collisionSpark emitter and chooses the orb slot.
     */
    boolean paused, charging, finished, enraged, needsCleanup, blocked, finished2, active2, boosted, altLayout;
    int[] slotOrder;
    int[] auxTimers;
    /**
     * Set by spawnOrbCluster: 0 when altLayout is true, otherwise 7, the last of the eight slot
     * positions.
     */
    int leftSlot;
    /**
     * animator plays the one-shot spell and projectile sounds; animB plays the looped beam sound
     * in castTimedSpawns.
     */
    SoundPlayer animator, animB, animC; // play sounds

    /**
     * The sound plays before the reservations, so it is heard even when the method returns false.
     * aem is changed only after both reservations succeed. One lightGroundDim emitter is then
     * built 40 dp below target.
     */
    public boolean fireBreath(ParticleEmitter aem[], AnimatedSprite[] sprites) { // summon breath particle effects
        animator.play(animator.soundSpell, 0.7f);
        targetIndices = new int[1];
        slotTimers = new int[17];
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();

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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        if (!reserveEmitters(aem)) {
            return false;
        }
        if (!reserveSprites(sprites)) {
            return false;
        }
        locateTargets(sprites);
        prepareSlots();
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
        for (int i = 0; i < activeFlags.length; i++) {
            activeFlags[i] = true;
        }
        enraged = false;
        finished = false;
    }
}
