/*
 * Checkbox preference whose state follows a stored boolean, falling back to a default from a
 * PreferenceStore. The XML default is kept in value, and d(boolean) reads the stored flag once a
 * store is attached. setPreferenceStore and the change listener both pass that result to
 * e(boolean).
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.l;
import android.util.AttributeSet;

public class SwitchPreference extends CheckBoxPreference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
    
    PreferenceDecorator decorator;
    private PreferenceStore store;
    boolean value;
    
    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        decorator = new PreferenceDecorator(context, attrs, defStyle, styleRes);
    }
    
    public SwitchPreference(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }
    
    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }
    
    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }
    
    public SwitchPreference(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        initAttributes(context, attrs, defStyle, styleRes);
    }
    
    @Override
    protected Object a(TypedArray a, int index) {
        // Keeps the parsed XML default as the last fallback for later reads; it must be a Boolean.
        value = (Boolean) super.a(a, index);
        return value;
    }
    
    @Override
    public void a(l view) {
        super.a(view);
        decorator.decorate(this, view);
    }
    
    @Override
    protected boolean d(boolean defaultReturnValue) {
        // store must be set before this branch runs; its default for key C(), given value as its
        // own fallback, replaces value.
        if (!G()) {
            return defaultReturnValue;
        } else {
            return J().getBoolean(C(), (Boolean) store.getDefaultValue(C(), value));
        }
    }
    
    @Override
    protected void a(boolean restorePersistedValue, Object defaultValue) {
    }
    
    @Override
    public void setPreferenceStore(PreferenceStore data) {
        store = data;
        J().registerOnSharedPreferenceChangeListener(this);
        // store is assigned before d(value) runs, because d reads it.
        e(d(value));
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to this preference's own key refresh it.
        if (key.equals(C())) {
            e(d(value));
        }
    }
    
}
