/*
 * Robolectric tests of the per-widget settings screen: tabs of preference pages over a live
 * preview. Edits go to the widget's "edit" store and show in the preview at once. Proceed copies
 * them to the widget's stored settings, and reset removes them. A style confirmation while paused,
 * or a recreate, must not misapply or lose state. The static helpers find pages, rows and previews
 * by walking fragments and views.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.view.MaterialColorsRecyclerView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClockSettingsFragmentTest {
    @Rule
    public final TestRule prefs = Home.targetSdk28Prefs();

    /** Marks the first-run tour as seen (its flags in the "main" preferences), so no overlay covers the screen. */
    static void tourSeen() {
        Home.context().getSharedPreferences("main", 0).edit().putBoolean("tapTarget1", true)
                .putBoolean("tapTarget100", true).putBoolean("tapTarget101", true).putBoolean("tapTarget200", true).commit();
    }

    /** Taps the toolbar's home button, which is "proceed" while the settings are shown. */
    static void proceed(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child, assuming the home button is the only one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Idles so the work posted by the click has run before the caller asserts.
        Home.idle();
    }

    /** The view of the settings page (a child fragment of the settings) of the given class. */
    static View page(FragmentActivity activity, Class<?> type) {
        // The settings fragment is the one in R.id.content. Its pages live in its child fragment
        // manager, which is searched in order until a page of the given class turns up.
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment page : settings.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page.getView();
            }
        }
        // Fails with the class name when no page of that type is attached.
        throw new AssertionError(type + " not shown");
    }

    /** The list row holding the given title. */
    static View row(View page, int titleId) {
        View view = find(page, page.getContext().getString(titleId));
        // Climbs from the matching TextView until its parent is the RecyclerView. The result is
        // the whole list row, which takes clicks and holds the row's widgets such as the checkbox.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Depth-first in pre-order: the first TextView whose whole text equals the title wins, and
        // null is returned when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The loop condition also checks for ViewGroup, so a leaf ends its branch of the search
        // here.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The widget's views as the live preview on top of the settings shows them. */
    private static View preview(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.previewContainer);
        // The preview container's first child keeps the rendered widget in a private snapshotView
        // field.
        return ReflectionHelpers.getField(container.getChildAt(0), "snapshotView");
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.idle();
    }

    private static int timeColor(View widget) {
        return ((TextView) widget.findViewById(R.id.time)).getCurrentTextColor();
    }

    @Test
    public void previewFollowsTheEditsAndProceedHandsThemToTheWidget() throws Exception {
        tourSeen();
        Home.place(ClockWidget4x2.class, 7, 250, 110);
        FragmentActivity activity = (FragmentActivity) Home.launch().get();
        // A user looks before tapping: the main screen's tour check (200 ms after it shows) has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((ViewGroup) activity.findViewById(R.id.widgets)).getChildAt(0).performClick();
        // Idling lets the tap on the only preview item open that widget's settings.
        Home.idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ClockSettingsFragment);
        TabLayout tabs = activity.findViewById(R.id.preferencesTabs);
        // Six tabs, with Advanced last at index 5.
        assertEquals(6, tabs.getTabCount());
        assertEquals(activity.getString(R.string.settingsFragmentLabelAdvanced), tabs.getTabAt(5).getText());
        int dark = activity.getResources().getColor(R.color.darkForeground);
        int light = activity.getResources().getColor(R.color.lightForeground);
        // Before any edit, the preview uses the dark foreground and shows the date.
        assertEquals(dark, timeColor(preview(activity)));
        assertEquals(View.VISIBLE, preview(activity).findViewById(R.id.date).getVisibility());

        tabs.getTabAt(1).select();
        Home.idle();
        RecyclerView styles = page(activity, ClockStyleFragment.class).findViewById(R.id.widgets);
        // Two styles, the first selected. Choosing the second needs the dialog confirmed before it
        // is marked and painted light.
        assertEquals(2, styles.getChildCount());
        assertTrue(styles.getChildAt(0).isSelected());
        styles.getChildAt(1).performClick();
        Home.idle();
        confirm();
        assertTrue(styles.getChildAt(1).isSelected());
        assertEquals(light, timeColor(preview(activity)));

        tabs.getTabAt(3).select();
        Home.idle();
        // Unchecking the date colour row's checkbox hides the date in the preview.
        row(page(activity, ColorsPrefsFragment.class), R.string.prefColorDate).findViewById(android.R.id.checkbox).performClick();
        Home.idle();
        assertNotEquals(View.VISIBLE, preview(activity).findViewById(R.id.date).getVisibility());
        ClockWidget store = new ClockWidget(activity, 7, "");
        // The store with the empty name holds the applied settings, and it has no styleId until
        // proceed.
        assertFalse(store.getPrefs().contains("styleId"));

        proceed(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ClockFragment);
        // Proceed copies the edits: style id 2, the widget marked configured, and the placed
        // widget's view light without a date.
        assertEquals(2, store.getStyleId());
        assertTrue(store.isConfigured());
        assertEquals(light, timeColor(Home.widgetView(7)));
        assertNotEquals(View.VISIBLE, Home.widgetView(7).findViewById(R.id.date).getVisibility());
    }

    @Test
    public void pagesWriteTheEditStoreAndResetRemovesTheCustomisations() throws Exception {
        tourSeen();
        Home.place(ClockWidget4x2.class, 7, 250, 110);
        FragmentActivity activity = ClockWidgetSettingsActivityTest.start(7);
        TabLayout tabs = activity.findViewById(R.id.preferencesTabs);
        ClockWidget edit = new ClockWidget(activity, 7, "edit");
        // The text flags before any edit, kept so the test can check that only bit 0 changes.
        int textFlags = edit.getTextFlags(edit.getCurrentStyle(), true);

        // Colour: the dialog's grid of sections; a tap stores the colour resource and closes it.
        tabs.getTabAt(3).select();
        Home.idle();
        row(page(activity, ColorsPrefsFragment.class), R.string.prefColorTime).performClick();
        Home.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView colors = dialog.findViewById(R.id.colors);
        // Position 8 heads the second section, whose first colour is red.
        colors.getChildAt(9).findViewById(R.id.color).performClick();
        Home.idle();
        // The tap alone closes the dialog; no confirm is needed.
        assertFalse(dialog.isShowing());
        // The store keeps the colour resource id, not the ARGB value.
        assertEquals(R.color.materialRed500, edit.getPrefs().getInt("color1", 0));

        // Text style: "Bold" of the time is bit 0 of textFlags; the other elements' bits stay.
        tabs.getTabAt(4).select();
        Home.idle();
        row(page(activity, TextStylesPrefsFragment.class), R.string.prefTextStyleTime).performClick();
        Home.idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks the first entry, Bold, then confirms. With textFlags 0b0110, for example, the
        // stored value would be 0b0111.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        confirm();
        assertEquals(textFlags | 1, edit.getPrefs().getInt("textFlags", 0));

        // Size slider: its end is twice the size.
        tabs.getTabAt(2).select();
        Home.idle();
        SeekBar size = row(page(activity, AppearancePrefsFragment.class), R.string.prefScaleTitle).findViewById(R.id.slider_preference_seekbar);
        // The slider starts at half its range.
        assertEquals(size.getMax() / 2, size.getProgress());
        // Calls the change listener directly with fromUser true, as a drag to the end would.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, size.getMax(), true);
        assertEquals(2f, edit.getScale(), 0f);

        // Reset asks for confirmation, then removes the customised keys and moves the slider back
        // to half.
        shadowOf(activity).clickMenuItem(R.id.reset);
        Home.idle();
        confirm();
        assertFalse(edit.getPrefs().contains("color1"));
        assertFalse(edit.getPrefs().contains("textFlags"));
        assertFalse(edit.getPrefs().contains("scale"));
        assertEquals(size.getMax() / 2, size.getProgress());
    }

    @Test
    public void styleConfirmedWhileTheScreenIsPausedChangesNothing() {
        tourSeen();
        Home.place(ClockWidget4x2.class, 7, 250, 110);
        ActivityController<ClockWidgetSettingsActivity> controller = ClockWidgetSettingsActivityTest.configure(7);
        FragmentActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.preferencesTabs)).getTabAt(1).select();
        Home.idle();
        RecyclerView styles = page(activity, ClockStyleFragment.class).findViewById(R.id.widgets);
        styles.getChildAt(1).performClick();
        Home.idle();
        // Paused between the style tap and its confirmation. After resume, the edit store has no
        // styleId and the first style is still selected.
        controller.pause();
        confirm();
        controller.resume();
        Home.idle();
        assertFalse(new ClockWidget(activity, 7, "edit").getPrefs().contains("styleId"));
        assertTrue(styles.getChildAt(0).isSelected());
    }

    @Test
    public void colourDialogKeepsTheCurrentColourMarkedWhenRecreated() {
        tourSeen();
        Home.place(ClockWidget4x2.class, 7, 250, 110);
        ActivityController<ClockWidgetSettingsActivity> controller = ClockWidgetSettingsActivityTest.configure(7);
        // Presets the edit store's time colour before the dialog is opened.
        new ClockWidget(controller.get(), 7, "edit").getPrefs().edit().putInt("color1", R.color.materialRed500).commit();
        ((TabLayout) controller.get().findViewById(R.id.preferencesTabs)).getTabAt(3).select();
        Home.idle();
        row(page(controller.get(), ColorsPrefsFragment.class), R.string.prefColorTime).performClick();
        Home.idle();
        // Recreates the activity while the colour dialog is open, and the restored dialog must
        // still mark the stored colour.
        controller.recreate();
        Home.idle();
        RecyclerView colors = ShadowDialog.getLatestDialog().findViewById(R.id.colors);
        // Position 9 is red, the first colour of the second section.
        assertEquals(9, ((MaterialColorsRecyclerView.ColorAdapter) colors.getAdapter()).selectedPosition);
    }
}
