/*
 * Finds which sprites in one index range overlap sprites in a second range, using axis-aligned
 * boxes shrunk by percentage insets. The sprite array is fixed at construction. Each
 * findCollisions call clears and refills one shared flag array indexed by sprite index and returns
 * that same array, so a caller's result is overwritten by the next call. Positions, sizes and
 * frame indices come from each sprite's trackers, and per-frame offsets from the caller's arrays
 * are added to positions.
 */
package com.melvirex.dragonoverseer;

public class CollisionChecker {

	AnimatedSprite2[] units;
	/**
	 * Holds 95 flags, so every index in both ranges must be below 95.
	 */
	boolean[] hitFlags = new boolean[95];
	/**
	 * Scratch values for the current attacker and defender, kept as fields and overwritten for
	 * each pair.
	 */
	int attackerX, attackerY, attackerRight, attackerBottom, attackerIndex = 0, attackerInset;
	int defenderX, defenderY, defenderRight, defenderBottom, defenderIndex = 0, defenderInset;
	
	public CollisionChecker(AnimatedSprite2[] sprites)
	{
		units = sprites;
	}
	
	public boolean[] findCollisions(float[] charOffsetX, float[] charOffsetY, int attFeature, int attMin, int attMax, int defFeature, int defMin, int defMax,int attackerCropRatio, int defenderCropRatio, int multiplier) 
	{
		// Example: multiplier 512 gives 2, and any multiplier above 1024 gives 0, which is raised
		// to 1. A multiplier of 0 throws ArithmeticException.
		final int scaleDown = Math.max(1, 1024/multiplier);
		final int maxX = StartScreen.widthCounter.getInt(scaleDown);
		final int maxY = StartScreen.heightCounter.getInt(scaleDown);		
		
		// Reset collision flags
		for (int i=0; i < hitFlags.length; i++) {
			hitFlags[i] = false;
		}

		// Get attacker's dimensions
		int attWidth = 1, attHeight = 1;
		// One size, read from the first sprite of each range, is used for every sprite in that
		// range. Feature 1 reads the attacker's tracker intValue directly instead of calling
		// getInt(scaleDown).
		if (attFeature == 1) {
			attWidth = units[attMin].widthTracker.intValue;
			attHeight = units[attMin].heightTracker.intValue;
		}
		else {
			attWidth = units[attMin].widthTracker.getInt(scaleDown);
			attHeight = units[attMin].heightTracker.getInt(scaleDown);
		}
		
		// Get defender's dimensions
		int defWidth = units[defMin].widthTracker.getInt(scaleDown);
		int defHeight = units[defMin].heightTracker.getInt(scaleDown);
		
		// Both ranges include their max index. A feature of -1 takes each sprite's frame from its
		// alpha tracker; any other value is used as the frame for all sprites and indexes the
		// offset arrays.
		for (int a=attMin; a < attMax+1; a++) {
			// Get attacker's alpha frame number
			if (attFeature == -1)
				attackerIndex = units[a].alphaTracker.getInt(scaleDown);
			else
				attackerIndex = attFeature;

			// Get attacker's position
			if (attFeature == 1) {
				attackerX = units[a].xTracker.intValue + (int)charOffsetX[attackerIndex];
				// A box lying wholly left of or above zero, or starting past the max edge, is
				// skipped before any pair is tested.
				if (attackerX < -attWidth || attackerX > maxX)
					continue;
				attackerY = units[a].yTracker.intValue + (int)charOffsetY[attackerIndex];
				if (attackerY < -attHeight || attackerY > maxY)
					continue;
			}
			else {
				attackerX = units[a].xTracker.getInt(scaleDown) + (int)charOffsetX[attackerIndex];
				if (attackerX < -attWidth || attackerX > maxX)
					continue;
				attackerY = units[a].yTracker.getInt(scaleDown) + (int)charOffsetY[attackerIndex];
				if (attackerY < -attHeight || attackerY > maxY)
					continue;
			}

			// Get attacker's right and bottom position
			attackerRight = attackerX + attWidth;
			attackerBottom = attackerY + attHeight;
			
			for (int d=defMin; d < defMax+1; d++) {
				// Get defender's alpha frame number
				if (defFeature == -1)
					defenderIndex = units[d].alphaTracker.getInt(scaleDown);
				else
					defenderIndex = defFeature;
					
				// Get defender's position
				defenderX = units[d].xTracker.getInt(scaleDown) + (int)charOffsetX[defenderIndex];
				if (defenderX < (-1*defWidth) || defenderX > maxX)
					continue;
				defenderRight = defenderX + defWidth;
				defenderY = units[d].yTracker.getInt(scaleDown) + (int)charOffsetY[defenderIndex];
				if (defenderY < (-1*defHeight) || defenderY > maxY)
					continue;
				defenderBottom = defenderY + defHeight;
				
				// Calculate margin and look for collision
				attackerInset = Math.round((float)defWidth * (attackerCropRatio / 100.0f));
				// attackerInset, set just above from the defender width and attackerCropRatio,
				// trims both boxes horizontally; this one, from the defender height and
				// defenderCropRatio, trims both vertically.
				defenderInset = Math.round((float)defHeight * (defenderCropRatio / 100.0f));
				// The comparisons are strict, so the boxes must overlap by more than twice the
				// inset on each axis. Example: defWidth 40 and ratio 25 give an inset of 10, so a
				// horizontal overlap of exactly 20 is not a hit.
				if ((attackerX + attackerInset) < (defenderRight - attackerInset) &&
					(attackerRight - attackerInset) > (defenderX + attackerInset) &&
					(attackerY + defenderInset) < (defenderBottom - defenderInset) &&
					(attackerBottom - defenderInset) > (defenderY + defenderInset) ) {
					// Both sprites of the pair are marked; flags are never cleared within a call,
					// so one hit is enough.
					hitFlags[a] = true;
					hitFlags[d] = true;
				}
			}
		}
		return hitFlags;
	}
}
