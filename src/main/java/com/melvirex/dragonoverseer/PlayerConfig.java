/*
 * Holds player settings, progress and dragon sprite data, and moves them between Android
 * components as a Parcelable, with most values wrapped in SecureVariable and read or written
 * through its getters and setters. writeToParcel and the Parcel constructor are a matched pair:
 * the constructor reads each value in exactly the order it was written, so any field added,
 * removed or reordered on one side must be changed the same way on the other.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Player settings and progress, passed between components as a Parcelable. Most fields are
 * SecureVariable.
 */
public class PlayerConfig implements Parcelable {
	
	/**
	 * Android finds this field by the exact name CREATOR when unparceling, so it must stay public,
	 * static and named this way.
	 */
	public static final Parcelable.Creator<PlayerConfig> CREATOR = new PlayerConfigCreator();
	
		SecureVariable soundOn = new SecureVariable (false);
		SecureVariable volume = new SecureVariable(0);
		SecureVariable musicVolume = new SecureVariable(0);
		SecureVariable effectsVolume = new SecureVariable(0);
		SecureVariable vibrate = new SecureVariable(0);
		SecureVariable hints = new SecureVariable(0);
		SecureVariable tutorialDone = new SecureVariable(0);
		SecureVariable rated = new SecureVariable(0);
		SecureVariable nameA = new SecureVariable("INVALID");
		SecureVariable nameB = new SecureVariable("INVALID");
		int frameRate = 60;
		/**
		 * round(1000 / 60) = round(16.67) = 17 ms. It is computed once from the initializer, so a
		 * later change to frameRate does not update it; the parcel carries both values separately.
		 */
		int frameDelayMs = (int) Math.round(1000f/frameRate);
		SecureVariable scoreA = new SecureVariable(3);
		SecureVariable scoreB = new SecureVariable(10);
		SecureVariable bonus = new SecureVariable(0);
		SecureVariable scale = new SecureVariable(1f);
		int mode = 0;
		float speed = 0f;
		int lives=3;
		SecureVariable gold=new SecureVariable(10);
		SecureVariable gems=new SecureVariable(0);
		SecureVariable level=new SecureVariable(13);
		SecureVariable xp=new SecureVariable(0);
		SecureVariable kills=new SecureVariable(0);
		SecureVariable deaths=new SecureVariable(0);
		SecureVariable wins = new SecureVariable (0);
		SecureVariable losses = new SecureVariable (0);
	int[] sizes = new int[2];
	int[] counts = new int[6];
    /**
     * sliderFloats stages sliderValues and sliderSpeeds stages sliderTargets for parceling;
     * writeToParcel refreshes both from the SecureVariable arrays just before writing them.
     */
    public float[] sliderFloats = {0,0,0,0,0};
	/**
	 * Entries start null and both constructors fill every slot; the length of 5 must match
	 * sliderFloats and sliderSpeeds because the copy loops index all four arrays together.
	 */
	public SecureVariable[] sliderValues = new SecureVariable[5];
	public SecureVariable[] sliderTargets = new SecureVariable[5];
    public float[] sliderSpeeds = {0,0,0,0,0};
    
    /**
     * Builds a fresh config for dragonCount dragons; the units array gets that length, but its
     * entries start null.
     */
    public PlayerConfig (int dragonCount){
		for (int i=0; i<sliderValues.length; i++){
			sliderValues[i] = new SecureVariable(0);
			sliderTargets[i] = new SecureVariable(0);
			sliderFloats[i] = 0f;
			sliderSpeeds[i] = 0f;
		}
		theme = new SpriteAnimator3(dragonCount);
		units = new AnimatedSprite2[dragonCount];
    }

    SpriteAnimator3 theme;
    AnimatedSprite2[] units;
    
	/**
	 * Each read consumes the next value in the parcel, so this sequence mirrors writeToParcel step
	 * for step; one mismatch shifts every later value into the wrong field.
	 */
	public PlayerConfig(Parcel in){
		for (int i=0; i<sliderValues.length; i++){
			sliderValues[i] = new SecureVariable(0);
			sliderTargets[i] = new SecureVariable(0);
		}
		// the parcel hands back a plain Parcelable[], so copy it into a typed array
		Parcelable[] parceledUnits = in.readParcelableArray(AnimatedSprite2.class.getClassLoader());
		// A null array that was written stays null here rather than becoming empty.
		units = parceledUnits == null ? null : Arrays.copyOf(parceledUnits, parceledUnits.length, AnimatedSprite2[].class);
		theme = in.readParcelable(SpriteAnimator3.class.getClassLoader());
		
		// Sound travels as an int: 1 reads as on and any other value reads as off.
		if (in.readInt() == 1) this.soundOn.setBoolean(true); else this.soundOn.setBoolean(false);
		this.volume.setInt(in.readInt());
		this.musicVolume.setInt(in.readInt());
		this.effectsVolume.setInt(in.readInt());
		this.vibrate.setInt(in.readInt());
		this.hints.setInt(in.readInt());
		this.tutorialDone.setInt(in.readInt());
		this.rated.setInt(in.readInt());
		this.frameRate = in.readInt();
		this.frameDelayMs = in.readInt();		
		this.scoreA.setInt(in.readInt());
		this.scoreB.setInt(in.readInt());
		this.bonus.setInt(in.readInt());
		this.scale.setFloatValue(in.readFloat());
		this.gold.setInt(in.readInt());
		this.gems.setInt(in.readInt());
		this.level.setInt(in.readInt());
		this.xp.setInt(in.readInt());
		// String.valueOf turns a null string from the parcel into the text "null" rather than a
		// null name.
		this.nameA.setString(String.valueOf(in.readString()));
		this.nameB.setString(String.valueOf(in.readString()));
		this.kills.setInt(in.readInt());
		this.deaths.setInt(in.readInt());
		this.lives = in.readInt();
		this.wins.setInt(in.readInt());
		this.losses.setInt(in.readInt());
		// These reads fill the existing field arrays in place, so the written lengths must equal
		// theirs: 2, 6, 5 and 5.
		in.readIntArray(sizes);
		in.readIntArray(counts);
		in.readFloatArray(sliderFloats);
		in.readFloatArray(sliderSpeeds);
		
		// The staging arrays now hold the parceled values; sliderSpeeds supplies the targets
		// because writeToParcel stored sliderTargets there.
		for (int i=0; i<sliderFloats.length; i++){
			sliderValues[i].setFloatValue(sliderFloats[i]);
			sliderTargets[i].setFloatValue(sliderSpeeds[i]);
		}


	}  // end constructor

	/**
	 * No file descriptors are written, so 0 is the value to report.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes every field in the fixed order the Parcel constructor reads them, passing flags on to
	 * the nested Parcelables.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelableArray(this.units, flags);
		out.writeParcelable(theme, flags);
		// The boolean is written as 1 or 0, matching the readInt() == 1 test on the read side.
		out.writeInt(soundOn.getBoolean(1) ? 1 : 0);
		out.writeInt(volume.getInt(1));
		out.writeInt(musicVolume.getInt(1));
		out.writeInt(effectsVolume.getInt(1));
		out.writeInt(vibrate.getInt(1));
		out.writeInt(hints.getInt(1));
		out.writeInt(tutorialDone.getInt(1));
		out.writeInt(rated.getInt(1));
		out.writeInt(frameRate);
		out.writeInt(frameDelayMs);
		out.writeInt(scoreA.getInt(1));
		out.writeInt(scoreB.getInt(1));
		out.writeInt(bonus.getInt(1));
		out.writeFloat(scale.getFloat(1));
		out.writeInt(gold.getInt(1));
		out.writeInt(gems.getInt(1));
		out.writeInt(level.getInt(1));
		out.writeInt(xp.getInt(1));
		out.writeString(String.valueOf(nameA.getString(1)));
		out.writeString(String.valueOf(nameB.getString(1)));
		out.writeInt(kills.getInt(1));
		out.writeInt(deaths.getInt(1));
		out.writeInt(lives);		
		out.writeInt(wins.getInt(1));
		out.writeInt(losses.getInt(1));
		out.writeIntArray(sizes);
		out.writeIntArray(counts);
		
		// Refresh the staging arrays from the SecureVariables first, otherwise the parcel would
		// carry whatever the arrays held from construction or the previous write.
		for (int i=0; i<sliderFloats.length; i++){
			sliderFloats[i] = sliderValues[i].getFloat(1);
			sliderSpeeds[i] = sliderTargets[i].getFloat(1);
		}		
		out.writeFloatArray(sliderFloats);
		out.writeFloatArray(sliderSpeeds);
  
	} //end write to Parcel
	
} //end class
