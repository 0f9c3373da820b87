/*
 * Saves a template preference's voice tag and two line texts across a Parcel round-trip, on top of
 * the base Preference state. Parcel's writeString and readString carry null through, so strings
 * that were never set come back null.
 */
package com.wellenix.tic;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * TTSTemplatePref's saved fields, for a preference that does not persist them.
 */
final class TemplateState extends Preference.BaseSavedState {

    public static final Parcelable.Creator<Object> CREATOR = new TemplateStateCreator();

    String voiceTag;
    String line1Text;
    String line2Text;

    /**
     * All three strings stay null until they are assigned after construction.
     */
    TemplateState(Parcelable superState) {
        super(superState);
    }

    TemplateState(Parcel source) {
        super(source);

        voiceTag = source.readString();
        line1Text = source.readString();
        line2Text = source.readString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(voiceTag);
        dest.writeString(line1Text);
        dest.writeString(line2Text);
    }

}
