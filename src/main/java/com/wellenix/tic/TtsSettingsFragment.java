/*
 * Runs the text-to-speech settings screen. On every start, and whenever the stored engine changes,
 * it asks that engine's package to check its voice data. A passing result is turned into a voice
 * list and handed to the voice preference. If the check activity cannot be started, the preference
 * requests the languages itself. Tapping the system entry opens the platform TTS settings.
 */
package com.wellenix.tic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

public final class TtsSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private void checkTtsData(String engine) {
        // When no engine is stored, no check is made.
        if (TextUtils.isEmpty(engine))
            return;

        try {
            // Uses request code 1; onActivityResult does not compare it.
            startActivityForResult(
                new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
                    .setPackage(engine), 1);
        } catch (Throwable e) {
            ((TTSLanguagePref) findPreference("voice")).requestLanguages();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, including a cancelled check, leaves the voice list as it is.
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            Bundle result = Service.buildVoiceList(getActivity(), data);
            ((TTSLanguagePref) findPreference("voice")).onResult(result, null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        addPreferencesFromResource(R.xml.pref_tts);
    }

    @Override
    public final boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen,
            Preference preference) {
        String engine;
        boolean handled = false;

        if (preference.getTitleRes() == R.string.ptt_system) {
            try {
                startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
            } catch (Throwable e) {}
            // Only the system entry is reported as handled; every other entry, including the voice
            // one, returns false and leaves further handling to the framework.
            handled = true;
        } else if (preference.getTitleRes() == R.string.ptt_voice) {
            engine = preferenceScreen.getSharedPreferences().
                getString("engine", "");
            checkTtsData(engine);
        }

        return handled;
    }

    @Override
    public final void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {

        if ("engine".equals(key)) {
            String engine = sharedPreferences.getString(key, "");
            checkTtsData(engine);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        getActivity().getActionBar().setTitle(R.string.pst);

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
            String engine = sp.getString("engine", "");
            // Runs the check on every start, not only when the engine changes.
            checkTtsData(engine);
        }
    }

    @Override
    public final void onStop() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp != null)
            sp.unregisterOnSharedPreferenceChangeListener(this);

        super.onStop();
    }

}
