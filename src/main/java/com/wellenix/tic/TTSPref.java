/*
 * Opens the speech settings screen and shows a status icon in its row. With speech on, level 0 of
 * the icon's drawable appears while the engine or voice is unset; with speech off, level 1
 * appears; a disabled preference hides the icon.
 */
package com.wellenix.tic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public final class TTSPref extends Preference {

	public TTSPref(final Context context) {
		super(context);
	}

	public TTSPref(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Only the attribute constructor links the settings fragment.
		setFragment(TtsSettingsFragment.class.getName());
	}

	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);

		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			boolean visible = isEnabled();

			if (visible)
				if (sp.getBoolean("to", true)) {
					visible = TextUtils.isEmpty(sp.getString("engine", ""));
					if (!visible)
						visible = TextUtils.isEmpty(sp.getString("voice", ""));
					if (visible)
						icon.getDrawable().setLevel(0);
				} else
					icon.getDrawable().setLevel(1);
			icon.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
