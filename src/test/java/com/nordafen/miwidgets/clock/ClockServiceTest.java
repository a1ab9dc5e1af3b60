/*
 * Robolectric tests of the minute timer behind the clock widgets. Placing the first widget starts
 * ClockService, which the test runs by hand to arm a repeating alarm. Firing the alarm's saved
 * intent redraws the widget and re-arms it. Removing the last widget of any size stops the service
 * and leaves no alarm.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nordafen.miwidgets.clock.impl.ClockWidget2x1;
import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;
import com.nordafen.miwidgets.clock.simple.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest {
    /**
     * 60000 ms.
     */
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    /** One alarm, due at the first whole minute after {@code since} (wall clock, as the app reads it). */
    private static ScheduledAlarm armedAtNextMinute(ShadowAlarmManager alarms, long since) {
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        long due = armed.get(0).triggerAtTime;
        // Example: since at 12:00:30.500 allows only 12:01:00.000. That value is a multiple of
        // MINUTE, later than since, and within a minute of the check.
        assertTrue(due % MINUTE == 0 && due > since && due <= System.currentTimeMillis() + MINUTE);
        return armed.get(0);
    }

    @Test
    public void firstWidgetStartsTheMinuteTimerThatRedrawsAndRearmsUntilTheLastIsRemoved() {
        Application app = (Application) Home.context();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int id = Home.place(ClockWidget4x2.class, 1, 250, 110);

        // Android runs the service the app started: ACTION_START arms the repeating alarm at the next whole minute.
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric records started services instead of running them, so the test builds and
        // starts the service itself.
        assertEquals(ClockService.class.getName(), start.getComponent().getClassName());
        long since = System.currentTimeMillis();
        // Flags 0 and start id 1; the later delivery uses id 2.
        Robolectric.buildService(ClockService.class, start).create().startCommand(0, 1);
        ScheduledAlarm repeating = armedAtNextMinute(alarms, since);
        assertEquals(MINUTE, repeating.interval);

        // The alarm goes off: its intent (ACTION_TIMER) reaches the service, which re-arms it and redraws the widget.
        ClockWidgetProviderTest.chooseLightStyle(id);
        String[] before = ClockWidgetProviderTest.now();
        since = System.currentTimeMillis();
        // The PendingIntent's saved intent is what the alarm would deliver, and a fresh service
        // instance receives it.
        Robolectric.buildService(ClockService.class, shadowOf(repeating.operation).getSavedIntent()).create().startCommand(0, 2);
        Home.idle();
        // Still exactly one alarm, now one-shot with interval 0, due at the next whole minute
        // after since.
        assertEquals(0, armedAtNextMinute(alarms, since).interval);
        assertEquals(app.getResources().getColor(R.color.lightForeground), ClockWidgetProviderTest.timeColor(id));
        ClockWidgetProviderTest.assertShowsNow(before, id);

        Home.remove(ClockWidget4x2.class, id);
        assertEquals(ClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // No alarm remains after the last widget is removed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void removingTheLastWidgetOfOneSizeKeepsTheServiceForTheOtherSizes() {
        Application app = (Application) Home.context();
        Home.place(ClockWidget2x1.class, 1, 0, 0);
        Home.place(ClockWidget4x2.class, 2, 0, 0);
        Home.remove(ClockWidget4x2.class, 2);
        // Null means no stop was requested while a 2x1 widget remains.
        assertNull(shadowOf(app).getNextStoppedService());
        Home.remove(ClockWidget2x1.class, 1);
        assertEquals(ClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
