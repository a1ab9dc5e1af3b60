/*
 * Checkbox whose checked state is one flag inside a value managed by PreferenceHelper, not a
 * boolean of its own. persistBoolean and getPersistedBoolean are redirected to helper.write and
 * helper.read, using flagValue and the XML default defVal. The initial value is only applied in
 * bind, which sets the store, registers the listener and loads the state. Later changes to
 * helper.key reload it.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.nordafen.miwidgets.ResourceIds;

public class FlagsPreference extends CheckBoxPreference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
  private PreferenceHelper helper;
  private long flagValue;
  private boolean defVal;
  private PreferenceStore store;

  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FlagsPreference, defStyleAttr, defStyleRes);
    try {
      // Read as a float and truncated to long, for example 8.0 becomes 8.
      flagValue = new Float(a.getFloat(ResourceIds.Styleable.FlagsPreference_value, 0)).longValue();
    } finally {
      a.recycle();
    }
    helper = new PreferenceHelper(context, attrs, defStyleAttr, defStyleRes);
  }

  public FlagsPreference(Context context) {
    super(context);
    init(context, null, 0, 0);
  }

  public FlagsPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0, 0);
  }

  public FlagsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr, 0);
  }

  public FlagsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Left empty on purpose so no initial value is applied here. bind sets the checked state once
   * the store exists.
   */
  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
  }

  @Override
  protected boolean persistBoolean(boolean value) {
    if (isPersistent()) {
      // Writes only when the state differs from the stored one. It still returns true when nothing
      // is written.
      if ((value != getPersistedBoolean(defVal))) {
        helper.write(getSharedPreferences(), store, flagValue, defVal, value);
      }
      return true;
    }
    return false;
  }

  @Override
  protected boolean getPersistedBoolean(boolean defaultReturnValue) {
    return isPersistent() ? helper.read(getSharedPreferences(), store, flagValue, defVal) : defaultReturnValue;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Keeps the XML default so reads, writes and bind all use the same fallback.
    defVal = (boolean) super.onGetDefaultValue(a, index);
    return defVal;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    helper.bind(this, holder);
  }

  @Override
  public void bind(PreferenceStore store) {
    this.store = store;
    getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    setChecked(getPersistedBoolean(defVal));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (key.equals(helper.key)) {
      setChecked(getPersistedBoolean(defVal));
    }
  }

}
