package com.nordafen.miwidgets.clock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nordafen.util.Tags;

/**
 * Service that schedules the clock alarm and refreshes every clock widget.
 */
public class ClockService extends Service {
	private static final Tags.Tag LOG = new Tags.Tag("ClockService");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new StringBuilder("onStartCommand(").append(intent != null ? intent.toString() : "null").append(")");

		// The system restarts a sticky service with a null intent. That path schedules the alarm
		// and refreshes the widgets as a fresh start would.
		if (intent != null) {
			String action = intent.getAction();
			// Only these two exact action strings do anything; any other action is ignored, but
			// the service stays sticky.
			if ("com.nordafen.com.nordafen.miwidgets.clock.ACTION_START".equals(action)) {
				// Schedule the alarm.
				ClockWidgetProvider.scheduleRepeatingAlarm(this);
			} else if ("com.nordafen.com.nordafen.miwidgets.clock.ACTION_TIMER".equals(action)) {
				// Update ourselves.
				ClockWidgetProvider.rescheduleAlarm(this);

				// Refresh every widget.
				ClockWidgetProvider.refreshAllWidgets(this);
			}
		} else {
			// for some reason the intent is null.
			ClockWidgetProvider.scheduleRepeatingAlarm(this);

			// Refresh every widget.
			ClockWidgetProvider.refreshAllWidgets(this);
		}

		// tell the os that we want to still be alive and try to keep us running if we can.
		return START_STICKY;
	}
}
