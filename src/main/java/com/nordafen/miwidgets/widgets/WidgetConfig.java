/*
 * Holds per-widget settings in a PrefsStore whose name joins a prefix, the widget id and a suffix,
 * so several copies of one widget's settings can exist side by side, such as the "edit" working
 * copy and the persistent one. Getters read an override from prefs and fall back to the value in a
 * WidgetParams style; passing defaultValue true skips the override. The size and reset methods
 * only write into getEditor(), and the fragment calls commitEdits() after resetAll(). copyFrom
 * replaces one instance's entries with another's, and isConfigured and markConfigured record
 * whether setup has completed.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.util.PrefsStore;
import com.nordafen.util.Tags.Tag;

import java.util.Map;

public abstract class WidgetConfig extends PrefsStore {
  @SuppressWarnings("unused")
  private static final Tag log = new Tag("WidgetSettings");
  public final Widget.WidgetType widgetType;
  public final int widgetId;

  protected WidgetConfig(final Context ctx, final String prefix, final Widget.WidgetType widgetType, final int widgetId, final String suffix) {
    // Example: prefix "edit", widget id 42 and suffix "" pass "edit42" to PrefsStore.
    super(ctx, prefix + widgetId + suffix);
    this.widgetType = widgetType;
    this.widgetId = widgetId;
  }

  public void onInit() {

  }

  /**
   * Returns a color resource id, not a color. An index outside style.colorIds yields 0. When
   * defaultValue is true, the stored override is ignored.
   */
  public final int getColorResId(final int colorIndex, final Widget.WidgetParams style, final boolean defaultValue) {
    int color = 0;
    if (colorIndex < 0 || colorIndex >= style.colorIds.length) {
    } else {
      if (defaultValue) {
        color = style.colorIds[colorIndex];
      } else {
        // The key is "color" plus the index, such as "color2", and the fallback is the style's
        // resource id, so stored overrides are resource ids as well.
        color = prefs.getInt("color" + colorIndex, style.colorIds[colorIndex]);
      }
    }
    return color;
  }

  public final int getResolvedColor(final Context ctx, final int colorIndex, final Widget.WidgetParams style, final boolean defaultValue) {
    final int id = getColorResId(colorIndex, style, defaultValue);
    // A resource id of 0 means no color and yields 0, which as an ARGB int is fully transparent.
    return id != 0 ? ctx.getResources().getColor(id) : 0;
  }

  public final int getTextFlags(final Widget.WidgetParams style, final boolean defaultValue) {
    int flags = 0;
    if (defaultValue) {
      flags = style.textFlags;
    } else {
      // textFlags is one int that packs several 2-bit fields; getTextFlagValue reads them.
      flags = prefs.getInt("textFlags", style.textFlags);
    }
    return flags;
  }

  public abstract Widget.WidgetParams getStyle(int styleId);

  /**
   * The base version accepts at once. A subclass that returns PENDING must later call
   * callback.onValidated with the final result.
   */
  public ValidationResult validate(final BaseActivity activity, final ValidationCallback callback) {
    return ValidationResult.OK;
  }

  public int getDefaultStyleId() {
    // Used when no "styleId" is stored.
    return 2;
  }

  public final WidgetConfig setSizeLimits(final int minWidth, final int maxWidth, final int minHeight, final int maxHeight) {
    // Only writes into the editor; nothing here applies it.
    getEditor().putInt("minWidth", minWidth).putInt("maxWidth", maxWidth).putInt("minHeight", minHeight).putInt("maxHeight", maxHeight);
    return this;
  }

  public final boolean isConfigured() {
    return prefs.getBoolean("isConfigured", false);
  }

  public void markConfigured(final Context ctx) {
    // Goes through prefs.edit().apply() rather than getEditor(), so it takes effect without a
    // later commit.
    prefs.edit().putBoolean("isConfigured", true).apply();
  }

  public final void copyFrom(final WidgetConfig other, final boolean clearOthers) {
    final SharedPreferences.Editor editor = getEditor();
    // This store is cleared first, so keys missing from other are dropped and the result matches
    // other.
    editor.clear();
    // Only Boolean, Float, Integer, Long and String values are copied; any other type, such as a
    // string set, is skipped.
    for (Map.Entry<String, ?> p : other.prefs.getAll().entrySet()) {
      if (p.getValue().getClass().equals(Boolean.class)) {
        editor.putBoolean(p.getKey(), (Boolean) p.getValue());
      } else if (p.getValue().getClass().equals(Float.class)) {
        editor.putFloat(p.getKey(), (Float) p.getValue());
      } else if (p.getValue().getClass().equals(Integer.class)) {
        editor.putInt(p.getKey(), (Integer) p.getValue());
      } else if (p.getValue().getClass().equals(Long.class)) {
        editor.putLong(p.getKey(), (Long) p.getValue());
      } else if (p.getValue().getClass().equals(String.class)) {
        editor.putString(p.getKey(), (String) p.getValue());
      }
    }
    editor.apply();
    if (clearOthers) {
      // With clearOthers the source is emptied, which turns the copy into a move.
      other.getEditor().clear().apply();
    }
  }

  public final int getStyleId() {
    return prefs.getInt("styleId", getDefaultStyleId());
  }

  public final Widget.WidgetParams getCurrentStyle() {
    return getStyle(getStyleId());
  }

  public final float getScale() {
    return prefs.getFloat("scale", 1f);
  }

  public final float getBackgroundOpacity() {
    return prefs.getFloat("backgroundOpacity", .5f);
  }

  public boolean hasChanges(final Widget.WidgetParams style) {
    // Counts as changed when the text flags differ from the style, or when scale or opacity differ
    // from 1 and 0.5. Flags and features are not compared.
    return getTextFlags(style, true) != getTextFlags(style, false) ||
            getScale() != 1f || getBackgroundOpacity() != .5f;
  }

  public final boolean hasFlag(final Widget.WidgetParams style, final int flag, final boolean defaultValue) {
    // Tests a bit mask against the stored flags or the style's defaults. For example, flags 0b0110
    // with flag 0b0100 gives true.
    return ((defaultValue ? style.flags : prefs.getInt("flags", style.flags)) & flag) != 0;
  }

  public final int getTextFlagValue(final Widget.WidgetParams style, final int shift, final boolean defaultValue) {
    // Reads one 2-bit field. With textFlags 13 (0b1101) and shift 2, (13 >> 2) & 3 = 3.
    return defaultValue ? style.textFlags >> shift & 3 : prefs.getInt("textFlags", style.textFlags) >> shift & 3;
  }

  public WidgetConfig resetTextSettings() {
    getEditor().remove("textFlags").remove("scale").remove("backgroundOpacity");
    return this;
  }

  public WidgetConfig resetFlags() {
    getEditor().remove("flags").remove("textFlags");
    return this;
  }

  public WidgetConfig resetAll() {
    // Also removes "features", which the other resets keep; style, color and size keys are not
    // touched.
    getEditor().remove("flags").remove("textFlags").remove("scale").remove("backgroundOpacity").remove("features");
    return this;
  }

  public final boolean hasFeature(final Widget.WidgetParams style, final int feature, final boolean defaultValue) {
    return ((defaultValue ? style.features : prefs.getInt("features", style.features)) & feature) != 0;
  }

  public final int getMinWidth() {
    // Returns -1 when setSizeLimits has never stored a value; the three getters below work the
    // same way.
    return prefs.getInt("minWidth", -1);
  }

  public final int getMaxWidth() {
    return prefs.getInt("maxWidth", -1);
  }

  public final int getMinHeight() {
    return prefs.getInt("minHeight", -1);
  }

  public final int getMaxHeight() {
    return prefs.getInt("maxHeight", -1);
  }

  public enum ValidationResult {
    /**
     * OK to proceed
     */
    OK,
    /**
     * Validation failed
     */
    FAILED,
    /**
     * Validation is pending; the callback is invoked once it has completed
     */
    PENDING
  }

  public static interface ValidationCallback {
    void onValidated(ValidationResult result);
  }
}
