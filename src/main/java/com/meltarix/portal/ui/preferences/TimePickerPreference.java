/*
 * Keeps the chosen time in a field that is persisted as a string and shown as the summary; getHour
 * and getMinute split it at the colon.
 */
package com.meltarix.portal.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.melletix.k9.R;

/**
 * A time of day stored as "HH:mm", chosen in TimePickerPreferenceDialogFragmentCompat.
 */
public class TimePickerPreference extends DialogPreference {

    private String time;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_timepicker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is taken as a plain string and handed to onSetInitialValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        time = restorePersistedValue ? getPersistedString((String) defaultValue) : (String) defaultValue;
        setSummary(time);
    }

    /**
     * -1 while no time is set.
     */
    public int getHour() {
        return parse(0);
    }

    public int getMinute() {
        return parse(1);
    }

    private int parse(int part) {
        if (time == null) {
            return -1;
        }
        // Only exactly two parts count: "07:30" gives hour 7 and minute 30, "7" gives -1 for both,
        // and "ab:30" gives hour -1 and minute 30.
        String[] parts = time.split(":");
        try {
            return parts.length == 2 ? Integer.parseInt(parts[part]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Updates the field, the stored value and the summary together, so getHour reflects the new
     * time at once.
     */
    public void persistNewValue(String newTime) {
        time = newTime;
        persistString(newTime);
        setSummary(newTime);
    }
}
