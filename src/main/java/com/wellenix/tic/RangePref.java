/*
 * Edits a daily time window through a dialog with two 24-hour TimePickers on "begin" and "end"
 * tabs, and persists it as one string of five comma-separated integers. onSetInitialValue parses
 * the stored or default string into the fields. onCreateDialogView builds the pickers and
 * onBindDialogView loads the fields into them. onClick records which button was pressed, and
 * onDialogClosed uses that to either save the pickers with the range enabled, or keep the times
 * and mark the range disabled. The summary shows the range or the R.string.psm text.
 */
package com.wellenix.tic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TimePicker;

public final class RangePref extends DialogPreference {
	/**
	 * These exist only after onCreateDialogView, so onBindDialogView and onDialogClosed rely on
	 * that call having come first.
	 */
	private TimePicker beginPicker, 
					   endPicker;
	
	/**
	 * enabled is 1 after OK and 0 after the neutral button or a failed parse; clickedButton keeps
	 * the last DialogInterface button id.
	 */
	private int  beginHour, 
		 beginMinute, 
		 endHour, 
		 endMinute,
		 enabled, 
		 clickedButton;
	
	
	/**
	 * The field order matches the parse in onSetInitialValue; e.g. 8:05 to 17:30, enabled, gives
	 * "8,5,17,30,1".
	 */
	private String toPersistString() {
		StringBuilder sb = new StringBuilder(32);
		sb.append(beginHour).append(',')
			.append(beginMinute).append(',')
			.append(endHour).append(',')
			.append(endMinute).append(',')
			.append(enabled);
		
		return sb.toString();
	}
	
	private void updateSummary() {
		// Any value of 0 or below counts as disabled; e.g. enabled with 8,5,17,30 shows "8:05 -
		// 17:30".
		if(this.enabled <= 0) {
			setSummary(R.string.psm);
		}else {
			setSummary(String.format("%d:%02d - %d:%02d", 
				this.beginHour, this.beginMinute,
				this.endHour, this.endMinute));
		}
	}
	
	
	@Override
	protected final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		this.beginPicker.setCurrentHour(this.beginHour);
		this.endPicker.setCurrentHour(this.endHour);
		
		this.beginPicker.setCurrentMinute(this.beginMinute);
		this.endPicker.setCurrentMinute(this.endMinute);
	}
	
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		// onDialogClosed receives only a boolean, which is false for both cancel and the neutral
		// button, so the stored id tells them apart.
		this.clickedButton = which;
	}
	
	
	@Override
	protected final View onCreateDialogView() {
		View view = super.onCreateDialogView();
		
		TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
		this.beginPicker = (TimePicker) view.findViewById(R.id.bp);
		this.endPicker = (TimePicker) view.findViewById(R.id.ep);
		
		this.beginPicker.setIs24HourView(true);
		this.endPicker.setIs24HourView(true);
		
		// setup must come before addTab because this TabHost is found by id rather than supplied
		// by a TabActivity.
		tabHost.setup();
		
		TabHost.TabSpec bt = tabHost.newTabSpec("b");
			bt.setContent(R.id.bg);
			bt.setIndicator(getContext().getString(R.string.ptc_begin));	
		
		TabHost.TabSpec et = tabHost.newTabSpec("e");
			et.setContent(R.id.eg);
			et.setIndicator(getContext().getString(R.string.ptc_end));
		
		tabHost.addTab(bt);
		tabHost.addTab(et);
		
		return view;
	}
	
	
	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if(positiveResult) {
			this.beginHour = this.beginPicker.getCurrentHour();
			this.endHour = this.endPicker.getCurrentHour();
			this.beginMinute = this.beginPicker.getCurrentMinute();
			this.endMinute = this.endPicker.getCurrentMinute();
			
			this.enabled = 1;
			
			persistString(toPersistString());
			updateSummary();
		}else if(this.clickedButton == DialogInterface.BUTTON_NEUTRAL) {
			this.enabled = 0;
			
			persistString(toPersistString());
			updateSummary();
		}
	}
	
	
	@Override
	protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(getTitle());
		// Passing this as the listener routes the neutral click through onClick, where it is
		// recorded.
		builder.setNeutralButton(R.string.psm, this);
	}
	
	
	@Override
	protected final void onRestoreInstanceState(Parcelable state) {
		// Only an exact RangeState carries the fields; any other state goes to the superclass
		// untouched.
		if (state == null || 
			!state.getClass().equals(RangeState.class)) {
			
			super.onRestoreInstanceState(state);
		}else {
			RangeState s = (RangeState) state;
			super.onRestoreInstanceState(s.getSuperState());
	
			this.beginHour = s.beginHour;
			this.beginMinute = s.beginMinute;
			
			this.endHour = s.endHour;
			this.endMinute = s.endMinute;
			
			this.enabled = s.enabled;
			
			// Restored values are written back to storage as well as to the fields.
			persistString(toPersistString());
		}
	}
	
	
	@Override
	protected final Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		// Persistent preferences return only the superclass state; only non-persistent ones pack
		// the five fields into a RangeState.
		if(isPersistent()) {
			return state;
		}
		
		return new RangeState(state, 
			this.beginHour, this.beginMinute,
			this.endHour, this.endMinute,
			this.enabled);
	}
	
	
	@Override
	protected final void onSetInitialValue(boolean restoreValue, 
			Object defaultValue) {
		
		// With restoreValue the stored string is read, and a missing key yields "".
		String val = restoreValue ? 
			getSharedPreferences().getString(getKey(), "") : 
			(String) defaultValue;
		
		int bh, bm, eh, em, en;
		
		// Any failure resets all five fields to 0, which leaves the range disabled: a null
		// default, fewer than five parts, or a non-number. For example, "" already fails at the
		// first parse.
		try {
			String[] e = val.split(",");
			bh = Integer.parseInt(e[0]);
			bm = Integer.parseInt(e[1]);
			eh = Integer.parseInt(e[2]);
			em = Integer.parseInt(e[3]);
			en = Integer.parseInt(e[4]);
		}catch(Throwable ex) {
			bh = bm = eh = em = en = 0;
		}
		
		this.beginHour = bh;
		this.beginMinute = bm;
		this.endHour = eh;
		this.endMinute = em;
		this.enabled = en;
		
		updateSummary();
	}
	
	
	public RangePref(Context context) {
		super(context);
	}


	public RangePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// getKey must be set and non-empty here; the title is R.string.ptm followed by the key
		// minus its first character, so key "r0" adds "0".
		setTitle(context.getString(R.string.ptm).concat(getKey().substring(1)));
		setSummary(R.string.psm);
	}
}
