/*
 * Builds a preference screen whose preferences read and write the widget's own shared-preferences
 * file and take their defaults from the widget's current style. The first onCreateView with
 * settings available takes the WidgetConfig from the parent SettingsPage, points the preference
 * manager at its file name, and lets the subclass fill the screen in loadPreferences. It then
 * walks the preference tree and hands itself, as ValueProvider, to every ValueProviderAware
 * preference. getDefault answers those preferences' default lookups from the current style's
 * features, flags, text flags and colour ids, and colour preferences open their own dialog.
 */
package com.nordafen.miwidgets.widgets;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.widgets.Widget.WidgetParams;
import com.nordafen.preference.ColorPreference;
import com.nordafen.preference.ColorPreferenceDialogFragment;
import com.nordafen.preference.ValueProvider;
import com.nordafen.preference.ValueProviderAware;
import com.nordafen.util.Tags.Tag;

public abstract class WidgetSettingsBaseFragment extends PreferenceFragmentCompat implements ValueProvider {

    private static final Tag LOG = new Tag("WidgetSettingsFragmentPrefs");

    protected WidgetConfig settings;

    /**
     * Depth-first recursion, so leaves inside nested categories or screens also get the provider.
     * A group is only descended into, never bound, even if it also implements ValueProviderAware.
     */
    private void bindValueProviders(PreferenceGroup preferences) {
        for (int i = 0; i < preferences.getPreferenceCount(); ++i) {
            Preference preference = preferences.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindValueProviders((PreferenceGroup) preference);
            } else if (preference instanceof ValueProviderAware) {
                ((ValueProviderAware) preference).setValueProvider(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are fetched once per view lifetime; onDestroy() clears them so the next view creation
        // loads them again.
        if (settings == null) {
            // The parent fragment must be a SettingsPage. If it returns null settings, nothing is
            // loaded and the field stays null, so a later onCreateView tries again.
            settings = ((SettingsPage) getParentFragment()).getSettings();
            if (settings != null) {
                // Set before loadPreferences so the preferences it adds use the widget's file, not
                // the app's default preferences.
                getPreferenceManager().setSharedPreferencesName(settings.name);
                loadPreferences();

                // Binding runs after loadPreferences, so subclasses finish their setup before
                // preferences can ask for defaults.
                bindValueProviders(getPreferenceScreen());

                // Turn off generated ids; not allowed once the screen is attached
                getPreferenceScreen().setShouldUseGeneratedIds(false);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs after the file name is set and with settings non-null. It must leave a preference
     * screen in place, because the lines after it call getPreferenceScreen() straight away.
     */
    protected abstract void loadPreferences();

    /**
     * Left empty because the screen is built in loadPreferences, once settings are known.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public final Object getDefault(String key, Object value) {
        WidgetConfig settings = this.settings;
        if (settings != null) {
            if ("features".equals(key)) {
                WidgetParams params = settings.getCurrentStyle();
                if (params != null) {
                    value = params.features;
                }
            } else if ("flags".equals(key)) {
                WidgetParams params = settings.getCurrentStyle();
                if (params != null) {
                    value = params.flags;
                }
            } else if ("textFlags".equals(key)) {
                WidgetParams params = settings.getCurrentStyle();
                if (params != null) {
                    value = params.textFlags;
                }
            } else if (key != null && key.startsWith("color")) {
                WidgetParams params = settings.getCurrentStyle();
                // The text after "color" must parse as an integer. For example, "color2" gives pos
                // 2, which returns colorIds[2] only when the style has at least three colour ids;
                // otherwise the caller's value is kept.
                int pos = Integer.valueOf(key.substring(5));
                if (params != null && pos >= 0 && pos < params.colorIds.length) {
                    value = params.colorIds[pos];
                }
            } else if ("scale".equals(key)) {
                value = 1f;
            }
        }
        return value;
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // The base implementation only knows the library's own dialog preference types. Colour
        // preferences therefore get ColorPreferenceDialogFragment, shown with this fragment as its
        // target and tagged with its class name.
        if (preference instanceof ColorPreference) {
            DialogFragment dialogFragment = ColorPreferenceDialogFragment.newInstance((ColorPreference) preference);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getName());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public final void onDestroy() {
        // With settings null, getDefault returns callers' values as given, and the next
        // onCreateView fetches settings again.
        settings = null;
        super.onDestroy();
    }
}
