/*
 * Drives a set of WidgetPreview listeners through create, start, resume, pause, stop and destroy
 * callbacks that follow a host lifecycle, and passes changes of the shared "previewBackgroundType"
 * preference on to them. create() must run first: it stores the context, opens the "main"
 * preferences and registers the change listener, which destroy() later unregisters. The state
 * field records how far the lifecycle has got. addListener uses it to replay missed callbacks to a
 * late preview, and removeListener uses it to unwind a removed one.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public abstract class PreviewLifecycle {
  public final String name;
  protected Context context;
  /**
   * Kept in a field so destroy() can unregister the same instance that create() registered.
   * SharedPreferences holds its listeners weakly, so this reference also keeps the listener alive.
   */
  protected SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
  protected SharedPreferences preferences;
  /**
   * Changed only by the lifecycle methods here; addListener and removeListener read it to decide
   * which callbacks a preview is owed.
   */
  protected WidgetPreview.LifecycleState state = WidgetPreview.LifecycleState.IDLE;
  /**
   * A HashSet, so adding the same preview twice has no effect and iteration order is unspecified.
   */
  protected Set<WidgetPreview> listeners = new HashSet<>();
  /**
   * Cached copy of the stored preference. It stays 0 until create() reads it and is handed to each
   * preview in onCreate.
   */
  protected int previewBackgroundType = 0;

  public PreviewLifecycle(final String name) {
    this.name = name;
  }

  public void destroy() {
    // Precondition: create() has run, since preferences is null before that.
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    preferences = null;
    preferenceListener = null;
    // Listeners stay in the set after onDestroy, so a later create() sends them onCreate again.
    for (WidgetPreview listener : listeners)
      listener.onDestroy();
    state = WidgetPreview.LifecycleState.IDLE;
    context = null;
  }

  public void create(final Context ctx) {
    context = ctx;
    state = WidgetPreview.LifecycleState.CREATED;
    preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if ("previewBackgroundType".equals(key)) {
          // Falls back to the cached value when the key has been removed.
          previewBackgroundType = sharedPreferences.getInt("previewBackgroundType", previewBackgroundType);
          for (WidgetPreview listener : listeners)
            listener.setBackgroundType(previewBackgroundType);
        }
      }
    };
    // The listener is registered before the initial value is read, so a change made between the
    // two steps still reaches the previews.
    preferences = ctx.getSharedPreferences("main", Context.MODE_PRIVATE);
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    previewBackgroundType = preferences.getInt("previewBackgroundType", 0);
    // Previews added before create() receive their onCreate here.
    for (WidgetPreview listener : listeners)
      listener.onCreate(ctx, this, previewBackgroundType);
  }

  /**
   * Add listener and dispatch current state
   */
  public final void addListener(final WidgetPreview preview) {
    // Set.add returns false for a preview that is already present, so no callbacks are replayed
    // twice.
    if (listeners.add(preview)) { // Newly added
      // Enum compareTo follows declaration order, and each nested check adds the next callback. A
      // preview added while RESUMED gets onCreate, onStart and onResume in turn; one added while
      // IDLE gets nothing until create().
      if (state.compareTo(WidgetPreview.LifecycleState.CREATED) >= 0) {
        preview.onCreate(context, this, previewBackgroundType);
        if (state.compareTo(WidgetPreview.LifecycleState.STARTED) >= 0) {
          preview.onStart();
          if (state.compareTo(WidgetPreview.LifecycleState.RESUMED) >= 0) {
            preview.onResume();
          }
        }
      }
    }
  }

  public void resume() {
    state = WidgetPreview.LifecycleState.RESUMED;
    for (WidgetPreview listener : listeners)
      listener.onResume();
  }

  public final void removeListener(final WidgetPreview preview) {
    // Unwinds in reverse order: a preview removed while RESUMED gets onPause, onStop and
    // onDestroy; one removed while IDLE gets none.
    if (listeners.remove(preview)) { // Actually removed
      if (state.compareTo(WidgetPreview.LifecycleState.CREATED) >= 0) {
        if (state.compareTo(WidgetPreview.LifecycleState.STARTED) >= 0) {
          if (state.compareTo(WidgetPreview.LifecycleState.RESUMED) >= 0) {
            preview.onPause();
          }
          preview.onStop();
        }
        preview.onDestroy();
      }
    }
  }

  public void pause() {
    // Pausing falls back to STARTED, so a preview added now receives only onCreate and onStart.
    state = WidgetPreview.LifecycleState.STARTED;
    for (WidgetPreview listener : listeners)
      listener.onPause();
  }

  public final void removeAll() {
    // Takes the first element on each pass instead of looping over the set, because removeListener
    // changes the set and would break a live iterator.
    while (!listeners.isEmpty()) {
      removeListener(listeners.iterator().next());
    }
  }

  /**
   * Only asks each preview to redraw; the state is unchanged.
   */
  public final void dispatchCreateView() {
    for (WidgetPreview listener : listeners)
      listener.refreshPreview();
  }

  public final void start() {
    state = WidgetPreview.LifecycleState.STARTED;
    for (WidgetPreview listener : listeners)
      listener.onStart();
  }

  /**
   * Dispatch {@link WidgetPreview#onStop()} to all listeners
   */
  public final void stop() {
    // Stopping falls back to CREATED.
    state = WidgetPreview.LifecycleState.CREATED;
    for (WidgetPreview listener : listeners)
      listener.onStop();
  }
}
