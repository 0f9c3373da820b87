/*
 * Each tap stores the chosen list index in the preference and plays a preview of that choice at
 * once.
 */
package com.wellenix.tic;

import android.content.DialogInterface;

final class VolumeClickListener implements DialogInterface.OnClickListener {

	private VolumePref pref;
	
	VolumeClickListener(final VolumePref pref) {
		this.pref = pref;
	}

	@Override public final void onClick(DialogInterface dlg, int index) {
		pref.selectedIndex = index;
		pref.playPreview();
	}
}
