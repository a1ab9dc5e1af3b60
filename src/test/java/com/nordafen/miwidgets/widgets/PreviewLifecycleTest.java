/*
 * Checks how a PreviewLifecycle, here a ClockPreviewManager, drives its clock previews as
 * listeners: their state follows create, start and resume whether they join before or after those
 * calls, and removeAll takes them back down. setUp gives each test an activity whose content is a
 * LinearLayout. preview() builds a ClockWidgetPreview in a new FrameLayout that is attached to
 * that layout or left detached. The last test also checks that the "previewBackgroundType"
 * preference sets each container's background colour, and only once the container is on screen.
 */
package com.nordafen.miwidgets.widgets;

import static com.nordafen.miwidgets.widgets.WidgetPreview.LifecycleState.CREATED;
import static com.nordafen.miwidgets.widgets.WidgetPreview.LifecycleState.IDLE;
import static com.nordafen.miwidgets.widgets.WidgetPreview.LifecycleState.RESUMED;
import static com.nordafen.miwidgets.widgets.WidgetPreview.LifecycleState.STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordafen.miwidgets.R;
import com.nordafen.miwidgets.clock.ClockPreviewManager;
import com.nordafen.miwidgets.clock.ClockWidget;
import com.nordafen.miwidgets.clock.ClockWidgetPreview;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the live previews rest on: PreviewLifecycle hands its state and the background type on to each preview. */
@RunWith(RobolectricTestRunner.class)
public class PreviewLifecycleTest {
    private final PreviewLifecycle lifecycle = new ClockPreviewManager("");
    private Activity activity;
    private LinearLayout screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        activity.setContentView(screen);
    }

    /** A preview of widget id in a new container, on screen or not yet. */
    private WidgetPreview preview(int id, boolean onScreen) {
        // A container left off screen has no parent, so it is not in the window until a test adds
        // it to screen.
        FrameLayout container = new FrameLayout(activity);
        if (onScreen) {
            screen.addView(container, new LinearLayout.LayoutParams(200, 100));
        }
        return new ClockWidgetPreview(new ClockWidget(activity, id, ""), container, -1, 0);
    }

    private static int colour(View view) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Create, start and resume in that order, so previews added afterwards join a RESUMED
     * lifecycle.
     */
    private void resume() {
        lifecycle.create(activity);
        lifecycle.start();
        lifecycle.resume();
    }

    @Test
    public void aListenerAddedLateIsBroughtUpToTheCurrentState() {
        WidgetPreview early = preview(1, true);
        lifecycle.addListener(early);
        // With no lifecycle event yet, a newly added listener stays IDLE.
        assertEquals(IDLE, early.state);
        lifecycle.create(activity);
        assertEquals(CREATED, early.state);
        lifecycle.start();
        WidgetPreview started = preview(2, true);
        lifecycle.addListener(started);
        // Joining after start, the preview is brought to STARTED at once without waiting for
        // another event.
        assertEquals(STARTED, started.state);
        lifecycle.resume();
        WidgetPreview resumed = preview(3, true);
        lifecycle.addListener(resumed);
        for (WidgetPreview preview : Arrays.asList(early, started, resumed)) {
            assertEquals(RESUMED, preview.state);
            assertEquals(1, preview.container.getChildCount()); // its snapshot view
        }
        lifecycle.pause();
    }

    @Test
    public void removeAllTearsEveryListenerDownInReverse() {
        resume();
        WidgetPreview first = preview(1, true);
        WidgetPreview second = preview(2, true);
        // The container is kept here because removeAll clears the preview's own reference to it.
        ViewGroup container = first.container;
        lifecycle.addListener(first);
        lifecycle.addListener(second);
        lifecycle.removeAll();
        // pause, stop, then destroy: any other order leaves a preview above IDLE
        for (WidgetPreview preview : Arrays.asList(first, second)) {
            assertEquals(IDLE, preview.state);
            assertNull(preview.container);
        }
        // The preview's views are removed from the container; its reference is not merely dropped.
        assertEquals(0, container.getChildCount());
        assertTrue(lifecycle.listeners.isEmpty());
        // Events sent after removeAll no longer reach the removed listeners, so first stays IDLE.
        lifecycle.pause();
        assertEquals(IDLE, first.state);
    }

    @Test
    public void theBackgroundTypeReachesEveryListener() {
        int dark = activity.getResources().getColor(R.color.lightBackgroundPreview); // backdrops named by style
        int light = activity.getResources().getColor(R.color.darkBackgroundPreview);
        // Type 3 is written with commit() before resume(), so both previews read it when they
        // join; it is expected to give the colour held in light.
        activity.getSharedPreferences("main", 0).edit().putInt("previewBackgroundType", 3).commit();
        resume();
        WidgetPreview shown = preview(1, true);
        WidgetPreview offScreen = preview(2, false);
        ViewGroup later = offScreen.container;
        lifecycle.addListener(shown);
        lifecycle.addListener(offScreen);
        // Both containers take the colour on joining, including the one that is off screen.
        assertEquals(light, colour(shown.container));
        assertEquals(light, colour(later));

        activity.getSharedPreferences("main", 0).edit().putInt("previewBackgroundType", 2).commit();
        // The change is applied only once the main looper runs; the on-screen container then shows
        // the colour held in dark.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dark, colour(shown.container));
        assertEquals(light, colour(later)); // kept until it is on screen
        screen.addView(later, new LinearLayout.LayoutParams(200, 100));
        // Attaching the container and running the looper applies the type that changed while it
        // was off screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dark, colour(later));
        lifecycle.pause();
    }
}
