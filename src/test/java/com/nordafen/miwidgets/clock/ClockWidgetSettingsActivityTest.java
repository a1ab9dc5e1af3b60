/*
 * Tests ClockWidgetSettingsActivity as the configure step for a new widget. Proceeding returns
 * RESULT_OK with the widget id and marks the widget configured. Two back presses cancel and leave
 * the widget's store as it was, and a start without a widget id cancels at once. configure builds
 * the activity from the same intent a home screen sends and drains the main looper before
 * returning.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;
import com.nordafen.miwidgets.clock.simple.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetSettingsActivityTest {
    @Rule
    public final TestRule prefs = Home.targetSdk28Prefs();

    /** Starts the configure activity as the home screen does for a new widget. */
    static ClockWidgetSettingsActivity start(int widgetId) {
        return configure(widgetId).get();
    }

    static ActivityController<ClockWidgetSettingsActivity> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Home.context(), ClockWidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume; idle then runs what it
        // posted, so callers get a settled screen.
        ActivityController<ClockWidgetSettingsActivity> controller = Robolectric.buildActivity(ClockWidgetSettingsActivity.class, intent).setup();
        Home.idle();
        return controller;
    }

    @Test
    public void proceedReturnsOkWithTheWidgetId() {
        ClockSettingsFragmentTest.tourSeen();
        // The id is bound before the activity starts, so the settings open for a placed widget.
        Home.place(ClockWidget4x2.class, 7, 250, 110);
        ClockWidgetSettingsActivity activity = start(7);
        ClockSettingsFragmentTest.proceed(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(new ClockWidget(activity, 7, "").isConfigured());
    }

    @Test
    public void backTwiceCancelsAndLeavesTheWidgetsStore() {
        ClockSettingsFragmentTest.tourSeen();
        Home.place(ClockWidget4x2.class, 7, 250, 110);
        ClockWidgetSettingsActivity activity = start(7);
        ClockWidget store = new ClockWidget(activity, 7, "");
        // The values are copied so the final comparison is against the store as it stood before
        // any edit.
        Map<String, ?> before = new HashMap<>(store.getPrefs().getAll());
        ClockSettingsFragmentTest.row(ClockSettingsFragmentTest.page(activity, MainPrefsFragment.class), R.string.prefClockOnClickTitle).performClick();
        Home.idle();
        // Clicking the on-click row changes the "edit" store, which gives the back presses an
        // unsaved change to discard.
        assertNotEquals(before, new ClockWidget(activity, 7, "edit").getPrefs().getAll());

        activity.onBackPressed();
        Home.idle();
        // The first back press only shows the press-back-again snackbar; the second one cancels.
        assertFalse(activity.isFinishing());
        assertTrue(Home.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.snackBarPressBackToCancelAdd)));
        activity.onBackPressed();
        Home.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The widget's own store is unchanged, so the edit never reached it.
        assertEquals(before, store.getPrefs().getAll());
    }

    @Test
    public void startWithoutWidgetIdFinishesCanceled() {
        // The intent carries no EXTRA_APPWIDGET_ID, and the activity finishes with RESULT_CANCELED
        // during setup.
        ClockWidgetSettingsActivity activity = Robolectric.buildActivity(ClockWidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
