/*
 * Provides a multi-select list preference that stores its selection as bits of one shared int
 * under helper.storeKey, not as a string set. Entry i maps to bit i, shifted left by shift and
 * limited to helper.mask, so several preferences can share one int in separate bit ranges.
 * persistStringSet and getPersistedStringSet translate between sets and bits, and writes keep the
 * bits outside the mask. setValueProvider loads the selection and summary and registers for
 * changes; every read calls the owner, so it must be set first.
 */
package com.nordafen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.nordafen.miwidgets.R;

import java.util.HashSet;
import java.util.Set;

public class FlagsListPreference extends MultiSelectListPreference
        implements SharedPreferences.OnSharedPreferenceChangeListener, ValueProviderAware {

    /**
     * From the shift attribute; 0 if absent.
     */
    public int shift;

    private String defaultSummary;
    /**
     * Starts at -1, which the masked flags equal only if the mask keeps every bit, so the first
     * updateSummary normally rebuilds the summary.
     */
    private int lastSummaryFlags = -1;
    /**
     * The XML default set converted to bits by onGetDefaultValue; the last fallback when nothing
     * is stored.
     */
    private int defaultFlags;

    ValueProvider owner;
    public FlagsHelper helper;

    public FlagsListPreference(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public FlagsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public FlagsListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public FlagsListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.FlagsPreference, defStyleAttr, defStyleRes);
        try {
            shift = attr.getInt(R.styleable.FlagsPreference_shift, 0);
        } finally {
            attr.recycle();
        }

        helper = new FlagsHelper(context, attrs, defStyleAttr, defStyleRes);

        // The XML summary, shown when nothing is selected.
        defaultSummary = getSummary() != null ? getSummary().toString() : null;
    }

    /**
     * Example: entries {a, b, c}, set {a, c} and shift 4 give 0b101 = 5, then 5 << 4 = 80, then &
     * mask. Bits outside the mask are dropped.
     */
    private int toFlagBits(Set<String> set) {
        int bits = 0;
        if (set != null) {
            CharSequence[] entries = getEntryValues();
            for (int i = 0; i < entries.length; ++i) {
                if (set.contains(entries[i].toString()))
                    bits |= (int) Math.pow(2, i);
            }
        }
        return (bits << shift) & helper.mask;
    }

    private Set<String> toFlagSet(int val) {
        Set<String> set = new HashSet<>();
        // The reverse of toFlagBits: with mask 0b1110000, a value of 80 becomes 80 >> 4 = 5, which
        // decodes to {a, c}.
        int bits = (val & helper.mask) >> shift;
        CharSequence[] entries = getEntryValues();
        for (int i = 0; i < entries.length; ++i) {
            if ((bits & (int) Math.pow(2, i)) != 0)
                set.add(entries[i].toString());
        }
        return set;
    }

    private int currentFlags() {
        // The stored int comes first, then the owner's default, then defaultFlags; bits outside
        // this preference's mask are cleared.
        return getSharedPreferences().getInt(helper.storeKey, (Integer) owner.getDefault(helper.storeKey, defaultFlags)) & helper.mask;
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        Set<String> set = (Set<String>) super.onGetDefaultValue(a, index);
        defaultFlags = toFlagBits(set);
        return set;
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        helper.applyProBadge(holder);
    }

    @Override
    public final void setValueProvider(ValueProvider valueProvider) {
        owner = valueProvider;

        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The selection is replaced with the one decoded from the shared int.
        setValues(toFlagSet(currentFlags()));
        updateSummary();
    }

    @Override
    public final boolean persistStringSet(Set<String> set) {
        boolean result = false;
        if (shouldPersist()) {
            // An unchanged selection writes nothing, but the method still returns true.
            if (!set.equals(getPersistedStringSet(null))) {
                // Replace only the bits covered by this preference's mask
                int flags = getSharedPreferences().getInt(helper.storeKey, (Integer) owner.getDefault(helper.storeKey, defaultFlags));
                flags = (flags & ~helper.mask) | toFlagBits(set);
                getSharedPreferences().edit().putInt(helper.storeKey, flags).apply();
            }
            result = true;
        }
        return result;
    }

    @Override
    public final Set<String> getPersistedStringSet(Set<String> defaultValue) {
        if (shouldPersist()) {
            // Reads the shared int, not this preference's own key; toFlagSet applies the mask.
            return toFlagSet(getSharedPreferences().getInt(helper.storeKey, (Integer) owner.getDefault(helper.storeKey, defaultFlags)));
        }
        return defaultValue;
    }

    public final void updateSummary() {
        int newOptions = currentFlags();
        // Skipped when the masked flags are unchanged. The summary joins entry values with ", " in
        // the set's iteration order, not entry order.
        if (newOptions != lastSummaryFlags) {
            lastSummaryFlags = newOptions;

            String summary = "";
            for (String name : getValues()) {
                if (!summary.isEmpty())
                    summary += ", ";
                summary += name;
            }
            setSummary(summary.isEmpty() ? defaultSummary : summary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only when the changed key is a prefix of, or equal to, this preference's key. A
        // storeKey change is noticed only if this key begins with storeKey.
        if (getKey().startsWith(key)) {
            setValues(toFlagSet(currentFlags()));
            updateSummary();
        }
    }
}
