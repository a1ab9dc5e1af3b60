/*
 * Checks FlagsHelper, which treats the masked bits of an int preference as one setting; here the
 * store is "flags" with mask 6 (0b0110), plain or inverted. isFlagSet compares only the masked
 * bits, and setFlag rewrites only those bits and returns whether it wrote. When nothing is stored,
 * the ValueProvider supplies the starting int.
 */
package com.nordafen.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordafen.miwidgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("flags", Context.MODE_PRIVATE);
    /**
     * Returns the value it is given, unchanged.
     */
    private final ValueProvider xmlDefault = (key, value) -> value;

    private FlagsHelper field(boolean invert) {
        // The attributes are given as strings, as they would be parsed from XML: mask "6" and
        // invert "true" or "false".
        return new FlagsHelper(context, Robolectric.buildAttributeSet().addAttribute(R.attr.store, "flags")
                .addAttribute(R.attr.mask, "6").addAttribute(R.attr.invert, String.valueOf(invert)).build(), 0, 0);
    }

    @Test
    public void maskLimitsTheBitsAndInvertFlipsTheMatch() {
        FlagsHelper plain = field(false);
        FlagsHelper inverted = field(true);
        prefs.edit().putInt("flags", 0b1101).commit();
        // Only the masked bits (0b0110) are compared: stored 0b0100 there.
        assertTrue(plain.isFlagSet(prefs, xmlDefault, 0b0100, false));
        // 0b1100 masked is 0b0100, the same as the stored field, so the bit above the mask is
        // ignored.
        assertTrue(plain.isFlagSet(prefs, xmlDefault, 0b1100, false));
        // 0b0110 masked stays 0b0110, which differs from the stored 0b0100.
        assertFalse(plain.isFlagSet(prefs, xmlDefault, 0b0110, false));
        assertFalse(inverted.isFlagSet(prefs, xmlDefault, 0b0100, false));

        // Setting rewrites only the masked bits; an unchanged value is not written.
        assertTrue(plain.setFlag(prefs, xmlDefault, 0b0010, false, true));
        // 0b1101 with the masked bits cleared is 0b1001, and or-ing in 0b0010 gives 0b1011.
        assertEquals(0b1011, prefs.getInt("flags", 0));
        assertFalse(plain.setFlag(prefs, xmlDefault, 0b0010, false, true));
        // Inverted, "on" clears the field.
        assertTrue(inverted.setFlag(prefs, xmlDefault, 0b0010, false, true));
        assertEquals(0b1001, prefs.getInt("flags", 0));

        // Nothing stored: the provider's default (the style's flags) decides, else the value itself.
        prefs.edit().clear().commit();
        // The provider's 0 masked is 0, not 0b0100, so the flag reads as unset.
        assertFalse(plain.isFlagSet(prefs, (key, value) -> 0, 0b0100, true));
        assertTrue(plain.isFlagSet(prefs, xmlDefault, 0b0100, true));
        assertTrue(plain.setFlag(prefs, (key, value) -> 0b1111, 0b0100, true, false));
        // With nothing stored, the provider's 0b1111 is the start, and switching off clears the
        // masked bits: 0b1111 & ~0b0110 = 0b1001.
        assertEquals(0b1001, prefs.getInt("flags", 0));
    }
}
