/*
 * Carries a time-range preference's begin hour, begin minute, end hour, end minute and enabled
 * flag through a saved-instance Parcel, on top of the base Preference state. The Parcel
 * constructor and writeToParcel must keep the same field order, with the superclass state first.
 */
package com.wellenix.tic;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * RangePref's saved fields, for a preference that does not persist them.
 */
final class RangeState extends Preference.BaseSavedState {

    /**
     * Android looks up this static field, which must be named CREATOR, to rebuild the state when
     * it unparcels it.
     */
    public static final Parcelable.Creator<Object> CREATOR = new RangeStateCreator();

    int beginHour;
    int beginMinute;
    int endHour;
    int endMinute;
    int enabled;

    RangeState(Parcelable superState, int beginHour, int beginMinute,
            int endHour, int endMinute, int enabled) {
        super(superState);

        this.beginHour = beginHour;
        this.beginMinute = beginMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.enabled = enabled;
    }

    /**
     * Reads the five ints in exactly the order writeToParcel writes them; if either side is
     * reordered, the values land in the wrong fields.
     */
    RangeState(Parcel source) {
        super(source);

        beginHour = source.readInt();
        beginMinute = source.readInt();
        endHour = source.readInt();
        endMinute = source.readInt();
        enabled = source.readInt();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(beginHour);
        dest.writeInt(beginMinute);
        dest.writeInt(endHour);
        dest.writeInt(endMinute);
        dest.writeInt(enabled);
    }

}
