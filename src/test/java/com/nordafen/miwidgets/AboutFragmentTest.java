/*
 * Robolectric test of the About screen. It starts whatever activity the app's launch intent names
 * and taps the toolbar's navigation button on the main screen. It then checks the About fragment's
 * title and its list of libraries. Finally it presses back and checks that the main screen returns
 * with its empty state.
 */
package com.nordafen.miwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.ClockFragment;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    @Test
    public void upAtTheRootShowsOneRowPerLibraryAndBackReturnsToTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two of the tour flags that ClockSettingsFragmentTest.tourSeen sets, so the tour overlay
        // does not start on the main screen.
        context.getSharedPreferences("main", 0).edit().putBoolean("tapTarget100", true).putBoolean("tapTarget1", true).commit();
        // The launch intent ties the test to the manifest's launcher rather than to a fixed class.
        // asSubclass fails at once if that class is not an AppCompatActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AppCompatActivity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class), launch).setup().get();
        // Advancing the main looper by a second runs the delayed posts from startup before the
        // toolbar is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child is clicked; the test relies on the navigation button being the
        // only one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the navigation (up) button
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AboutFragment);
        assertEquals(activity.getString(R.string.actionBarTitleAbout), activity.getSupportActionBar().getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.aboutLibrariesTitles);
        String[] bodies = activity.getResources().getStringArray(R.array.aboutLibrariesBodies);
        RecyclerView libraries = activity.findViewById(R.id.libraries);
        // The child count is the number of rows laid out, so every library row must fit on screen
        // at once in the test window.
        assertEquals(titles.length, libraries.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView body = libraries.getChildAt(i).findViewById(R.id.body);
            assertEquals(titles[i], ((TextView) libraries.getChildAt(i).findViewById(R.id.title)).getText().toString());
            // The body text is the failure message, so a mismatch shows what was displayed.
            assertTrue(body.getText().toString(), body.getText().toString().startsWith("Copyright"));
        }

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ClockFragment);
        assertEquals(activity.getString(R.string.actionBarTitleMain), activity.getSupportActionBar().getTitle());
        // No widget is placed in this test, so the main screen shows its empty state.
        assertTrue(activity.findViewById(R.id.noWidgetsContainer).isShown());
    }
}
