/*
 * Dialog preference that edits a text style made of integer flags and a font name, each kept under
 * its own preference key. Its summary is sample text that a SampleProvider builds from the
 * PreviewWidget supplied by the attached PreferenceStore. The summary is refreshed when the store
 * is attached and whenever either key changes. Saving and resetting go through an optional
 * StylePersister, or else write or remove the two keys directly, and a_() runs after either path.
 * The store must be attached before getTextStyle, the bold and italic checks or a direct save are
 * used.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.l;
import android.util.AttributeSet;

import com.nordafen.miwidgets.R;
import com.nordafen.miwidgets.widgets.PreviewConfig;
import com.nordafen.miwidgets.widgets.PreviewWidget;
import com.nordafen.util.log.Logger;

import java.util.ArrayList;
import java.util.Date;

public class TextStylePreference extends DialogPreference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
    
    private static final Logger log = new Logger("TextStylePreference");
    
    private String formatKey;
    private String styleKey;
    private PreferenceStore settings;
    private SampleProvider sampleProvider;
    private PreferenceDecorator delegate;
    private StylePersister persister;
    
    /**
     * Both helper classes are loaded by name and need accessible no-argument constructors. A
     * failure is only logged and leaves that helper null, which turns off previews or falls back
     * to direct writes.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextStylePreference, defStyleAttr, defStyleRes);
        try {
            String className = a.getString(R.styleable.TextStylePreference_sampleProviderClass);
            if (className != null) {
                try {
                    sampleProvider = (SampleProvider) Class.forName(className).newInstance();
                    log.debug("Got a provider: " + sampleProvider + ", of class: " + className);
                    
                } catch (Exception e) {
                    log.warn("Cannot instantiate provider of class: " + className + ", reason: " + e);
                }
            }
            
            className = a.getString(R.styleable.TextStylePreference_textStylePersisterClass);
            if (className != null) {
                try {
                    persister = (StylePersister) Class.forName(className).newInstance();
                    log.debug("Got a persister: " + persister + ", of class: " + className);
                    
                } catch (Exception e) {
                    log.warn("Cannot instantiate persister of class: " + className + ", reason: " + e);
                }
            }
            
            styleKey = a.getString(R.styleable.TextStylePreference_textStyleKey);
            formatKey = a.getString(R.styleable.TextStylePreference_textFormatKey);
            
        } finally {
            a.recycle();
        }
        
        a(R.layout.pref_text_style_dialog);
        delegate = new PreferenceDecorator(context, attrs, defStyleAttr, defStyleRes);
    }
    
    public TextStylePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }
    
    public TextStylePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }
    
    /**
     * fontKey becomes formatKey, the key under which the font name is stored.
     */
    public TextStylePreference(Context context, boolean useDefaults, String styleKey, String fontKey, SampleProvider provider, StylePersister persister) {
        super(context, null);
        this.styleKey = styleKey;
        this.formatKey = fontKey;
        this.sampleProvider = provider;
        this.persister = persister;
        a(R.layout.pref_text_style_dialog);
        delegate = new PreferenceDecorator(context, useDefaults);
    }
    
    public boolean isBoldEnabled() {
        // Tests bit 0x10000 of the store's default for styleKey, not the stored value; when the
        // store falls back to 0 the result is false.
        return (((Integer) settings.getDefaultValue(styleKey, Integer.valueOf(0))).intValue() & 0x10000) != 0;
    }
    
    public boolean isItalicEnabled() {
        // Same as isBoldEnabled, but tests bit 0x20000.
        return (((Integer) settings.getDefaultValue(styleKey, Integer.valueOf(0))).intValue() & 0x20000) != 0;
    }
    
    public PreviewWidget getPreviewWidget() {
        return settings != null ? settings.getPreviewWidget() : null;
    }
    
    public SampleProvider getSampleProvider() {
        return sampleProvider;
    }
    
    public TextStyle getTextStyle() {
        // Only bits inside mask 0xf3 are kept: a stored 0x100F7 comes back as 0xF3.
        return new TextStyle(J().getInt(styleKey, (Integer) settings.getDefaultValue(styleKey, 0))
                & 0xf3,
                J().getString(formatKey, (String) settings.getDefaultValue(formatKey, null)));
    }
    
    public void saveTextStyle(TextStyle style) {
        if (persister != null) {
            persister.persist(this, style);
        } else {
            // Keep the default's flags outside the style mask and take the masked bits from the style.
            int newFlags = ((Integer) settings.getDefaultValue(styleKey, 0)).intValue()
                    & ~0xf3
                    | style.flags
                    & 0xf3;
            // & binds tighter than |, so the value is (default & ~0xf3) | (flags & 0xf3). Example:
            // default 0x10001 and style flags 0x22 give 0x10000 | 0x22 = 0x10022.
            SharedPreferences.Editor prefs = J().edit();
            prefs.putInt(styleKey, newFlags);
            prefs.putString(formatKey, style.fontName);
            prefs.apply();
        }
        a_();
    }
    
    public void resetTextStyle() {
        if (persister != null) {
            persister.reset(this);
        } else {
            // With both keys removed, later reads fall back to the store's defaults.
            L().c().edit().remove(styleKey).remove(formatKey).apply();
        }
        a_();
    }
    
    public void updatePreview() {
        PreviewWidget preview = getPreviewWidget();
        // A missing or failed sampleProvider leaves the summary as it is.
        if (preview != null && sampleProvider != null) {
            // The current time is passed as the sample data; the result becomes the summary.
            a(sampleProvider.buildSampleText(preview, preview.getConfig(), getTextStyle(), new Date()));
        }
    }
    
    @Override
    public void a(l view) {
        super.a(view);
        delegate.decorate(this, view);
    }
    
    @Override
    public void setPreferenceStore(PreferenceStore data) {
        settings = data;
        // settings is assigned first, because updatePreview reaches it through getPreviewWidget
        // and getTextStyle.
        J().registerOnSharedPreferenceChangeListener(this);
        updatePreview();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to either half of the style refreshes the summary; other keys are ignored.
        if (key.equals(styleKey) || key.equals(formatKey)) {
            updatePreview();
        }
    }
    
    /**
     * Immutable pair of flags and font name; equality and hash cover both fields, and two null
     * font names count as equal.
     */
    public static class TextStyle {
        
        public final int flags;
        public final String fontName;
        
        public TextStyle(int flags, String fontName) {
            this.flags = flags;
            this.fontName = fontName;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TextStyle))
                return false;
            
            TextStyle textStyle = (TextStyle) o;
            
            if (flags != textStyle.flags)
                return false;
            return fontName != null ? fontName.equals(textStyle.fontName) : textStyle.fontName == null;
            
        }
        
        @Override
        public int hashCode() {
            int result = flags;
            result = 31 * result + (fontName != null ? fontName.hashCode() : 0);
            return result;
        }
        
        @Override
        public String toString() {
            return fontName + " / " + flags;
        }
        
    }
    
    /**
     * When configured, replaces the direct write and remove of the two keys in saveTextStyle and
     * resetTextStyle.
     */
    public static interface StylePersister {
        
        public void persist(TextStylePreference preference, TextStyle style);
        
        public void reset(TextStylePreference preference);
        
    }
    
    @Override
    protected Object a(TypedArray a, int index) {
        // Returns null, so no default is taken from XML for this preference.
        return null;
    }
    
    @Override
    protected void a(boolean restorePersistedValue, Object defaultValue) {}
    
    public static interface SampleProvider {
        
        public void populatePreview(PreviewWidget widget, ArrayList<String> lines, ArrayList<TextStyle[]> colorStateScheme, boolean preferElements, boolean preferStyle);
        
        public CharSequence buildSampleText(PreviewWidget preview, PreviewConfig config, TextStyle style, Object data);
    }
    
}
