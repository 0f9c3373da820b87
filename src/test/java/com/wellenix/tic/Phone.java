/*
 * Base class for every test here; tests reach the app only through its helpers. at and set prepare
 * the clock and preferences, start launches the Activity, tap, pick and press act on screens and
 * dialogs, runServices and engineInit play the Service and the TTS engine, and alarm and alarmAt
 * read the scheduled alarm. Most helpers end with idle, so work the app posts to the main looper
 * finishes before the next assertion. zone runs after each test because at replaces the JVM's
 * default time zone.
 */
package com.wellenix.tic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What the phone does around the app in these tests: its clock, the screens a user taps, the
 * services it runs, the TTS engine answering, the media store and the alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public abstract class Phone {

    /**
     * Locale tag, hour-only line and hour:minute line, joined by "|". %1$d is the hour and %2$02d
     * the zero-padded minute, so 7:05 speaks "It's 7:05".
     */
    static final String VOICE = "en-US|It's %1$d o'clock|It's %1$d:%2$02d";
    /**
     * Taken at class load, before any at() call changes the default, so zone() can put it back.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Shadows of every MediaPlayer created, in creation order; the last one is the newest preview.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    Activity activity;
    ActivityController<Activity> controller;
    /**
     * Raised before each startCommand, so every command gets a new id, starting at 1.
     */
    private int startId;

    Phone() {
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        // A nonzero notification volume; ReceiverTest shows that volume 0 keeps chimes quiet.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    @After
    public final void zone() {
        TimeZone.setDefault(ZONE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the phone's clock to h:m and 5 seconds. */
    static void at(int h, int m) {
        // off is the wanted time of day minus the current UTC time of day, with a day added before
        // the modulo to keep it non-negative, then moved into the range -12h to +12h. Example: at
        // UTC 10:00:00, at(12, 10) gives off = 2:10:05, so the zone is +2:10:05.
        long day = 86400000L, off = ((h * 60 + m) * 60000L + 5000 - System.currentTimeMillis() % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (off > day / 2 ? off - day : off), "T"));
    }

    void set(String key, Object v) {
        // commit() writes synchronously, so the app reads the value on its next access; any value
        // that is not a Boolean is cast to String and throws for other types.
        if (v instanceof Boolean)
            sp.edit().putBoolean(key, (Boolean) v).commit();
        else
            sp.edit().putString(key, (String) v).commit();
    }

    Activity start() {
        // Each call builds and sets up a new Activity; controller is kept so tests can recreate
        // it.
        activity = (controller = Robolectric.buildActivity(Activity.class).setup()).get();
        // The phone's window manager shows the window, which Robolectric leaves to the caller.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        return activity;
    }

    /** Back, as the phone's Activity does it: Robolectric's own Back only finishes. */
    void back() {
        activity.getFragmentManager().popBackStackImmediate();
        idle();
    }

    PreferenceFragment screen() {
        // Runs committed fragment transactions first, so a screen that was just switched is the
        // one found.
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** Where the item with this key, or else of this class or title, stands on the screen shown. */
    int position(Object key) {
        // Looks through the root adapter in list order and returns the first match, or -1 when
        // none matches. The class match uses equals, so a subclass does not match.
        ListAdapter a = screen().getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Preference p = (Preference) a.getItem(i);
            if (key.equals(p.getKey()) || key.equals(p.getClass()) || key.equals(p.getTitle()))
                return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    <T extends Preference> T item(Object key) {
        int i = position(key);
        // null when no item matches, so chained calls then throw.
        return i < 0 ? null : (T) screen().getPreferenceScreen().getRootAdapter().getItem(i);
    }

    /** Taps the item as a user does, on the list that shows it. */
    <T extends Preference> T tap(Object key) {
        T p = item(key);
        int i = position(key);
        // When nothing matches, no click is made, but the looper still idles and null is returned.
        if (i >= 0)
            screen().getPreferenceScreen().onItemClick(screen().getListView(), null, i, i);
        idle();
        return p;
    }

    /** The row that shows the item on the list, as laid out. */
    View row(Object key) {
        ListView list = screen().getListView();
        // ListView only has children for laid-out rows, so the index is taken relative to the
        // first visible position; the 1000dp-tall screen keeps the rows laid out.
        return list.getChildAt(position(key) - list.getFirstVisiblePosition());
    }

    ImageView icon(Object key) {
        return row(key).findViewById(R.id.icon);
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, cast to AlertDialog, so other dialog types throw.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int row) {
        // Clicks position row in the dialog's list; no view is passed.
        dialog().getListView().performItemClick(null, row, row);
        idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Runs each command that was sent to the app's Service, as the phone does. */
    void runServices() {
        // Drains every pending start intent, each onto a newly built and created Service; the
        // services are never destroyed.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(Service.class, i).create().startCommand(0, ++startId);
        idle();
    }

    /** The engine of the newest TextToSpeech answers its init with this status. */
    static TextToSpeech engineInit(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the shadow's init listener directly, as the engine would after binding.
        shadowOf(tts).getOnInitListener().onInit(status);
        idle();
        return tts;
    }

    /** The spoken text after the Service commands run and the engine comes up. */
    String spoken() {
        // Services have to run first, because they create the TextToSpeech that engineInit
        // answers.
        runServices();
        return shadowOf(engineInit(TextToSpeech.SUCCESS)).getLastSpokenText();
    }

    ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    /**
     * The next alarm as the phone's clock shows it, "HH:mm", or null when none is set; rounded to
     * the minute, as Robolectric's elapsed time may have moved on since it was set.
     */
    String alarmAt() {
        ShadowAlarmManager.ScheduledAlarm a = alarm();
        // Converts the elapsed-realtime trigger to wall time as now + (trigger - elapsed now),
        // adding 30 s so that formatting rounds to the nearest minute. The format uses the default
        // zone set by at(). Example: at 12:37:05, an alarm 7m55s ahead formats 12:45:30 as
        // "12:45".
        return a == null ? null : new SimpleDateFormat("HH:mm", Locale.US).format(
                System.currentTimeMillis() + a.getTriggerAtMs() - SystemClock.elapsedRealtime() + 30000);
    }

    /** The media store: rows of title and file path. */
    public static final class Media extends ContentProvider {
        final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // The cursor takes the caller's column names, and each row is filled as title then
            // path.
            MatrixCursor c = new MatrixCursor(cols);
            // Only URIs for internal storage get rows; any other path yields an empty cursor.
            if (uri.getPath().contains("internal"))
                for (String[] r : rows)
                    c.addRow(r);
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
