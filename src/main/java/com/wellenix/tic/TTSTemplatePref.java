/*
 * Edits two spoken text lines for the selected voice and stores them as one string: the first
 * line, a '|' separator, then the second line, under a key built from the voice tag.
 * onBindDialogView picks the key and loads the lines. Touching a field's play icon sends that line
 * to Service as a preview, with this object as the callback and the icon as the token.
 * onDialogClosed trims and stores the lines and notifies dependents, which stay disabled while
 * either line is empty.
 */
package com.wellenix.tic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

public final class TTSTemplatePref extends DialogPreference
        implements View.OnFocusChangeListener, View.OnTouchListener, ResultCallback {

    /**
     * Language tag taken from the voice preference, or empty when none is set; it also supplies
     * the dialog title.
     */
    private String  voiceTag;

    private String  line1Text;
    private String  line2Text;

    private int     tintColor;
    private int     hintColor;

    private EditText        line1Edit;
    private EditText        line2Edit;

    private AnimationDrawable     line1Icon;
    private AnimationDrawable     line2Icon;


    public TTSTemplatePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TTSTemplatePref(Context context) {
        super(context);
    }


    @Override
    public final void onResult(Bundle bundle, Object extra) {
        // The token is the icon that onTouch passed with the request, so stopping it and showing
        // frame 0 marks the preview as finished.
        AnimationDrawable icon = (AnimationDrawable) extra;
        icon.stop();
        icon.selectDrawable(0);

        TTSExamplePref.showResultToast(getContext(), bundle);
    }

    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        SharedPreferences pref = getSharedPreferences();

        String vt = pref.getString("voice", "");
        if (!TextUtils.isEmpty(vt)) {
            // Only the part before the first '|' is the tag, so "xx|yy" gives "xx"; with a leading
            // '|' (sep 0) the whole value is kept.
            int sep = vt.indexOf('|');
            if (sep > 0)
                vt = vt.substring(0, sep);
        }


        final String key;
        if (TextUtils.isEmpty(vt)) {
            key = "temp_";
            vt = "";
        } else {
            key = "temp_".concat(vt);
        }
        // Each voice therefore has its own template; with no voice, the key is the bare prefix.
        setKey(key);

        voiceTag = vt;


        String r = getPersistedString("");
        if (TextUtils.isEmpty(r)) {
            line1Text = "";
            line2Text = "";
        } else {

            // Splits at the first separator, so "ab|cd|e" gives "ab" and "cd|e"; a stored value
            // without a separator loads as two empty lines.
            int i = r.indexOf('|');

            if (i >= 0) {
                line1Text = r.substring(0, i);
                line2Text = r.substring(i + 1);
            } else {
                line1Text = "";
                line2Text = "";
            }
        }

        line1Edit.setText(line1Text);
        line2Edit.setText(line2Text);
    }

    @Override
    protected final View onCreateDialogView() {
        View view = super.onCreateDialogView();

        Context context = getContext();
        Resources res = context.getResources();
        tintColor = res.getColor(R.color.tint);
        hintColor = res.getColor(R.color.hint);

        line1Edit = (EditText) view.findViewById(R.id.line1);
        line2Edit = (EditText) view.findViewById(R.id.line2);
        line1Edit.setOnTouchListener(this);
        line2Edit.setOnTouchListener(this);
        line1Edit.setOnFocusChangeListener(this);
        line2Edit.setOnFocusChangeListener(this);

        // Index 2 of getCompoundDrawables is the right-hand drawable; the cast requires the layout
        // to put an AnimationDrawable there.
        line1Icon = (AnimationDrawable) line1Edit.getCompoundDrawables()[2];
        line2Icon = (AnimationDrawable) line2Edit.getCompoundDrawables()[2];

        // Starts both icons in the hint colour before any field has focus.
        onFocusChange(line1Edit, false);
        onFocusChange(line2Edit, false);

        return view;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Taken before the cached lines change, so saveValue can tell whether the blocking
            // state flipped.
            boolean wasBlocking = shouldDisableDependents();
            line1Text = line1Edit.getText().toString();
            line2Text = line2Edit.getText().toString();

            String value = combineLines(line1Text, line2Text);
            // If the change listener rejects the value, the stored string is left untouched,
            // although the cached lines already hold the new text.
            if (callChangeListener(value))
                saveValue(value, wasBlocking);
        }

        line1Edit.setOnTouchListener(null);
        line2Edit.setOnTouchListener(null);
        line1Edit.setOnFocusChangeListener(null);
        line2Edit.setOnFocusChangeListener(null);

        // The dialog view is created again on every open, so the old fields and icons are dropped
        // here.
        line1Edit = null;
        line2Edit = null;
        line1Icon = null;
        line2Icon = null;
    }

    /**
     * Any view other than the first field is treated as the second.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        ((v == line1Edit ? line1Icon : line2Icon))
            .setTint(hasFocus ? tintColor : hintColor);
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Runs after onBindDialogView, so voiceTag is already set. An empty tag yields a locale
        // whose display name is empty, and the title is then left unchanged.
        Locale locale = Locale.forLanguageTag(voiceTag);
        if (locale != null) {
            String title = locale.getDisplayName();
            if (!TextUtils.isEmpty(title))
                builder.setTitle(title);
        }
    }

    @Override
    protected final void onRestoreInstanceState(Parcelable state) {
        // Requires an exact class match, so only state written by this class is unpacked.
        if (state != null
                && state.getClass().equals(TemplateState.class)) {
            TemplateState savedState = (TemplateState) state;
            boolean wasBlocking = shouldDisableDependents();
            super.onRestoreInstanceState(savedState.getSuperState());
            voiceTag = savedState.voiceTag;
            line1Text = savedState.line1Text;
            line2Text = savedState.line2Text;

            String value = combineLines(line1Text, line2Text);
            // Restored lines are persisted again, with the same dependency check as a dialog save.
            saveValue(value, wasBlocking);
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected final Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference re-reads its value from storage, so only a non-persistent one
        // carries its lines in the saved state.
        if (isPersistent())
            return superState;

        final TemplateState myState = new TemplateState(superState);
        myState.voiceTag = voiceTag;
        myState.line1Text = line1Text;
        myState.line2Text = line2Text;
        return myState;
    }

    @Override
    protected final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the stored value is read back and kept.
        String value = restorePersistedValue ?
                 getPersistedString(null) : (String) defaultValue;
        saveValue(value, shouldDisableDependents());
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            EditText e = (EditText) v;
            AnimationDrawable icon = v == line1Edit ? line1Icon : line2Icon;

            // touch landed on the play icon at the right edge
            int rightIconRegion = icon.getBounds().width() << 1;
            // With a 48-pixel icon the region is 96 pixels wide, so a touch counts when its x
            // exceeds getRight() minus 96.
            if (event.getX() > (v.getRight() - rightIconRegion)) {

                // The first field's text is sent with prefix "h" and the second field's with "m",
                // both under request type "x".
                String action = v == line1Edit ? "h" : "m";
                String text = e.getText().toString();
                String cmd = action.concat(text);

                // A running icon means a request is still pending, so repeated taps send nothing
                // until onResult stops it.
                if (!icon.isRunning()) {
                    Service.sendRequest(getContext(), "x", cmd, this, icon);
                    icon.start();
                }

                // Reports the touch as handled only if performClick invoked a click listener.
                return v.performClick();
            }
        }
        return false;
    }

    @Override
    public final boolean shouldDisableDependents() {
        // Uses the cached lines, not the stored string, so it reflects the text last loaded, saved
        // or restored.
        return TextUtils.isEmpty(line1Text)
            || TextUtils.isEmpty(line2Text)
            || super.shouldDisableDependents() ;
    }

    private void saveValue(String value, boolean wasBlocking) {
        // Dependents are notified only when the blocking state actually flips from wasBlocking,
        // taken before the lines changed.
        persistString(value);

        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Trims both lines and maps null to empty, so " a " and null give "a|"; the separator is
     * always present.
     */
    private static String combineLines(String line1, String line2) {
        line1 = line1 == null ? "" : line1.trim();
        line2 = line2 == null ? "" : line2.trim();
        return line1.concat("|").concat(line2);
    }

}
