/*
 * Robolectric tests of the main screen's preview list. Widgets are placed through Home before
 * launch, and each list item's first child holds a private snapshotView that is read by
 * reflection. The tests check that the previews show the current time and are rebuilt on a minute
 * tick only while resumed. They also check that the previews follow the chosen background and give
 * way to a help text when nothing is placed.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordafen.miwidgets.clock.impl.ClockWidget2x1;
import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;
import com.nordafen.miwidgets.clock.simple.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: live previews of the placed widgets and the preview background menu. */
@RunWith(RobolectricTestRunner.class)
public class ClockFragmentTest {
    /**
     * Runs before each test. With these flags set, the tour stays off and cannot cover the list.
     */
    @Before
    public void tourAlreadySeen() {
        Home.context().getSharedPreferences("main", 0).edit()
                .putBoolean("tapTarget100", true).putBoolean("tapTarget1", true).commit();
    }

    /** The view each preview item of the list draws (what a user sees in it). */
    private static List<View> previews(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.widgets);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Assumes each list child is a ViewGroup whose first child carries the snapshotView
            // field.
            View snapshot = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            shown.add((View) ReflectionHelpers.getField(snapshot, "snapshotView"));
        }
        return shown;
    }

    /** The preview shows one of the given times (the minute may turn while the test runs). */
    private static void assertShowsTime(View preview, String before, String after) {
        List<String> texts = Home.texts(preview);
        assertTrue(texts + " shows " + before, texts.contains(before) || texts.contains(after));
    }

    private static String now() {
        // h:mm is a 12-hour clock without a leading hour zero, such as 9:05.
        return DateFormat.format("h:mm", new Date()).toString();
    }

    @Test
    public void twoPlacedWidgetsShowTwoLivePreviewsRedrawnOnTheMinuteTickWhileResumed() throws Exception {
        Home.place(ClockWidget4x2.class, 1, 250, 110);
        Home.place(ClockWidget2x1.class, 2, 110, 40);
        // Read before launch and again at each assertion, so a minute that turns in between is
        // still accepted.
        String before = now();
        ActivityController<? extends Activity> controller = Home.launch();
        Activity activity = controller.get();
        List<View> previews = previews(activity);
        assertEquals(2, previews.size());
        for (View preview : previews) {
            assertShowsTime(preview, before, now());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.noWidgetsContainer).getVisibility());

        Home.context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Home.idle();
        List<View> ticked = previews(activity);
        // A tick replaces the preview view, so a new instance proves the redraw happened.
        assertNotSame(previews.get(0), ticked.get(0));
        assertShowsTime(ticked.get(0), before, now());

        // After pause, the same tick must leave the very same view in place, because the tick is
        // acted on only while resumed.
        controller.pause();
        Home.context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Home.idle();
        assertSame(ticked.get(0), previews(activity).get(0));
    }

    @Test
    public void choosingDarkInTheBackgroundPopupStoresItPaintsThePreviewsAndNamesIt() throws Exception {
        Home.place(ClockWidget4x2.class, 1, 250, 110);
        Home.place(ClockWidget2x1.class, 2, 110, 40);
        Activity activity = Home.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The background item opens a popup list, read back from the latest PopupWindow.
        toolbar.findViewById(R.id.background).performClick();
        Home.idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        int dark = 2; // wallpaper, auto, dark, light
        // Only the current choice has an icon: item 0 is checked by default and dark is not.
        assertNotNull(((MenuItem) items.getAdapter().getItem(0)).getIcon()); // the check on the current choice
        assertNull(((MenuItem) items.getAdapter().getItem(dark)).getIcon());
        // performItemClick needs a row view, built here from the adapter without a parent.
        items.performItemClick(items.getAdapter().getView(dark, null, items), dark, items.getAdapter().getItemId(dark));
        Home.idle();

        // The stored type equals the item's position, 2.
        assertEquals(2, activity.getSharedPreferences("main", 0).getInt("previewBackgroundType", -1));
        int darkColour = activity.getResources().getColor(R.color.lightBackgroundPreview); // the light style's dark backdrop
        ViewGroup list = activity.findViewById(R.id.widgets);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list child's background is a ColorDrawable in the chosen colour.
            assertEquals(darkColour, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
        }
        // The menu item's title names the choice.
        assertEquals(activity.getString(R.string.labelBackgroundDark),
                toolbar.getMenu().findItem(R.id.background).getTitle().toString());
    }

    @Test
    public void withNoWidgetPlacedTheLinkedNoWidgetsTextReplacesTheList() throws Exception {
        Activity activity = Home.launch().get();
        // Nothing is placed, so the list is hidden rather than shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.widgets).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noWidgetsContainer).getVisibility());
        List<String> texts = Home.texts(activity.findViewById(R.id.noWidgetsContainer));
        // Exactly one text, which begins with the no-widgets sentence.
        assertEquals(1, texts.size());
        assertTrue(texts.get(0), texts.get(0).startsWith("No clock widget is on your home screen yet."));
    }
}
