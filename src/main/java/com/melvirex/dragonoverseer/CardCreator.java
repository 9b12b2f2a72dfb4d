/*
 * Rebuilds AnimatedSprite objects from a Parcel through the AnimatedSprite Parcel constructor, and
 * allocates typed AnimatedSprite arrays of the requested size.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

final class CardCreator implements Parcelable.Creator<AnimatedSprite> {
	    @Override
	    public AnimatedSprite createFromParcel(Parcel in) {
	        return new AnimatedSprite(in);
	    }

	    @Override
	    public AnimatedSprite[] newArray(int size) {
	        return new AnimatedSprite[size];
	    }
}
