package com.nordafen.miwidgets.clock;

import android.content.Context;

import com.nordafen.miwidgets.widgets.WidgetPreviewFactory;
import com.nordafen.miwidgets.widgets.WidgetStyleFragment;

import java.util.Collection;

public final class ClockStyleFragment extends WidgetStyleFragment {
    @Override
    protected WidgetPreviewFactory.WidgetsLoadedListener createStyleProvider() {
        return new WidgetPreviewFactory.WidgetsLoadedListener() {
            @Override
            public void onLoaded(Context context, Collection<WidgetPreviewFactory> providers) {
                for (int styleId: ClockWidgetProvider.host.getAllStyleIds()) {
                    // One style preview for each style id the host reports. All of them share
                    // previewLifecycle, which must be a ClockPreviewManager.
                    providers.add(new ClockWidgetFactory(settings.widgetId, styleId, 9, (ClockPreviewManager)previewLifecycle));
                }
            }
        };
    }
}
