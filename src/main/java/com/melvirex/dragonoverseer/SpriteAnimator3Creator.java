/*
 * Rebuilds SpriteAnimator3 objects from a Parcel through their Parcel constructor and allocates
 * typed arrays for reading Parcel arrays.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

final class SpriteAnimator3Creator implements Parcelable.Creator<SpriteAnimator3> {

    @Override
    public SpriteAnimator3 createFromParcel(Parcel source) {
        return new SpriteAnimator3(source);
    }

    @Override
    public SpriteAnimator3[] newArray(int size) {
        return new SpriteAnimator3[size];
    }

}
