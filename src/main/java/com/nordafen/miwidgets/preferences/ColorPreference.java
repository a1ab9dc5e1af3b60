/*
 * Edits one color value whose on/off state is a separate flag read and written through
 * PreferenceHelper. The color is read with getPersistedInt, using the default that bind takes from
 * the PreferenceStore. Writes go to an optional ColorPersister, or straight to SharedPreferences
 * when there is none. onBindViewHolder captures the swatch, the invisible marker and the switch.
 * bind supplies the store, registers the change listener and refreshes whichever views already
 * exist. Later changes to the color key redraw the swatch, and changes to the flag key update the
 * switch and dependent preferences.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.nordafen.util.log.Logger;
import com.nordafen.miwidgets.ResourceIds;
import com.nordafen.miwidgets.widgets.PreviewWidget;

public class ColorPreference extends DialogPreference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
  static private final Logger LOG = new Logger("ColorPreference");

  private PreferenceHelper helper;
  private PreferenceStore store;
  private ColorPersister persister;
  private View colorView, invisibleView;
  private SwitchCompat checkBox;
  /**
   * Toggling the switch writes the flag through the helper with default true. updateCheckBox
   * detaches this listener while it sets the state, so programmatic changes are not written back.
   */
  private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      helper.write(getSharedPreferences(), store, value, true, isChecked);
    }
  };
  /**
   * Flag value passed to the helper's read and write. From XML it is read as a float and truncated
   * to long, for example 4.0 becomes 4.
   */
  private long value;
  private boolean hasInvisible;
  /**
   * Default for getColor2 when the key is absent. It is 0 until bind copies it from the store.
   */
  private int color;

  public ColorPreference(Context context) {
    super(context);
    init(context, null, 0, 0);
  }

  public ColorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0, 0);
  }

  public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr, 0);
  }

  public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Programmatic constructor with no XML attributes. The helper is built directly from preview,
   * key and mask, and the flag is given as isFlag.
   */
  public ColorPreference(Context context, boolean preview, String key, long value, long mask, boolean isFlag, ColorPersister persister) {
    super(context, null);
    this.value = value;
    this.hasInvisible = isFlag;
    this.persister = persister;
    setDialogLayoutResource(ResourceIds.Layout.pref_color_dialog);
    helper = new PreferenceHelper(context, preview, key, mask, false);
  }

  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ColorPreference, defStyleAttr, defStyleRes);
    try {
      value = new Float(a.getFloat(ResourceIds.Styleable.ColorPreference_value, 0)).longValue();
      hasInvisible = a.getBoolean(ResourceIds.Styleable.ColorPreference_hasInvisible, false);
      String persisterClass = a.getString(ResourceIds.Styleable.ColorPreference_colorPersisterClass);
      // If reflection fails, the error is logged and persister stays null, so writes fall back to
      // persistInt and removing the key.
      if (persisterClass != null) try {
        persister = (ColorPersister) Class.forName(persisterClass).newInstance();
        LOG.info("Got a persister: " + persister + ", of class: " + persisterClass);
      } catch (Exception ex) {
        LOG.warn("Cannot instantiate persister of class: " + persisterClass + ", reason: " + ex);
      }
    } finally {
      // Recycling in finally returns the TypedArray even if reading an attribute throws.
      a.recycle();
    }
    setDialogLayoutResource(ResourceIds.Layout.pref_color_dialog);
    helper = new PreferenceHelper(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Does nothing before the row is bound. A color of exactly 0 shows the invisible marker, and any
   * other value hides it.
   */
  private void updateColorView() {
    if (colorView != null) {
      int c = getColor2();
      colorView.setBackgroundColor(c);
      if (c == 0) {
        invisibleView.setVisibility(View.VISIBLE);
      } else {
        invisibleView.setVisibility(View.GONE);
      }
    }
  }

  private void updateCheckBox() {
    if (checkBox != null) {
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(isColorSet());
      checkBox.setOnCheckedChangeListener(checkedListener);
    }
  }

  public PreviewWidget getWidget() {
    return store != null ? store.getWidget() : null;
  }

  /**
   * Returns the saved int, or the store's default captured in bind when nothing is saved.
   */
  public int getColor2() {
    return getPersistedInt(color);
  }

  /**
   * The argument is a color resource id. It is resolved through Resources.getColor, and the
   * resulting color int is what gets saved. notifyChanged then redraws the row.
   */
  public void setColor(int color) {
    int value = getContext().getResources().getColor(color);
    if (persister != null) {
      persister.save(this, value);
    } else {
      persistInt(value);
    }
    notifyChanged();
  }

  /**
   * Once the key is removed, getColor2 falls back to the store default again.
   */
  public void clearColor() {
    if (persister != null) {
      persister.clear(this);
    } else {
      getPreferenceManager().getSharedPreferences().edit().remove(getKey()).apply();
    }
    notifyChanged();
  }

  public boolean hasInvisible() {
    return hasInvisible;
  }

  public boolean isColorSet() {
    return helper.read(getSharedPreferences(), store, value, true);
  }

  @Override
  public boolean shouldDisableDependents() {
    return !isColorSet();
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    colorView = holder.itemView.findViewById(ResourceIds.Id.color);
    invisibleView = holder.itemView.findViewById(ResourceIds.Id.invisible);
    // The switch only appears when the helper has a flag key. Without one there is no flag to
    // toggle, so it is hidden.
    checkBox = (SwitchCompat) holder.itemView.findViewById(android.R.id.checkbox);
    if (checkBox != null) {
      if (helper.key != null) {
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setOnCheckedChangeListener(checkedListener);
        updateCheckBox();
      } else {
        checkBox.setVisibility(View.GONE);
      }
    }
    helper.bind(this, holder);
    updateColorView();
  }

  @Override
  public void bind(PreferenceStore store) {
    this.store = store;
    // Store value for this key, cast to Integer, with 0 if the store has none.
    this.color = (Integer) store.get(getKey(), 0);
    getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    updateColorView();
    updateCheckBox();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A color change only redraws the swatch. A flag change re-evaluates shouldDisableDependents
    // and resyncs the switch.
    if (key.equals(getKey())) {
      updateColorView();
    } else if (key.equals(helper.key)) {
      notifyDependencyChange(shouldDisableDependents());
      updateCheckBox();
    }
  }

  /**
   * Lets a caller redirect saving and clearing. When named in XML, the class is created with
   * Class.newInstance, so it needs an accessible no-argument constructor.
   */
  public interface ColorPersister {
    void save(ColorPreference source, int value);

    void clear(ColorPreference source);
  }
}
