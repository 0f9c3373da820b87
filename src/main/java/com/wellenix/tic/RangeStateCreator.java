/*
 * Rebuilds RangeState from a Parcel for its CREATOR field; newArray returns an array that holds
 * only nulls.
 */
package com.wellenix.tic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator that rebuilds RangeState objects.
 */
final class RangeStateCreator implements Parcelable.Creator<Object> {

    @Override
    public final Object createFromParcel(Parcel source) {
        return new RangeState(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RangeState[size];
    }

}
