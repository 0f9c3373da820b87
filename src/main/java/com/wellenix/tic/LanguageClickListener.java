/*
 * Makes a tap in the language list commit at once: the row is stored on the preference, the
 * preference handles it as an OK press, and then the dialog is dismissed.
 */
package com.wellenix.tic;

import android.content.DialogInterface;

final class LanguageClickListener implements DialogInterface.OnClickListener {

    private TTSLanguagePref pref;

    LanguageClickListener(TTSLanguagePref pref) {
        this.pref = pref;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        pref.selectedIndex = which;
        pref.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }

}
