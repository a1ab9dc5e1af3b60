package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.view.ViewGroup;

import com.nordafen.miwidgets.BaseActivity;

import java.util.Collection;

/**
 * Describes one grid item. Its widget id and style id give its adapter id as
 * widgetId * 1000 + styleId + 1, and lifecycle is where each created preview registers while bound.
 */
public abstract class WidgetPreviewFactory {
    public final Widget.WidgetType widgetType;
    public final int widgetId;
    public final int styleId;
    public final int previewFlags;
    public final PreviewLifecycle lifecycle;

    public WidgetPreviewFactory(Widget.WidgetType widgetType, int widgetId, int styleId, int previewFlags,
                                PreviewLifecycle lifecycle) {
        this.widgetType = widgetType;
        this.widgetId = widgetId;
        this.styleId = styleId;
        this.previewFlags = previewFlags;
        this.lifecycle = lifecycle;
    }

    public abstract WidgetPreview createPreview
            (Context context, ViewGroup container);

    public abstract WidgetSettingsFragment createSettingsFragment(BaseActivity host);

    public interface WidgetsLoadedListener {
        void onLoaded(Context context, Collection<WidgetPreviewFactory> widgets);
    }
}
