/*
 * Makes a tap in the engine list commit at once: the row is stored on the preference, the
 * preference handles it as an OK press, and then the dialog closes.
 */
package com.wellenix.tic;

import android.content.DialogInterface;

final class EngineClickListener implements DialogInterface.OnClickListener {

    private TTSEnginePref pref;

    EngineClickListener(TTSEnginePref pref) {
        this.pref = pref;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        pref.selectedIndex = which;
        pref.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }

}
