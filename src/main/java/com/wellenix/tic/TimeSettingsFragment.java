/*
 * Shows the time settings screen and, when it stops, rebuilds two stored values from the ranges
 * under keys r1 to r3. It writes the display text under "tm" and the merged range string under
 * "r0". It sends a broadcast only if the merged string differs from the one stored before.
 */
package com.wellenix.tic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import java.util.LinkedList;

public final class TimeSettingsFragment extends PreferenceFragment {
	
	@Override
	public final void onCreate(Bundle b) {
		super.onCreate(b);
		setRetainInstance(true);
		addPreferencesFromResource(R.xml.pref_time);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		getActivity().getActionBar().setTitle(R.string.ptm);
	}
	
	@Override
	public final void onStop() {
		final SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		if (pref != null) {
			final LinkedList<TimeRange> list = new LinkedList<TimeRange>();
			loadRange(pref, "r1", list);
			loadRange(pref, "r2", list);
			loadRange(pref, "r3", list);
			
			// join must run before merge, because merge empties the list and overwrites the
			// ranges' fields.
			final String tm = TimeRange.join(list);
			final String r0 = TimeRange.merge(list);
			final String q0 = pref.getString("r0", "");
			pref.edit().putString("tm", tm).putString("r0", r0).commit();
			
			if (!r0.equals(q0))
				Receiver.sendReceiverBroadcast(getActivity());
		}
		super.onStop();
	}
	
	private static void loadRange(final SharedPreferences pref, final String key, final LinkedList<TimeRange> list) {
		final TimeRange t = TimeRange.parse(pref.getString(key, ""));
		if (t != null)
			list.add(t);
	}
}
