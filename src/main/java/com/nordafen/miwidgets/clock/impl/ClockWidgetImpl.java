/*
 * Describes the clock app widgets to the widget layer: one ComponentName per provider size, the
 * widget ids from WidgetIds, and a preview style for each id. createTimerIntent returns a new
 * anonymous WidgetSource. Its instance initializer builds the preview map once, from the context's
 * two shadow dimensions, before any getter runs.
 */
package com.nordafen.miwidgets.clock.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;

import com.nordafen.util.AppContext;
import com.nordafen.util.log.Logger;
import com.nordafen.miwidgets.clock.ClockWidget;
import com.nordafen.miwidgets.clock.WidgetIds;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.PreviewConfig;

import java.util.HashMap;
import java.util.Map;

public class ClockWidgetImpl extends ClockWidget {
  private static Logger LOG3 = new Logger("ClockWidgetImpl");

  /**
   * Every entry uses the same package and differs only in the size suffix of the provider class.
   * getComponentNames returns this static array itself, so every source and caller sees the same
   * instance. The "MiClock" test runs on a literal that lacks that word, so indexOf returns -1 and
   * the eighth entry ends in 4x2.
   */
  static private final ComponentName componentNames[] = {
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget2x1"),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget2x2"),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget3x1"),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget3x2"),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget3x3"),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget4x1"),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget4x3"),
      // The size suffix is left out when the base class name contains "MiClock"
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget" + ("com.nordafen.miwidgets.clock.impl.ClockWidget".indexOf("MiClock") > 0 ? "" : "4x2")),
      new ComponentName("com.nordafen.miwidgets.clock.simple", "com.nordafen.miwidgets.clock.impl.ClockWidget4x4"),
  };

  /**
   * Each call builds a separate source and its own previews. All previews share the shadow radius
   * and offset read here, and a repeated id in WidgetIds.ids would overwrite the earlier map
   * entry.
   */
  static public WidgetSource createTimerIntent(final Context context) {
    return new WidgetSource() {
      // Keyed by widget id. getStyles hands out this map directly rather than a copy.
      Map<Integer, PreviewConfig> widgets = new HashMap<>();
      {
        Resources r = context.getResources();
        float shadowRadius = AppContext.getDimension(r, R.dimen.shadowRadius);
        float shadowOffset = AppContext.getDimension(r, R.dimen.shadowOffset);
        for ( int id : WidgetIds.ids) {
          widgets.put(id, PreviewFactory.create(id, context, r, shadowRadius, shadowOffset));
        }
      }

      @Override
      public ComponentName[] getComponentNames() {
        return componentNames;
      }

      @Override
      public int[] getWidgetIds() {
        // Returns the shared static id array, not a copy.
        return WidgetIds.ids;
      }

      @Override
      public Map<Integer, PreviewConfig> getStyles() {
        return widgets;
      }
    };
  }

  static public void createWatchdogIntent(Context context) {
  }
}
