/*
 * Preference that stores a float between minValue and maxValue and edits it with a SeekBar. The
 * range, optional per-step summaries and an optional ValueMapper come from styled attributes or
 * from the programmatic constructor. The stored float goes through getNormalizedValue, a fraction
 * from mapper.map or a linear formula, into seek bar progress. User drags come back through
 * setNormalizedValue and the clamping override a(float). Once setPreferenceStore supplies the
 * store, changes to this preference's own key resync the bar and the summary.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.l;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordafen.miwidgets.R;
import com.nordafen.util.log.Logger;

public class SliderPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
    
    private static final Logger log = new Logger("SliderPreference");
    
    private float minValue;
    private float maxValue;
    
    private CharSequence[] summaries;
    
    private PreferenceDecorator delegate;
    private ValueMapper mapper;
    private PreferenceStore settings;
    
    private TextView summaryView;
    private SeekBar seekBar;
    private float defaultValue;
    
    /**
     * Without these attributes the range is 0 to 1 and there are no summaries and no mapper. A
     * mapper class that cannot be loaded, instantiated or cast is only logged and leaves mapper
     * null, so the linear formula is used.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference, defStyleAttr, defStyleRes);
        try {
            
            summaries = a.getTextArray(R.styleable.SliderPreference_summaries);
            minValue = a.getFloat(R.styleable.SliderPreference_minValue, 0f);
            maxValue = a.getFloat(R.styleable.SliderPreference_maxValue, 1f);
            
            String mapperClassName = a.getString(R.styleable.SliderPreference_mapperClass);
            if (mapperClassName != null) {
                try {
                    // The named class needs an accessible no-argument constructor and must
                    // implement ValueMapper.
                    mapper = (ValueMapper) Class.forName(mapperClassName).newInstance();
                    log.debug("Got a mapper: " + mapper + ", of class: " + mapperClassName);
                    
                } catch (Exception e) {
                    log.warn("Cannot instantiate mapper of class: " + mapperClassName + ", reason: " + e);
                }
            }
            
        } finally {
            a.recycle();
        }
        
        delegate = new PreferenceDecorator(context, attrs, defStyleAttr, defStyleRes);
    }
    
    public SliderPreference(Context context) {
        // Every constructor wraps the context in the material preference theme overlay before
        // passing it up, while initAttributes reads attributes from the unwrapped context.
        super(new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay_v14_Material));
        initAttributes(context, null, 0, 0);
    }
    
    public SliderPreference(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay_v14_Material), attrs);
        initAttributes(context, attrs, 0, 0);
    }
    
    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay_v14_Material), attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }
    
    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay_v14_Material), attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * summaries is a text-array resource id, where 0 means no per-step summaries.
     */
    public SliderPreference(Context context, boolean useDefaults, float minValue, float maxValue, ValueMapper mapper, int summaries) {
        super(new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay_v14_Material), null);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.mapper = mapper;
        if (summaries != 0) {
            this.summaries = context.getResources().getTextArray(summaries);
        } else {
            this.summaries = null;
        }
        
        delegate = new PreferenceDecorator(context, useDefaults);
    }
    
    /**
     * Before the view is bound there is no seek bar and only the summary step runs. Progress is
     * truncated: a fraction of 0.47 with max 20 gives 9.4, which becomes 9.
     */
    private void syncSeekBar() {
        if (seekBar != null) {
            log.debug("updateSeekBar(" + C() + "): " + getNormalizedValue());
            seekBar.setProgress((int) (getNormalizedValue() * seekBar.getMax()));
        }
        updateSummary();
    }
    
    private void updateSummary() {
        if (summaryView != null) {
            CharSequence summary = n();
            if (!TextUtils.isEmpty(summary)) {
                summaryView.setText(summary);
                summaryView.setVisibility(View.VISIBLE);
            } else {
                summaryView.setVisibility(View.GONE);
            }
        }
    }
    
    public float getValue() {
        // defaultValue is the one parsed from XML or passed to b(Object); it is the fallback when
        // nothing is stored.
        float result = b(defaultValue);
        log.debug("getValue(" + C() + "): default: " + defaultValue + ", result: " + result);
        return result;
    }
    
    public void setValue(float value) {
        a(value);
    }
    
    /**
     * Linear example: with range 10 to 30, a value of 25 gives (25 - 10) / 20 = 0.75. The linear
     * formula needs minValue and maxValue to differ.
     */
    public float getNormalizedValue() {
        if (mapper != null) {
            float value = getValue();
            log.debug("getNormalizedValue(" + C() + "): " + value + " -> " + mapper.map(minValue, maxValue, value)
                    + " - " + minValue + " -> " + maxValue + " - " + seekBar.getMax());
            return mapper.map(minValue, maxValue, getValue());
        } else {
            log.debug("getNormalizedValue(" + C() + "): " + ((getValue() - minValue) / (maxValue - minValue))
                    + " - " + minValue + " -> " + maxValue + " - " + seekBar.getMax());
            return (getValue() - minValue) / (maxValue - minValue);
        }
    }
    
    /**
     * The inverse of getNormalizedValue: 0.75 with range 10 to 30 gives 10 + 0.75 * 20 = 25.
     * setValue then clamps the result through a(float).
     */
    public void setNormalizedValue(float normalizedValue) {
        if (mapper != null) {
            log.debug("setNormalizedValue(" + C() + "): " + normalizedValue + " -> "
                    + mapper.unmap(minValue, maxValue, normalizedValue) + " - " + minValue + " -> " + maxValue + " - " + seekBar.getMax());
            setValue(mapper.unmap(minValue, maxValue, normalizedValue));
        } else {
            log.debug("setNormalizedValue(" + C() + "): " + (minValue + normalizedValue * (maxValue - minValue))
                    + " - " + minValue + " -> " + maxValue + " - " + seekBar.getMax());
            setValue(minValue + normalizedValue * (maxValue - minValue));
        }
    }
    
    /**
     * map turns a value in the range into the fraction used for seek progress and for choosing a
     * summary; unmap turns a fraction chosen by the user back into a value.
     */
    public static interface ValueMapper {
        
        public float map(float minValue, float maxValue, float value);
        
        public float unmap(float minValue, float maxValue, float value);
        
    }
    
    @Override
    protected boolean a(float value) {
        return super.a(Math.max(minValue, Math.min(value, maxValue)));
    }
    
    @Override
    protected float b(float defaultValue) {
        // When G() is false the caller's default is returned without a read. Otherwise J() is read
        // under key C(), falling back to the store's default for that key, with defaultValue as
        // the store's own fallback. settings must already be set by setPreferenceStore, because
        // this branch dereferences it.
        if (!G()) {
            return defaultValue;
        } else {
            float result = J().getFloat(C(), (Float) settings.getDefaultValue(C(), defaultValue));
            log.debug("getPersistedFloat(" + C() + "): hard default: " + defaultValue + ", app default: " + settings.getDefaultValue(C(), defaultValue)
                    + ", result: " + result);
            return result;
        }
    }
    
    @Override
    public void a(l view) {
        super.a(view);
        summaryView = (TextView) view.a(android.R.id.summary);
        seekBar = (SeekBar) view.a(R.id.sliderPreferenceSeekbar);
        SeekBars.bind(view, seekBar, 1);
        
        // One step per summary: 5 summaries give max 4 and progress 0 to 4. Without summaries
        // there are 20 steps of 0.05 each.
        if (summaries != null) {
            seekBar.setMax(summaries.length - 1);
        } else {
            seekBar.setMax(20);
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back; the setProgress call in syncSeekBar reports fromUser
                // as false, so it does not write the value again.
                if (fromUser) {
                    setNormalizedValue((float) progress / seekBar.getMax());
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Once the views are found, the bar and summary show the stored value, and the decorator
        // runs last on the fully bound view.
        syncSeekBar();
        delegate.decorate(this, view);
    }
    
    @Override
    public void b(Object defaultValue) {
        super.b(defaultValue);
        // Keeps its own copy of the default for getValue; the argument must be a Float.
        this.defaultValue = (Float) defaultValue;
    }
    
    @Override
    protected Object a(TypedArray a, int index) {
        // A missing default attribute reads as 0, which then becomes getValue's fallback.
        defaultValue = a.getFloat(index, 0);
        return defaultValue;
    }
    
    @Override
    public CharSequence n() {
        CharSequence summary = super.n();
        if (summary == null && summaries != null && summaries.length > 0) {
            float value = getValue();
            log.debug("getSummary(" + C() + "): value: " + value);
            
            int index = Math.max(0,
                    Math.min(
                            (mapper != null ? (int) (summaries.length * mapper.map(minValue, maxValue, value)) : (int) (summaries.length * ((value - minValue) / (maxValue - minValue)))),
                            summaries.length - 1));
            return summaries[index];
        } else {
            return summary;
        }
    }
    
    @Override
    public void g(int summaryResId) {
        super.g(summaryResId);
    }
    
    @Override
    public void a(CharSequence summary) {
        super.a(summary);
    }
    
    @Override
    public void setPreferenceStore(PreferenceStore data) {
        // settings is assigned before syncSeekBar because b(float) reads it when G() is true.
        settings = data;
        J().registerOnSharedPreferenceChangeListener(this);
        syncSeekBar();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key in the same preferences are ignored.
        if (key.equals(C())) {
            syncSeekBar();
        }
    }
    
    @Override
    protected void a(boolean restorePersistedValue, Object defaultValue) {
    }
    
}
