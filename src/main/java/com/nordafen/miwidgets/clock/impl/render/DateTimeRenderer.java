/*
 * Base renderer that fills a clock widget's RemoteViews with time and date text. updateViews first
 * stores the date, the ClockWidget settings, the resolved 24-hour choice and the all-caps flag in
 * fields. Then, for each text view the layout declares through a WidgetParams flag, it either
 * formats, styles, colors and shows the text, or hides the view when the matching user setting is
 * off. setTextField applies the per-field typeface style span and resolved color. createBackground
 * is a helper for subclasses: it draws a filled, optionally shadowed rectangle into a new bitmap.
 */
package com.nordafen.miwidgets.clock.impl.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.clock.ClockWidget;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget.WidgetParams;
import com.nordafen.miwidgets.widgets.Widget.WidgetRenderer;
import com.nordafen.miwidgets.widgets.Widget.WidgetState;
import com.nordafen.miwidgets.widgets.WidgetConfig;

import java.util.Date;
import java.util.Locale;

/**
 * Subclasses call updateViews from their render method and may then read the fields it set.
 */
public abstract class DateTimeRenderer implements WidgetRenderer {

    /**
     * These four fields are overwritten by every updateViews call, so they hold the last rendered
     * widget's values and are only meaningful after that call.
     */
    protected ClockWidget settings;
    protected Date date;
    protected boolean is24Hour;
    protected boolean allCaps;

    /**
     * Creates a bitmap with a filled rectangle, with shadow or glow as defined in
     * {@link WidgetParams} and the user settings.
     * 
     * @param widgetParams that define shadow and color
     * @param settings user settings used to resolve the color and the shadow features
     * @param rectWidth of the rectangle
     * @param rectHeight of the rectangle
     * @param padding space above the rectangle
     * @return the bitmap, or null if it could not be created
     */
    static Bitmap createBackground(Context context, WidgetParams widgetParams,
            ClockWidget settings, boolean preview, float rectWidth, float rectHeight, float padding) {
        Bitmap bitmap = null;
        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Color index 5 of the resolved settings fills the rectangle.
            paint.setColor(settings.getResolvedColor(context, 5, widgetParams, preview));
            paint.setStyle(Paint.Style.FILL);

            // extra room around the rectangle for the shadow, and the rectangle's inset
            final int shadowSpace = Math.round(widgetParams.shadowOffset + 2 * widgetParams.shadowRadius + 1);
            // Example: shadowRadius 4 and shadowOffset 2 give shadowSpace round(2 + 8 + 1) = 11
            // and inset round(4 + 1) = 5, so the blur on the top and left and the offset blur on
            // the bottom and right stay inside the bitmap.
            final int inset = Math.round(widgetParams.shadowRadius + 1);
            // With a zero radius no shadow layer is set, whatever the features say. Feature 1
            // casts a drop shadow offset down and right, and feature 2 casts an unoffset glow;
            // feature 1 wins when both are on.
            if (widgetParams.shadowRadius > 0) {
                if (settings.hasFeature(widgetParams, 1, preview)) {
                    paint.setShadowLayer(widgetParams.shadowRadius, widgetParams.shadowOffset,
                            widgetParams.shadowOffset, widgetParams.shadowColor);
                } else if (settings.hasFeature(widgetParams, 2, preview)) {
                    paint.setShadowLayer(widgetParams.shadowRadius, 0, 0, widgetParams.shadowColor);
                }
            }
            // Continuing the example with a 280 by 2 rectangle and padding 7, the bitmap is 291 by
            // round(11 + 9) = 20 pixels, and the rectangle spans x 5 to 285 and y 12 to 14.
            final int width = Math.round(rectWidth + shadowSpace);
            final int height = Math.round(shadowSpace + (rectHeight + padding));

            // A new ARGB_8888 bitmap starts transparent, so everything outside the rectangle and
            // its shadow stays see-through.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(inset, inset + padding, inset + rectWidth,
                    inset + padding + rectHeight, paint);

        } catch (Throwable e) {
            // Any Throwable gives null, for example createBitmap rejecting a zero or negative size
            // or running out of memory.
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Writes text into one view. styleFlag indexes a text-style setting and colorFlag a color
     * setting. A negative styleFlag writes plain text, and a negative colorFlag leaves the color
     * set by the layout.
     */
    private static void setTextField(Context context, WidgetParams widgetParams,
            ClockWidget settings, RemoteViews remoteViews, boolean preview, CharSequence text,
            int viewId, int styleFlag, int colorFlag) {
        if (styleFlag >= 0) {
            int style = settings.getTextFlagValue(widgetParams, styleFlag, preview);
            SpannableString spannableString = new SpannableString(text);
            // Style 0 adds no span; any other value spans the whole text.
            if (style != 0) {
                spannableString.setSpan(new StyleSpan(style), 0, text.length(), 0);
            }
            remoteViews.setTextViewText(viewId, spannableString);
        } else {
            remoteViews.setTextViewText(viewId, text);
        }
        if (colorFlag >= 0) {
            final int color = settings.getResolvedColor(context, colorFlag, widgetParams, preview);
            remoteViews.setTextColor(viewId, color);
        }
    }

    /**
     * Casts data to Date and config to ClockWidget, so other types throw ClassCastException before
     * any view is touched.
     */
    protected final void updateViews(Context context, WidgetConfig config,
            WidgetParams widgetParams, boolean preview, WidgetState state, Object data) {
        date = (Date) data;
        settings = (ClockWidget) config;
        // In auto mode the system's 24-hour setting decides; otherwise the user's own choice is
        // used.
        if (settings.isAuto24H()) {
            is24Hour = DateFormat.is24HourFormat(context);
        } else {
            is24Hour = settings.isUse24H();
        }
        // Flag 16384 upper-cases the AM/PM, month, day, date and day-of-week text in the
        // configuration locale; the time, hour and minute text are never changed.
        allCaps = config.hasFlag(widgetParams, 16384, preview);
        // These locals copy the fields just set, so the rest of the method reads them directly.
        final ClockWidget settings = this.settings;

        final Date date = this.date;
        final boolean is24Hour = this.is24Hour;
        final boolean allCaps = this.allCaps;
        final Locale locale = context.getResources().getConfiguration().locale;
        RemoteViews remoteViews;
        // Each block below checks two levels. widgetParams.hasFlag says the layout has the view,
        // so views absent from the layout are never addressed. settings.hasFlag says the user
        // enabled it; when it is off, the view is hidden.
        if (widgetParams.hasFlag(1)) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 1, preview)) {
                final CharSequence text;
                // Flag 32768 selects zero-padded hours: at 9:05 the 12-hour pattern gives 09:05
                // instead of 9:05.
                if (settings.hasFlag(widgetParams, 32768, preview)) {
                    text = is24Hour ? DateFormat.format("kk:mm", date) : DateFormat.format(
                            "hh:mm", date);
                } else {
                    text = is24Hour ? DateFormat.format("k:mm", date) : DateFormat.format("h:mm",
                            date);
                }
                // The time text uses style index 0 and color index 1.
                setTextField(context, widgetParams, settings, remoteViews, preview, text,
                        R.id.time, 0, 1);
                remoteViews.setViewVisibility(R.id.time, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.time, View.GONE);
            }
        }

        // Hours alone, in their own view, padded by the same flag 32768, for example 09 or 9.
        if (widgetParams.hasFlag(256)) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 256, preview)) {
                final CharSequence text;
                if (settings.hasFlag(widgetParams, 32768, preview)) {
                    text = is24Hour ? DateFormat.format("kk", date) : DateFormat.format("hh", date);
                } else {
                    text = is24Hour ? DateFormat.format("k", date) : DateFormat.format("h", date);
                }
                setTextField(context, widgetParams, settings, remoteViews, preview, text,
                        R.id.timeHours, 8, 9);
                remoteViews.setViewVisibility(R.id.timeHours, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.timeHours, View.GONE);
            }
        }

        // Minutes are always two digits; both style and color use index 10.
        if (widgetParams.hasFlag(512)) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 512, preview)) {
                final CharSequence text = DateFormat.format("mm", date);
                setTextField(context, widgetParams, settings, remoteViews, preview, text,
                        R.id.timeMinutes, 10, 10);
                remoteViews.setViewVisibility(R.id.timeMinutes, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.timeMinutes, View.GONE);
            }
        }

        // AM/PM marker, flag 8. When flag 8192 is set, this block never changes the view's
        // visibility, and in 12-hour mode it writes no text. Without 8192 the marker is hidden in
        // 24-hour mode or when the setting is off.
        if (widgetParams.hasFlag(8)) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 8, preview)) {
                if (is24Hour) {
                    if (!settings.hasFlag(widgetParams, 8192, preview)) {
                        remoteViews.setViewVisibility(R.id.ampm, View.GONE);
                    }
                } else {
                    if (settings.hasFlag(widgetParams, 8192, preview)) {
                        if (date.getHours() > 13) {
                            // nothing to show
                        }
                    } else {
                        // Pattern a yields the locale's AM or PM marker.
                        CharSequence text = DateFormat.format("a", date);
                        setTextField(context, widgetParams, settings, remoteViews, preview,
                                (allCaps ? text.toString().toUpperCase(locale) : text),
                                R.id.ampm, 6, 4);
                        remoteViews.setViewVisibility(R.id.ampm, View.VISIBLE);
                    }
                }
            } else {
                if (!settings.hasFlag(widgetParams, 8192, preview)) {
                    remoteViews.setViewVisibility(R.id.ampm, View.GONE);
                }
            }
        }

        // Flag 524288 picks the abbreviated month, for example Jan, over the full name, January.
        if (widgetParams.hasFlag(2048)) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 2048, preview)) {
                final CharSequence text;
                if (settings.hasFlag(widgetParams, 524288, preview)) {
                    text = DateFormat.format("MMM", date);
                } else {
                    text = DateFormat.format("MMMM", date);
                }
                setTextField(context, widgetParams, settings, remoteViews, preview,
                        (allCaps ? text.toString().toUpperCase(locale) : text),
                        R.id.month, 14, 12);
                remoteViews.setViewVisibility(R.id.month, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.month, View.GONE);
            }
        }

        if (widgetParams.hasFlag(1024)) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 1024, preview)) {
                // Day of month without padding, for example 5.
                final CharSequence text = DateFormat.format("d", date);
                setTextField(context, widgetParams, settings, remoteViews, preview,
                        (allCaps ? text.toString().toUpperCase(locale) : text),
                        R.id.day, 12, 11);
                remoteViews.setViewVisibility(R.id.day, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.day, View.GONE);
            }
        }

        // Flag 4 means the layout has its own day-of-week view. Without it, getDateFormat is asked
        // to include the day.
        final boolean hasDayOfWeekView = widgetParams
                .hasFlag(4);
        /* date */
        if (widgetParams.hasFlag(2)) {
            remoteViews = state.remoteViews;
            final boolean includeDay = !hasDayOfWeekView;
            if (settings.hasFlag(widgetParams, 2, preview)) {
                // The date pattern comes from the settings for this locale. Flag 65536 and
                // includeDay are passed through for getDateFormat to interpret.
                final String datePattern = settings.getDateFormat(locale, settings.hasFlag(
                        widgetParams, 65536, preview), includeDay);
                final CharSequence text = DateFormat.format(datePattern, date);
                // The date text uses index 2 for both style and color.
                setTextField(context, widgetParams, settings, remoteViews, preview,
                        (allCaps ? text.toString().toUpperCase(locale) : text),
                        R.id.date, 2, 2);
                remoteViews.setViewVisibility(R.id.date, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.date, View.GONE);
            }
        }

        if (hasDayOfWeekView) {
            remoteViews = state.remoteViews;
            if (settings.hasFlag(widgetParams, 4, preview)) {
                final CharSequence text;
                // Flag 131072 selects the short weekday, for example Mon, over Monday.
                if (settings.hasFlag(widgetParams, 131072,
                        preview)) {
                    text = DateFormat.format("EEE", date);
                } else {
                    text = DateFormat.format("EEEE", date);
                }
                setTextField(context, widgetParams, settings, remoteViews, preview,
                        (allCaps ? text.toString().toUpperCase(locale) : text),
                        R.id.dayOfWeek, 4, 3);
                remoteViews.setViewVisibility(R.id.dayOfWeek, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.dayOfWeek, View.GONE);
            }
        }
    }
}
