/*
 * Reads and writes one flag: a group of bits inside an int preference that several entries can
 * share. Styled attributes supply the key, the owned bits and the invert option. isFlagSet
 * compares the owned bits against a wanted value, and setFlag rewrites only those bits, writing
 * back only on change.
 */
package com.nordafen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.nordafen.miwidgets.R;

/**
 * One bit field stored as an int under storeKey. mask selects the bits this entry owns, and invert
 * flips the meaning of a match.
 */
public final class FlagsHelper extends ProBadgeHelper {
	public final String storeKey;
	public final int mask;
	public final boolean invert;

	public FlagsHelper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// The TypedArray is recycled in finally, even when a lookup throws.
		TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.FlagsPreference, defStyleAttr, defStyleRes);
		try {
			storeKey = sa.getString(R.styleable.FlagsPreference_store);
			mask = sa.getInt(R.styleable.FlagsPreference_mask, 0);
			invert = sa.getBoolean(R.styleable.FlagsPreference_invert, false);
		} finally {
			sa.recycle();
		}
	}

	public final boolean isFlagSet(SharedPreferences prefs, ValueProvider valueProvider, int value,
			boolean defaultValue) {
		// Same default rule as setFlag, so both methods read an absent key alike.
		int rawDefaultValue = defaultValue ? value : 0;
		int storedFlags = prefs.getInt(this.storeKey, ((Integer) valueProvider.getDefault(this.storeKey,
				rawDefaultValue)).intValue());
		// == binds tighter than ^, so invert flips the comparison result. With mask 0b0110, value
		// 0b0100 and stored 0b1101, both sides are 0b0100, so the result is true unless inverted.
		// A mask of 0 always matches.
		return (storedFlags & mask) == (value & mask) ^ invert;
	}

	public final boolean setFlag(SharedPreferences prefs, ValueProvider valueProvider, int value,
			boolean defaultValue, boolean flag) {
		boolean changed = false;
		// When the key is absent, the default is value or 0, and the provider may replace it. The
		// provider must return an Integer.
		int rawDefaultValue = defaultValue ? value : 0;
		int oldFlags = prefs.getInt(this.storeKey, ((Integer) valueProvider.getDefault(this.storeKey,
				rawDefaultValue)).intValue());
		int newFlags = oldFlags;
		// Example: mask 0b0110, value 0b0100, flag true, invert false. Old 0b1101 clears to 0b1001
		// and ORs back 0b0100, giving 0b1101 again, so nothing is written. With flag false the
		// result is 0b1001, and that is stored.
		newFlags &= ~mask;
		// Only the masked bits are rewritten. When nothing changes, no write happens and false is
		// returned.
		newFlags |= (invert ^ flag ? value & mask : 0);
		if (newFlags != oldFlags) {
			// apply writes in the background but updates the in-memory preferences now, so a
			// following read sees the new bits.
			prefs.edit().putInt(this.storeKey, newFlags).apply();
			changed = true;
		}
		return changed;
	}
}
