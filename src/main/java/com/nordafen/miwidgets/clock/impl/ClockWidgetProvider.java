/*
 * Installs, through register(), a ClockHost on the base provider's static host field that
 * describes these clock widgets: the nine component names, style IDs 1 and 2, and one WidgetParams
 * per style. The host's init builds each style's params from shared shadow dimensions plus
 * style-specific color and layout resources and stores them in a static map. A static flag makes
 * later init calls return at once. Both styles share one DecorationRenderer. register() must run
 * before the base class uses host, and init must run before getStyleParams, which until then
 * returns an empty map.
 */
package com.nordafen.miwidgets.clock.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;

import com.nordafen.miwidgets.clock.impl.render.DecorationRenderer;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget.WidgetParams;
import com.nordafen.util.MiscUtils;

import java.util.HashMap;
import java.util.Map;

public class ClockWidgetProvider extends com.nordafen.miwidgets.clock.ClockWidgetProvider {

    /**
     * One entry per widget size class, all in the same package; getComponentNames hands out this
     * exact array.
     */
    private static final ComponentName[] componentNames = new ComponentName[] {
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget2x1"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget2x2"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget3x1"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget3x2"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget3x3"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget4x1"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget4x3"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget4x2"),
            new ComponentName("com.nordafen.miwidgets.clock.simple",
                    "com.nordafen.miwidgets.clock.impl.ClockWidget4x4")
    };

    /**
     * The style IDs init builds params for; getAllStyleIds returns this same array.
     */
    private static final int[] styleIds = {1, 2};
    /** Cached widget states */
    private static Map<Integer, WidgetParams> styleCache = new HashMap<Integer, WidgetParams>();
    /**
     * Static, so the style map is built once per process, even when register() installs a new host
     * or init gets a different Context.
     */
    private static boolean initialized = false;
    /**
     * One renderer instance serves both styles, so the dimension sizes it caches are shared
     * between them.
     */
    private static DecorationRenderer decorationRenderer = new DecorationRenderer();

    /**
     * Replaces the base class's static host with a new anonymous ClockHost; calling it again keeps
     * the static cache and initialized flag.
     */
    public static void register() {
        com.nordafen.miwidgets.clock.ClockWidgetProvider.host = new ClockHost() {

            /**
             * {@inheritDoc}
             */
            @Override
            public final void init(Context context) {
                if (!initialized) {
                    Resources resources = context.getResources();
                    // Both styles use the same radius and offset;
                    // DateTimeRenderer.createBackground sizes its bitmap padding from these two
                    // values.
                    float shadowRadius = MiscUtils.getFloatResource(resources, R.dimen.shadowRadius);
                    float shadowOffset = MiscUtils.getFloatResource(resources, R.dimen.shadowOffset);
                    WidgetParams widgetParams;
                    for (int styleId : styleIds) {
                        if (styleId == 1) {
                            // Style 1 gets the dark shadow color already resolved to a color
                            // value, six dark color resource IDs left as IDs, and three dark
                            // layout IDs.
                            widgetParams = new WidgetParams(1, WidgetParams.Theme.FIRST, resources
                                    .getColor(R.color.darkShadow), shadowRadius, shadowOffset,
                                    new int[]{R.color.darkBackgroundDim, R.color.darkForeground,
                                            R.color.darkForeground, R.color.darkForeground,
                                            R.color.darkForeground, R.color.darkForeground},
                                    new int[]{R.layout.clock_widget_dark_simple,
                                            R.layout.clock_widget_dark_simple_outline,
                                            R.layout.clock_widget_dark_simple_shadow},
                                    decorationRenderer);
                        } else if (styleId == 2) {
                            // Style 2 mirrors style 1 with the light resources and Theme.SECOND.
                            widgetParams = new WidgetParams(2, WidgetParams.Theme.SECOND, resources
                                    .getColor(R.color.lightShadow), shadowRadius, shadowOffset,
                                    new int[]{R.color.lightBackgroundDim, R.color.lightForeground,
                                            R.color.lightForeground, R.color.lightForeground,
                                            R.color.lightForeground, R.color.lightForeground},
                                    new int[]{R.layout.clock_widget_light_simple,
                                            R.layout.clock_widget_light_simple_outline,
                                            R.layout.clock_widget_light_simple_shadow},
                                    decorationRenderer);
                        } else {
                            // Callers of getStyleParams must allow for null values.
                            widgetParams = null;
                        }
                        // Keyed by style ID, so after init getStyleParams().get(1) and get(2)
                        // return the two params.
                        styleCache.put(styleId, widgetParams);
                    }
                    // Set only after every style has been stored in the map.
                    initialized = true;
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final ComponentName[] getComponentNames() {
                // Returns the shared static array, not a copy.
                return componentNames;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final int[] getAllStyleIds() {
                return styleIds;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final Map<Integer, WidgetParams> getStyleParams() {
                // Returns the live static map that init fills, not a copy.
                return styleCache;
            }
        };
    }
}
