/*
 * Checks preference edge cases through the Phone helpers. These cover cancelling versus turning
 * off a time range, a Wi-Fi list whose connected network is missing from the scan, sorting and
 * de-duplicating ringtones, and which template lines enable dependent preferences. Each test seeds
 * preferences before start, so the screens load the seeded values.
 */
package com.wellenix.tic;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

public final class PrefsTest extends Phone {

    @Test
    public void rangeCancelAndNeutral() {
        set("r2", "8,0,9,30,1");
        start();
        tap(TimePref.class);
        RangePref r2 = tap("r2");
        assertEquals("8:00 - 9:30", r2.getSummary());
        assertEquals(9, ((TimePicker) dialog().findViewById(R.id.ep)).getHour());
        press(BUTTON_NEGATIVE);
        assertEquals("8,0,9,30,1", sp.getString("r2", ""));
        tap("r2");
        press(BUTTON_NEUTRAL);
        assertEquals("8,0,9,30,0", sp.getString("r2", ""));
        assertEquals("Off", r2.getSummary());
        back();
        assertEquals("All day", item(TimePref.class).getSummary());
    }

    @Test
    public void wifiFallsBackToTheConnectedNetwork() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult r = new ScanResult();
        r.SSID = "Scanned";
        r.BSSID = "aa:bb:cc:dd:ee:ff";
        shadowOf(wm).setScanResults(Arrays.asList(r));
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setSSID("Cafe");
        shadowOf(w).setBSSID("11:22:33:44:55:66");
        shadowOf(wm).setConnectionInfo(w);
        start();
        WiFiPref p = tap("bind");
        assertEquals(2, p.getEntries().length);
        pick(1);
        assertEquals("11:22:33:44:55:66", sp.getString("bind", ""));
        start();
        assertEquals("Cafe <11:22:33:44:55:66>", item("bind").getSummary());
    }

    @Test
    public void ringtonesSortedWithTheDefaultFirst() {
        // Five rows go in: an empty title and a repeated path are among them. The output is "None"
        // with value "" first, then titles sorted. The empty-title row is dropped, and path /c
        // appears once under the later title "Dup". With "ring" unset, the summary is "None".
        Media m = Robolectric.setupContentProvider(Media.class, "media");
        for (String[] row : new String[][] {{"Chime", "/c"}, {"Alarm", "/a"}, {"", "/e"}, {"Beep", "/b"}, {"Dup", "/c"}})
            m.rows.add(row);
        start();
        RingtonePref p = item("ring");
        assertArrayEquals(new String[] {"None", "Alarm", "Beep", "Dup"}, p.getEntries());
        assertArrayEquals(new String[] {"", "/a", "/b", "/c"}, p.getEntryValues());
        assertEquals("None", p.getSummary());
    }

    @Test
    public void templateLinesAndDependents() {
        set("voice", VOICE);
        set("temp_en-US", "no bar");
        start();
        tap(TTSPref.class);
        TTSTemplatePref p = tap(TTSTemplatePref.class);
        EditText l1 = dialog().findViewById(R.id.line1), l2 = dialog().findViewById(R.id.line2);
        assertEquals("", l1.getText().toString());
        l1.setText(" a ");
        press(BUTTON_POSITIVE);
        assertEquals("a|", sp.getString("temp_en-US", ""));
        assertTrue(p.shouldDisableDependents());
        // The dependent is added to the screen before setDependency, so the key can be found on
        // that screen.
        Preference dependent = new Preference(activity);
        screen().getPreferenceScreen().addPreference(dependent);
        dependent.setDependency("temp_en-US");
        assertFalse(dependent.isEnabled());
        tap(TTSTemplatePref.class);
        ((EditText) dialog().findViewById(R.id.line2)).setText("b");
        press(BUTTON_POSITIVE);
        assertEquals("a|b", sp.getString("temp_en-US", ""));
        assertFalse(p.shouldDisableDependents());
        assertTrue(dependent.isEnabled());
        tap(TTSTemplatePref.class);
        ((EditText) dialog().findViewById(R.id.line1)).setText("");
        press(BUTTON_POSITIVE);
        assertEquals("|b", sp.getString("temp_en-US", ""));
        assertFalse(dependent.isEnabled());
        tap(TTSTemplatePref.class);
        assertEquals("b", ((EditText) dialog().findViewById(R.id.line2)).getText().toString());
    }
}
