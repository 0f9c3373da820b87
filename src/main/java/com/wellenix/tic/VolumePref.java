/*
 * Lets the user pick a volume from a list while hearing it. Each time the dialog opens, it reads
 * the ringtone path and creates a MediaPlayer. playPreview plays that ringtone at the selected
 * entry's volume. Closing the dialog saves a positive choice and releases the player.
 */
package com.wellenix.tic;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.util.AttributeSet;

public final class VolumePref extends ListPreference {

    private String      ringPath;
    private MediaPlayer player;
    int selectedIndex;

    public VolumePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumePref(Context context) {
        super(context);
    }

    final void playPreview() {
        try {
            // The entry value, parsed by Service.parseVolume, is used as the gain for both
            // channels.
            float vol = Service.parseVolume(
                            getEntryValues()[selectedIndex].toString() );

            // reset returns a reused player to the idle state, so a new data source can be set.
            player.reset();
            player.setDataSource(ringPath);
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setVolume(vol, vol);
            // Prepares synchronously. Any failure, including an index of -1 when no value matched,
            // is swallowed and nothing plays.
            player.prepare();
            player.start();
        } catch (Throwable e) {}
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A dialog opened with no matching value keeps index -1, so pressing OK without a tap
        // saves nothing.
        if (positiveResult
         && (selectedIndex >= 0)
         && (getEntryValues() != null) ) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value))
                setValue(value);
        }

        // Release here, because every open creates a new MediaPlayer. A player never prepared
        // refuses stop, which must not skip the release.
        try {
            player.stop();
        } catch (Throwable e) {}
        player.release();
        player = null;
    }

    @Override
    protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        ringPath = getSharedPreferences().getString("ring", "");

        player = new MediaPlayer();

        selectedIndex = findIndexOfValue( getValue() );

        builder.setSingleChoiceItems(getEntries(),
                selectedIndex, new VolumeClickListener(this));
        // Both buttons report to this preference's onClick, which records the pressed button that
        // onDialogClosed later receives as positiveResult.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
    }

}
