/*
 * Provides a dialog preference for one colour slot; its row shows the colour and, optionally, a
 * switch for one flag bit. The colour is an int stored under the preference's key. When nothing is
 * stored, the owner ValueProvider supplies the default, and the XML default is passed as its
 * fallback. The switch reads and writes flagValue inside FlagsHelper's storeKey integer through
 * FlagsHelper. setValueProvider must run before the colour is read, because getPersistedInt calls
 * the owner; it also registers the change listener that keeps the colour and switch current.
 */
package com.nordafen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.nordafen.miwidgets.R;

public class ColorPreference extends DialogPreference
        implements SharedPreferences.OnSharedPreferenceChangeListener, ValueProviderAware {

    private ValueProvider owner;
    /**
     * The XML default, set by onGetDefaultValue and used as the last fallback.
     */
    public int colorValue;
    /**
     * The flag bits the switch controls, taken from the value attribute; 0 if absent.
     */
    private int flagValue;
    private View colorView;
    private SwitchCompat colorSwitch;

    private FlagsHelper flagHelper;

    public ColorPreference(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setDialogLayoutResource(R.layout.widget_pref_color_dialog);

        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.FlagsPreference, defStyleAttr, defStyleRes);
        try {
            flagValue = attr.getInt(R.styleable.FlagsPreference_value, 0);
        } finally {
            attr.recycle();
        }

        flagHelper = new FlagsHelper(context, attrs, defStyleAttr, defStyleRes);
    }

    private void updateColorView() {
        // The stored int is applied as a resource id, not as an ARGB colour.
        if (colorView != null) colorView.setBackgroundResource(getColorValue());
    }

    private void updateSwitch() {
        if (colorSwitch != null) {
            // Detached during the update so setting the checked state from code does not write the
            // flag back through checkListener.
            colorSwitch.setOnCheckedChangeListener(null);
            colorSwitch.setChecked(flagHelper.isFlagSet(getSharedPreferences(), owner, flagValue, true));
            colorSwitch.setOnCheckedChangeListener(checkListener);
        }
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        // Keeps the XML default (0 if absent) in colorValue as well as returning it.
        return colorValue = a.getInt(index, 0);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        flagHelper.applyProBadge(holder);
        colorView = holder.itemView.findViewById(R.id.color);
        colorSwitch = (SwitchCompat) holder.itemView.findViewById(android.R.id.checkbox);
        // The switch is wired and shown only when FlagsHelper has a storeKey; otherwise it stays
        // hidden.
        if (flagHelper.storeKey != null) {
            colorSwitch.setOnCheckedChangeListener(checkListener);
            updateSwitch();
        } else {
            colorSwitch.setVisibility(View.GONE);
        }
        updateColorView();
    }

    @Override
    public final void setValueProvider(ValueProvider valueProvider) {
        owner = valueProvider;

        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        updateColorView();
        updateSwitch();
    }

    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            flagHelper.setFlag(getSharedPreferences(), owner, flagValue, true, isChecked);
        }
    };

    @Override
    protected final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    }

    @Override
    protected final int getPersistedInt(int defaultReturnValue) {
        if (shouldPersist()) {
            // Lookup order: a stored int under the key wins. Otherwise, for key "color1",
            // WidgetSettingsBaseFragment returns colorIds[1] of the current style if present, else
            // colorValue. The provider must return an Integer.
            return getSharedPreferences().getInt(getKey(), (Integer) owner.getDefault(getKey(), colorValue));
        }
        return defaultReturnValue;
    }

    public final void setColorValue(int value) {
        // notifyChanged rebinds the row; the preference listener also refreshes the colour view.
        persistInt(value); notifyChanged();
    }

    public final int getColorValue() {
        return getPersistedInt(colorValue);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the colour key refreshes the colour view and a change to storeKey refreshes
        // the switch; other keys are ignored.
        if (key.equals(getKey()))
            updateColorView();
        else if (key.equals(flagHelper.storeKey))
            updateSwitch();
    }
}
