/*
 * Colors settings page that shows only the color pickers the current style supports. It walks
 * twelve color slots, each paired with a style flag bit, when the view is created and whenever
 * "styleId" changes in the shared preferences. A slot whose flag the style lacks is taken off the
 * screen and parked in pendingPrefs. A parked slot is put back when a later style has its flag.
 * The change listener is active only between onCreateView and onDestroyView.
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
import com.nordafen.preference.ColorPreference;

import java.util.HashMap;
import java.util.Map;

public final class ColorsPrefsFragment extends WidgetSettingsBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Removed ColorPreference objects keyed by color index; a slot sits here only while it is off
     * the screen, so it can be re-added later.
     */
    private Map<Integer, ColorPreference> pendingPrefs = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // With no settings yet, the pickers stay as loaded from XML.
            if (settings != null) {
                updateColors(getPreferenceScreen(), settings.getCurrentStyle());
            }
            // Registered only once a view exists; onDestroyView() unregisters it.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        return view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (settings != null) {
            // Only a style switch changes which slots apply; all other keys are ignored.
            if ("styleId".equals(key)) {
                updateColors(getPreferenceScreen(), settings.getCurrentStyle());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base tears the view down, so later preference changes no longer
        // reach updateColors.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    private void updateColors(final PreferenceScreen prefScreen, Widget.WidgetParams widgetParams) {
        // Slots 1..10 use bit 1<<(slot-1), so slot 3 uses 4, while slots 11 and 12 use 1024 and
        // 2048.
        updateColorPref(prefScreen, widgetParams, 1, 1);
        updateColorPref(prefScreen, widgetParams, 2, 2);
        updateColorPref(prefScreen, widgetParams, 11, 1024);
        updateColorPref(prefScreen, widgetParams, 12, 2048);
        updateColorPref(prefScreen, widgetParams, 3, 4);
        updateColorPref(prefScreen, widgetParams, 4, 8);
        updateColorPref(prefScreen, widgetParams, 5, 16);
        updateColorPref(prefScreen, widgetParams, 6, 32);
        updateColorPref(prefScreen, widgetParams, 7, 64);
        updateColorPref(prefScreen, widgetParams, 8, 128);
        updateColorPref(prefScreen, widgetParams, 9, 256);
        updateColorPref(prefScreen, widgetParams, 10, 512);
    }

    private void updateColorPref(final PreferenceScreen prefScreen, Widget.WidgetParams widgetParams, int colorIdx, int flag) {
        // A preference that is not on screen is either parked or absent from the XML; remove takes
        // it out of the map in either case.
        ColorPreference preference = (ColorPreference) prefScreen.findPreference("color" + colorIdx);
        boolean hidden = false;
        if (preference == null) {
            preference = pendingPrefs.remove(colorIdx);
            hidden = true;
        }
        // Null only when the key is neither on screen nor parked, and then nothing happens.
        if (preference != null) {
            boolean hasFlag = widgetParams.hasFlag(flag);
            if (!hasFlag) {
                if (!hidden) {
                    // Removes it from the screen only if it was showing; parking it again keeps
                    // one entry per slot.
                    prefScreen.removePreference(preference);
                }
                pendingPrefs.put(colorIdx, preference);
            } else {
                // Load both getColorResId values for the slot before the preference is shown again.
                preference.colorValue = settings.getColorResId(colorIdx, widgetParams, true);
                preference.setColorValue(settings.getColorResId(colorIdx, widgetParams, false));
                if (hidden) {
                    // Re-added only if it had been hidden, so a visible picker is never added
                    // twice.
                    prefScreen.addPreference(preference);
                }
            }
        }
    }

    @Override
    protected void loadPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_colors);
    }
}
