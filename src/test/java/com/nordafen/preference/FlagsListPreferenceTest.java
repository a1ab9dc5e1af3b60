/*
 * Checks FlagsListPreference, a multi-select list over some bits of an int preference, inflated
 * from R.xml.clock_prefs_text_styles into a store named "list". The selection is read from the
 * masked bits, written back without touching the other bits, and the summary names what is
 * selected. A list made in code is also checked to build.
 */
package com.nordafen.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import com.nordafen.miwidgets.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagsListPreferenceTest {
    @Test
    public void entriesAreTheBitsAboveTheShiftWithinTheMask() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager manager = new PreferenceManager(context);
        manager.setSharedPreferencesName("list");
        PreferenceScreen screen = manager.inflateFromResource(context, R.xml.clock_prefs_text_styles, null);
        // The date's list: shift 2, mask 0b1100; entry 0 is bold, entry 1 italic.
        FlagsListPreference date = (FlagsListPreference) screen.findPreference("textFlagsDate");
        String bold = context.getString(R.string.prefTextStyleBold);
        String italic = context.getString(R.string.prefTextStyleItalic);

        // Nothing stored: the style's textFlags (from the provider) give the selection.
        date.setValueProvider((key, value) -> 0b0100);
        // The provider's 0b0100 has only bit 2 set inside the mask, which is entry 0.
        assertEquals(Collections.singleton(bold), date.getValues());

        manager.getSharedPreferences().edit().putInt("textFlags", 0b111001).commit();
        // A stored value overrides the provider: 0b111001 & 0b1100 = 0b1000, which is entry 1
        // only.
        assertEquals(Collections.singleton(italic), date.getValues());
        assertEquals(italic, date.getSummary());

        date.setValues(new HashSet<>(Arrays.asList(bold)));
        // Bits outside 0b1100 stay: 0b111001 with the field cleared is 0b110001, and adding bold's
        // 0b0100 gives 0b110101.
        assertEquals(0b110101, manager.getSharedPreferences().getInt("textFlags", 0));
        date.setValues(new HashSet<>(Arrays.asList(bold, italic)));
        // Both entries fill the whole field: 0b110001 | 0b1100 = 0b111101.
        assertEquals(0b111101, manager.getSharedPreferences().getInt("textFlags", 0));
        date.setValues(new HashSet<String>());
        assertEquals(0b110001, manager.getSharedPreferences().getInt("textFlags", 0));
        // An empty selection clears the field, and the summary becomes the normal-style string.
        assertEquals(context.getString(R.string.prefTextStyleNormal), date.getSummary());
    }

    @Test
    public void aListMadeInCodeWithoutASummaryIsBuilt() {
        // Made without attributes, the list has a null summary and does not throw.
        assertNull(new FlagsListPreference(RuntimeEnvironment.getApplication()).getSummary());
    }
}
