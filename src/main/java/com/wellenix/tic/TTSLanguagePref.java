/*
 * Lets the user pick a speech language from those the stored engine supports. requestLanguages
 * sends action "l", and onResult stores display names as entries and whole format lines as values,
 * then shows the stored value's name or a default summary. Unlike the engine preference, this
 * class sends no request on construction or when the dialog opens.
 */
package com.wellenix.tic;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public final class TTSLanguagePref extends ListPreference implements
		ResultCallback {

	public TTSLanguagePref(final Context context) {
		super(context);
		defaultSummary = context.getString(R.string.pst_voice);
	}

	public TTSLanguagePref(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		defaultSummary = context.getString(R.string.pst_voice);
		setEntries(new String[] {});
		// Empty lists until the first reply, so lookups never see null.
		setEntryValues(new String[] {});
	}

	/**
	 * Shown only when the preference is enabled and no listed language is stored.
	 */
	private void updateIconVisibility(final String value) {
		if (iconView != null)
			iconView.setVisibility(isEnabled()
					&& TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
	}

	final void requestLanguages() {
		Service.sendRequest(getContext(), "l", null, this, null);
	}

	@Override
	public final void onResult(Bundle resData, Object token) {
		final String[] keys = resData
				.getStringArray("1");
		final String[] vals = resData
				.getStringArray("2");
		setEntries(keys);
		setEntryValues(vals);

		final int idx = findIndexOfValue(getValue());
		// The stored value is kept even when it is missing from the new list; only the summary and
		// icon change.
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

		// The choice is applied only after a positive close with a valid index, and only if the
		// change listener accepts it.
		if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {

			final String newValue = getEntryValues()[selectedIndex].toString();
			if (callChangeListener(newValue)) {
				setValue(newValue);
				updateIconVisibility(getValue());
			}
		}
	}

	@Override
	protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// The index is -1 when the stored value is not in the current list, so no row starts
		// checked.
		selectedIndex = findIndexOfValue(getValue());
		builder.setSingleChoiceItems(getEntries(), selectedIndex,
				new LanguageClickListener(this));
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
