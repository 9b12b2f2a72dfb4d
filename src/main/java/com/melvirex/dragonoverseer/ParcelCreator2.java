package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an EmitterAnimator from a parcel. newArray returns an array of null slots.
 */
final class ParcelCreator2 implements Parcelable.Creator<EmitterAnimator> {
	    @Override
	    public EmitterAnimator createFromParcel(Parcel in) {
	        return new EmitterAnimator(in);
	    }

	    @Override
	    public EmitterAnimator[] newArray(int size) {
	        return new EmitterAnimator[size];
	    }
}
