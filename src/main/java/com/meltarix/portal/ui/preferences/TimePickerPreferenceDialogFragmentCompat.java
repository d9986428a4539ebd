/*
 * Dialog for a TimePickerPreference that stores the time as text in the TIME_FORMAT pattern. Each
 * change in the picker is persisted at once and passed to the change listener. On close, a
 * positive result saves the picker's values. A negative result writes back the time the dialog
 * opened with, or persists null if none was set. A negative hour or minute means no time was set.
 */
package com.meltarix.portal.ui.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TimePicker;

import com.melletix.k9.R;

public class TimePickerPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat
        implements TimePicker.OnTimeChangedListener {

    /**
     * Zero-pads both fields: hour 9 and minute 5 give "09:05", hour 23 and minute 59 give "23:59".
     */
    private static final String TIME_FORMAT = "%02d:%02d";
    private static final String PREF_KEY = "key";

    private TimePicker timePicker;
    /**
     * Hold the preference's time as it was when the dialog was bound, for restoring on cancel.
     * Negative values mean no time was set.
     */
    private int originalHour = 0;
    private int originalMinute = 0;

    public static TimePickerPreferenceDialogFragmentCompat newInstance(String key) {
        final TimePickerPreferenceDialogFragmentCompat
                fragment = new TimePickerPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(PREF_KEY, key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // A new picker is built on each bind. Its 12- or 24-hour display follows the device
        // setting.
        timePicker = new TimePicker(view.getContext());
        timePicker.setOnTimeChangedListener(this);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        originalHour = getTimePickerPreference().getHour();
        originalMinute = getTimePickerPreference().getMinute();

        // The picker is set only when both parts are non-negative; otherwise it keeps its own
        // default time.
        if (originalHour >= 0 && originalMinute >= 0) {
            timePicker.setCurrentHour(originalHour);
            timePicker.setCurrentMinute(originalMinute);
        }

        // Add timePicker to dialog
        // first remove it from its old parent, to prevent error
        // saying that it already has one
        ViewParent oldParent = timePicker.getParent();
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(timePicker);
            }

            // If the layout has no timepicker_preference_container, the default
            // onAddTimePickerView adds nothing and the picker is not shown.
            onAddTimePickerView(view, timePicker);
        }
    }

    private TimePickerPreference getTimePickerPreference() {
        return (TimePickerPreference) getPreference();
    }

    /**
     * Protected so subclasses can place the picker somewhere else in the dialog view.
     */
    protected void onAddTimePickerView(View dialogView, TimePicker timePicker) {
        ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.timepicker_preference_container);
        if (container != null) {
            container.addView(timePicker, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int hour;
            int min;
            // getHour and getMinute exist from API 23 on. Older versions use getCurrentHour and
            // getCurrentMinute, whose Integer results are unboxed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = timePicker.getHour();
                min = timePicker.getMinute();
            } else {
                hour = timePicker.getCurrentHour();
                min = timePicker.getCurrentMinute();
            }

            saveTime(hour, min);
        } else if (originalHour >= 0 && originalMinute >= 0) {
            saveTime(originalHour, originalMinute);
        } else {
            // No time was set: the times the picker saved while open are taken back.
            getTimePickerPreference().persistNewValue(null);
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // Each change the user makes in the picker is stored and reported right away, before the
        // dialog closes.
        saveTime(hour, minute);
    }

    /**
     * Persists the formatted time first, then passes the same string to the preference's change
     * listener.
     */
    public void saveTime(int hour, int minute) {
        getTimePickerPreference().persistNewValue(String.format(TIME_FORMAT, hour, minute));
        getTimePickerPreference().callChangeListener(String.format(TIME_FORMAT, hour, minute));
    }
}
