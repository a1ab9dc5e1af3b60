/*
 * Tests the Pro check that runs when the settings screen is left through the toolbar after a text
 * style was changed. Each test places widget 5 and opens ClockWidgetSettingsActivity with a
 * configure intent. It makes the time bold on the Text styles page, then taps proceed and either
 * answers the needs-Pro dialog or finds that none appears. The helpers read the outcome from three
 * places: the activity's result, the widget's own SharedPreferences store and the bold span on the
 * drawn time. The last test calls ClockWidget.hasChanges and resetTextSettings directly on an id
 * that is never placed.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.preference.FlagsListPreference;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.a.a.a.e;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Pro check on proceeding from the settings with a customised style. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetProTest {
    /** The SKU that ClockPurchaser looks for in the "inapp" inventory and asks the purchase flow for. */
    private static final String PRO_SKU = "com.nordafen.miwidgets.clock.simple";

    /**
     * Applies the SharedPreferences behaviour that Home.targetSdk28Prefs sets up around every
     * test, before the activity exists.
     */
    @Rule
    public final TestRule targetSdk28Prefs = Home.targetSdk28Prefs();

    /**
     * Holds the widget id placed by openSettingsAndSetTimeBold; the later helpers read this
     * widget's store and view, so that method must run first.
     */
    private int id;
    private ClockWidgetSettingsActivity activity;

    /**
     * Runs after every test and repeats the call that ownedProSavesTheBoldTimeAtOnce makes, but
     * with the "inapp" type alone and no SKU.
     */
    @After
    public void forgetOwnedSku() {
        e.ownedForTests("inapp");
    }

    /** Places a widget, opens its settings as the home screen's configure step does and sets the time bold. */
    private void openSettingsAndSetTimeBold() {
        // commit() writes the three booleans synchronously, before the activity is built.
        Home.context().getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean("tapTarget100", true)
                .putBoolean("tapTarget101", true).putBoolean("tapTarget200", true).commit();
        id = Home.place(ClockWidget4x2.class, 5, 250, 110);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(Home.context(), ClockWidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        activity = Robolectric.buildActivity(ClockWidgetSettingsActivity.class, configure).setup().get();
        // Runs main-looper work posted up to 300 ms ahead, so delayed setup steps have finished
        // before the pages are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The Text styles page's "Time" list, chosen as its dialog does.
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Stays null when no TextStylesPrefsFragment is among the child fragments, and the
        // callChangeListener call below then throws a NullPointerException.
        FlagsListPreference time = null;
        for (Fragment page : settings.getChildFragmentManager().getFragments()) {
            if (page instanceof TextStylesPrefsFragment) {
                time = (FlagsListPreference) ((TextStylesPrefsFragment) page).findPreference("textFlagsTime");
            }
        }
        Set<String> bold = Collections.singleton(activity.getString(R.string.prefTextStyleBold));
        // The listener runs first and must accept the new set; only then are the values stored, in
        // the same order a preference's own dialog uses, so the app's change handling runs as it
        // does for a user.
        assertTrue(time.callChangeListener(bold));
        time.setValues(bold);
        Home.idle();
    }

    /** Taps the toolbar's proceed (home) button. */
    private void proceed() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks the first ImageButton among the toolbar's direct children and stops there, so a
        // second image button is never clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        Home.idle();
    }

    private AlertDialog needsProDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a showing AlertDialog, then checks its message against
        // R.string.needsPro, so a different dialog on top is caught.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.needsPro), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private SharedPreferences widgetStore() {
        // Opens the store named by a ClockWidget for the same id with an empty suffix; the "edit"
        // suffix names a different store, as the purchase-failed test shows.
        return Home.context().getSharedPreferences(new ClockWidget(Home.context(), id, "").name, Context.MODE_PRIVATE);
    }

    private boolean widgetTimeIsBold() {
        CharSequence text = ((TextView) Home.widgetView(id).findViewById(R.id.time)).getText();
        // The cast assumes the time is drawn as a Spanned, so a plain String throws
        // ClassCastException; any bold StyleSpan over any range counts, even one covering part of
        // the text.
        for (StyleSpan span : ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) {
                return true;
            }
        }
        return false;
    }

    private void assertFinishedOk() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The -1 default makes a missing extra fail, since no id placed here is -1.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(new ClockWidget(Home.context(), id, "").isConfigured());
    }

    @Test
    public void unpaidProceedDropsTextStylesAndSavesPlainStyle() {
        openSettingsAndSetTimeBold();
        proceed();
        // The positive button goes on without Pro: the activity finishes with RESULT_OK, but the
        // custom text flags are dropped instead of saved.
        needsProDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertFinishedOk();
        assertFalse(widgetStore().contains("textFlags"));
        assertFalse(widgetTimeIsBold());
    }

    @Test
    public void unpaidPurchaseFailsAndDismissKeepsTheSettingsOpen() {
        openSettingsAndSetTimeBold();
        proceed();
        // The negative button leads to R.string.purchaseFailed being shown while the screen stays
        // open.
        needsProDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Home.idle();
        assertTrue(Home.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.purchaseFailed)));
        assertFalse(activity.isFinishing());
        // Nothing reached the widget's own store, while the "edit" store still holds textFlags, so
        // the bold choice is kept for another try.
        assertNull(widgetStore().getAll().get("textFlags"));
        assertFalse(widgetStore().getBoolean("isConfigured", false));
        assertTrue(new ClockWidget(Home.context(), id, "edit").getPrefs().contains("textFlags"));

        // Asked again, the user backs out of the dialog: FAILED, the screen stays.
        proceed();
        needsProDialog().cancel();
        Home.idle();
        assertFalse(activity.isFinishing());
        assertFalse(widgetStore().getBoolean("isConfigured", false));
    }

    @Test
    public void ownedProSavesTheBoldTimeAtOnce() {
        openSettingsAndSetTimeBold();
        e.ownedForTests("inapp", PRO_SKU);
        proceed();
        assertFinishedOk();
        Widget.WidgetParams style = new ClockWidget(Home.context(), id, "").getCurrentStyle();
        // Bit 0 is what the bold time adds: for a style whose textFlags is 4, the store must hold
        // 5.
        assertEquals(style.textFlags | 1, widgetStore().getInt("textFlags", -1));
        assertTrue(widgetTimeIsBold());
    }

    @Test
    public void hasChangesCountsEachCustomisationAndTheResetDropsIt() {
        // Id 9 is never placed; only its store is used.
        ClockWidget widget = new ClockWidget(Home.context(), 9, "");
        Widget.WidgetParams style = widget.getCurrentStyle();
        SharedPreferences.Editor editor = widget.getPrefs().edit();
        // The style's own values are no customisation.
        editor.putInt("textFlags", style.textFlags).putFloat("scale", 1f).putFloat("backgroundOpacity", .5f)
                .putInt("color1", style.colorIds[1]).putFloat("barrelFactor", 0f).putFloat("horizontalOverlap", .25f)
                .putFloat("verticalOverlap", .25f).commit();
        assertFalse(widget.hasChanges(style));
        // XOR with 1 flips bit 0, which gives a value different from the style's whatever its
        // textFlags are.
        editor.putInt("textFlags", style.textFlags ^ 1).commit();
        assertTrue(widget.hasChanges(style));
        widget.resetTextSettings().commitEdits();
        assertFalse(widget.hasChanges(style));
        // 0.75 differs from every style value written above (1, .5, 0, .25 and .25), so each key
        // on its own must count as a change, and the reset must restore it.
        String[] floats = {"scale", "backgroundOpacity", "barrelFactor", "horizontalOverlap", "verticalOverlap"};
        for (String key : floats) {
            // The same editor is reused: each commit writes only what was put since the previous
            // commit, so keys reset earlier stay reset.
            editor.putFloat(key, .75f).commit();
            assertTrue(key, widget.hasChanges(style));
            widget.resetTextSettings().commitEdits();
            assertFalse(key, widget.hasChanges(style));
        }
        // Another colour in slot 1 also counts as a change, and the same reset covers colours as
        // well as the text settings.
        editor.putInt("color1", android.R.color.holo_red_dark).commit();
        assertTrue(widget.hasChanges(style));
        widget.resetTextSettings().commitEdits();
        assertFalse(widget.hasChanges(style));
    }
}
