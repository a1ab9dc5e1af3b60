/*
 * Registers one ClockPreviewManager for the CLOCK type in both maps: directly as that type's
 * lifecycle and, wrapped by a ClockWidgetLister, as the provider the main list asks for clock
 * previews.
 */
package com.nordafen.miwidgets.clock;

import java.util.Map;

import com.nordafen.miwidgets.WidgetsMainFragment;
import com.nordafen.miwidgets.widgets.PreviewLifecycle;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetPreviewFactory;

public final class ClockFragment extends WidgetsMainFragment {
	@Override
	public final void createWidgets(Map<Widget.WidgetType, PreviewLifecycle> widgets, Map<Widget.WidgetType, WidgetPreviewFactory.WidgetsLoadedListener> previewProviders) {
		ClockPreviewManager previewManager = new ClockPreviewManager("");
		widgets.put(Widget.WidgetType.CLOCK, previewManager);
		previewProviders.put(Widget.WidgetType.CLOCK, new ClockWidgetLister(previewManager));
	}
}
