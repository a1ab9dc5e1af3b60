/*
 * Checks the preference store behind one clock widget. Two ClockWidget objects for id 5, one with
 * the "edit" suffix, hold separate stores, and copyFrom carries a whole store from one to the
 * other. The reset methods return a staged config whose removals take effect only at
 * commitEdits(), and every reset must keep styleId.
 */
package com.nordafen.miwidgets.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordafen.miwidgets.clock.ClockWidget;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copyFromReplacesEveryKeyAndMovesWhenAsked() {
        ClockWidget store = new ClockWidget(context, 5, "");
        ClockWidget edit = new ClockWidget(context, 5, "edit");
        store.getPrefs().edit().putInt("styleId", 1).putBoolean("isConfigured", true).commit();
        edit.getPrefs().edit().putInt("styleId", 2).putBoolean("clockOnClick", false).putFloat("scale", 1.5f)
                .putLong("long", 3L).putString("clockDateFormatShort", "d").putStringSet("set", Collections.singleton("x")).commit();
        // The expected map is every key of the edit store except the string set, which copyFrom
        // leaves out; the store's own isConfigured is not in it, so keys found only in the target
        // are dropped.
        Map<String, Object> expected = new HashMap<>(edit.getPrefs().getAll());
        expected.remove("set");

        store.copyFrom(edit, false);
        assertEquals(expected, store.getPrefs().getAll());
        // Without moving, the source keeps all six of its keys.
        assertEquals(6, edit.getPrefs().getAll().size());
        store.copyFrom(edit, true);
        assertEquals(expected, store.getPrefs().getAll());
        // With moving, the target gets the same map and the source is left empty.
        assertTrue(edit.getPrefs().getAll().isEmpty());
    }

    @Test
    public void resetsRemoveTheirKeysAndKeepTheStyle() {
        ClockWidget edit = new ClockWidget(context, 5, "edit");
        // The staged reset is built before keysAfter refills the store, so its removals act on
        // what is stored at commit time; resetTextSettings leaves only flags, features and
        // styleId.
        assertEquals(keys("flags", "features", "styleId"), keysAfter(edit, edit.resetTextSettings()));
        // resetFlags removes flags, textFlags, color1 and color12 and keeps the rest.
        assertEquals(keys("scale", "backgroundOpacity", "features", "barrelFactor", "verticalOverlap", "styleId"), keysAfter(edit, edit.resetFlags()));
        Set<String> afterResetAll = keysAfter(edit, edit.resetAll());
        assertTrue(afterResetAll.contains("styleId"));
        // backgroundOpacity is not checked here: resetAll must keep styleId and remove every other
        // listed key.
        afterResetAll.retainAll(keys("flags", "textFlags", "scale", "features", "color1", "color12", "barrelFactor", "verticalOverlap"));
        assertTrue(afterResetAll.isEmpty());
    }

    private static Set<String> keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    /** Fills the store with one of each customisation, commits the staged reset and returns the keys left. */
    private static Set<String> keysAfter(WidgetConfig config, WidgetConfig staged) {
        // clear() runs first in the editor, so each call starts from the same ten keys whatever
        // the last reset left.
        config.getPrefs().edit().clear().putInt("styleId", 2).putInt("flags", 3).putInt("textFlags", 4).putFloat("scale", 2f)
                .putFloat("backgroundOpacity", .2f).putInt("features", 1).putInt("color1", 7).putInt("color12", 7)
                .putFloat("barrelFactor", .1f).putFloat("verticalOverlap", .1f).commit();
        staged.commitEdits();
        return new HashSet<>(config.getPrefs().getAll().keySet());
    }
}
