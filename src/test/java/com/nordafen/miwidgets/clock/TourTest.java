/*
 * Drives the first-run tour of the home and settings screens under Robolectric and checks it pixel
 * by pixel. Each test calls Home.place with ClockWidget4x2, starts an activity, advances the
 * paused main looper with later() so the delayed tour can appear, then checks each target with
 * shows() and moves on with tap(). shows() reads pixels from a drawn bitmap, which only the NATIVE
 * graphics mode fills with real drawing. The seen keys live in the "main" preferences, so a second
 * launch within the same test finds the tour finished.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.nordafen.miwidgets.R;
import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The first-run tour (com.a.a.TapTargetSequence over the decor view): each target once, then never again. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TourTest {
    @Rule
    public final TestRule targetSdk28Prefs = Home.targetSdk28Prefs();

    @Test
    public void mainScreenTourShowsBackgroundThenWidgetsOnceThenNever() throws Exception {
        Home.place(ClockWidget4x2.class, 1, 250, 110);
        Activity activity = Home.launch().get();
        assertNull(tour(activity));
        // The tour is null straight after launch and is expected only after 200 ms of posted
        // main-looper work has run; asserting earlier would see no overlay.
        later(200);
        Rect background = bounds(activity.findViewById(R.id.background));
        // shows() first asserts the overlay exists, then samples the pixel just under the
        // background view's bounds.
        assertTrue(shows(activity, background));
        // A tap inside the current target accepts it and moves the sequence to the next target.
        tap(activity, background.centerX(), background.centerY());
        // the widgets target: a 40dp square centred on the widget list
        Rect list = bounds(activity.findViewById(R.id.widgets));
        // At density 2.0, dp(20) is 40 px, so the square below is 80 px wide, which is 40dp.
        int r = dp(20);
        Rect widgets = new Rect(list.centerX() - r, list.centerY() - r, list.centerX() + r, list.centerY() + r);
        assertTrue(shows(activity, widgets));
        tap(activity, widgets.centerX(), widgets.centerY());
        assertNull(tour(activity));
        SharedPreferences main = activity.getSharedPreferences("main", 0);
        // Each target that was shown records its own key in "main", and both must be true after
        // the last tap.
        assertTrue(main.getBoolean("tapTarget100", false) && main.getBoolean("tapTarget1", false));

        Activity again = Home.launch().get();
        // A full second is longer than the first launch needed, so the null below means the tour
        // was not started again rather than not yet.
        later(1000);
        assertNull(tour(again));
    }

    @Test
    public void aPreviewTappedBeforeTheTourOpensItsSettingsAndKeepsTheListTargetForLater() throws Exception {
        Home.place(ClockWidget4x2.class, 1, 250, 110);
        FragmentActivity activity = (FragmentActivity) Home.launch().get();
        ((ViewGroup) activity.findViewById(R.id.widgets)).getChildAt(0).performClick();
        Home.idle();
        later(200);
        // The click replaced the content with the clock settings fragment, and since the
        // widget-list target was never completed its key stays false.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ClockSettingsFragment);
        assertFalse(activity.getSharedPreferences("main", 0).getBoolean("tapTarget1", false));
    }

    @Test
    public void settingsTourShowsBackgroundResetProceedOnceAndGoesOnAfterATapElsewhere() throws Exception {
        Home.place(ClockWidget4x2.class, 1, 250, 110);
        ActivityController<?> first = settings(1);
        Activity activity = (Activity) first.get();
        later(200);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(shows(activity, bounds(toolbar.findViewById(R.id.background))));
        // a tap elsewhere cancels this target; the sequence goes on
        View decor = activity.getWindow().getDecorView();
        // The point (5, height - 5) lies in the bottom-left corner, away from the toolbar target,
        // so it counts as a tap outside it.
        tap(activity, 5, decor.getHeight() - 5);
        Rect reset = bounds(toolbar.findViewById(R.id.reset));
        assertTrue(shows(activity, reset));
        tap(activity, reset.centerX(), reset.centerY());
        Rect proceed = null;
        // The loop overwrites on every match, so it keeps the last ImageButton child of the
        // toolbar as the proceed target.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                proceed = bounds(toolbar.getChildAt(i));
            }
        }
        assertTrue(shows(activity, proceed));
        tap(activity, proceed.centerX(), proceed.centerY());
        assertNull(tour(activity));

        // The first settings activity is paused, stopped and destroyed before a second one for the
        // same widget id is built.
        first.pause().stop().destroy();
        Activity again = (Activity) settings(1).get();
        later(1000);
        assertNull(tour(again));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible;
     * Home.idle() then runs what those steps posted.
     */
    private static ActivityController<?> settings(int widgetId) {
        Intent intent = new Intent(Home.context(), ClockWidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<?> controller = Robolectric.buildActivity(ClockWidgetSettingsActivity.class, intent).setup();
        Home.idle();
        return controller;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task posted for up to that
     * time, which is how the tour's delayed start is reached.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(20) gives 30.
     */
    private static int dp(int dp) {
        return Math.round(dp * Home.context().getResources().getDisplayMetrics().density);
    }

    /**
     * Built from the on-screen position rather than the position in the parent, so nested views
     * such as toolbar buttons get window-wide coordinates.
     */
    private static Rect bounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The tour's overlay over the activity, or null. */
    private static View tour(Activity activity) {
        // The overlay must be the last and topmost child of the decor view; any other top child
        // counts as no tour.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof com.a.a.TapTargetSequence ? top : null;
    }

    /** Whether the window shows a target over these bounds: the white target circle just below them. */
    private static boolean shows(Activity activity, Rect bounds) {
        assertNotNull(tour(activity));
        View decor = activity.getWindow().getDecorView();
        // The bitmap covers the whole decor, so the sampled point (centre x, bottom + 4dp) must
        // fall inside it, or getPixel throws.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap.getPixel(bounds.centerX(), bounds.bottom + dp(4)) == Color.WHITE;
    }

    private static void tap(Activity activity, float x, float y) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant and spot make a tap; Home.idle() afterwards lets the
        // tour react before the next check.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Home.idle();
    }
}
