/*
 * Settings activity for a clock widget. When the content container is empty, it adds a
 * ClockSettingsFragment carrying the CLOCK type and this activity's widgetId. An existing
 * fragment, for example one restored after recreation, is left in place.
 */
package com.nordafen.miwidgets.clock;

import android.support.v4.app.FragmentManager;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetSettingsActivity;
import com.nordafen.util.Tags;

public class ClockWidgetSettingsActivity extends WidgetSettingsActivity {
	private static final Tags.Tag LOG = new Tags.Tag("ClockWidgetSettingsActivity");

	@Override
	protected final void initSettings() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		if (fragmentManager.findFragmentById(R.id.content) == null) {
			fragmentManager.beginTransaction().add(R.id.content, ClockSettingsFragment.withArguments(new ClockSettingsFragment(), Widget.WidgetType.CLOCK, widgetId)).commit();
		}
	}

}
