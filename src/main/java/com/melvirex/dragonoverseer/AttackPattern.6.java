/*
 * Runs the scripted visuals of a battle attack by creating effect missiles in free slots and
 * moving them through fixed phases. A prepare method picks the slots and fills targetIndices with
 * them. It places new Missile objects at those slots and sets timer so the first phase waits
 * before starting. An update method is then called once per frame with the same missile array and
 * a BattleState. Each update call advances one phase of that sequence, which is tracked in the
 * phaseDone flags and timed by timer and delayTimer. The sequence ends by fading and deactivating
 * every slot in targetIndices.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import java.util.Random;

public class AttackPattern {
	int attackCooldown;
	int hitCountB;
	/**
	 * Missile-array slots used by the current attack, in the role order the prepare method
	 * assigned; an entry of -1 means that role has no missile, and the fade loops skip such
	 * entries.
	 */
	int[] targetIndices;
	/**
	 * Damage text per row and column, parsed with Float.valueOf when not empty; an empty string
	 * means no value. The update code reads rows 0 and 7, so at least eight rows are expected.
	 */
	String[][] damageValues;
	int[] slotTimers;//index is slotList index
	String effectName = "";
	String skillName = "skill_breathoffire";
	PointF casterPos = new PointF(0.0f, 0.0f);
	PointF target = new PointF(0.0f, 0.0f);
	/**
	 * Eight fixed screen positions; leftSlot and frameCounter index into this array, so both must
	 * stay within 0..7.
	 */
	PointF[] slotPositions = new PointF[8];
	boolean facingLeft = false;
	boolean centered = false;
	String outcome = "hit";
	/**
	 * The update code sets column 1 of a row to 1 when the effect for that row is over; the hit
	 * sequence touches only rows 0 and 7.
	 */
	int[][] frameFlags;
	boolean boosted;
	float delayTimer;
	/**
	 * Countdown in the same units as the dt passed to the update methods; each phase reloads it,
	 * for example 700 before the first move or 1500 before the final fade.
	 */
	float timer;
	float countdown;
	float holdTimer;
	String animName;
	String animKind;
	Random random;
	int range;
	int effectId;
	int warnTime;
	boolean charged;
	/**
	 * One flag per phase; updateHitSequence reads indices 0 to 6, so the array needs at least
	 * seven entries.
	 */
	boolean[] phaseDone;
	boolean started;
	boolean breathing;
	boolean hurt;
	/**
	 * Set once the final fade has been started, so the fade is issued only once even though the
	 * fade phase runs on every frame until timer runs out.
	 */
	volatile boolean warned;
	boolean casting;
	boolean altLayout;
	int[] auxTimers;
	int[] slotOrder;
	int leftSlot;
	int frameCounter;
	SoundPlayer animator;
	SoundPlayer animB;
	SoundPlayer animC;

	//Used for attacks with static effect/dodge/hit
	private void updateHitSequence(ParticleEmitter[] posList, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator state, float dt) {
		layoutEffectTexts(enemies, arena, dt);
		placeTarget(state, posList[targetIndices[0]].getCount());
		placeTarget(state, posList[targetIndices[1]].getCount());
		if(!phaseDone[0]) {//Preparing
			// timer starts at 700 from the prepare method, so the travelling pair appears after
			// about 700 units of dt.
			if(timer < 0) {
				//flash and show initial burst, then glide towards targets
				posList[targetIndices[0]].setActive(true);
				posList[targetIndices[0]].moveTo(casterPos.x, casterPos.y, true, false);
				posList[targetIndices[1]].setActive(true);
				posList[targetIndices[1]].moveTo(casterPos.x, casterPos.y, true, false);
				// Sets a horizontal offset from the screen centre for the centered case: facing
				// right gives half of StartScreen.screenWidth minus 40, and facing left gives half
				// plus 40.
				float angle = -40;
				if(facingLeft) {
					angle = 40;
				}
				state.beginSnap(posList[targetIndices[0]], 1, 0, effectId);
				state.beginSnap(posList[targetIndices[1]], 1, 0, effectId);
				if(centered) {
					state.beginAtX(posList[targetIndices[0]], StartScreen.screenWidth / 2 + angle);
					state.beginAtX(posList[targetIndices[1]], StartScreen.screenWidth / 2 + angle);
				}
				else{
					state.beginAtX(posList[targetIndices[0]], target.x);
					state.beginAtX(posList[targetIndices[1]], target.x);
				}
				phaseDone[0] = true;
			}
			else{
				timer -= dt;
			}
		}
		else if(!phaseDone[1]) {//Show preparing burst
			// The burst is placed only after the first move has ended, because it reads missile
			// 0's origin y to align with it.
			if(!state.running[targetIndices[0]]) {
				if(centered) {
					if(altLayout) {
						animC.play(animC.chargeSound, 0.7f);
					}
					posList[targetIndices[2]].moveTo(StartScreen.screenWidth / 2, posList[targetIndices[0]].getOriginY(), true, false);
					posList[targetIndices[2]].setActive(true);
					posList[targetIndices[3]].moveTo(StartScreen.screenWidth / 2, posList[targetIndices[0]].getOriginY(), true, false);
					posList[targetIndices[3]].setActive(true);
					if(altLayout) {
						posList[targetIndices[6]].moveTo(StartScreen.screenWidth / 2, posList[targetIndices[0]].getOriginY(), true, false);
						posList[targetIndices[6]].setActive(true);
					}
				}
				else{//no preparing burst, skip the final burst phase
					// A non-centred attack skips the final burst by marking phase 2 done here,
					// which sends the next frame straight to phase 3.
					phaseDone[2] = true;
				}
				phaseDone[1] = true;
			}
		}
		else if(!phaseDone[2]) {//Show final burst
			// delayTimer is not reset in this method, so the length of this wait depends entirely
			// on the value it held before.
			if(delayTimer < 0) {
				animC.play(animC.chargeSound, 0f);
				posList[targetIndices[2]].finish();
				posList[targetIndices[3]].finish();
				if(altLayout) {
					posList[targetIndices[6]].finish();
				}
				// An uncharged attack ends here: it marks phases 2 to 5 done and sets warned so
				// the fade phase skips its own fade start. It then begins a fade of 70 and leaves
				// only the 700 countdown before deactivation.
				if(!charged) {
					posList[targetIndices[0]].finish();
					posList[targetIndices[1]].finish();
					phaseDone[2] = true;
					phaseDone[3] = true;
					phaseDone[4] = true;
					phaseDone[5] = true;
					timer = 700;
					warned = true;
					for (int i = 0; i < targetIndices.length; i++) {
						if (targetIndices[i] > -1) {
							state.beginFade(posList[targetIndices[i]], 0, 70);
						}
					}
				}
				else{
					// A charged attack sends the pair on from the centre to target.x and goes on
					// to phase 3 once that move ends.
					state.beginAtX(posList[targetIndices[0]], target.x);
					state.beginAtX(posList[targetIndices[1]], target.x);
					phaseDone[2] = true;
				}
			}
			else{
				delayTimer -= dt;
			}
		}
		else if(!phaseDone[3]) {//Shift to targets if needed
			if (!state.running[targetIndices[0]]) {
				// outcome is matched with contains, so any text holding "hit" takes this branch
				// even if it also holds "dodged" or "miss".
				if (outcome.contains("hit")) {
					animator.play(animator.hitSound, 0.7f);
					if(!altLayout && !damageValues[0][0].equals("")) {
						// Column 0 holds the first damage value, negated before it is sent; for
						// example "25" becomes -25. With altLayout no health update is sent here.
						sendHealthUpdate(Float.valueOf(damageValues[0][0]) * -1);
					}
					// When breathing, the pair keeps travelling 100 dp past the target, toward
					// lower x with altLayout and higher x otherwise, and phases 4 and 5 then bring
					// it back to the target.
					if(breathing) {
						if(altLayout) {
							state.beginAtX(posList[targetIndices[0]], target.x - DensityUtil.toPx(100));
							state.beginAtX(posList[targetIndices[1]], target.x - DensityUtil.toPx(100));
						}
						else{
							state.beginAtX(posList[targetIndices[0]], target.x + DensityUtil.toPx(100));
							state.beginAtX(posList[targetIndices[1]], target.x + DensityUtil.toPx(100));
						}
					}
					else{//Otherwise, kill them both immediately
						posList[targetIndices[0]].finish();
						posList[targetIndices[1]].finish();
					}
					// The impact missiles are placed at missile 0's origin, which is read after
					// the new move has been started above.
					posList[targetIndices[4]].moveTo(posList[targetIndices[0]].getOriginX(), posList[targetIndices[0]].getOriginY(), true, false);
					posList[targetIndices[4]].setActive(true);
					posList[targetIndices[5]].moveTo(posList[targetIndices[0]].getOriginX(), posList[targetIndices[0]].getOriginY(), true, false);
					posList[targetIndices[5]].setActive(true);
					// The hurt trigger is sent if either row 0 or row 7 has a value in column 1.
					if(damageValues[0][1].equals("") && damageValues[7][1].equals("")) {
						//nothing
					}
					else{
						sendTrigger("_ANIMATION_HURT");
					}
				}
				else if (outcome.contains("dodged")) {
					// A dodge or miss sends the pair to twice the caster-to-target distance. For
					// example, with target.x 600 and casterPos.x 200 the pair moves to x 800.
					state.beginAtX(posList[targetIndices[0]], (target.x - casterPos.x) * 2);
					state.beginAtX(posList[targetIndices[1]], (target.x - casterPos.x) * 2);
				}
				else if(outcome.contains("miss")) {
					state.beginAtX(posList[targetIndices[0]], (target.x - casterPos.x) * 2);
					state.beginAtX(posList[targetIndices[1]], (target.x - casterPos.x) * 2);
				}
				phaseDone[3] = true;
				// Every outcome other than a breathing hit jumps to the fade phase. It marks rows
				// 0 and 7 finished and waits 1500, or 3200 when the outcome has no "hit". An
				// outcome matching none of the three words also lands here, with no movement
				// started.
				if(!outcome.contains("hit") || !breathing) {//Fading...
					frameFlags[0][1] = 1;
					frameFlags[7][1] = 1;
					timer = 1500;
					if(!outcome.contains("hit")) {//Matches "dodged" and "miss"
						timer = 3200;
					}
					phaseDone[4] = true;
					phaseDone[5] = true;
				}
			}
		}
		else if(!phaseDone[4]) {//Move on to the target
			// This phase runs only on a breathing hit and waits for the overshoot move to end
			// before returning the pair to target.x.
			if(!state.running[targetIndices[0]]) {
				state.beginAtX(posList[targetIndices[0]], target.x);
				state.beginAtX(posList[targetIndices[1]], target.x);
				phaseDone[4] = true;
			}
		}
		else if(!phaseDone[5]) {//Impact on the target
			// Second impact after the return move. It repeats the hit effects of phase 3, but it
			// uses column 1 of row 0 for the health update.
			if(!state.running[targetIndices[0]]) {
				animator.play(animator.hitSound, 0.7f);
				posList[targetIndices[0]].finish();
				posList[targetIndices[1]].finish();
				posList[targetIndices[4]].startBurst(1, false);
				posList[targetIndices[5]].startBurst(1, false);
				posList[targetIndices[4]].moveTo(posList[targetIndices[0]].getOriginX(), posList[targetIndices[0]].getOriginY(), true, false);
				posList[targetIndices[4]].setActive(true);
				posList[targetIndices[5]].moveTo(posList[targetIndices[0]].getOriginX(), posList[targetIndices[0]].getOriginY(), true, false);
				posList[targetIndices[5]].setActive(true);
				frameFlags[0][1] = 1;
				frameFlags[7][1] = 1;
				timer = 1500;
				if(!altLayout && !damageValues[0][1].equals("")) {
					sendHealthUpdate(Float.valueOf(damageValues[0][1]) * -1);
				}
				if(damageValues[0][1].equals("") && damageValues[7][1].equals("")) {
					//nothing
				}
				else{
					sendTrigger("_ANIMATION_HURT");
				}
				phaseDone[5] = true;
			}
		}
		else if(!phaseDone[6]) {//Fade out
			// The fade begins once timer has fallen below warnTime. For example, with timer 1500
			// and warnTime 500, the fade starts after about 1000 of dt and the missiles go
			// inactive once timer is below 0.
			if(timer < warnTime && !warned) {
				warned = true;
				for (int i = 0; i < targetIndices.length; i++) {
					if(targetIndices[i] > -1) {
						state.beginFade(posList[targetIndices[i]], 0, 34);
					}
				}
			}
			// phaseDone[6] is never set, so this phase is reached again on every later call; it
			// keeps counting down until timer is negative.
			if(timer < 0) {
				for (int i = 0; i < targetIndices.length; i++) {
					if(targetIndices[i] > -1) {
						posList[targetIndices[i]].setActive(false);
					}
				}
				finishAnimation();
			}
			else{
				timer -= dt;
			}
		}
	}

	//Missiles are placed on their slots, then just blink out
	private void updateSimpleSequence(ParticleEmitter[] posList, AnimatedSprite[] enemies, SpriteAnimator2 arena, EmitterAnimator state, float dt) {
		// Two-phase version for missiles that appear already in place: roles 0 and 1 go to slot
		// leftSlot and role 2 to slot frameCounter. At least three entries in targetIndices are
		// needed.
		layoutEffectTexts(enemies, arena, dt);
		if(!phaseDone[0]) {//Moving into position
			if(timer < 0) {
				posList[targetIndices[0]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
				posList[targetIndices[1]].moveTo(slotPositions[leftSlot].x, slotPositions[leftSlot].y, true, false);
				posList[targetIndices[2]].moveTo(slotPositions[frameCounter].x, slotPositions[frameCounter].y, true, false);

				posList[targetIndices[0]].setActive(true);
				posList[targetIndices[1]].setActive(true);
				posList[targetIndices[2]].setActive(true);
				// The missiles stay visible for 3000 before they blink out.
				timer = 3000;
				phaseDone[0] = true;
			}
			else{
				timer -= dt;
			}
		}
		else if(!phaseDone[1]){//blink out effect
			// The fade is started and finishAnimation is called in the same frame; this path does
			// not wait for the fade to end. Every row of frameFlags is marked finished here.
			if(timer < 0) {
				warned = true;
				for (int i = 0; i < targetIndices.length; i++) {
					if(targetIndices[i] > -1) {
						state.beginFade(posList[targetIndices[i]], 0, 34);
					}
				}
				for (int i = 0; i < frameFlags.length; i++) {
					frameFlags[i][1] = 1;
				}
				if(outcome.contains("hit") && altLayout) {
					// The mana update uses the first damage value unsigned, unlike the negated
					// health updates in the hit sequence.
					sendManaUpdate(Float.valueOf(damageValues[0][0]));
				}
				phaseDone[1] = true;
				finishAnimation();
			}
			else{
				timer -= dt;
			}
		}
	}

	/**
	 * Sets up the seven-role layout that updateHitSequence drives. It returns false if
	 * collectActiveSlots or collectVisibleTargets returns false. Note that the cast animation
	 * level, casting and the casterPos shift have already been applied before that check.
	 */
	public boolean prepareFrostBreath(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.castTrack, 0.7f);
		casting = true;
		// The caster point moves range dp toward the facing side; the offset is added to whatever
		// casterPos already holds.
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		// The array size equals the number of missile roles for this attack; the missiles are
		// stored at the slot numbers held in targetIndices once collectActiveSlots returns true.
		targetIndices = new int[7];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		// setCount stores the missile's own slot number, which updateHitSequence later passes to
		// placeTarget through getCount.
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.frozenOrb, 10);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		// Only the two travelling missiles get setFollow; the burst and impact missiles are placed
		// explicitly by the update code.
		missiles[targetIndices[0]].setFollow(true, true);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.iceshardDark, 60);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[1]].setFollow(true, true);
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.snowflakeSwirl, 50);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBlueDimBurst, 45);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.frostBurstLarge, 60);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		// The impact missiles are primed with startBurst now and are re-primed in phase 5 before
		// being shown again.
		missiles[targetIndices[4]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[4]].setScale(1.34f, false);
		}
		missiles[targetIndices[5]] = new ParticleEmitter(EffectType.iceshardSticky, 30);
		missiles[targetIndices[5]].setCount(targetIndices[5]);
		missiles[targetIndices[5]].setActive(false);
		missiles[targetIndices[5]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[5]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[6]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[6]].setCount(targetIndices[6]);
			missiles[targetIndices[6]].setActive(false);
		}
		else{
			// Without altLayout, role 6 is marked -1 so the fade loops skip it; the update code
			// reads role 6 only when altLayout is true.
			targetIndices[6] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		// This value is the delay that phase 0 of the update counts down before the first missiles
		// appear.
		timer = 700;//time until starting animation
		return true;
	}

	public boolean prepareIceStill(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.castTrack, 0.7f);
		casting = true;
		// leftSlot selects the slotPositions entry used by updateSimpleSequence: 7 with altLayout,
		// 0 otherwise.
		if(altLayout) {
			leftSlot = 7;
		}
		else{
			leftSlot = 0;
		}
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		targetIndices = new int[7];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.radialWhite, 1);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		// Unlike the other travelling missiles, role 0 here is created with a false second
		// argument to setFollow.
		missiles[targetIndices[0]].setFollow(true, false);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.bubbleThin, 80);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[1]].setFollow(true, true);
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.snowflakeSwirl, 50);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.smokeBlueDimBurst, 45);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.smokeBlueDimLarge, 60);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		missiles[targetIndices[4]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[4]].setScale(1.34f, false);
		}
		missiles[targetIndices[5]] = new ParticleEmitter(EffectType.snowflakeLarge, 60);
		missiles[targetIndices[5]].setCount(targetIndices[5]);
		missiles[targetIndices[5]].setActive(false);
		missiles[targetIndices[5]].startBurst(1, false);
		if(boosted) {
			missiles[targetIndices[5]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[6]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[6]].setCount(targetIndices[6]);
			missiles[targetIndices[6]].setActive(false);
		}
		else{
			targetIndices[6] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	/**
	 * Six-role layout: role 5 is the optional spark, and the impact is the single parasiteSticky
	 * missile in role 4, which gets no startBurst call here.
	 */
	public boolean prepareParasiteAttack(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.altCastTrack, 0.7f);
		casting = true;
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		targetIndices = new int[6];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.smokeGreenDim, 30);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		missiles[targetIndices[0]].setFollow(true, true);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.parasite, 130);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[1]].setFollow(true, true);

		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.shadowTendril, 50);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.darkCollision, 40);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.parasiteSticky, 150);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[4]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[4]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[5]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[5]].setCount(targetIndices[5]);
			missiles[targetIndices[5]].setActive(false);
		}
		else{
			targetIndices[5] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	/**
	 * Unlike the other casts, this one shifts casterPos by a fixed 50 dp instead of range and
	 * leaves casting unchanged.
	 */
	public boolean prepareDrainAttack(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.altCastTrack, 0.7f);
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(50);
		}
		else{
			casterPos.x += DensityUtil.toPx(50);
		}
		targetIndices = new int[9];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.fireBurst, 0);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		// Role 0 is the only missile that any prepare method creates already active.
		missiles[targetIndices[0]].setActive(true);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.drainPurple, 80);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		// The three drain missiles are mirrored when the caster faces right, the opposite of every
		// other missile in this class.
		if(!facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.drainPurple, 80);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		if(!facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		missiles[targetIndices[3]] = new ParticleEmitter(EffectType.drainPurple, 80);
		missiles[targetIndices[3]].setCount(targetIndices[3]);
		missiles[targetIndices[3]].setActive(false);
		if(!facingLeft) {
			missiles[targetIndices[3]].flipBitmap(false);
		}
		missiles[targetIndices[4]] = new ParticleEmitter(EffectType.shadowTendril, 50);
		missiles[targetIndices[4]].setCount(targetIndices[4]);
		missiles[targetIndices[4]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[4]].flipBitmap(false);
		}
		missiles[targetIndices[5]] = new ParticleEmitter(EffectType.darkCollision, 40);
		missiles[targetIndices[5]].setCount(targetIndices[5]);
		missiles[targetIndices[5]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[5]].flipBitmap(false);
		}
		missiles[targetIndices[6]] = new ParticleEmitter(EffectType.shadowTendrilLong, 40);
		missiles[targetIndices[6]].setCount(targetIndices[6]);
		missiles[targetIndices[6]].setActive(false);
		// The long tendril and the large collision are primed with startBurst passing true, where
		// the frost and ice impacts pass false.
		missiles[targetIndices[6]].startBurst(1, true);
		if(facingLeft) {
			missiles[targetIndices[6]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[6]].setScale(1.34f, false);
		}
		missiles[targetIndices[7]] = new ParticleEmitter(EffectType.darkCollisionLarge, 15);
		missiles[targetIndices[7]].setCount(targetIndices[7]);
		missiles[targetIndices[7]].setActive(false);
		missiles[targetIndices[7]].startBurst(1, true);
		if(facingLeft) {
			missiles[targetIndices[7]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[7]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[8]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[8]].setCount(targetIndices[8]);
			missiles[targetIndices[8]].setActive(false);
		}
		else{
			// Nine roles in all; role 8 is -1 unless altLayout adds the spark.
			targetIndices[8] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	public boolean prepareLightShot(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		animator.play(animator.lightCastTrack, 0.7f);
		casting = true;
		if(facingLeft) {
			casterPos.x -= DensityUtil.toPx(range);
		}
		else{
			casterPos.x += DensityUtil.toPx(range);
		}
		// Four roles: the wide collision travels, the soft collision and the burst stay put, and
		// role 3 is the optional spark.
		targetIndices = new int[4];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.lightCollisionWide, 30);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		missiles[targetIndices[0]].setFollow(true, true);

		missiles[targetIndices[1]] = new ParticleEmitter(EffectType.lightCollisionSoft, 40);
		missiles[targetIndices[1]].setCount(targetIndices[1]);
		missiles[targetIndices[1]].setActive(false);
		if(facingLeft) {
			missiles[targetIndices[1]].flipBitmap(false);
		}
		missiles[targetIndices[2]] = new ParticleEmitter(EffectType.lightCollisionBurst, 45);
		missiles[targetIndices[2]].setCount(targetIndices[2]);
		missiles[targetIndices[2]].setActive(false);
		missiles[targetIndices[2]].startBurst(1, true);
		if(facingLeft) {
			missiles[targetIndices[2]].flipBitmap(false);
		}
		if(boosted) {
			missiles[targetIndices[2]].setScale(1.34f, false);
		}
		if(altLayout) {
			missiles[targetIndices[3]] = new ParticleEmitter(EffectType.collisionSpark, 15);
			missiles[targetIndices[3]].setCount(targetIndices[3]);
			missiles[targetIndices[3]].setActive(false);
		}
		else{
			targetIndices[3] = -1;
		}
		sendTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	//Single effect placed on the target, without target layout
	public boolean prepareSingleEffect(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		// This setup neither allocates slotTimers nor calls collectVisibleTargets or layoutPopups;
		// it only needs one free slot and the current target point.
		targetIndices = new int[1];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.kaleidoscopeDim, 15);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		// The missile is created inactive but already placed at target, so a later setActive(true)
		// is enough to show it there.
		missiles[targetIndices[0]].moveTo(target.x, target.y, true, false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		return true;
	}

	//Single effect placed on the target, after laying out the targets
	public boolean prepareSingleTargetEffect(ParticleEmitter[] missiles, AnimatedSprite[] enemies) {
		// Same single missile as prepareSingleEffect, but it first runs the full target collection
		// and popup layout, and it fails if no target is collected.
		targetIndices = new int[1];
		slotTimers = new int[17];
		if(!collectActiveSlots(missiles)) {
			return false;
		}
		if(!collectVisibleTargets(enemies)) {
			return false;
		}
		layoutPopups(enemies);
		copyIndexTable();
		missiles[targetIndices[0]] = new ParticleEmitter(EffectType.lightCollisionBurst, 35);
		missiles[targetIndices[0]].setCount(targetIndices[0]);
		missiles[targetIndices[0]].setActive(false);
		missiles[targetIndices[0]].moveTo(target.x, target.y, true, false);
		if(facingLeft) {
			missiles[targetIndices[0]].flipBitmap(false);
		}
		return true;
	}
}
