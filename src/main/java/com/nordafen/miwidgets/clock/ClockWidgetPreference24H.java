package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.nordafen.preference.SwitchPreference;

/**
 * Switch preference initialized from the system's 24-hour time format setting.
 */
public class ClockWidgetPreference24H extends SwitchPreference {

    /**
     * Every constructor sets checked from the system 24-hour setting after the superclass setup, so it
     * follows the device format at creation time.
     */
    public ClockWidgetPreference24H(Context context) {
        super(context);
        update24HourFormat(context);
    }

    public ClockWidgetPreference24H(Context context, AttributeSet attrs) {
        super(context, attrs);
        update24HourFormat(context);
    }

    public ClockWidgetPreference24H(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        update24HourFormat(context);
    }

    public ClockWidgetPreference24H(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        update24HourFormat(context);
    }

    private void update24HourFormat(Context context) {
        this.checked = DateFormat.is24HourFormat(context);
    }
}
