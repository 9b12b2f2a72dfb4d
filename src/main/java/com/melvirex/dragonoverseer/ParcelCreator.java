package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an Arena through its Parcel constructor. newArray returns all-null slots.
 */
final class ParcelCreator implements Parcelable.Creator<Arena>{
	@Override
	public Arena createFromParcel(Parcel parcel){
		return new Arena(parcel);
	}
	@Override
	public Arena[] newArray(int size)
	{
		return new Arena[size];
	}
}
