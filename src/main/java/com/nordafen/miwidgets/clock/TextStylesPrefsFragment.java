/*
 * Text-style settings page that shows a FlagsListPreference for a text part only when the current
 * style has that part's flag. Parts without the flag are hidden and parked in pendingPrefs, as on
 * the colors page. For each preference that is shown, it rebuilds the selected values from the
 * widget's text flags: the bits under the preference's mask are shifted down, and bit i selects
 * entry value i. It refreshes when the view is created and on each "styleId" change, listening
 * only between onCreateView and onDestroyView.
 */
package com.nordafen.miwidgets.clock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetSettingsBaseFragment;
import com.nordafen.preference.FlagsListPreference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TextStylesPrefsFragment extends WidgetSettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keyed by preference key; holds preferences removed from the screen until a style with their
     * flag brings them back.
     */
    private Map<String, FlagsListPreference> pendingPrefs = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            if (settings != null) {
                updateFlags(getPreferenceScreen(), settings.getCurrentStyle());
            }
            // Registered only once a view exists, matching the unregister in onDestroyView.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        return view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (settings != null) {
            // Only a style switch changes which text parts apply.
            if ("styleId".equals(key)) {
                updateFlags(getPreferenceScreen(), settings.getCurrentStyle());
            }
        }
    }

    @Override
    public void onDestroyView() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    private void updateFlags(final PreferenceScreen prefScreen, Widget.WidgetParams widgetParams) {
        // Eight parts are checked; the flag bits 16, 32, 64 and 128 are not used on this page.
        updateFlagPref(prefScreen, widgetParams, "textFlagsTime", 1);
        updateFlagPref(prefScreen, widgetParams, "textFlagsDate", 2);

        updateFlagPref(prefScreen, widgetParams, "textFlagsDay", 1024);
        updateFlagPref(prefScreen, widgetParams, "textFlagsMonth", 2048);

        updateFlagPref(prefScreen, widgetParams, "textFlagsDayOfWeek", 4);
        updateFlagPref(prefScreen, widgetParams, "textFlags24H", 8);

        updateFlagPref(prefScreen, widgetParams, "textFlagsHours", 256);
        updateFlagPref(prefScreen, widgetParams, "textFlagsMinutes", 512);
    }

    private void updateFlagPref(PreferenceScreen prefScreen, Widget.WidgetParams widgetParams, String propKey, int minFlag) {
        FlagsListPreference preference = (FlagsListPreference) prefScreen.findPreference(propKey);
        boolean hidden = false;
        if (preference == null) {
            // Not on screen: take it from the parked map, or get null if it was never loaded.
            preference = pendingPrefs.remove(propKey);
            hidden = true;
        }
        if (preference != null) {
            boolean hasFlag = widgetParams.hasFlag(minFlag);
            if (!hasFlag) {
                if (!hidden) {
                    prefScreen.removePreference(preference);
                }
                pendingPrefs.put(propKey, preference);
            } else {
                // Reads the flags from getTextFlags with false; the preference's own mask and
                // shift pick its bit field out of them.
                int flags = this.settings.getTextFlags(widgetParams, false);
                // Example: mask 0x30 and shift 4 turn flags 0x25 into (0x25 & 0x30) >> 4 = 0x20 >>
                // 4 = 2.
                flags = ((flags & preference.helper.mask) >> preference.shift);
                int len = preference.getEntryValues().length;
                Set<String> newValues = new HashSet<>();
                // Entry i is selected when bit i is set, so a value of 2 selects only entry 1;
                // bits at or beyond the entry count are ignored.
                for (int i = 0; i < len; i++) {
                    // Math.pow(2, i) is exact here and equals 1 << i for i below 31.
                    int value = (int) Math.pow(2.0, i);
                    if (((flags & value) != 0)) {
                        newValues.add(preference.getEntryValues()[i].toString());
                    }
                }
                // Replaces the whole selection, then refreshes the summary to match it.
                preference.setValues(newValues);
                preference.updateSummary();
                if (hidden) {
                    // Re-added only if it had been hidden, so a visible preference is never added
                    // twice.
                    prefScreen.addPreference(preference);
                }
            }
        }
    }

    @Override
    protected void loadPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_text_styles);
    }
}
