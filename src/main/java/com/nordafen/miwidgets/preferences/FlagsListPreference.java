/*
 * Shows a multi-select list, but stores it as bits of one long under helper.key instead of as a
 * string set. Several preferences can share that long, each owning the bits in helper.mask. Entry
 * i maps to bit i, shifted left by shift and then masked. persistStringSet merges new bits into
 * the existing long and keeps the bits outside the mask, while getPersistedStringSet decodes the
 * long back into entry names. bind sets the store and loads the values and summary.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.nordafen.miwidgets.ResourceIds;

import java.util.HashSet;
import java.util.Set;

public class FlagsListPreference extends MultiSelectListPreference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
  private PreferenceHelper helper;
  private long flagsValue;
  PreferenceStore store;
  private int shift;
  private String defaultSummary;
  /**
   * Starts at -1 so the first updateSummary rebuilds the summary, unless the flags themselves read
   * -1.
   */
  private long cachedValue = -1;

  public FlagsListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0, 0);
  }

  public FlagsListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr, 0);
  }

  // Each selected entry sets the bit at its index, shifted into the helper's mask
  private long toFlags(Set<String> values) {
    // Example with entries A, B, C, {A, C} selected and shift 4: the loop gives 0b101 = 5,
    // shifting gives 80, and the mask then keeps only its own bits. A null set gives 0.
    long flags = 0;
    if (values != null) {
      CharSequence[] entries = getEntries();
      for (int i = 0; i < entries.length; i++) {
        if (values.contains(entries[i].toString())) {
          flags |= (int) Math.pow(2, i);
        }
      }
    }
    flags <<= shift;
    flags &= helper.mask;
    return flags;
  }

  /**
   * Inverse of toFlags. 80 with shift 4 becomes 5, which decodes to {A, C}. Zero gives an empty
   * set, and the result is a HashSet, so it keeps no entry order.
   */
  private Set<String> fromFlags(long flags) {
    Set<String> selectedEntries = new HashSet<String>();
    flags &= helper.mask;
    flags >>= shift;
    CharSequence[] entries = getEntries();
    for (int i = 0; i < entries.length; i++) {
      if ((flags & (int) Math.pow(2, i)) != 0) {
        selectedEntries.add(entries[i].toString());
      }
    }
    return selectedEntries;
  }

  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FlagsPreference, defStyleAttr, defStyleRes);
    try {
      shift = a.getInt(ResourceIds.Styleable.FlagsPreference_shift, 0);
    } finally {
      a.recycle();
    }
    helper = new PreferenceHelper(context, attrs, defStyleAttr, defStyleRes);
    CharSequence summary = getSummary();
    defaultSummary = summary != null ? summary.toString() : null;
  }

  /**
   * Rebuilds only when the flags differ from the cached value. Values are joined with ", " in set
   * order, and an empty selection falls back to the summary from XML.
   */
  private void updateSummary() {
    long v = getFlags();
    if (v != cachedValue) {
      cachedValue = v;
      StringBuilder b = new StringBuilder();
      for (String s : getValues()) {
        if (!b.toString().isEmpty()) {
          b.append(", ");
        }
        b.append(s);
      }
      String summary = b.toString();
      setSummary(summary.isEmpty() ? defaultSummary : summary);
    }
  }

  public long getFlags() {
    return helper.readLong(getSharedPreferences(), store, flagsValue);
  }

  /**
   * Converts the XML default set to flags so getFlags has a default before anything is stored.
   */
  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    Set<String> result = (Set<String>) super.onGetDefaultValue(a, index);
    flagsValue = toFlags(result);
    return result;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    helper.bind(this, holder);
  }

  @Override
  public boolean persistStringSet(Set<String> values) {
    if (isPersistent()) {
      // An unchanged set reports success without writing.
      if (values.equals(getPersistedStringSet(null))) {
        return true;
      }
      // Takes the current long from SharedPreferences, then the store, then flagsValue. Example:
      // stored 0xFF, mask 0xF0 and new bits 0x50 give (0xFF & ~0xF0) | 0x50 = 0x5F.
      long flags = getSharedPreferences().getLong(helper.key, (Long) store.get(helper.key, flagsValue));
      getSharedPreferences().edit().putLong(helper.key, (flags & ~helper.mask) | toFlags(values)).apply();
      return true;
    }
    return false;
  }

  @Override
  public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
    return isPersistent() ?
        fromFlags(getSharedPreferences().getLong(helper.key, (Long) store.get(helper.key, flagsValue))) :
        defaultReturnValue;
  }

  @Override
  public void bind(PreferenceStore store) {
    this.store = store;
    getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    // The decoded set equals the persisted one, so the persistStringSet override returns without
    // writing.
    setValues(fromFlags(getFlags()));
    updateSummary();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Calling equals on helper.key keeps this safe when the reported key is null.
    if (helper.key.equals(key)) {
      setValues(fromFlags(getFlags()));
      updateSummary();
    }
  }

}
