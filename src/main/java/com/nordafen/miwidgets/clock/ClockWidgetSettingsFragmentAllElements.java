/*
 * Backs the settings screen that edits every clock element at once. It inflates its preference
 * layout and reports the current value for the combined color and font rows. It also provides
 * persisters that copy one chosen color or font into the per-element keys picked by the widget
 * config's colorMask or fontMask. Each persister fetches the ClockStyle widget from the preference
 * and batches all writes or removals into one SharedPreferences editor applied once. When no
 * widget is attached, a persister does nothing.
 */
package com.nordafen.miwidgets.clock;

import android.content.SharedPreferences;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.preferences.ColorPreference;
import com.nordafen.miwidgets.preferences.FontPreference;
import com.nordafen.miwidgets.widgets.PreviewConfig;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

public class ClockWidgetSettingsFragmentAllElements extends WidgetSettingsFragment {
    @Override
    protected void loadPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_all_elements);
    }

    @Override
    public Object getPreferenceValue(String key, Object value) {
        if (widget == null) {
            return value;
        }
        if ("colorAll".equals(key)) {
            return widget.getConfig().colors[0];
        } else if ("fontAll".equals(key)) {
            return null;
        }
        return value;
    }

    // Applies the color to every element whose bit is set in the color mask.
    public static class ColorPersister implements ColorPreference.ColorPersister {
        @Override
        public void save(ColorPreference parent, int val) {
            ClockStyle widget = (ClockStyle) parent.getWidget();
            if (widget != null) {
                SharedPreferences.Editor edit = parent.getSharedPreferences().edit();
                PreviewConfig info = widget.getConfig();
                // Bits 1 through 0x400 map in order to color1 through color11, with bit value 1L
                // << (n - 1) for colorN. Each test passes only that one masked bit of colorMask to
                // isSet.
                if (info.isSet(1L & info.colorMask)) {
                    edit.putInt("color1", val);
                }
                if (info.isSet(2L & info.colorMask)) {
                    edit.putInt("color2", val);
                }
                if (info.isSet(4L & info.colorMask)) {
                    edit.putInt("color3", val);
                }
                if (info.isSet(8L & info.colorMask)) {
                    edit.putInt("color4", val);
                }
                if (info.isSet(0x10L & info.colorMask)) {
                    edit.putInt("color5", val);
                }
                if (info.isSet(0x20L & info.colorMask)) {
                    edit.putInt("color6", val);
                }
                if (info.isSet(0x40L & info.colorMask)) {
                    edit.putInt("color7", val);
                }
                if (info.isSet(0x80L & info.colorMask)) {
                    edit.putInt("color8", val);
                }
                if (info.isSet(0x100L & info.colorMask)) {
                    edit.putInt("color9", val);
                }
                if (info.isSet(0x200L & info.colorMask)) {
                    edit.putInt("color10", val);
                }
                if (info.isSet(0x400L & info.colorMask)) {
                    edit.putInt("color11", val);
                }
                // After the untested bits 0x800 to 0x2000, bit 0x4000 maps to color16 and each
                // following bit to the next key, up to 0x1000000 for color26. So keys color12 to
                // color15 are never written here. Worked example: a colorMask of 0x4005 gives
                // nonzero isSet arguments only for color1, color3 and color16.
                if (info.isSet(0x4000L & info.colorMask)) {
                    edit.putInt("color16", val);
                }
                if (info.isSet(0x8000L & info.colorMask)) {
                    edit.putInt("color17", val);
                }
                if (info.isSet(0x10000L & info.colorMask)) {
                    edit.putInt("color18", val);
                }
                if (info.isSet(0x20000L & info.colorMask)) {
                    edit.putInt("color19", val);
                }
                if (info.isSet(0x40000L & info.colorMask)) {
                    edit.putInt("color20", val);
                }
                if (info.isSet(0x80000L & info.colorMask)) {
                    edit.putInt("color21", val);
                }
                if (info.isSet(0x100000L & info.colorMask)) {
                    edit.putInt("color22", val);
                }
                if (info.isSet(0x200000L & info.colorMask)) {
                    edit.putInt("color23", val);
                }
                if (info.isSet(0x400000L & info.colorMask)) {
                    edit.putInt("color24", val);
                }
                if (info.isSet(0x800000L & info.colorMask)) {
                    edit.putInt("color25", val);
                }
                if (info.isSet(0x1000000L & info.colorMask)) {
                    edit.putInt("color26", val);
                }
                // apply stores all the puts as one commit without blocking the caller, with the
                // disk write done in the background.
                edit.apply();
            }
        }

        @Override
        public void clear(ColorPreference parent) {
            ClockStyle widget = (ClockStyle) parent.getWidget();
            if (widget != null) {
                SharedPreferences.Editor edit = parent.getSharedPreferences().edit();
                // The mask is read from the current config at the time of the call, so a clear
                // after the mask changes removes a different set of keys than the earlier save
                // wrote.
                PreviewConfig info = widget.getConfig();
                if (info.isSet(1L & info.colorMask)) {
                    edit.remove("color1");
                }
                if (info.isSet(2L & info.colorMask)) {
                    edit.remove("color2");
                }
                if (info.isSet(4L & info.colorMask)) {
                    edit.remove("color3");
                }
                if (info.isSet(8L & info.colorMask)) {
                    edit.remove("color4");
                }
                if (info.isSet(0x10L & info.colorMask)) {
                    edit.remove("color5");
                }
                if (info.isSet(0x20L & info.colorMask)) {
                    edit.remove("color6");
                }
                if (info.isSet(0x40L & info.colorMask)) {
                    edit.remove("color7");
                }
                if (info.isSet(0x80L & info.colorMask)) {
                    edit.remove("color8");
                }
                if (info.isSet(0x100L & info.colorMask)) {
                    edit.remove("color9");
                }
                if (info.isSet(0x200L & info.colorMask)) {
                    edit.remove("color10");
                }
                if (info.isSet(0x400L & info.colorMask)) {
                    edit.remove("color11");
                }
                if (info.isSet(0x4000L & info.colorMask)) {
                    edit.remove("color16");
                }
                if (info.isSet(0x8000L & info.colorMask)) {
                    edit.remove("color17");
                }
                if (info.isSet(0x10000L & info.colorMask)) {
                    edit.remove("color18");
                }
                if (info.isSet(0x20000L & info.colorMask)) {
                    edit.remove("color19");
                }
                if (info.isSet(0x40000L & info.colorMask)) {
                    edit.remove("color20");
                }
                if (info.isSet(0x80000L & info.colorMask)) {
                    edit.remove("color21");
                }
                if (info.isSet(0x100000L & info.colorMask)) {
                    edit.remove("color22");
                }
                if (info.isSet(0x200000L & info.colorMask)) {
                    edit.remove("color23");
                }
                if (info.isSet(0x400000L & info.colorMask)) {
                    edit.remove("color24");
                }
                if (info.isSet(0x800000L & info.colorMask)) {
                    edit.remove("color25");
                }
                // The last tested bit, 0x1000000, matches the last key save writes, so clear and
                // save cover the same twenty-two keys.
                if (info.isSet(0x1000000L & info.colorMask)) {
                    edit.remove("color26");
                }
                // All removals land in one apply, just like the puts in save.
                edit.apply();
            }
        }
    }

    // Applies the font to every element whose bit is set in the font mask.
    public static class FontPersister implements FontPreference.FontPersister {
        @Override
        public void save(FontPreference parent, String val) {
            ClockStyle widget = (ClockStyle) parent.getWidget();
            if (widget != null) {
                SharedPreferences.Editor edit = parent.getSharedPreferences().edit();
                PreviewConfig info = widget.getConfig();
                // Each test passes one masked bit of fontMask to isSet. For example, a fontMask of
                // 0x8003 gives nonzero arguments only for font1, font2 and font17.
                if (info.isSet(1L & info.fontMask)) {
                    edit.putString("font1", val);
                }
                if (info.isSet(2L & info.fontMask)) {
                    edit.putString("font2", val);
                }
                if (info.isSet(4L & info.fontMask)) {
                    edit.putString("font3", val);
                }
                if (info.isSet(8L & info.fontMask)) {
                    edit.putString("font4", val);
                }
                if (info.isSet(0x10L & info.fontMask)) {
                    edit.putString("font5", val);
                }
                if (info.isSet(0x20L & info.fontMask)) {
                    edit.putString("font6", val);
                }
                if (info.isSet(0x40L & info.fontMask)) {
                    edit.putString("font7", val);
                }
                if (info.isSet(0x80L & info.fontMask)) {
                    edit.putString("font8", val);
                }
                if (info.isSet(0x100L & info.fontMask)) {
                    edit.putString("font9", val);
                }
                if (info.isSet(0x200L & info.fontMask)) {
                    edit.putString("font10", val);
                }
                // The jump from 0x200 to 0x4000 leaves bits 0x400 to 0x2000 untested, matching the
                // key gap from font10 to font16.
                if (info.isSet(0x4000L & info.fontMask)) {
                    edit.putString("font16", val);
                }
                if (info.isSet(0x8000L & info.fontMask)) {
                    edit.putString("font17", val);
                }
                if (info.isSet(0x10000L & info.fontMask)) {
                    edit.putString("font18", val);
                }
                if (info.isSet(0x20000L & info.fontMask)) {
                    edit.putString("font19", val);
                }
                if (info.isSet(0x40000L & info.fontMask)) {
                    edit.putString("font20", val);
                }
                if (info.isSet(0x80000L & info.fontMask)) {
                    edit.putString("font21", val);
                }
                if (info.isSet(0x100000L & info.fontMask)) {
                    edit.putString("font22", val);
                }
                if (info.isSet(0x200000L & info.fontMask)) {
                    edit.putString("font23", val);
                }
                if (info.isSet(0x400000L & info.fontMask)) {
                    edit.putString("font24", val);
                }
                if (info.isSet(0x800000L & info.fontMask)) {
                    edit.putString("font25", val);
                }
                // One apply covers every font written above; with a zero fontMask it applies an
                // empty edit.
                edit.apply();
            }
        }

        @Override
        public void clear(FontPreference parent) {
            ClockStyle widget = (ClockStyle) parent.getWidget();
            if (widget != null) {
                SharedPreferences.Editor edit = parent.getSharedPreferences().edit();
                PreviewConfig info = widget.getConfig();
                if (info.isSet(1L & info.fontMask)) {
                    edit.remove("font1");
                }
                if (info.isSet(2L & info.fontMask)) {
                    edit.remove("font2");
                }
                if (info.isSet(4L & info.fontMask)) {
                    edit.remove("font3");
                }
                if (info.isSet(8L & info.fontMask)) {
                    edit.remove("font4");
                }
                if (info.isSet(0x10L & info.fontMask)) {
                    edit.remove("font5");
                }
                if (info.isSet(0x20L & info.fontMask)) {
                    edit.remove("font6");
                }
                if (info.isSet(0x40L & info.fontMask)) {
                    edit.remove("font7");
                }
                if (info.isSet(0x80L & info.fontMask)) {
                    edit.remove("font8");
                }
                if (info.isSet(0x100L & info.fontMask)) {
                    edit.remove("font9");
                }
                if (info.isSet(0x200L & info.fontMask)) {
                    edit.remove("font10");
                }
                if (info.isSet(0x4000L & info.fontMask)) {
                    edit.remove("font16");
                }
                if (info.isSet(0x8000L & info.fontMask)) {
                    edit.remove("font17");
                }
                if (info.isSet(0x10000L & info.fontMask)) {
                    edit.remove("font18");
                }
                if (info.isSet(0x20000L & info.fontMask)) {
                    edit.remove("font19");
                }
                if (info.isSet(0x40000L & info.fontMask)) {
                    edit.remove("font20");
                }
                if (info.isSet(0x80000L & info.fontMask)) {
                    edit.remove("font21");
                }
                if (info.isSet(0x100000L & info.fontMask)) {
                    edit.remove("font22");
                }
                if (info.isSet(0x200000L & info.fontMask)) {
                    edit.remove("font23");
                }
                if (info.isSet(0x400000L & info.fontMask)) {
                    edit.remove("font24");
                }
                // The highest tested bit, 0x800000, ends the mapping at font25, matching save.
                if (info.isSet(0x800000L & info.fontMask)) {
                    edit.remove("font25");
                }
                // The batched removals are applied once, in the same way as in save.
                edit.apply();
            }
        }
    }
}
