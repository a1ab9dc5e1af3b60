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

import com.nordafen.miwidgets.widgets.WidgetParams;
import com.nordafen.preference.ColorPreference;
import com.nordafen.preference.ColorPreferenceDialogFragment;
import com.nordafen.preference.ValueProvider;
import com.nordafen.preference.ValueProviderAware;
import com.nordafen.util.Tag;

/**
 * Base for settings pages whose preferences take their defaults from the page's WidgetConfig
 * through getDefault.
 */
public abstract class WidgetSettingsBaseFragment extends PreferenceFragmentCompat implements ValueProvider {

    private static final Tag LOG = new Tag("WidgetSettingsFragmentPrefs");

    protected WidgetConfig settings;

    /**
     * Walks depth-first so every ValueProviderAware preference, including ones nested inside
     * groups, gets this fragment as its provider.
     */
    private void bindColorPreferences(PreferenceGroup preferences) {
        for (int i = 0; i < preferences.n(); ++i) {
            Preference preference = preferences.d(i);
            if (preference instanceof PreferenceGroup) {
                bindColorPreferences((PreferenceGroup) preference);
            } else if (preference instanceof ValueProviderAware) {
                ((ValueProviderAware) preference).setValueProvider(this);
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings are fetched once per view lifetime; t() clears them so the next view creation
        // loads them again.
        if (settings == null) {
            settings = ((SettingsPage) F).getSettings();
            if (settings != null) {
                a_4.a(settings.xmlResId);
                onSettingsLoaded();

                // Binding runs after onSettingsLoaded, so subclasses finish their setup before
                // preferences can ask for defaults.
                bindColorPreferences(b());

                // Turn off generated ids; not allowed once the screen is attached
                PreferenceScreen screen = b();
                if (screen.b_4) {
                    throw new IllegalStateException("Cannot change the usage of generated IDs while attached to the preference hierarchy");
                }
                screen.c = false;
            }
        }
        return super.a(inflater, container, savedInstanceState);
    }

    public abstract void onSettingsLoaded();

    @Override
    public final Object getDefault(String key, Object value) {
        WidgetConfig settings = this.settings;
        if (settings != null) {
            if ("features".equals(key)) {
                WidgetParams params = settings.getCurrentStyle();
                if (params != null) {
                    value = params.flagsA;
                }
            } else if ("flags".equals(key)) {
                WidgetParams params = settings.getCurrentStyle();
                if (params != null) {
                    value = params.flagsB;
                }
            } else if ("textFlags".equals(key)) {
                WidgetParams params = settings.getCurrentStyle();
                if (params != null) {
                    value = params.flagsC;
                }
            } else if (key != null && key.startsWith("color")) {
                WidgetParams params = settings.getCurrentStyle();
                // The text after "color" must be a decimal integer, or Integer.valueOf throws. For
                // example, "color3" gives ids[3] only when ids has at least four entries.
                int pos = Integer.valueOf(key.substring(5));
                if (params != null && pos >= 0 && pos < params.ids.length) {
                    value = params.ids[pos];
                }
            } else if ("scale".equals(key)) {
                value = 1f;
            }
        }
        return value;
    }

    @Override
    public final void b(Preference preference) {
        if (preference instanceof ColorPreference) {
            DialogFragment dialogFragment = ColorPreferenceDialogFragment.newInstance((ColorPreference) preference);
            dialogFragment.a(this);
            dialogFragment.a(B, dialogFragment.getClass().getName());
        } else {
            super.b(preference);
        }
    }

    @Override
    public final void t() {
        settings = null;
        super.t();
    }
}
