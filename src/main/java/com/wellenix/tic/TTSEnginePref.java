/*
 * Lists the installed text-to-speech engines as a single-choice preference. It asks Service for
 * them with action "e", and onResult fills labels as entries and engine names as values, then
 * shows the stored engine's label or a default summary. The list is requested again each time the
 * dialog is built. The dialog has no OK button, and a choice is stored in onDialogClosed from
 * selectedIndex.
 */
package com.wellenix.tic;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public final class TTSEnginePref extends ListPreference implements
		ResultCallback {

	public TTSEnginePref(final Context context) {
		super(context);
		defaultSummary = context.getString(R.string.per_tone);
	}

	public TTSEnginePref(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		defaultSummary = context.getString(R.string.per_tone);
		// Start with empty lists so lookups work before the first reply arrives.
		setEntryValues(new String[] {});
		setEntries(new String[] {});
		requestEngines();
	}

	private void requestEngines() {
		Service.sendRequest(getContext(), "e", null, this, null);
	}

	/**
	 * The icon shows only while the preference is enabled and no listed engine is stored.
	 */
	private void updateIconVisibility(String value) {
		if (iconView != null)
			iconView.setVisibility(isEnabled()
					&& TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onResult(Bundle resData, Object token) {
		final String[] keys = resData
				.getStringArray("1");
		final String[] vals = resData
				.getStringArray("2");
		setEntries(keys);
		setEntryValues(vals);

		// A stored engine that is no longer listed gets no index, so the default summary and the
		// icon appear.
		final int idx = findIndexOfValue(getValue());
		setSummary(idx >= 0 ? keys[idx] : defaultSummary);
		updateIconVisibility(idx >= 0 ? getValue() : null);
	}

	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);

		iconView = view.findViewById(R.id.icon);
		updateIconVisibility(getValue());
	}

	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// selectedIndex starts at the stored value's index, -1 if none; the new value is kept only
		// if the change listener accepts it.
		if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {

			final String newValue = getEntryValues()[selectedIndex].toString();
			if (callChangeListener(newValue)) {
				setValue(newValue);
				updateIconVisibility(newValue);
			}

		}
	}

	@Override
	protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Asks again so this open can reflect newly installed engines; the reply updates the
		// entries later, when the service answers.
		requestEngines();

		selectedIndex = findIndexOfValue(getValue());
		builder.setSingleChoiceItems(getEntries(), selectedIndex,
				new EngineClickListener(this));

		builder.setPositiveButton(null, null);
	}

	@Override
	public final void setValue(String value) {
		super.setValue(value);

		int idx = findIndexOfValue(value);
		setSummary(idx >= 0 ? getEntries()[idx] : defaultSummary);
	}

	int selectedIndex;
	private View iconView;
	private final String defaultSummary;
}
