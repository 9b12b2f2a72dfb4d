/*
 * Holds a particle emitter's settings, its particle sprites and a SpriteAnimator2, and lets the
 * whole set pass through an Android Parcel. Most settings are wrapped in SecureVariable objects.
 * writeToParcel unwraps them into ints, floats and a 0/1 boolean, and the Parcel constructor wraps
 * them back in exactly the same order. The five start positions are held twice: as SecureVariable
 * values, and as plain float arrays that are refreshed from them just before writing.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ParticleSystem implements Parcelable{

	AnimatedTextSprite particles[];
	SpriteAnimator2 config;
	SecureVariable looping=new SecureVariable(false), spawnRate=new SecureVariable(0), burst=new SecureVariable(0);
	SecureVariable gravity=new SecureVariable(0), drag=new SecureVariable(0), spread=new SecureVariable(0), fade=new SecureVariable(0), scale=new SecureVariable(0);
	/**
	 * frameDelay is the frame length in milliseconds, round(1000/30) = 33. It is parceled on its
	 * own and is not recomputed when frameRate changes.
	 */
	int frameRate=30, frameDelay=Math.round(1000f/frameRate);
	SecureVariable minSize=new SecureVariable(3), maxSize=new SecureVariable(3), rotation=new SecureVariable(0);
	SecureVariable speed=new SecureVariable(1.0f);
    int frameIndex=0;
    float timer=0;
    public SecureVariable xStarts[]=new SecureVariable[5];
    public SecureVariable yStarts[]=new SecureVariable[5];
    public float xValues[]=new float[5];
    public float yValues[]=new float[5];
    int emitCount=3;
    SecureVariable lifeMin=new SecureVariable(10), lifeJitter=new SecureVariable(0), lifeMax=new SecureVariable(13), alpha=new SecureVariable(0), tint=new SecureVariable(0), wind=new SecureVariable(0);
    SecureVariable startColor=new SecureVariable(0),endColor=new SecureVariable(0);
    /**
     * The array lengths are part of the parcel layout. readIntArray and readFloatArray fill these
     * existing arrays and throw if the written length differs, so writer and reader must keep the
     * same sizes.
     */
    int intsA[]=new int[2],intsB[]=new int[6];
	

	/**
	 * The particles array has count slots, all null at first. The five start points begin at 0.
	 */
	public ParticleSystem(int count) {
		config=new SpriteAnimator2(count);
        particles=new AnimatedTextSprite[count];
        for(int jj=0;jj<xStarts.length;jj++){
            xStarts[jj]=new SecureVariable(0);
            yStarts[jj]=new SecureVariable(0);
            xValues[jj]=0.0f;
            yValues[jj]=0.0f;
        }
	}
	
	/**
	 * Field initializers have already created every SecureVariable, so each read only sets a
	 * value. The reads must match writeToParcel's order field for field, because a single slip
	 * shifts every later value.
	 */
	public  ParticleSystem(Parcel in) {
        Parcelable[] readParticles = in.readParcelableArray(AnimatedTextSprite.class.getClassLoader());
        // the parcel hands back a plain Parcelable[], so copy it into the typed array
        particles = readParticles == null ? null : Arrays.copyOf(readParticles, readParticles.length, AnimatedTextSprite[].class);
        config = in.readParcelable(SpriteAnimator2.class.getClassLoader());
        // The boolean travels as an int: 1 means true and any other value means false.
        if(in.readInt()==1) looping.setBoolean(true); else looping.setBoolean(false);
        spawnRate.setInt(in.readInt());
        burst.setInt(in.readInt());
        gravity.setInt(in.readInt());
        drag.setInt(in.readInt());
        spread.setInt(in.readInt());
        fade.setInt(in.readInt());
        scale.setInt(in.readInt());
        frameRate=in.readInt();
        frameDelay=in.readInt();
        minSize.setInt(in.readInt());
        maxSize.setInt(in.readInt());
        rotation.setInt(in.readInt());
        speed.setFloatValue(in.readFloat());
        lifeMin.setInt(in.readInt());
        lifeJitter.setInt(in.readInt());
        lifeMax.setInt(in.readInt());
        alpha.setInt(in.readInt());
        tint.setInt(in.readInt());
        startColor.setInt(in.readInt());
        emitCount=in.readInt();
        wind.setInt(in.readInt());
        endColor.setInt(in.readInt());
        in.readIntArray(intsA);
        in.readIntArray(intsB);
        in.readFloatArray(xValues);
        in.readFloatArray(yValues);
        // xStarts and yStarts are rebuilt from the float arrays just read.
        for(int jj=0;jj<xValues.length;jj++){
            xStarts[jj]=new SecureVariable(0);
            yStarts[jj]=new SecureVariable(0);
            xStarts[jj].setFloatValue(xValues[jj]);
            yStarts[jj].setFloatValue(yValues[jj]);
        }
    }
	
	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
        return 0;
    }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeParcelableArray(particles,flags);
        out.writeParcelable(config,flags);
        if(looping.getBoolean(1)) out.writeInt(1); else out.writeInt(0);
        out.writeInt(spawnRate.getInt(1));
        out.writeInt(burst.getInt(1));
        out.writeInt(gravity.getInt(1));
        out.writeInt(drag.getInt(1));
        out.writeInt(spread.getInt(1));
        out.writeInt(fade.getInt(1));
        out.writeInt(scale.getInt(1));
        out.writeInt(frameRate);
        out.writeInt(frameDelay);
        out.writeInt(minSize.getInt(1));
        out.writeInt(maxSize.getInt(1));
        out.writeInt(rotation.getInt(1));
        out.writeFloat(speed.getFloat(1));
        out.writeInt(lifeMin.getInt(1));
        out.writeInt(lifeJitter.getInt(1));
        out.writeInt(lifeMax.getInt(1));
        out.writeInt(alpha.getInt(1));
        out.writeInt(tint.getInt(1));
        out.writeInt(startColor.getInt(1));
        out.writeInt(emitCount);
        out.writeInt(wind.getInt(1));
        out.writeInt(endColor.getInt(1));
        out.writeIntArray(intsA);
        out.writeIntArray(intsB);
        // The float mirrors are refreshed from xStarts and yStarts here, so they hold current
        // values only right after a write.
        for(int jj=0;jj<xValues.length;jj++){
            xValues[jj]=xStarts[jj].getFloat(1);
            yValues[jj]=yStarts[jj].getFloat(1);
        }
        out.writeFloatArray(xValues);
        out.writeFloatArray(yValues);
    }
	 
	/**
	 * Required by Parcelable. It rebuilds an instance through the Parcel constructor and supplies
	 * typed arrays.
	 */
	public static final Parcelable.Creator<ParticleSystem> CREATOR = new Parcelable.Creator<ParticleSystem>() {
        public ParticleSystem createFromParcel(Parcel in) {
            return new ParticleSystem(in);
        }
 
        public ParticleSystem[] newArray(int size) {
            return new ParticleSystem[size];
        }
    };
}
