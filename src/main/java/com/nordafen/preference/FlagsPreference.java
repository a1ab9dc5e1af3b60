/*
 * Provides a checkbox preference that stores its state as the flagValue bits inside FlagsHelper's
 * shared storeKey int, not as a boolean under its own key. checked holds the XML default, and both
 * reads and writes pass it to FlagsHelper. setValueProvider loads the state and registers for
 * changes; reads and writes call the owner, so it must be set first.
 */
package com.nordafen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.nordafen.miwidgets.R;

public class FlagsPreference extends CheckBoxPreference
        implements SharedPreferences.OnSharedPreferenceChangeListener, ValueProviderAware {

    private ValueProvider owner;
    private int flagValue;
    /**
     * The XML default, not the current state; set by onGetDefaultValue.
     */
    private boolean checked;
    private FlagsHelper helper;

    public FlagsPreference(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public FlagsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public FlagsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public FlagsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.FlagsPreference, defStyleAttr, defStyleRes);
        try {
            flagValue = attr.getInt(R.styleable.FlagsPreference_value, 0);
        } finally {
            attr.recycle();
        }
        helper = new FlagsHelper(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        // Keeps the XML default (false if absent) in checked as well as returning it.
        return checked = (Boolean) super.onGetDefaultValue(a, index);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        helper.applyProBadge(holder);
    }

    @Override
    public final void setValueProvider(ValueProvider valueProvider) {
        owner = valueProvider;

        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The initial state comes from the flags, because onSetInitialValue does nothing.
        setChecked(getPersistedBoolean(checked));
    }

    @Override
    protected final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    }

    @Override
    protected final boolean persistBoolean(boolean value) {
        boolean result = false;
        if (shouldPersist()) {
            // Writes only when the value differs from what the flags report, yet returns true
            // either way.
            if (value != getPersistedBoolean(checked))
                helper.setFlag(getSharedPreferences(), owner, flagValue, checked, value);
            result = true;
        }
        return result;
    }

    @Override
    protected final boolean getPersistedBoolean(boolean defaultReturnValue) {
        if (shouldPersist()) {
            // When persisting, defaultReturnValue is ignored; FlagsHelper receives the XML default
            // instead.
            return helper.isFlagSet(getSharedPreferences(), owner, flagValue, checked);
        }
        return defaultReturnValue;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // setChecked re-enters persistBoolean, which writes nothing because the value already
        // matches the flags.
        if (key.equals(helper.storeKey))
            setChecked(getPersistedBoolean(checked));
    }
}
