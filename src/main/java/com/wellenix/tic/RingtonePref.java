/*
 * Lets the user pick an alarm or notification sound, stored by file path, and preview it before
 * confirming. Each time the dialog is prepared, it re-queries MediaStore for internal sounds and,
 * with read permission, external ones into a path-to-title map. It sorts the pairs by title and
 * labels the empty first entry with the default title. It also creates a MediaPlayer and records
 * the current selection for the click listener, which receives this preference. On OK the chosen
 * path goes through setValue, which also refreshes the summary, and the player is released on
 * every close.
 */
package com.wellenix.tic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.util.AttributeSet;

public final class RingtonePref extends ListPreference {
	@Override
	public final void setValue(String value) {
		super.setValue(value);
		
		// A value missing from the entries, including the empty value, shows defaultTitle.
		int index = findIndexOfValue(value);
		setSummary(index < 0 ? 
				this.defaultTitle : getEntries()[index]);
	}
	
	
	/**
	 * Keying by file path lists a file found in both volumes only once, with the title seen last.
	 */
	private void loadRingtones() {
		ArrayMap<String, String> map = 
				new ArrayMap<String, String>();
		
		final String selection = "(is_alarm=1 or is_notification=1)";
		final String[] columns = {MediaStore.Audio.Media.TITLE, 
							MediaStore.Audio.Media.DATA};
		final ContentResolver cr = getContext().getContentResolver();
		
		collectRingtones(cr, map, columns, selection, 
					MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		
		if(getContext().checkCallingOrSelfPermission(
			Manifest.permission.READ_EXTERNAL_STORAGE) == 
				PackageManager.PERMISSION_GRANTED) {
			
			collectRingtones(cr, map, columns, selection, 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}
		
		// No scanned row has an empty path, so this pair is unique; "" sorts before any title,
		// which places it at index 0.
		map.put("", "");
		
		String[] ents = new String[map.size()];
		String[] vals = new String[ents.length];
		
		for(int i = 0, n = ents.length; i < n; ++i) {
			ents[i] = map.valueAt(i);
			vals[i] = map.keyAt(i);
		}
		
		// This bubble sort by title swaps each value along with its entry, so every path stays
		// paired with its title.
		int left = ents.length - 1;
		
		for(int i = 0; i < ents.length; ++i) {
			for(int j = 0; j < left - i; ++j) {
				if(ents[j].compareTo(ents[j+1]) > 0) {
					String tent = ents[j];
					ents[j] = ents[j+1];
					ents[j+1] = tent;

					String tval = vals[j];
					vals[j] = vals[j+1];
					vals[j+1] = tval;
				}
			}
		}
		
		// This labels the empty-path choice at index 0 with defaultTitle.
		ents[0] = this.defaultTitle;
		
		setEntries(ents);
		setEntryValues(vals);
	}
	
	
	private static void collectRingtones(ContentResolver resolver, 
			ArrayMap<String, String> collector, String[] columns, 
			String selection, Uri uri) {
		
		Cursor c = null;
		try {
			// Any exception, such as a null cursor or a missing column, ends the scan and keeps
			// what was collected; the finally block still closes the cursor.
			c = resolver.query(uri, columns, selection, null, null);
			final int titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
			final int dataColumn = c.getColumnIndex(MediaStore.Audio.Media.DATA);
			while(c.moveToNext()) {
				String title = c.getString(titleColumn);
				String data = c.getString(dataColumn);
				// Rows without both a title and a path are skipped.
				if(title != null && data != null &&
					title.length() > 0 && data.length() > 0) {
					
					collector.put(data, title);
				}
			}
		}catch(Throwable ex) {
		}finally {
			if(c != null) try {c.close();} catch(Throwable i) {}
		}
	}
	
	
	/**
	 * player is non-null only between onPrepareDialogBuilder and onDialogClosed. reset lets one
	 * player be reused for each preview, and any failure leaves the preview silent.
	 */
	final void playPreview(final int index) {
		try {
			player.reset();
			player.setDataSource(getEntryValues()[index].toString());
			player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			player.setVolume(this.volume, this.volume);
			
			player.prepare();
			player.start();
		}catch(Throwable ex) {
		}
	}
	
	
	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// selectedIndex is -1 when nothing is checked, and the change listener may still veto the
		// new value.
		if(positiveResult && this.selectedIndex >= 0 && 
			getEntryValues() != null) {
			
			final String val = getEntryValues()
				[this.selectedIndex].toString();
				
			if(this.callChangeListener(val)) {
				setValue(val);
			}
		}
		
		// The player is released on every close and recreated when the dialog next opens; stop
		// fails on a player that was never prepared, which must not skip the release.
		try {player.stop();} catch(Throwable ex) {}
		player.release();
		player = null;
	}
	
	
	@Override
	protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		loadRingtones();
		
		// The preview volume is read from the same "volume" setting through Service.parseVolume.
		this.volume = Service.parseVolume(getSharedPreferences().getString("volume", ""));
		this.player = new MediaPlayer();
		// This is -1 when the stored value is not among the freshly loaded entries.
		this.selectedIndex = findIndexOfValue(getValue());

		builder.setSingleChoiceItems(getEntries(), 
					this.selectedIndex, new RingtoneClickListener(this));

		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
	}
	
	
	public RingtonePref(Context context) {
		super(context);
		
		this.defaultTitle = 
			context.getString(R.string.per_tone);
	}
	
	
	public RingtonePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.defaultTitle = 
			context.getString(R.string.per_tone);
		
		// Loading entries at construction lets setValue show the chosen title before the dialog is
		// ever opened.
		loadRingtones();
	}
	
	int selectedIndex;
	private final String defaultTitle;
	private float volume;
	private MediaPlayer player;
}
