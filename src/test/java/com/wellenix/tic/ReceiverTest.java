/*
 * Sends intents straight to Receiver and reads the alarm it schedules. next() sets the clock to
 * h:m:05, switches "co" on, and sets the tick and r0 before sending an empty intent. From the
 * cases, r0 holds begin and end pairs written as HHMM, and an end past 2400 runs into the next
 * day. quietCases relies on the "t" action to start the Service unless the phone is busy or
 * silenced.
 */
package com.wellenix.tic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.junit.Test;

public final class ReceiverTest extends Phone {

    private void broadcast(Intent intent) {
        // setClass makes the intent explicit, so only Receiver gets it; idle lets onReceive run.
        app.sendBroadcast(intent.setClass(app, Receiver.class));
        idle();
    }

    private String next(int h, int m, String tick, String r0) {
        at(h, m);
        set("co", true);
        set("min", tick);
        set("r0", r0);
        broadcast(new Intent());
        return alarmAt();
    }

    private long minutesAway() {
        // Uses the same +30 s rounding as alarmAt. Example: at 23:50:05 the alarm at 00:00 is
        // 9m55s away, which counts as 10.
        return (alarm().getTriggerAtMs() - SystemClock.elapsedRealtime() + 30000) / 60000;
    }

    @Test
    public void nextAlarmFromTickAndTime() {
        assertEquals("12:45", next(12, 37, "15", ""));
        assertEquals("13:00", next(12, 45, "15", ""));
        assertEquals("13:00", next(12, 37, "0", ""));
        assertEquals("00:00", next(23, 50, "15", ""));
        assertEquals(10, minutesAway());
    }

    @Test
    public void ranges() {
        assertEquals("12:15", next(12, 10, "15", "800,1800,"));
        assertEquals("08:00", next(6, 10, "15", "800,1800,"));
        assertEquals("08:00", next(19, 10, "15", "800,1800,"));
        assertEquals(770, minutesAway());
        assertEquals("13:15", next(13, 10, "15", "800,1000,1300,1400,"));
        assertEquals("10:15", next(9, 10, "15", "1007,1100,"));
        assertEquals("22:00", next(12, 10, "15", "2200,3000,"));
        assertEquals("23:15", next(23, 10, "15", "2200,3000,"));
        assertEquals("02:15", next(2, 10, "15", "2200,3000,"));
        assertEquals("00:45", next(0, 40, "15", "2200,2500,"));
        assertNull(next(9, 10, "15", "1001,1014,"));
    }

    @Test
    public void offUnboundAndWifiEvents() {
        next(12, 10, "15", "");
        set("co", false);
        broadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        broadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", true));
        assertNotNull(alarm());
        broadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", false));
        assertNull(alarm());
        set("co", true);
        set("bind", "aa:bb:cc:dd:ee:ff");
        broadcast(new Intent());
        assertNull(alarm());
        set("bind", "-");
        broadcast(new Intent());
        assertNotNull(alarm());
    }

    private boolean chimes() {
        // getNextStartedService consumes the intent, so each call sees only the service started by
        // its own broadcast.
        broadcast(new Intent("t"));
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && "t".equals(started.getAction());
    }

    @Test
    public void quietCases() {
        set("co", true);
        assertTrue(chimes());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(chimes());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        for (int mode : new int[] {AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION,
                AudioManager.MODE_RINGTONE}) {
            audio.setMode(mode);
            assertFalse(chimes());
        }
        audio.setMode(AudioManager.MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        assertFalse(chimes());
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(chimes());
        set("mm", true);
        assertFalse(chimes());
    }
}
