/*
 * Runs text-to-speech and ring playback jobs that arrive as intents, and answers the settings
 * screens through a ResultReceiver. onStartCommand maps each action to a job: playSample for the
 * real announcement and the test sample, a TextToSpeech on the stored engine for the language
 * list, and one on the default engine for the engine list. sendLanguages, speakTime and
 * shutdownEngine are package-level helpers that work on an already created TextToSpeech. Each job
 * ends with stopSelf(startId), so an older job's stop does not end a newer one. sendRequest is the
 * client side: it packs the action, the receiver extra "r" and the text extra "1" that
 * onStartCommand reads back.
 */
package com.wellenix.tic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class Service extends android.app.Service {

	@Override
	public final IBinder onBind(Intent intent) {
		// Started-only service: binding is refused by returning null.
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running, not the screen, while speech or the ring
		// plays.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tic");
		// Not reference counted, so the single release in onDestroy frees it even after repeated
		// acquires.
		wakeLock.setReferenceCounted(false);

		// in case the wake lock is not released
		wakeLock.acquire(10000);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		wakeLock.release();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action falls through every branch to stopSelf.
		final String cmd = intent != null ? intent.getAction() : null;

		// "t" is the real announcement: no receiver and no text.
		if ("t".equals(cmd))
			playSample(false, null, null, startId);
		else if ("l".equals(cmd)) {
			// "l" answers the language list; without a receiver nobody can be answered, so the
			// start is stopped at once.
			final ResultReceiver receiver = intent
					.getParcelableExtra("r");

			if (receiver != null) {
				final SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(this);

				if (sp != null) {
					final String engine = sp.getString("engine", "");
					// The language check needs the stored engine; with none chosen, sendLanguages
					// with a null engine sends two empty arrays and the start ends.
					if (!engine.isEmpty()) {
						final TtsSpeakInitListener listener = new TtsSpeakInitListener(this);

						listener.startId = startId;
						listener.receiver = receiver;
						listener.tts = new TextToSpeech(getApplicationContext(),
								listener, engine);
					} else {
						sendLanguages(receiver, null);
						stopSelf(startId);
					}
				}
			} else
				stopSelf(startId);
		} else if ("e".equals(cmd)) {
			final ResultReceiver receiver = intent
					.getParcelableExtra("r");

			// "e" creates a TextToSpeech on the default engine, with no engine name; the receiver
			// is passed on even when null.
			final TtsCheckInitListener listener = new TtsCheckInitListener(this);

			listener.startId = startId;
			listener.receiver = receiver;
			listener.tts = new TextToSpeech(getApplicationContext(), listener);

		} else if ("x".equals(cmd)) {
			final ResultReceiver receiver = intent
					.getParcelableExtra("r");
			// "x" is the test sample; the optional text from extra "1" is handed on as
			// utteranceText.
			final String text = intent.getStringExtra("1");

			playSample(true, receiver, text, startId);

		} else
			stopSelf(startId);

		// START_NOT_STICKY: if the process is killed, these one-shot jobs are not restarted with a
		// null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * When the early returns are taken, the listener or SoundPlayer owns the reply and the stop.
	 * Every other path replies with an empty Bundle so the caller stops waiting, and stops this
	 * start. "to" true means speech. Otherwise a non-test request plays the ring file.
	 */
	private void playSample(boolean test, ResultReceiver receiver,
			String utterance, int startId) {

		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (sp != null) {

			// "to" defaults to true, so speech is used until turned off; with speech on but no
			// engine stored, control falls to the empty reply.
			if (sp.getBoolean("to", true)) {
				final String engine = sp.getString("engine", "");
				if (!engine.isEmpty()) {
					final UtteranceTimeoutListener listener = new UtteranceTimeoutListener(
							this, startId, test);
					listener.utteranceText = utterance;
					listener.receiver = receiver;
					listener.tts = new TextToSpeech(getApplicationContext(),
							listener, engine);
					return;
				}
			} else if (!test) {
				// The ring needs a stored path; a test with speech off never plays it and gets the
				// empty reply.
				final String ring = sp.getString("ring", "");
				if (!ring.isEmpty()) {
					final String volume = sp.getString("volume", "");
					// The volume string goes through parseVolume, so an empty or bad value plays
					// at 1f.
					new SoundPlayer(this, startId, receiver).play(ring,
							parseVolume(volume));
					return;
				}
			}
		}

		if (receiver != null)
			receiver.send(0, new Bundle());
		stopSelf(startId);
	}

	/**
	 * Replies with parallel arrays: "1" holds each locale's display name and "2" the whole format
	 * line, kept only where the engine reports the locale available (result 0 or more). A null tts
	 * sends both arrays empty. The receiver must be non-null, and every format line must contain
	 * '|', or substring throws.
	 */
	final void sendLanguages(final ResultReceiver receiver,
			final TextToSpeech tts) {
		final ArrayList<String> keys = new ArrayList<String>();
		final ArrayList<String> vals = new ArrayList<String>();

		if (tts != null)
			for (final String line : getResources().getStringArray(
					R.array.pvt_format)) {
				// The text before the first '|' is a language tag; a line beginning "de-DE|" gives
				// the tag "de-DE".
				final Locale loc = Locale.forLanguageTag(line.substring(0,
						line.indexOf('|')));
				if (tts.isLanguageAvailable(loc) >= 0) {
					keys.add(loc.getDisplayName());
					vals.add(line);
				}
			}

		final Bundle resData = new Bundle();
		resData.putStringArray("1",
				keys.toArray(new String[keys.size()]));
		resData.putStringArray("2",
				vals.toArray(new String[vals.size()]));

		receiver.send(0, resData);
	}

	/**
	 * Any error from shutdown is swallowed so that stopSelf for this start is always reached.
	 */
	final void shutdownEngine(final TextToSpeech tts, final int startId) {
		if (tts != null)
			try {
				tts.shutdown();
			} catch (final Throwable e) {
			}
		stopSelf(startId);
	}

	/**
	 * Speaks the time or a test sample with the stored voice, speed and volume, and for a real
	 * announcement queues the ring first. Any failure, including an unsupported language, a bad
	 * speed, no text, a speak error, or a malformed preference that makes substring or parseFloat
	 * throw, leaves as the original throwable through rethrow.
	 */
	final void speakTime(final boolean test, final String utterance,
			final TextToSpeech tts) {
		try {

			final SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);

			final String voice = sp.getString("voice", "");
			final int idx1 = voice.indexOf('|');

			// "voice" holds a format line: a tag, then two String.format patterns, all split by
			// '|'. An empty or '|'-less voice makes indexOf return -1 and substring throw.
			final String lang = voice.substring(0, idx1);
			if (tts.setLanguage(Locale.forLanguageTag(lang)) < 0)
				throw new Exception();

			final String speed = sp.getString("speed", "");
			// "speed" is a percentage: "150" gives rate 1.5f and "100" normal speed; an empty
			// value throws NumberFormatException.
			if (tts.setSpeechRate(Float.parseFloat(speed) / 100) != TextToSpeech.SUCCESS)
				throw new Exception();

			String text = null;

			if (test) {
				// With no text given, the first demo line that starts with the language tag is
				// used, minus everything up to its first '|'; with no match, text stays null and
				// the empty check below fails.
				if (utterance == null || utterance.length() <= 0) {
					for (final String line : getResources()
							.getStringArray(R.array.pvt_demo))
						if (line.startsWith(lang)) {
							text = line.substring(line.indexOf('|') + 1);
							break;
						}
				} else {
					// Given text starts with a selector: 'h' picks the first voice pattern and any
					// other character the second; the rest is a pattern with %h/%H and %m/%M
					// tokens.
					final boolean mode12h = (utterance.charAt(0) == 'h');
					final String pattern = utterance.substring(1);

					final Calendar now = Calendar.getInstance();
					final int hoursNow = now.get(Calendar.HOUR_OF_DAY);
					final int minutesNow = now.get(Calendar.MINUTE);

					// An empty pattern uses the voice's own formats with hours then minutes as
					// arguments, so a bare "h" formats with the first pattern.
					if (pattern.length() == 0) {
						final String fmt = voice.substring(idx1 + 1);
						final int idx2 = fmt.indexOf('|');
						text = String.format(mode12h ? fmt.substring(0, idx2)
								: fmt.substring(idx2 + 1), hoursNow, minutesNow);
					} else
						text = replaceTimeToken(
								replaceTimeToken(pattern, 'h', hoursNow), 'm',
								minutesNow);
				}

			} else {

				final Calendar now = Calendar.getInstance();
				final int hoursNow = now.get(Calendar.HOUR_OF_DAY);
				final int minutesNow = now.get(Calendar.MINUTE);

				// A per-language template "temp_<tag>" overrides the voice formats when it
				// contains '|': the part before it is used when the minute is 0, the part after
				// otherwise. For example "%h o'clock|%h %M" gives "9 05" at 9:05 and "9 o'clock"
				// at 9:00.
				final String temp = sp.getString("temp_" + lang, "");

				int idx2;
				// A value of length one, such as a lone "|", is not treated as a template.
				if (temp.length() != 1 && (idx2 = temp.indexOf('|')) >= 0) {
					text = minutesNow == 0 ? temp.substring(0, idx2) : temp
							.substring(idx2 + 1);
					text = replaceTimeToken(
							replaceTimeToken(text, 'h', hoursNow), 'm',
							minutesNow);
				} else {
					// Without a template the voice formats are used, split the same way: the first
					// pattern on the hour, the second otherwise.
					final String fmt = voice.substring(idx1 + 1);
					final int idx3 = fmt.indexOf('|');
					text = String.format(minutesNow == 0 ? fmt.substring(0, idx3)
							: fmt.substring(idx3 + 1), hoursNow, minutesNow);
				}
			}

			if (TextUtils.isEmpty(text))
				throw new Exception();

			final String volume = sp.getString("volume", "");
			// The attributes and the stream and volume params all mark this as a notification
			// sound; the volume comes from parseVolume, 1f if unset.
			tts.setAudioAttributes(createAudioAttributes());

			final Bundle params = new Bundle();
			params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
					AudioManager.STREAM_NOTIFICATION);
			params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
					parseVolume(volume));

			// Only a real announcement rings first: the earcon is registered from the stored file
			// path and queued with QUEUE_ADD ahead of the speech, under utterance id "x".
			if (!test) {
				final String ring = sp.getString("ring", "");
				if (!TextUtils.isEmpty(ring)) {
					params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							"x");
					tts.addEarcon("r", new File(ring));
					tts.playEarcon("r", TextToSpeech.QUEUE_ADD, params, "x");
				}
			}

			// The same params bundle is reused, so its id becomes "r" only after the earcon has
			// been queued.
			params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "r");

			if (tts.speak(text, TextToSpeech.QUEUE_ADD, params, "r") != TextToSpeech.SUCCESS)
				throw new Exception();

		} catch (Throwable e) {
			// rethrow throws e itself; its RuntimeException return type only lets the statement be
			// written as a throw.
			throw Service.<RuntimeException> rethrow(e);
		}
	}

	// throws any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so nothing is checked at run time and a checked
		// exception passes through as it is.
		throw (T) thrown;
	}

	/**
	 * Null or unparsable input gives 1f, full volume.
	 */
	static float parseVolume(final String value) {
		try {
			return Float.parseFloat(value);
		} catch (final Throwable e) {
			return 1f;
		}
	}

	static AudioAttributes createAudioAttributes() {
		AudioAttributes.Builder builder = new AudioAttributes.Builder();
		builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
		builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
		return builder.build();
	}

	/**
	 * Replies with parallel arrays: "1" holds engine labels for display and "2" engine package
	 * names to store. Both are empty when tts or its engine list is null. The receiver must be
	 * non-null.
	 */
	static void sendEngines(final ResultReceiver receiver, final TextToSpeech tts) {

		final List<TextToSpeech.EngineInfo> engines = tts != null ? tts.getEngines() : null;

		final int n = engines != null ? engines.size() : 0;
		final String[] keys = new String[n];
		final String[] vals = new String[n];

		if (n > 0) {
			int idx = 0;
			for (final TextToSpeech.EngineInfo e : engines) {
				keys[idx] = e.label;
				vals[idx] = e.name;
				idx++;
			}
		}

		final Bundle resData = new Bundle();
		resData.putStringArray("1", keys);
		resData.putStringArray("2", vals);
		receiver.send(0, resData);
	}

	/**
	 * Turns a TTS data-check result into the same "1"/"2" bundle that sendLanguages sends. Voice
	 * codes from both the available and the unavailable lists are normalized to two-letter tags,
	 * and each format line whose tag matches one exactly is kept. A null intent gives two empty
	 * arrays.
	 */
	static Bundle buildVoiceList(final Context context, final Intent data) {

		final ArrayList<String> resultKeys = new ArrayList<String>();
		final ArrayList<String> resultVals = new ArrayList<String>();
		if (data != null) {
			final ArrayList<String> avail = data.getStringArrayListExtra("availableVoices");
			final ArrayList<String> unavail = data.getStringArrayListExtra("unavailableVoices");
			ArrayList<String> voices = unavail;
			if (voices != null) {
				if (avail != null) {
					// Unavailable voices are appended into the intent's own available list, which
					// then serves as the combined list.
					avail.addAll(voices);
					voices = avail;
				}
			} else
				voices = avail;

			final ArrayList<String> langs = new ArrayList<String>();

			if (voices != null) {

				final Locale en = Locale.US;

				final String[] ol = Locale.getISOLanguages();
				final String[] oc = Locale.getISOCountries();

				// These map three-letter codes to two-letter codes. A code with no three-letter
				// form is skipped, and the others are still added.
				final HashMap<String, String> l3map = new HashMap<String, String>(ol.length);
				final HashMap<String, String> c3map = new HashMap<String, String>(oc.length);

				for (final String s : ol)
					try {
						final String s2 = s.toLowerCase(en);
						l3map.put(new Locale(s2).getISO3Language().toLowerCase(en), s2);
					} catch (final Throwable e) {
					}

				for (final String s : oc)
					try {
						final String s2 = s.toUpperCase(en);
						c3map.put(new Locale("", s2).getISO3Country().toUpperCase(en), s2);
					} catch (final Throwable e) {
					}

				final StringBuilder sb = new StringBuilder();
				// A voice such as "eng-USA" becomes "en-US", "eng-USA-var" drops the part after
				// the second dash, and a code with no dash, like "deu", becomes "de". Codes
				// missing from the maps are kept as given after case folding.
				for (final String vl : voices)
					try {
						final int idx1 = vl.indexOf('-');
						// A dash at the very start or end does not count, so the whole string is
						// looked up as a language.
						if (idx1 > 0 && idx1 < vl.length() - 1) {
							String l3 = vl.substring(0, idx1).toLowerCase(en);
							{
								final String t = l3map.get(l3);
								if (t != null)
									l3 = t;
							}

							final int idx2 = vl.indexOf('-', idx1 + 1);
							String c3;
							if (idx2 > (idx1 + 1))
								c3 = vl.substring((idx1 + 1), idx2);
							else
								c3 = vl.substring(idx1 + 1);
							c3 = c3.toUpperCase(en);

							{
								final String t = c3map.get(c3);
								if (t != null)
									c3 = t;
							}

							sb.append(l3).append('-').append(c3);
							langs.add(sb.toString());
							sb.setLength(0);

						} else {
							String l3 = vl.toLowerCase(en);
							final String t = l3map.get(l3);
							if (t != null)
								l3 = t;
							langs.add(l3);
						}

					} catch (final Throwable e) {

					}
			}

			final String[] local = context.getResources().getStringArray(R.array.pvt_format);
			for (final String line : local) {
				final String code = line.substring(0, line.indexOf('|'));
				// Matching is exact, so a format tag "en" does not match a voice "en-US".
				if (langs.contains(code)) {
					resultKeys.add(Locale.forLanguageTag(code).getDisplayName());
					resultVals.add(line);
				}
			}
		}

		final Bundle result = new Bundle();
		result.putStringArray("1", resultKeys.toArray(new String[resultKeys.size()]));
		result.putStringArray("2", resultVals.toArray(new String[resultVals.size()]));
		return result;
	}

	/**
	 * The action picks the job, a callback is wrapped with its token as the "r" receiver, and
	 * non-null text goes in "1"; without a callback no reply can come back.
	 */
	static void sendRequest(Context context, final String action,
			final String utterance, final ResultCallback cb, final Object token) {
		final Intent intent = new Intent(context, Service.class);
		intent.setAction(action);

		if (cb != null)
			intent.putExtra("r",
					new CallbackResultReceiver(cb, token));

		if (utterance != null)
			intent.putExtra("1", utterance);

		context.startService(intent);
	}

	/**
	 * Lower-case %h and %m become the plain number, and upper-case %H and %M the number padded to
	 * two digits. Replacing 'm' with 5 in "%h:%M" gives "%h:05".
	 */
	private static String replaceTimeToken(final String utterance, char key,
			final int value) {
		String r = utterance.replace(String.valueOf(new char[] { '%', key }),
				Integer.toString(value));

		key = Character.toUpperCase(key);

		return r.replace(String.valueOf(new char[] { '%', key }),
				(value >= 10 ? Integer.toString(value) : ("0" + value)));

	}

	/**
	 * Created in onCreate and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;

}
