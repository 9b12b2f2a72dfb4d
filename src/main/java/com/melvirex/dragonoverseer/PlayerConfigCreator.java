/*
 * Turns a Parcel into a PlayerConfig through its Parcel constructor, and allocates PlayerConfig
 * arrays of the requested size for the platform.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

final class PlayerConfigCreator implements Parcelable.Creator<PlayerConfig> {
    @Override
    public PlayerConfig createFromParcel(Parcel in) {
        return new PlayerConfig(in);
    }

    @Override
    public PlayerConfig[] newArray(int size) {
        return new PlayerConfig[size];
    }
}
