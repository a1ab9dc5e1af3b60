/*
 * Settings page whose loadPreferences fills the preference screen from the clock_prefs_appearance
 * XML resource.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.WidgetSettingsBaseFragment;

public final class AppearancePrefsFragment extends WidgetSettingsBaseFragment {

    @Override
    protected void loadPreferences() {
        addPreferencesFromResource(R.xml.clock_prefs_appearance);
    }
}
