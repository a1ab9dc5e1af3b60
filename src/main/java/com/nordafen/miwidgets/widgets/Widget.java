/*
 * Base provider for home-screen widgets that keeps each widget's WidgetConfig in step with system
 * callbacks. Size options are written into the config when options change, and on update only for
 * widgets that are not yet configured. Deleted widgets have their config cleared, and restored
 * widgets copy config from their old ids. Subclasses supply the per-id config through
 * getController, which every callback uses. Nested types carry rendering inputs (WidgetParams,
 * WidgetRenderer) and a WidgetState that inflates RemoteViews off-screen and rescales their text.
 */
package com.nordafen.miwidgets.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nordafen.util.FormatUtils;
import com.nordafen.util.Tags.Tag;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class Widget extends AppWidgetProvider {
    private static Tag LOG = new Tag("Widget");

    /**
     * Schedules pi at time's wall-clock millis on the RTC clock, which does not wake a sleeping
     * device. From KitKat on, setExact is used because plain set may be deferred by the system to
     * batch alarms.
     */
    protected static void scheduleAlarm(final Context context, final PendingIntent pi,
                                        final Calendar time) {
        new StringBuilder("scheduleTimer(").append(FormatUtils.toStringOrNull(pi)).append("): ")
                .append(FormatUtils.formatDate(time.getTime()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setExact(AlarmManager.RTC, time.getTimeInMillis(), pi);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC, time.getTimeInMillis(), pi);
        }
    }

    /**
     * Every callback below reads and writes per-widget state only through the object this returns
     * for the id.
     */
    public abstract WidgetConfig getController(Context context, int widgetId);

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Missing option keys become -1. setSizeLimits returns the config, so commitEdits ends the
        // edit in the same chain.
        WidgetConfig controller = getController(context, appWidgetId);
        controller.setSizeLimits(
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1),
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1),
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1),
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1)
        ).commitEdits();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        new StringBuilder("onDeleted(").append(Arrays.toString(appWidgetIds)).append(")");

        // Clears each removed id's config; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            WidgetConfig controller = getController(context, appWidgetId);
            controller.clearAll();
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] appWidgetIds) {
        new StringBuilder("onRestored(").append(Arrays.toString(oldWidgetIds)).append(", ")
                .append(Arrays.toString(appWidgetIds)).append(")");

        // Old and new ids are paired by index, so both arrays are read as the same length. Each
        // new id's config is filled from the config of the id it replaces.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            WidgetConfig oldController = getController(context, oldWidgetIds[i]);
            WidgetConfig controller = getController(context, appWidgetIds[i]);
            controller.copyFrom(oldController, true);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Only widgets not yet configured get their size limits seeded here from the current
        // options. Configured ones keep what onAppWidgetOptionsChanged last stored. When no
        // options bundle comes back, nothing is written.
        for (int widgetId : appWidgetIds) {
            WidgetConfig controller = getController(context, widgetId);
            if (!controller.isConfigured()) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                if (options != null) {
                    controller.setSizeLimits(
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1),
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1),
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1),
                            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1)
                    ).commitEdits();
                }
            }
        }
    }



    public enum WidgetType {
        CLOCK,
        WEATHER
    }

    /**
     * Style inputs handed to a renderer. features, flags and textFlags are fixed by the
     * constructor whatever the arguments. Both arrays are kept as the references passed in.
     */
    public static final class WidgetParams {
        public static final class Theme {
            protected Theme() {}

            /**
             * WidgetPreview compares a style id with FIRST to choose the dark preview background;
             * any other style gets the light one.
             */
            public static final int FIRST = 1;
            public static final int SECOND = 2;
            private static final int[] values = {FIRST, SECOND};
        }

        public final int styleId;
        public final int theme;
        public final int shadowColor;
        public final float shadowRadius;
        public final float shadowOffset;
        public final int features;
        public final int flags;
        public final int textFlags;
        public final int[] colorIds;
        public final int[] layoutIds;
        public final WidgetRenderer renderer;

        public WidgetParams(int styleId,
                            int theme,
                            int shadowColor,
                            float shadowRadius,
                            float shadowOffset,
                            int[] colorIds,
                            int[] layoutIds,
                            WidgetRenderer renderer) {
            this.styleId = styleId;
            this.theme = theme;
            this.shadowColor = shadowColor;
            this.shadowRadius = shadowRadius;
            this.shadowOffset = shadowOffset;
            this.features = 0x5;
            this.flags = 0x501b;
            this.textFlags = 0x44;

            this.colorIds = colorIds;
            this.layoutIds = layoutIds;
            this.renderer = renderer;
        }

        /**
         * True when any bit of flag is set in flags, not only when all are. With 0x501b,
         * hasFlag(0x4) is false and hasFlag(0x6) is true.
         */
        public final boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }
    }

    public interface WidgetRenderer {
        void drawPreview(Context context, WidgetConfig controller, WidgetParams params,
                         boolean thumbnail, WidgetState state, Object data);
    }

    /**
     * Per-render scratch state. remoteViews are inflated lazily into an off-screen container, and
     * sized, drawn and the two measure specs track layout progress. applyScale resets all of these
     * so the next render re-inflates.
     */
    public static final class WidgetState {
        public final RemoteViews remoteViews;
        public ViewGroup container = null;
        private View content = null;

        public boolean sized = false;
        public boolean drawn = false;
        public int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        public int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        private boolean scalesApplied = false;
        private Map<Integer, Float> textSizes;
        public boolean scaled = false;

        public WidgetState(RemoteViews remoteViews) {
            this.remoteViews = remoteViews;
        }

        /**
         * Walks the tree depth-first, recording getTextSize in pixels for each TextView that has
         * an id. TextViews without an id are skipped because setTextViewTextSize addresses views
         * by id. When an id repeats, the last size found wins.
         */
        private void collectTextSizes(View view) {
            if (view instanceof TextView) {
                int viewId = view.getId();
                if (viewId != View.NO_ID) {
                    textSizes.put(viewId, ((TextView) view).getTextSize());
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectTextSizes(group.getChildAt(i));
                }
            }
        }

        /**
         * Inflates remoteViews once into a new FrameLayout that the content fills. Later calls
         * reuse container until applyScale sets it to null.
         */
        public final void ensureContainer(Context context) {
            if (container == null) {
                container = new FrameLayout(context);
                content = remoteViews.apply(context, container);
                container.addView(content, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Returns false and changes nothing when scaleFactor is -1. Otherwise the first call
         * inflates the views and captures their text sizes, and every call multiplies the stored
         * sizes, so factors compound. For example, 20px scaled by 1.5 becomes 30px, and a second
         * 1.5 call makes it 45px.
         */
        public final boolean applyScale(Context context, float scaleFactor) {
            if (scaleFactor != -1f) {
                if (!scalesApplied) {
                    ensureContainer(context);
                    if (textSizes == null) {
                        textSizes = new HashMap<>();
                    } else {
                        textSizes.clear();
                    }
                    collectTextSizes(container);
                    scalesApplied = true;
                }

                // The stored size is scaled; the previous stored size times the factor is applied.
                for (Map.Entry<Integer, Float> entry : textSizes.entrySet()) {
                    float value = entry.getValue();
                    float previous = entry.setValue(value * scaleFactor);
                    remoteViews.setTextViewTextSize(entry.getKey(), TypedValue.COMPLEX_UNIT_PX,
                            previous * scaleFactor);
                }

                // The inflated container still shows the old sizes, so it is dropped and the
                // layout flags are cleared. The next ensureContainer re-inflates remoteViews with
                // the new sizes.
                container = null;
                content = null;
                sized = false;
                drawn = false;
                return true;
            }

            return false;
        }
    }
}
