/*
 * Rebuilds AnimatedSprite2 objects from a Parcel through the AnimatedSprite2 Parcel constructor,
 * and allocates typed AnimatedSprite2 arrays of the requested size.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

final class UnitCreator implements Parcelable.Creator<AnimatedSprite2> {
    @Override
    public AnimatedSprite2 createFromParcel(Parcel in) {
        return new AnimatedSprite2(in);
    }

    @Override
    public AnimatedSprite2[] newArray(int size) {
        return new AnimatedSprite2[size];
    }
}
