/*
 * Draws a clock preview by delegating to ClockWidgetProvider.buildRemoteViews with the current
 * time and forPreview set. The views come back without bitmap rendering or a click action.
 */
package com.nordafen.miwidgets.clock;

import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.widgets.WidgetPreview;

import java.util.Date;

final public class ClockWidgetPreview extends WidgetPreview
{
    public ClockWidgetPreview(final ClockWidget controller, final ViewGroup container,
            final int styleOverride, final int flags)
    {
        super(controller, container, styleOverride, flags);
    }
    
    @Override
    final public RemoteViews
    buildViews(final int widgetStyle)
    {
        // A negative widgetStyle makes buildRemoteViews use the widget's saved style.
        return ClockWidgetProvider.buildRemoteViews(context, (ClockWidget)controller, new Date(),
                        true, widgetStyle);
    }
    
}
