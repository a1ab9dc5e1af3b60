/*
 * Holds a font name string. FontRegistry.Font.parse turns it into a font with a type, and the
 * row's summary is drawn in that font. Reads check SharedPreferences, then the store, then the XML
 * default. Writes go to an optional FontPersister, or to persistString when there is none. The
 * summary is refreshed on bind, when the row view is bound, and whenever this key changes.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.provider.FontsContractCompat;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordafen.util.log.Logger;
import com.nordafen.fonts.FontRegistry;
import com.nordafen.fonts.FontRequest;
import com.nordafen.miwidgets.ResourceIds;
import com.nordafen.miwidgets.widgets.PreviewWidget;

public class FontPreference extends DialogPreference implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceBinding {
  private static final Logger LOG = new Logger("FontPreference");

  private String fontName;
  private PreferenceDecorator helper;
  private PreferenceStore store;
  private FontPersister persister;
  private TextView summaryView;

  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FontPreference, defStyleAttr, defStyleRes);
    try {
      String persisterClass = a.getString(ResourceIds.Styleable.FontPreference_fontPersisterClass);
      if (persisterClass != null) try {
        persister = (FontPersister) Class.forName(persisterClass).newInstance();
        LOG.info("Got a persister: " + persister + ", of class: " + persisterClass);
      } catch (Exception ex) {
        LOG.warn("Cannot instantiate persister of class: " + persisterClass + ", reason: " + ex);
      }
    } finally {
      a.recycle();
    }
    helper = new PreferenceDecorator(context, attrs, defStyleAttr, defStyleRes);
    setDialogLayoutResource(ResourceIds.Layout.pref_font_dialog);
  }

  public FontPreference(Context context) {
    super(context);
    init(context, null, 0, 0);
  }

  public FontPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0, 0);
  }

  public FontPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr, 0);
  }

  public FontPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Programmatic constructor with no XML. fontName stays null and the decorator is built from the
   * preview flag alone.
   */
  public FontPreference(Context context, boolean preview, FontPersister persister) {
    super(context, null);
    this.persister = persister;
    setDialogLayoutResource(ResourceIds.Layout.pref_font_dialog);
    this.helper = new PreferenceDecorator(context, preview);
  }

  /**
   * A null font shows the plain summary. Type Typeface.NORMAL is loaded asynchronously through
   * FontRegistry. Type 2 takes its Typeface from FontRegistry's cache. Any other type uses
   * Typeface.create with the font's name and style. Does nothing until onBindViewHolder has
   * captured the view.
   */
  private void updateSummary(final FontRegistry.Font font) {
    if (summaryView == null) return;
    if (font != null) {
      if (font.type == Typeface.NORMAL) {
        // The view's tag marks the latest request, so stale callbacks are ignored
        final FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
          @Override
          public void onTypefaceRetrieved(Typeface typeface) {
            // Only the newest request may touch the view. A later update replaces or clears the
            // tag, which silences this callback.
            if (summaryView.getTag() == this) {
              summaryView.setTag(null);
              summaryView.setError(null);
              summaryView.setText(font.getName());
              summaryView.setTypeface(typeface);
            }
          }

          @Override
          public void onTypefaceRequestFailed(int reason) {
            if (summaryView.getTag() == this) {
              summaryView.setTag(null);
              // The failure message goes on the view's error, while the font name is still shown
              // in the default typeface.
              summaryView.setError(FontRegistry.getErrorMessage(getContext(), reason, false));
              summaryView.setText(font.getName());
              summaryView.setTypeface(null);
            }
          }
        };
        // The tag is set before loading starts so the callback finds itself as the tag whenever it
        // runs.
        summaryView.setTag(callback);
        FontRegistry.load(getContext(), new FontRequest(font.name).build(), callback);
      } else if (font.type == 2) {
        // Clearing the tag also stops any pending callback from overwriting this result.
        summaryView.setTag(null);
        summaryView.setError(null);
        summaryView.setText(font.getName());
        summaryView.setTypeface((Typeface) FontRegistry.getCache().get(font.name));
      } else {
        summaryView.setTag(null);
        summaryView.setError(null);
        summaryView.setText(font.getName());
        summaryView.setTypeface(Typeface.create(font.name, font.style));
      }
    } else {
      summaryView.setTag(null);
      summaryView.setError(null);
      summaryView.setTypeface(null);
      // Uses the preference's own summary if it is non-empty, otherwise the default string
      // resource.
      CharSequence s = getSummary();
      if (s != null && s.length() > 0) summaryView.setText(s);
      else summaryView.setText(ResourceIds.Strings.def);
    }
  }

  private void refreshSummary() {
    updateSummary(FontRegistry.Font.parse(getPersistedString(fontName)));
  }

  public PreviewWidget getWidget() {
    return store != null ? store.getWidget() : null;
  }

  /**
   * notifyChanged redraws the row after either kind of save.
   */
  public void setFontName(String fontName) {
    if (persister != null) {
      persister.save(this, fontName);
    } else {
      persistString(fontName);
    }
    notifyChanged();
  }

  public void clearFont() {
    if (persister != null) {
      persister.clear(this);
    } else {
      // After removal, reads fall back to the store value and then to fontName.
      getPreferenceManager().getSharedPreferences().edit().remove(getKey()).apply();
    }
    notifyChanged();
  }

  public String getFontName() {
    return getPersistedString(fontName);
  }

  @Override
  protected String getPersistedString(String defaultReturnValue) {
    // When persistent, store.get is evaluated on every read, so it depends on bind having set
    // store.
    return isPersistent() ? getSharedPreferences().getString(getKey(), (String) store.get(getKey(), fontName)) : defaultReturnValue;
  }

  /**
   * Left empty so nothing is persisted at creation; reads fall back to the store and the XML
   * default instead.
   */
  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Keeps the XML default as the last fallback for every read.
    return (fontName = a.getString(index));
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    helper.bind(this, holder);
    // The summary view exists only after this point. Both bind and key changes redraw through it.
    summaryView = (TextView) holder.itemView.findViewById(android.R.id.summary);
    updateSummary(FontRegistry.Font.parse(getPersistedString(fontName)));
  }

  @Override
  public void bind(PreferenceStore store) {
    this.store = store;
    getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    refreshSummary();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (key.equals(getKey())) refreshSummary();
  }

  /**
   * Lets a caller redirect saving and clearing. When named in XML, the class is created with
   * Class.newInstance, so it needs an accessible no-argument constructor.
   */
  public interface FontPersister {
    void save(FontPreference source, String fontName);

    void clear(FontPreference source);
  }
}
