/*
 * Shows a time setting whose summary is the stored "tm" string when that is present, and the
 * static summary otherwise. The attribute constructor also names TimeSettingsFragment as the
 * fragment this entry opens.
 */
package com.wellenix.tic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

public final class TimePref extends Preference {

    @Override
    public final CharSequence getSummary() {
        CharSequence summary;

        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            summary = pref.getString("tm", "");
            if (!TextUtils.isEmpty(summary))
                return summary;
        }

        return super.getSummary();
    }


    public TimePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFragment(TimeSettingsFragment.class.getName());
    }

    public TimePref(Context context) {
        super(context);
    }

}
