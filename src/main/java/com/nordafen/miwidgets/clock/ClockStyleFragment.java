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
                for (int styleId: ClockWidgetProvider.host.getAllWidgetIds()) {
                    // One style preview for each style id the host reports. All of them share
                    // holder, which must be a ClockPreviewManager.
                    providers.add(new ClockWidgetFactory(host.widgetId, styleId, 9, (ClockPreviewManager)holder));
                }
            }
        };
    }
}
