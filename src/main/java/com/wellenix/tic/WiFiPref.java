/*
 * Chooses a Wi-Fi access point to bind to, or none. Each time the dialog opens, the list is
 * rebuilt: first a default entry with value "-", then scanned networks with a non-empty SSID and
 * BSSID, or the connected network when the scan adds none. Labels show the name with the BSSID
 * below it in small grey text, and the values are BSSIDs. The chosen label is also saved under
 * "clock_bind_summary", so setValue can still show it when the value is not among the current
 * entries.
 */
package com.wellenix.tic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class WiFiPref extends ListPreference {

    private final String defaultLabel;
    /**
     * Row chosen in the open dialog, or -1 when the stored value is not listed.
     */
    int selectedIndex;

    public WiFiPref(Context context, AttributeSet attrs) {
        super(context, attrs);

        defaultLabel = context.getString(R.string.pec_bind);
        // The attribute constructor seeds a one-row list, so findIndexOfValue and the summary have
        // entries before the dialog is first opened.
        setEntryValues(new String[] {"-"});
        setEntries(new String[] {defaultLabel});
    }

    public WiFiPref(Context context) {
        super(context);

        defaultLabel = context.getString(R.string.pec_bind);
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult
                && (selectedIndex >= 0)
                && (getEntryValues() != null)) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value)) {
                SharedPreferences pref = getSharedPreferences();
                if (pref != null) {
                    // Newlines become spaces, so the two-line label is saved on one line. It is
                    // written before setValue, which may read it back.
                    String summary = getEntries()[selectedIndex].toString();
                    pref.edit().putString("clock_bind_summary",
                            summary.replace('\n', ' ')).commit();
                }
                setValue(value);
            }
        }
    }

    @Override
    protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        Context context = getContext();

        ArrayList<Pair<String, String>> bindList = new ArrayList<>();

        bindList.add(new Pair<>(defaultLabel, "-"));


        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // Scan results are read only when coarse location is granted; otherwise only the
            // connected-network fallback can add a row.
            if (context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION )
                  == PackageManager.PERMISSION_GRANTED) {

                List<ScanResult> scanResults = wifi.getScanResults();
                if (scanResults != null)
                    for (ScanResult scan : scanResults)
                        if (scan != null
                                && !TextUtils.isEmpty(scan.SSID)
                                && !TextUtils.isEmpty(scan.BSSID))
                            bindList.add( new Pair<>(scan.SSID, scan.BSSID) );
            }


            // no scan results: fall back to the currently connected network
            if (bindList.size() == 1) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null && !TextUtils.isEmpty(info.getBSSID())) {

                    String ssid = info.getSSID();

                    if (ssid != null) {
                        int len = ssid.length();
                        // getSSID can return the name wrapped in double quotes, which are removed
                        // here. The len > 1 test keeps a lone quote character from counting as a
                        // pair.
                        if (len > 1
                                && ssid.charAt(0) == '"'
                                && ssid.charAt(len-1) == '"') {
                            ssid = ssid.substring(1, len-1);
                        }

                        if (ssid.length() > 0)
                            bindList.add( new Pair<>(ssid, info.getBSSID()) );
                    }
                }
            }
        }


        int nbind = bindList.size();
        CharSequence[] entries = new CharSequence[nbind];
        CharSequence[] values = new CharSequence[nbind];

        StringBuilder sb = new StringBuilder(64);

        for (int i = 0; i < nbind; ++i) {
            Pair<String, String> kv = bindList.get(i);
            String label = kv.first;
            String value = kv.second;

            // Row 0 is the plain default label.
            if (i == 0) {
                entries[i] = label;
            } else {
                // For SSID Home and a 17-character BSSID, the text is Home, a newline, '<', the
                // BSSID and '>', 24 characters in all. Both spans cover characters 4 to 24, so
                // only the name keeps normal style.
                sb.append(label).append("\n<").append(value).append('>');
                Spannable ss = new SpannableString( sb.toString() );
                int ls = label.length();
                int ll = sb.length();
                // Clearing the builder lets the next row reuse it.
                sb.setLength(0);
                int grey = 0xFF999999, flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
                ss.setSpan(new ForegroundColorSpan(grey), ls, ll, flag);
                ss.setSpan(new RelativeSizeSpan(0.6f), ls, ll, flag);
                entries[i] = ss;
            }

            values[i] = value;
        }

        setEntries(entries);
        setEntryValues(values);

        selectedIndex = findIndexOfValue( getValue() );

        builder.setSingleChoiceItems(getEntries(),
                selectedIndex, new WiFiClickListener(this));
        // Clears the positive button, so the list dialog shows none.
        builder.setPositiveButton(null, null);
    }

    @Override
    public final void setValue(String value) {
        super.setValue(value);

        // The index is looked up in the current entries, which may hold only the default row if
        // the dialog has not been opened.
        int index = findIndexOfValue(value);
        if (index >= 0) {
            setSummary(getEntries()[index].toString()
                            .replace('\n',' '));
            return;
        }

        String summary = defaultLabel;
        // For an empty value, or one equal to the default label, the summary stays the default
        // label. Otherwise it is the label saved by onDialogClosed, or the default label when
        // nothing was saved.
        if (!TextUtils.isEmpty(value) && !defaultLabel.equals(value))
        {
            SharedPreferences pref = getSharedPreferences();
            if (pref != null)
                summary = pref.getString("clock_bind_summary", summary);
        }

        setSummary(summary);
    }

}
