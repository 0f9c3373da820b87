/*
 * Each tap stores the chosen index and commits it through the preference's positive-button
 * handler. It then closes the dialog, so a single tap confirms the choice.
 */
package com.wellenix.tic;

import android.content.DialogInterface;

final class WiFiClickListener implements DialogInterface.OnClickListener {

	private WiFiPref pref;

	WiFiClickListener(final WiFiPref pref) {
		this.pref = pref;
	}

	@Override public final void onClick(DialogInterface dlg, int index) {
		pref.selectedIndex = index;
		pref.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
		dlg.dismiss();
	}

}
