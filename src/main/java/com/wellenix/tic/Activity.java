/*
 * Hosts the app's preference screens in one full-screen container. On first creation it puts
 * MainFragment into the container, and whenever a preference names a fragment, that fragment
 * replaces the current one and goes on the back stack. Every creation also broadcasts to Receiver,
 * so Receiver cancels or reschedules its alarm from the current settings.
 */
package com.wellenix.tic;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.FrameLayout;

public final class Activity extends android.app.Activity implements
	android.preference.PreferenceFragment.OnPreferenceStartFragmentCallback {
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FrameLayout v = new FrameLayout(this);
		v.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Both fragment transactions below target the container through this id.
		v.setId(R.id.main_fragment);
		
		setContentView(v);
		
		// A recreated Activity gets its fragments and back stack back as they were.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction()
				.replace(R.id.main_fragment, new MainFragment())
				.commit();
		
		Receiver.sendReceiverBroadcast(this);
	}
	
	
	@Override
	public final boolean onPreferenceStartFragment(
			PreferenceFragment caller, Preference pref) {
		
		Fragment f = Fragment.instantiate(this, 
				pref.getFragment(), pref.getExtras());
		
		// Committing with state loss lets the switch happen even after state was saved, at the
		// risk of the switch being lost on recreation.
		getFragmentManager().beginTransaction()
			.replace(R.id.main_fragment, f)
			.addToBackStack(null)
			.commitAllowingStateLoss();
		
		// Returning true tells the preference framework that the fragment switch was handled here.
		return true;
	}
}
