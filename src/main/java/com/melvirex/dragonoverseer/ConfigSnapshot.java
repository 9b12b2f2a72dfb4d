/*
 * Holds a flat copy of one EffectType's settings in public fields, filled once by the constructor.
 * Primitive values are copied, so later changes to the effect do not reach the snapshot, and the
 * text fields go through String.valueOf. The field names here do not follow the effect's names.
 * The assignments in the constructor are the only key between the two.
 */
package com.melvirex.dragonoverseer;

public class ConfigSnapshot
{
	public String name;
	public float weight;
	public float height;
	public int level;
	public int rank;
	public String tag;
	public String description;
	public boolean enabled;
	public boolean visible;
	public boolean locked;
	public String icon;

	public float scaleX;
	public float scaleY;
	public float alpha;
	public float rotation;
	public float offsetX;
	public float offsetY;

	public String label;

	public float speedA;
	public float speedB;
	public float speedC;
	public float speedD;
	public float speedE;
	public float speedF;

	public int cost2;
	public int limit2;

	public float rangeA;
	public float rangeB;

	public String code;

	public float strengthA;
	public float strengthB;
	public float strengthC;

	public float damageA;
	public float damageB;
	public float damageC;
	public float damageD;
	public float damageE;

	public boolean active;

	public float bonusA;
	public float bonusB;
	public float bonusC;
	public float bonusD;
	public float bonusE;

	public float extraA;
	public float extraB;
	public float extraC;
	public float extraD;
	public float extraE;
	public float extraF;
	public float extraG;
	public float extraH;

	public float modifierA;
	public float modifierB;
	public float modifierC;
	public float modifierD;
	public float modifierE;

	public ConfigSnapshot(EffectType effect)
	{
		name = String.valueOf(effect.particleName);
		weight = effect.scale;
		// weight and height take the effect's scale and lifetime, and level and rank take its two
		// size values.
		height = effect.lifetime;
		level = effect.sizeX;
		rank = effect.sizeY;
		tag = String.valueOf(effect.emitterKind);
		description = String.valueOf(effect.anchor);
		enabled = effect.hasGravity;
		visible = effect.fadesOut;
		locked = effect.repeats;
		icon = String.valueOf(effect.emissionMode);
		// The scale, alpha, rotation and offset fields carry the spawn-rate, drift and spin ranges
		// in min/max pairs.
		scaleX = effect.spawnRateMin;
		scaleY = effect.spawnRateMax;
		alpha = effect.driftMin;
		rotation = effect.driftMax;
		offsetX = effect.spinMin;
		offsetY = effect.spinMax;
		label = String.valueOf(effect.alignment);
		// The speed fields hold start-angle and offset ranges, not speeds.
		speedA = effect.startAngleMin;
		speedB = effect.startAngleMax;
		speedC = effect.offsetXMin;
		speedD = effect.offsetXMax;
		speedE = effect.offsetYMin;
		speedF = effect.offsetYMax;
		cost2 = effect.countMin;
		limit2 = effect.countMax;
		rangeA = effect.radiusMin;
		rangeB = effect.radiusMax;
		code = String.valueOf(effect.directionMode);
		// strengthC takes yawMin while yawMax goes to damageA, so the yaw pair is split across two
		// groups.
		strengthA = effect.pitchMin;
		strengthB = effect.pitchMax;
		strengthC = effect.yawMin;
		damageA = effect.yawMax;
		damageB = effect.rollMin;
		damageC = effect.rollMax;
		// damageD and damageE carry the speed range.
		damageD = effect.speedMin;
		damageE = effect.speedMax;
		active = effect.isBillboard;
		bonusA = effect.sizeStartMin;
		bonusB = effect.sizeStartMax;
		bonusC = effect.sizeEndMin;
		bonusD = effect.sizeEndMax;
		// bonusE holds the alpha start value, unlike bonusA to bonusD, which hold size ranges.
		bonusE = effect.alphaStart;
		// modifierA to modifierD carry the color minimums in R, G, B, A order and modifierE the
		// mix; the extra fields are set after them.
		modifierA = effect.colorRMin;
		modifierB = effect.colorGMin;
		modifierC = effect.colorBMin;
		modifierD = effect.colorAMin;
		modifierE = effect.colorMix;
		extraA = effect.fadeInTime;
		extraB = effect.fadeOutTime;
		extraC = effect.trailMin;
		extraD = effect.trailMax;
		extraE = effect.delayMin;
		extraF = effect.delayMax;
		extraG = effect.lifeJitter;
		extraH = effect.windStrength;
	}
}
