/*
 * Walks each user job through the Phone harness, starting from the launcher Activity. Each test
 * seeds preferences with set and fixes the clock with at before start, so the first screens and
 * the first alarm see those values. It then taps items, picks dialog rows and presses buttons, and
 * checks the stored strings, the summaries, the scheduled alarm and the spoken text. Speech checks
 * depend on runServices and engineInit inside spoken(), because nothing is spoken until the
 * Service commands run and the engine answers its init.
 */
package com.wellenix.tic;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** One test a job of shared/JOBS.md, from the launcher Activity on. */
public final class JobsTest extends Phone {

    /**
     * Points speech at engine "tts" with the VOICE templates and speed 100, and makes the shadow
     * engine report US English as available, so that VOICE's locale can be used.
     */
    private void speech() {
        set("engine", "tts");
        set("voice", VOICE);
        set("speed", "100");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @Test
    public void startShowsMainScreen() {
        set("co", true);
        start();
        assertEquals("Tic", activity.getActionBar().getTitle());
        assertEquals("Version 1.0 <maintainer@mail.example>", item("ver").getSummary());
        assertNotNull(alarm());
    }

    @Test
    public void clockOnOff() {
        start();
        assertNull(alarm());
        tap("co");
        assertNotNull(alarm());
        tap("co");
        assertNull(alarm());
    }

    @Test
    public void tick() {
        at(12, 10);
        set("co", true);
        start();
        assertEquals("13:00", alarmAt());
        tap("min");
        pick(3);
        assertEquals("15", sp.getString("min", ""));
        assertEquals("12:15", alarmAt());
    }

    @Test
    public void timeRanges() {
        at(12, 10);
        set("co", true);
        set("min", "15");
        start();
        tap(TimePref.class);
        RangePref r1 = tap("r1");
        TimePicker b = dialog().findViewById(R.id.bp), e = dialog().findViewById(R.id.ep);
        b.setHour(22);
        b.setMinute(0);
        e.setHour(6);
        e.setMinute(0);
        press(BUTTON_POSITIVE);
        assertEquals("22,0,6,0,1", sp.getString("r1", ""));
        assertEquals("22:00 - 6:00", r1.getSummary());
        // recreate() returns a new controller state, so the activity field is refreshed or later
        // lookups would use the destroyed instance.
        activity = controller.recreate().get();
        assertTrue(screen() instanceof TimeSettingsFragment);
        back();
        assertEquals("22:00-6:00", item(TimePref.class).getSummary());
        assertEquals("22:00", alarmAt());
    }

    @Test
    public void wifiBinding() {
        set("co", true);
        // Grants the location permission before start, while the shadow WifiManager is given one
        // scan result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult r = new ScanResult();
        r.SSID = "Home";
        r.BSSID = "aa:bb:cc:dd:ee:ff";
        shadowOf(wm).setScanResults(Arrays.asList(r));
        start();
        WiFiPref p = tap("bind");
        pick(1);
        assertEquals("aa:bb:cc:dd:ee:ff", sp.getString("bind", ""));
        assertEquals("Home <aa:bb:cc:dd:ee:ff>", p.getSummary());
        assertNull(alarm());

        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wm).setConnectionInfo(w);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        // Lets the posted broadcast reach the app's receiver before the alarm is checked.
        idle();
        assertNotNull(alarm());
    }

    @Test
    public void chime() {
        at(12, 10);
        set("co", true);
        set("min", "15");
        speech();
        start();
        shadowOf(alarms).fireAlarm(alarm());
        idle();
        assertEquals("It's 12:10", spoken());
        assertEquals("12:15", alarmAt());
    }

    @Test
    public void speechOrTone() {
        start();
        assertEquals(View.VISIBLE, icon(TTSPref.class).getVisibility());
        assertEquals(0, icon(TTSPref.class).getDrawable().getLevel());
        tap("to");
        assertEquals(1, icon(TTSPref.class).getDrawable().getLevel());
        tap(TTSPref.class);
        assertTrue(screen() instanceof TtsSettingsFragment);
        assertEquals("Speech", activity.getActionBar().getTitle());
    }

    @Test
    public void ringSound() {
        Media m = Robolectric.setupContentProvider(Media.class, "media");
        m.rows.add(new String[] {"Chime", "/r/chime.ogg"});
        m.rows.add(new String[] {"Beep", "/r/beep.ogg"});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/r/beep.ogg"), new MediaInfo(100, 0));
        start();
        tap("ring");
        // Opening the dialog once and cancelling it before any pick checks that an unprepared
        // preview player is released cleanly.
        cancelUntouched();
        RingtonePref p = tap("ring");
        pick(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        press(BUTTON_POSITIVE);
        assertEquals("/r/beep.ogg", sp.getString("ring", ""));
        assertEquals("Beep", p.getSummary());
    }

    @Test
    public void volume() {
        set("ring", "/r/beep.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/r/beep.ogg"), new MediaInfo(100, 0));
        start();
        tap("volume");
        cancelUntouched();
        tap("volume");
        pick(1);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        press(BUTTON_POSITIVE);
        assertEquals("0.5", sp.getString("volume", ""));
    }

    /** Cancels the dialog with its preview player never prepared, which the phone refuses to stop. */
    private void cancelUntouched() {
        // The newest player is the one created for this dialog's preview.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // ASSERT makes the shadow fail the test on any call invalid for the player's state, such
        // as stop() before prepare; END shows that the player was released.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        press(BUTTON_NEGATIVE);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void ttsEngine() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.applicationInfo = new ApplicationInfo();
        ri.serviceInfo.packageName = "com.example.tts";
        ri.serviceInfo.nonLocalizedLabel = "Example TTS";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
        start();
        tap(TTSPref.class);
        // Opening the speech screen sends commands to the Service; running them creates the
        // TextToSpeech whose init engineInit then answers.
        runServices();
        engineInit(TextToSpeech.SUCCESS);
        assertEquals(View.VISIBLE, icon("engine").getVisibility());
        TTSEnginePref p = tap("engine");
        pick(0);
        assertEquals("com.example.tts", sp.getString("engine", ""));
        assertEquals("Example TTS", p.getSummary());
        assertEquals(View.GONE, icon("engine").getVisibility());
    }

    @Test
    public void voice() {
        set("engine", "com.example.tts");
        start();
        tap(TTSPref.class);
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS,
                new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
                        new ArrayList<>(Arrays.asList("eng-USA", "deu-DEU"))));
        TTSLanguagePref p = tap("voice");
        assertArrayEquals(new String[] {"English (United States)", "German (Germany)"}, p.getEntries());
        pick(1);
        assertEquals("de-DE|Es ist %1$d Uhr|Es ist %1$d Uhr %2$d", sp.getString("voice", ""));
        assertEquals("German (Germany)", p.getSummary());
    }

    @Test
    public void systemTtsSettings() {
        start();
        tap(TTSPref.class);
        tap(app.getString(R.string.ptt_system));
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void speechRate() {
        start();
        tap(TTSPref.class);
        assertEquals("100", sp.getString("speed", ""));
        tap("speed");
        pick(4);
        assertEquals("150", sp.getString("speed", ""));
    }

    @Test
    public void templates() {
        at(12, 10);
        speech();
        start();
        tap(TTSPref.class);
        tap(TTSTemplatePref.class);
        EditText l1 = dialog().findViewById(R.id.line1), l2 = dialog().findViewById(R.id.line2);
        l1.setText("%H hundred");
        l2.setText("%h %M");
        l1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, l1.getWidth() - 1, 1, 0));
        assertEquals("12 hundred", spoken());
        press(BUTTON_POSITIVE);
        assertEquals("%H hundred|%h %M", sp.getString("temp_en-US", ""));
    }

    @Test
    public void example() {
        speech();
        start();
        tap(TTSPref.class);
        tap(TTSExamplePref.class);
        AnimationDrawable waiting = (AnimationDrawable) icon(TTSExamplePref.class).getDrawable();
        assertTrue(waiting.isRunning());
        assertEquals("This is how the clock speaks.", spoken());
        assertFalse(waiting.isRunning());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
