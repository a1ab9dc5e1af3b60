/*
 * Tests the clock provider through Home. A placed widget shows the current time, and an update
 * that lists ids redraws only those ids. A widget with no reported size is drawn as a bitmap, and
 * deleting a widget empties its store. The size classes share one set of ids, and a new widget
 * starts in the dark style.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.impl.ClockWidget2x1;
import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;
import com.nordafen.miwidgets.clock.impl.ClockWidget4x4;
import com.nordafen.miwidgets.clock.simple.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetProviderTest {
    /** What a clock widget shows now: time, am/pm and the date, as the style shows them (all caps). */
    static String[] now() {
        long now = System.currentTimeMillis();
        // The date uses the locale's best pattern for weekday, month name and day. The date and
        // the am/pm marker are upper-cased to match the style's all-caps text, and the am/pm entry
        // is present even for a 24-hour clock.
        String date = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd"), now).toString();
        return new String[]{DateFormat.format(DateFormat.is24HourFormat(Home.context()) ? "k:mm" : "h:mm", now).toString(),
                DateFormat.format("a", now).toString().toUpperCase(Locale.getDefault()), date.toUpperCase(Locale.getDefault())};
    }

    /** The app reads the wall clock (new Date()), which Robolectric does not drive: the widget drawn after
     * {@code before} was taken shows that minute or the current one. */
    static void assertShowsNow(String[] before, int id) {
        List<String> shown = Home.texts(Home.widgetView(id));
        // The whole list must match in order, so any extra or missing text on the widget fails.
        assertTrue(shown.toString(), shown.equals(Arrays.asList(before)) || shown.equals(Arrays.asList(now())));
    }

    static int timeColor(int id) {
        return ((TextView) Home.widgetView(id).findViewById(R.id.time)).getCurrentTextColor();
    }

    static void chooseLightStyle(int id) {
        // Only the store changes; the widget shows style 2 once it is next redrawn.
        new ClockWidget(Home.context(), id, "").getPrefs().edit().putInt("styleId", 2).commit();
    }

    @Test
    public void placedWidgetShowsTimeAsViewsOrBitmapRedrawsOnUpdateAndDeletingClearsItsStore() {
        String[] before = now();
        int id = Home.place(ClockWidget4x2.class, 1, 250, 110);
        int other = Home.place(ClockWidget4x2.class, 2, 250, 110);
        assertShowsNow(before, id);

        chooseLightStyle(id);
        chooseLightStyle(other);
        // Only id is listed, so other keeps its earlier dark drawing even though its store now
        // asks for style 2.
        Home.context().sendBroadcast(new Intent("com.nordafen.miwidgets.ACTION_UPDATE")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        Home.idle();
        assertEquals(Home.context().getResources().getColor(R.color.lightForeground), timeColor(id));
        assertEquals("only the named ids are redrawn",
                Home.context().getResources().getColor(R.color.darkForeground), timeColor(other));

        // With width and height 0, place passes no size options; the provider then shows no text
        // views and puts a bitmap in R.id.asImage instead.
        int unsized = Home.place(ClockWidget4x2.class, 3, 0, 0);
        assertTrue(Home.texts(Home.widgetView(unsized)).isEmpty());
        ImageView image = Home.widgetView(unsized).findViewById(R.id.asImage);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        ClockWidget store = new ClockWidget(Home.context(), id, "");
        // The 250 dp that place reported is stored as the minimum width.
        assertEquals(250, store.getMinWidth());
        Home.remove(ClockWidget4x2.class, id);
        // store was created before the removal; its getPrefs reads the same named file, which the
        // delete handling has emptied.
        assertTrue(store.getPrefs().getAll().isEmpty());
    }

    @Test
    public void widgetIdsAreGatheredAcrossAllSizes() {
        Home.place(ClockWidget2x1.class, 4, 0, 0);
        Home.place(ClockWidget4x4.class, 5, 0, 0);
        Home.place(ClockWidget4x2.class, 6, 0, 0);
        int[] ids = ClockWidgetProvider.getWidgetIds(Home.context());
        // The result is sorted because getWidgetIds gives no order; the three ids come from three
        // different provider classes.
        Arrays.sort(ids);
        assertArrayEquals(new int[]{4, 5, 6}, ids);
    }

    @Test
    public void newWidgetDrawsInTheDefaultDarkStyle() {
        int id = Home.place(ClockWidget4x2.class, 7, 250, 110);
        assertEquals(1, new ClockWidget(Home.context(), id, "").getStyleId());
        assertEquals(Home.context().getResources().getColor(R.color.darkForeground), timeColor(id));
    }
}
