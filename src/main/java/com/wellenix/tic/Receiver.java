/*
 * Reacts to its own plain broadcast, to Wi-Fi change broadcasts and to its own "t" alarm. It
 * decides whether to start Service for a tick and when the next alarm fires. A broadcast that
 * passes the Wi-Fi filter is checked against the "co" switch and an optional "bind" BSSID, and a
 * failed check cancels the alarm. On "t", the tick is suppressed during calls, ringing, a muted
 * notification stream or, optionally, music. scheduleAlarm then computes the next tick-aligned
 * minute that falls inside the time ranges stored under "r0". It sets one exact elapsed-realtime
 * wakeup alarm, which shares its PendingIntent with cancelAlarm.
 */
package com.wellenix.tic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;

public final class Receiver extends BroadcastReceiver {

    /**
     * A missing, empty or non-numeric value gives 0.
     */
    private static int readIntPref(SharedPreferences pref, String key) {
        int v;
        try {
            v = Integer.parseInt(pref.getString(key, ""));
        } catch (Exception e) {
            v = 0;
        }

        return v;
    }

    static void sendReceiverBroadcast(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent(context, Receiver.class));
        }
    }


    private static void scheduleAlarm(final Context context, SharedPreferences pref) {
        int tick = readIntPref(pref, "min");

        TimeRange[] ranges = null;
        // Values are taken in pairs as start and end of each TimeRange, so an odd trailing value
        // is dropped; e.g. "a,b,c" yields one range. Any exception discards every range, and
        // scheduling then ignores range limits.
        String trange = pref.getString("r0", "");
        try {
            String[] r = trange.split(",");
            ranges = new TimeRange[r.length / 2];
            for (int i = 0, j = 0, n = ranges.length; i < n; ++i) {
                ranges[i] = new TimeRange(r[j++], r[j++]);
            }
        } catch (Throwable ex) {
            ranges = null;
        }

        Calendar nextTime = Calendar.getInstance();
        nextTime.set(Calendar.MILLISECOND, 0);
        nextTime.set(Calendar.SECOND, 0);

        int hour = nextTime.get(Calendar.HOUR_OF_DAY);
        int minute = nextTime.get(Calendar.MINUTE);

        boolean foundValidTime = false;

        // This finds the next multiple of tick strictly after the current minute. With tick 15 at
        // 10:37: 37/15=2, plus 1 is 3, times 15 is 45, giving 10:45. At 10:45 the result is 60,
        // which is not below 60, so the next hour is used.
        if (TimeRange.between(tick, 1, 59)) {
            minute = minute / tick + 1;
            minute = minute * tick;
            if (minute < 60) {
                foundValidTime = true;
            }
        }

        // The fallback is the top of the next hour; hour may become 24, and that overflow is
        // turned into days further down.
        if (!foundValidTime) {
            minute = 0;
            hour += 1;
        }

        if (ranges != null && ranges.length > 0) {
            // 9999 is a sentinel above any real delay and means no range can be reached.
            int minDelay = 9999;
            // times are encoded as hour * 100 + minute
            int currTime = hour * 100 + minute;

            for (TimeRange r : ranges) {
                boolean validTime = true;

                int beg = r.start;
                int end = r.end;

                // A negative start marks a range that accepts every time.
                if (beg < 0) {
                    validTime = true;
                } else {
                    if (TimeRange.between(currTime, beg, end)) {
                        validTime = true;
                    } else {
                        // An end past 2400 wraps past midnight; e.g. start 2200 and end 2630 also
                        // accept times from 0 to 230.
                        int e = end - 2400;
                        if (e < 0) {
                            validTime = false;
                        } else {
                            validTime = TimeRange.between(currTime, 0, e);
                        }
                    }
                }

                if (!validTime) {
                    // This aligns the range start up to the tick, without the strict step used
                    // above. For example, start 0907 with tick 15 becomes 0915, while a start of
                    // 0915 stays 0915.
                    int begHour = beg / 100;
                    int begMinute = beg % 100;
                    boolean aligned = false;

                    if (TimeRange.between(tick, 1, 59)) {
                        if (begMinute % tick != 0) {
                            begMinute /= tick;
                            begMinute += 1;
                            begMinute *= tick;
                        }
                        if (begMinute < 60) {
                            aligned = true;
                        }
                    }

                    if (!aligned) {
                        begHour += 1;
                        begMinute = 0;
                    }

                    beg = begHour * 100 + begMinute;

                    int delay = 0;
                    // If the aligned start no longer lies in the range, for instance in a range
                    // shorter than one tick, this range counts as unreachable.
                    if (TimeRange.outside(beg, r.start, r.end)) {
                        delay = 9999;
                    } else {
                        // The delay is in hhmm units, and a negative value means the start is
                        // tomorrow. For example, current 2230 and start 0700 give -1530+2400=870,
                        // and 2230+870=3100 becomes 7:00 on the next day.
                        delay = beg - currTime;
                        if (delay < 0) {
                            delay += 2400;
                        }
                    }

                    if (minDelay > delay) {
                        minDelay = delay;
                    }
                } else {
                    // The candidate time already lies inside a range, so it is used unchanged and
                    // no other range is checked.
                    minDelay = 0;
                    break;
                }
            }

            if (minDelay != 0) {
                if (minDelay == 9999) {
                    // No range is reachable, so the alarm is cancelled instead of set.
                    nextTime = null;
                } else {
                    int nt = currTime + minDelay;
                    hour = nt / 100;
                    minute = nt % 100;
                }
            }
        }

        if (nextTime != null) {
            nextTime.set(Calendar.MINUTE, minute);
            // Hours past 23 come from the next-hour fallback or a wrapped delay, and they become
            // added days; e.g. hour 31 is 7:00 the next day.
            nextTime.set(Calendar.HOUR_OF_DAY, hour % 24);
            nextTime.add(Calendar.DAY_OF_YEAR, hour / 24);
        }

        if (nextTime == null) {
            cancelAlarm(context);
        } else {
            // The wall-clock interval is moved onto the elapsed-realtime base that
            // ELAPSED_REALTIME_WAKEUP uses; if the calculation throws, the fallback is 600000 ms,
            // which is 10 minutes.
            long millis = 0;
            try {
                millis = nextTime.getTimeInMillis() - System.currentTimeMillis();
            } catch (Exception e) {
                millis = 600000;
            }

            millis += SystemClock.elapsedRealtime();

            PendingIntent alarmIntent = getAlarmIntent(context);
            // An alarm for an equal intent is replaced, so at most one tick alarm is pending.
            getAlarmManager(context).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    millis, alarmIntent);
        }
    }

    private static void cancelAlarm(final Context context) {
        getAlarmManager(context).cancel(getAlarmIntent(context));
    }

    private static AlarmManager getAlarmManager(final Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The application context, request code 0 and action "t" make every call build an equal
     * intent, so cancelAlarm matches what scheduleAlarm set. The action also separates the alarm
     * from the action-less broadcast of sendReceiverBroadcast.
     */
    private static PendingIntent getAlarmIntent(final Context context) {
        Context c = context.getApplicationContext();

        Intent it = new Intent(c, Receiver.class);
        it.setAction("t");

        return PendingIntent.getBroadcast(c, 0, it,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String act = intent.getAction();

        boolean passed = true;

        // A supplicant change passes only on disconnect, and a network state change passes only
        // when connected; every other action passes.
        if ("android.net.wifi.supplicant.CONNECTION_CHANGE".equals(act)) {
            boolean connected = intent.getBooleanExtra("connected", false);
            passed = !connected;
        } else if ("android.net.wifi.STATE_CHANGE".equals(act)) {
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (networkInfo == null || !networkInfo.isConnected()) {
                passed = false;
            }
        }

        if (passed) {
            final SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(context);

            if (!pref.getBoolean("co", false)) {
                cancelAlarm(context);
            } else {
                String bind = pref.getString("bind", "");
                // An empty value or "-" means no binding. Otherwise the current BSSID must match
                // exactly, and a mismatch cancels the alarm and returns without rescheduling.
                if (!bind.isEmpty() && !bind.equals("-")) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = null;

                    if (wm != null) {
                        wi = wm.getConnectionInfo();
                    }

                    if (wi == null || !bind.equals(wi.getBSSID())) {
                        cancelAlarm(context);
                        return;
                    }
                }

                if ("t".equals(act)) {
                    boolean quiet = false;
                    TelephonyManager manager = (TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);

                    // Any call state other than idle, whether ringing or off-hook, suppresses the
                    // tick.
                    if (manager != null &&
                            manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        quiet = true;
                    }

                    if (!quiet) {
                        boolean musicActive = false;
                        AudioManager audioManager = (AudioManager)
                                context.getSystemService(Context.AUDIO_SERVICE);

                        int mode = AudioManager.MODE_INVALID;
                        if (audioManager != null) {
                            mode = audioManager.getMode();
                        }

                        // The mode is MODE_INVALID when there is no AudioManager, so the default
                        // branch runs only with a non-null audioManager.
                        switch (mode) {
                            case AudioManager.MODE_INVALID:
                                break;
                            case AudioManager.MODE_IN_CALL:
                            case AudioManager.MODE_IN_COMMUNICATION:
                            case AudioManager.MODE_RINGTONE:
                                quiet = true;
                                break;
                            default:
                                // A muted notification stream suppresses the tick; when "mm" is
                                // on, playing music does too.
                                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
                                    quiet = true;
                                } else if (pref.getBoolean("mm", false)) {
                                    musicActive = audioManager.isMusicActive();
                                }
                                break;
                        }

                        if (!musicActive && !quiet) {
                            Intent it = new Intent("t", null, context, Service.class);
                            context.startService(it);
                        }
                    }
                }

                // The next alarm is set after every passing broadcast, even when the tick itself
                // was suppressed.
                scheduleAlarm(context, pref);
            }
        }
    }
}
