/*
 * Fills the time and date views through updateViews, then, when setting flag 16 is on, draws a
 * thin horizontal bar into the decoration0 image view. The bar's width, thickness and top padding
 * scale with the config's scale and come from two dimension resources. Those are read on first use
 * and cached in instance fields.
 */
package com.nordafen.miwidgets.clock.impl.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.clock.ClockWidget;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget.WidgetParams;
import com.nordafen.miwidgets.widgets.Widget.WidgetState;
import com.nordafen.miwidgets.widgets.WidgetConfig;

public final class DecorationRenderer extends DateTimeRenderer {

    /**
     * Pixel sizes are read once and cached, with -1 meaning not yet read. The renderer instance is
     * shared, so the first Context's resources fix these values.
     */
    private int dateFontSizePx = -1;
    private int separatorHeightPx = -1;

    private int getDateFontSize(Context context) {
        if (dateFontSizePx < 0) {
            dateFontSizePx = context.getResources().getDimensionPixelSize(
                    R.dimen.clockDateFontSize);
        }
        return dateFontSizePx;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawPreview(Context context, WidgetConfig settings, WidgetParams widgetParams,
            boolean preview, WidgetState state, Object data) {
        // Must run first: it sets this.settings, which is read two lines below.
        updateViews(context, settings, widgetParams, preview, state, data);
        final float scale = settings.getScale();
        final ClockWidget clockSettings = this.settings;
        RemoteViews remoteViews = state.remoteViews;

        // The bar is twenty date-font sizes wide, with half of one as padding above it. With a 14
        // px font and scale 1, the bar is 280 px wide with 7 px of space above.
        final float rectWidth = getDateFontSize(context) * scale * 20;
        if (separatorHeightPx < 0) {
            separatorHeightPx = context.getResources().getDimensionPixelSize(
                    R.dimen.clockSeparatorHeight);
        }
        // The bar's thickness is the separator dimension times the scale.
        final float rectHeight = separatorHeightPx * scale;
        final float padding = (getDateFontSize(context) * scale) / 2;
        // Flag 16 shows the bar; when it is off the image view is hidden and no bitmap is created.
        if (clockSettings.hasFlag(widgetParams, 16, preview)) {
            Bitmap bitmap = createBackground(context, widgetParams, clockSettings, preview,
                    rectWidth, rectHeight, padding);
            remoteViews.setImageViewBitmap(R.id.decoration0, bitmap);
            remoteViews.setViewVisibility(R.id.decoration0, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.decoration0, View.GONE);
        }
    }
}
