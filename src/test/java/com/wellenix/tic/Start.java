/*
 * Boots the app's Activity under Robolectric and prints what a user would first see: the action
 * bar title, each top-level preference with its summary, and the wall-clock time of the next alarm
 * the app has scheduled. It asserts nothing, so it fails only if setup or a lookup throws.
 */
package com.wellenix.tic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * Starts the app under Robolectric and prints its first screen: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    @Test
    public void start() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // Runs the tasks posted to the main looper during setup, so the preference list and any
        // alarm are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + a.getActionBar().getTitle() + " ==");
        PreferenceScreen screen = ((PreferenceFragment) a.getFragmentManager()
                .findFragmentById(R.id.main_fragment)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println(p.getTitle() + (p.getSummary() == null ? "" : ": " + p.getSummary()));
        }

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                a.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The trigger time is on the elapsed-realtime clock, so the remaining delay is added to
        // the current wall time; e.g. trigger 90000 with elapsed 60000 prints now plus 30 seconds.
        System.out.println("Next alarm: " + (alarm == null ? "none is set" : new Date(
                System.currentTimeMillis() + alarm.getTriggerAtMs() - SystemClock.elapsedRealtime())));
    }
}
