package com.nordafen.miwidgets.clock;

import android.content.Context;

import com.nordafen.miwidgets.widgets.WidgetPreviewFactory;

import java.util.Collection;

final public class ClockWidgetLister implements WidgetPreviewFactory.WidgetsLoadedListener
{
    public final ClockPreviewManager   previewManager;
    public final int                    previewFlags;

    public ClockWidgetLister(final ClockPreviewManager previewManager)
    {
        this.previewManager       = previewManager;
        this.previewFlags         = 4;
    }
    
    @Override
    final public void
    onLoaded(final Context context, final Collection<WidgetPreviewFactory> previews)
    {
		// Creates one factory per placed clock widget. Style -1 makes each use its saved style,
		// and previewFlags 4 is passed on to each preview.
		for (final int widgetId : ClockWidgetProvider.getWidgetIds(context))
	    {
            previews.add(new ClockWidgetFactory(widgetId, -1, previewFlags, previewManager));
        }
    }
    
}
