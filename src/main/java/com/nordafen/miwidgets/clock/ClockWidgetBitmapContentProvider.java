/*
 * Content provider that sets up its inherited bitmap-serving logic from the context, a fixed name
 * and a path.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.miwidgets.widgets.WidgetBitmapContentProvider;

public class ClockWidgetBitmapContentProvider extends WidgetBitmapContentProvider {
  @Override
  public boolean onCreate() {
    try {
      initialize(getContext(), "com.nordafen.miwidgets.clock.simple", "/bitmaps");
      return true;
    } catch (Throwable ignored) {
      // Any error during setup makes onCreate report false instead of throwing.
      return false;
    }
  }
}
