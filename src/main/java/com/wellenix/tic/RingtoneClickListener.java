/*
 * Handles a tap in the ringtone list by recording the row and playing its preview; unlike the
 * engine and language listeners, it leaves the dialog open.
 */
package com.wellenix.tic;

import android.content.DialogInterface;

final class RingtoneClickListener implements DialogInterface.OnClickListener {

    private RingtonePref pref;

    RingtoneClickListener(RingtonePref pref) {
        this.pref = pref;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        pref.selectedIndex = which;
        pref.playPreview(which);
    }

}
