/*
 * Stores a float preference between minValue and maxValue and edits it with a seek bar, optionally
 * labelling steps with summary strings. Values are converted to a 0..1 fraction, either linearly
 * or through a ValueMapper named in XML, and seek bar progress is that fraction times the bar's
 * maximum. A drag calls setNormalizedValue, which persists a clamped float; the listener
 * registered in setValueProvider then calls syncViews to refresh the bar and summary. Every read
 * goes through getPersistedFloat, which falls back to the ValueProvider's default, so
 * setValueProvider must run before any read while persistence is on.
 */
package com.nordafen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordafen.miwidgets.R;
import com.nordafen.util.Tags.Tag;

public class SliderPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener,
		ValueProviderAware {

	private static final Tag LOG = new Tag("SliderPreference");
	private SeekBar seekBar;
	private TextView summaryView;
	private CharSequence[] summaries;
	private float minValue;
	private float maxValue;
	/**
	 * Default value parsed from XML, passed to the ValueProvider as its fallback.
	 */
	private float rawValue;
	private ValueMapper mapper;
	private ValueProvider valueProvider;
	private ProBadgeHelper badge;

	/**
	 * Perform inflation from XML and apply a class-specific base style.
	 *
	 * @param context The {@link Context} this is associated with, through
	 *                which it can access the current theme, resources,
	 *                {@link SharedPreferences}, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the
	 *                preference.
	 * @param defStyle The default style to apply to this preference. If 0, no style
	 *                 will be applied (beyond what is included in the theme). This
	 *                 may either be an attribute resource, whose value will be
	 *                 retrieved from the current theme, or an explicit style
	 *                 resource.
	 */
	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);
	}

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0, 0);
	}

	public SliderPreference(Context context) {
		super(context);
		readAttributes(context, null, 0, 0);
	}

	public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference, defStyleAttr, defStyleRes);
		try {
			summaries = sa.getTextArray(R.styleable.SliderPreference_summaries);
			minValue = sa.getFloat(R.styleable.SliderPreference_minValue, 0f);
			maxValue = sa.getFloat(R.styleable.SliderPreference_maxValue, 1f);
			String mapperClass = sa.getString(R.styleable.SliderPreference_mapperClass);
			if (mapperClass != null) {
				try {
					// The class needs an accessible no-argument constructor. Any failure leaves
					// mapper null, so conversion stays linear.
					mapper = (ValueMapper) Class.forName(mapperClass).newInstance();
				} catch (Exception e) {
					// continue
				}
			}
		} finally {
			sa.recycle();
		}
		badge = new ProBadgeHelper(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected final Object onGetDefaultValue(TypedArray a, int index) {
		rawValue = a.getFloat(index, 0f);
		return rawValue;
	}

	/**
	 * Nothing is stored or cached when the preference is attached; the value is read from shared
	 * preferences whenever it is needed.
	 */
	@Override
	protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		//NO-OP
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		badge.applyProBadge(holder);
		seekBar = (SeekBar) holder.findViewById(R.id.slider_preference_seekbar);
		if (summaries != null) {
			// With summaries the bar has one step per label, so 5 labels give max 4. Without
			// summaries it has 11 positions, 0 to 10.
			seekBar.setMax(summaries.length - 1);
		} else {
			seekBar.setMax(10);
		}
		summaryView = (TextView) holder.findViewById(android.R.id.summary);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Only user drags write. Progress set by syncViews arrives with fromUser false
					// and is not persisted again. Example: progress 3 of max 4 gives 0.75.
					setNormalizedValue((float) progress / seekBar.getMax());
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		syncViews();
	}

	@Override
	public final void setValueProvider(ValueProvider valueProvider) {
		this.valueProvider = valueProvider;
		// Registering here lets any later write to this key, from this slider or elsewhere,
		// refresh the views through onSharedPreferenceChanged.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		syncViews();
	}

	@Override
	public final void setSummary(CharSequence summary) {
		super.setSummary(summary);
	}

	private void syncViews() {
		// Both views are null until the first bind, which may come after setValueProvider.
		if (seekBar != null) {
			seekBar.setProgress((int) (getNormalizedValue() * seekBar.getMax()));
		}

		if (summaryView != null) {
			CharSequence summary = getSummary();
			if (!TextUtils.isEmpty(summary)) {
				summaryView.setText(summary);
				summaryView.setVisibility(View.VISIBLE);
			} else {
				summaryView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected final boolean persistFloat(float value) {
		// Clamps before writing: with minValue 0 and maxValue 1, a request for 1.3 stores 1.
		return super.persistFloat(Math.max(minValue, Math.min(value, maxValue)));
	}

	/**
	 * A missing key falls back to the provider's default for this key, with rawValue given as the
	 * provider's own fallback. When not persisting, the argument is returned.
	 */
	@Override
	protected final float getPersistedFloat(float defaultReturnValue) {
		// The provider must return a Float for getKey(), or the cast throws.
		return shouldPersist() ? getSharedPreferences().getFloat(getKey(), ((Float) valueProvider.getDefault(getKey(), rawValue)).floatValue()) : defaultReturnValue;
	}

	private float getNormalizedValue() {
		if (mapper != null) {
			// debug trace text, built but not emitted
			new StringBuilder("XXX getNormalizedValue(").append(getKey()).append("): ").append(getValue()).append(" -> ")
					.append(mapper.toNormalized(maxValue, getValue())).append(" - ").append(minValue).append(" -> ")
					.append(maxValue).append(" - ").append(seekBar.getMax());
			// The mapper is given maxValue but not minValue.
			return mapper.toNormalized(maxValue, getValue());
		}
		new StringBuilder("XXX getNormalizedValue(").append(getKey()).append("): ")
				.append((getValue() - minValue) / (maxValue - minValue)).append(" - ").append(minValue)
				.append(" -> ").append(maxValue).append(" - ").append(seekBar.getMax());
		// Linear case: with minValue 10 and maxValue 20, a value of 15 gives 0.5.
		return (getValue() - minValue) / (maxValue - minValue);
	}

	private float getValue() {
		// rawValue is returned as is only when persistence is off.
		return getPersistedFloat(rawValue);
	}

	@Override
	public final CharSequence getSummary() {
		CharSequence summary = super.getSummary();
		// An explicitly set summary always wins; labels are used only when none is set.
		if (summary == null) {
			if (summaries != null && summaries.length > 0) {
				float value = getValue();
				int idx = (int) ((mapper != null ? mapper.toNormalized(maxValue, value)
						: (value - minValue) / (maxValue - minValue)) * summaries.length);
				// The fraction times the label count is truncated, then clamped. With 4 labels,
				// 0.5 picks index 2, and 1.0 gives 4, which is clamped to the last index, 3.
				idx = Math.max(0, Math.min(idx, summaries.length - 1));
				summary = summaries[idx];
			}
		}
		return summary;
	}

	public final void setNormalizedValue(float normalized) {
		if (mapper != null) {
			new StringBuilder("XXX setNormalizedValue(").append(getKey()).append("): ").append(normalized).append(" -> ")
					.append(mapper.toValue(maxValue, normalized)).append(" - ").append(minValue).append(" -> ")
					.append(maxValue).append(" - ").append(seekBar.getMax());
			persistFloat(mapper.toValue(maxValue, normalized));
		} else {
			new StringBuilder("XXX setNormalizedValue(").append(getKey()).append("): ")
					.append(minValue + (maxValue - minValue) * normalized).append(" - ").append(minValue).append(" -> ")
					.append(maxValue).append(" - ").append(seekBar.getMax());
			// Inverse of the linear mapping: with minValue 10 and maxValue 20, 0.3 persists 13.
			persistFloat(minValue + (maxValue - minValue) * normalized);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Changes to other keys in the same shared preferences are ignored.
		if (key.equals(getKey())) {
			syncViews();
		}
	}

	/**
	 * Custom conversion between stored values and the 0..1 slider fraction. A value round-trips
	 * through the bar only if toValue undoes toNormalized.
	 */
	public interface ValueMapper {
		public float toNormalized(float maxValue, float value);

		public float toValue(float maxValue, float normalized);
	}
}
