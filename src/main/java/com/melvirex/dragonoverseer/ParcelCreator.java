/*
 * Rebuilds SpriteAnimator2 objects through their Parcel constructor and makes typed arrays of them
 * for Android unparcelling.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator<SpriteAnimator2>{
	@Override
	public SpriteAnimator2 createFromParcel(Parcel parcel){
		return new SpriteAnimator2(parcel);
	}
	@Override
	public SpriteAnimator2[] newArray(int size)
	{
		return new SpriteAnimator2[size];
	}
}
