package com.nordafen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

/**
 * Checkbox preference whose fallback value comes from a ValueProvider. It refreshes itself when
 * its own key changes.
 */
public class SwitchPreference extends CheckBoxPreference implements SharedPreferences.OnSharedPreferenceChangeListener,
		ValueProviderAware {

	/**
	 * XML default captured during attribute parsing. It is used as the fallback in getPersistedBoolean.
	 */
	protected boolean checked;
	ProBadgeHelper proBadge;
	private ValueProvider valueProvider;

	/**
	 * Construct a new Preference with the given style options.
	 *
	 * @param context      The Context that will style this preference
	 * @param attrs        Style attributes that differ from the default
	 * @param defStyleAttr An attribute in the current theme that contains a
	 *                     reference to a style resource that supplies default values for
	 *                     the view. Can be 0 to not look for defaults.
	 * @param defStyleRes  A resource identifier of a style resource that
	 *                     supplies default values for the view, used only if
	 *                     defStyleAttr is 0 or can not be found in the theme. Can be 0
	 *                     to not look for defaults.
	 */
	public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr, 0);
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0, 0);
	}

	public SwitchPreference(Context context) {
		super(context);
		readAttributes(context, null, 0, 0);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		proBadge = new ProBadgeHelper(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected final Object onGetDefaultValue(TypedArray a, int index) {
		checked = (Boolean) super.onGetDefaultValue(a, index);
		return checked;
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		proBadge.applyProBadge(holder);
	}

	@Override
	public final void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Refreshes from storage right away and registers for later changes.
		setChecked(getPersistedBoolean(checked));
	}

	@Override
	protected final boolean getPersistedBoolean(boolean defaultReturnValue) {
		// The provider must return a Boolean for getKey(), or the cast throws. When shouldPersist() is false the
		// argument is returned unchanged.
		return shouldPersist() ? getSharedPreferences().getBoolean(getKey(), (Boolean) valueProvider.getDefault(getKey(), checked)) :
				defaultReturnValue;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(getKey())) {
			setChecked(getPersistedBoolean(checked));
		}
	}

	/**
	 * Does nothing. State is set from setValueProvider and onSharedPreferenceChanged.
	 */
	@Override
	protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		//NO-OP
	}
}
