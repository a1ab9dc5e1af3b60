/*
 * Settings page whose loadPreferences fills the preference screen from the clock_prefs_advanced
 * XML resource.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsBaseFragment;

public final class AdvancedPrefsFragment extends WidgetSettingsBaseFragment {

    @Override
    protected void loadPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_advanced);
    }
}
