package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.view.ViewGroup;

import com.nordafen.miwidgets.BaseActivity;

import java.util.Collection;

/**
 * Describes one grid item. Row and column give its adapter id as row * 1000 + column + 1, and
 * category is where each created preview registers while bound.
 */
public abstract class WidgetPreviewFactory {
    public final Widget.WidgetType provider;
    public final int row;
    public final int column;
    public final int spanCount;
    public final PreviewLifecycle category;

    public WidgetPreviewFactory(Widget.WidgetType provider, int row, int column, int spanCount,
                                PreviewLifecycle category) {
        this.provider = provider;
        this.row = row;
        this.column = column;
        this.spanCount = spanCount;
        this.category = category;
    }

    public abstract WidgetPreview createPreview
            (Context context, ViewGroup container);

    public abstract WidgetSettingsFragment createItems(BaseActivity host);

    public interface WidgetsLoadedListener {
        void onLoaded(Context context, Collection<WidgetPreviewFactory> widgets);
    }
}
