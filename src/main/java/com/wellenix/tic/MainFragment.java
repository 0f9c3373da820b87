/*
 * Shows the main settings screen and sets the version entry's summary to a string resource plus a
 * fixed contact suffix. Between onStart and onStop it listens for preference changes and
 * broadcasts through Receiver when any of three keys changes.
 */
package com.wellenix.tic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public final class MainFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);

        addPreferencesFromResource(R.xml.pref_main);

        String ver = getString(R.string.a_ver).concat(" <maintainer@mail.example>");
        findPreference("ver").setSummary(ver);
    }

	@Override
	public final void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

		// Changes to any other key produce no broadcast.
		if ("co".equals(key) || "bind".equals(key) || "min".equals(key))
			Receiver.sendReceiverBroadcast( getActivity() );
	}

	@Override
	public final void onStart() {
		super.onStart();

        getActivity().getActionBar().setTitle(R.string.a_name);

		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		if (sp != null)
			sp.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onStop() {
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		if (sp != null)
			sp.unregisterOnSharedPreferenceChangeListener(this);

		super.onStop();
	}

}
