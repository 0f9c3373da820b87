/*
 * Rebuilds TemplateState objects from a parcel and allocates typed arrays of them for Parcelable
 * unmarshalling.
 */
package com.wellenix.tic;

import android.os.Parcel;
import android.os.Parcelable;

final class TemplateStateCreator implements Parcelable.Creator<Object> {

    @Override
    public final Object createFromParcel(Parcel source) {
        return new TemplateState(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TemplateState[size];
    }

}
