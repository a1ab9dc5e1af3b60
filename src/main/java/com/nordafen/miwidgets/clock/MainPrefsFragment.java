package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsBaseFragment;

/**
 * Main page, loaded entirely from clock_prefs_main.
 */
public final class MainPrefsFragment extends WidgetSettingsBaseFragment {

    @Override
    protected void loadPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_main);
    }
}
