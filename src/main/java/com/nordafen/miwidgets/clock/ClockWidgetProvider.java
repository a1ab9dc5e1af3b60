/*
 * Renders home-screen clock widgets and keeps them updated. buildRemoteViews turns a ClockWidget's
 * settings and a date into RemoteViews, returning either the style's layout directly or a bitmap
 * snapshot of it. updateWidget adds the click action and pushes the result for one id, and the
 * bulk paths fan out over every component that the static host reports. A per-minute alarm aimed
 * at ClockService, and the service's start and stop, follow whether any widget exists.
 */
package com.nordafen.miwidgets.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetConfig;
import com.nordafen.util.FormatUtils;
import com.nordafen.util.MiscUtils;
import com.nordafen.util.Tags.Tag;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ClockWidgetProvider extends Widget
{
    private static final Tag        logger                  = new Tag(
            "ClockWidget");
    
    public interface
    ClockHost
    {
        public void
        init(final Context context);
        
        public ComponentName[]
        getComponentNames();
        
        public int[]
        getAllStyleIds();
        
        Map<Integer, WidgetParams> getStyleParams();
    }
    
    /**
     * Must be assigned before any static method runs. Without it, buildRemoteViews returns null
     * through its catch and the id, update and alarm paths throw.
     */
    public  static ClockHost   host;
    
    private static String[][] fontPaths = {
        {
            "/system/fonts/LG_Number_Roboto_Thin.ttf",
            "/system/fonts/AndroidClock.ttf",
        },
        {
        },
        {
        },
        {
        },
    };
    
    private static Typeface[] typefaces     = new Typeface[fontPaths.length];
    
    /**
     * Returns null when the chosen style has no layout for its variant or when rendering throws. A
     * negative styleId selects the saved style and makes every feature and flag check run with
     * explicitStyle false.
     */
    public static RemoteViews
	buildRemoteViews(final Context context, final ClockWidget settings, final Date date,
	        final boolean forPreview, int styleId)
	{
    	RemoteViews ret = null;
    	
    	try
    	{
		    boolean explicitStyle = true;
		    
		    if (styleId < 0)
		    {
		    	styleId       = settings.getStyleId();
		    	explicitStyle = false;
		    }
		    
            host.init(context);
            
            final WidgetParams params        = settings.getStyle(styleId);
		    // Icon style implies digital, so layoutIds[1] wins over [2], which wins over the
		    // default [0]. For example, a style with feature 1 but not feature 2 uses
		    // layoutIds[2].
		    final boolean      iconStyle     = settings.hasFeature(params, 2, explicitStyle);
		    final boolean      digitalStyle  = iconStyle || settings.hasFeature(params, 1, explicitStyle);
		    final int          layoutId      = iconStyle  ? params.layoutIds[1]
		                                     : digitalStyle? params.layoutIds[2]
		                                     : /*default*/   params.layoutIds[0];
		    
		    // A zero id means the style has no layout for this variant, so nothing is rendered.
		    if (layoutId == 0)
		    {
		        ret = null;
		    }
		    else
		    {
		        final WidgetState state = new WidgetState(
		                new RemoteViews(context.getPackageName(), layoutId));
		        
		        state.applyScale(context, settings.getScale());
		        
		        params.renderer.drawPreview(context, settings, params, explicitStyle, state, date);
		        
		        
		        // Previews and styles with feature 4096 return the live RemoteViews. Otherwise the
		        // layout may be flattened to a bitmap below.
		        if (forPreview || settings.hasFeature(params, 4096, explicitStyle))
		        {
		            ret = state.remoteViews;
		        }
		        else
		        {
			        state.ensureContainer(context);
			        
			        final ViewGroup container = state.container;
			        
			        // Zero-size UNSPECIFIED specs let the container take its natural size, which
			        // is then compared with the space the widget has.
			        final int minWidthSpec  = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			        final int minHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
			        // The container is measured again only when the specs change. A new
			        // measurement clears drawn so the layout pass below uses the new size.
			        if (! state.sized || minWidthSpec  != state.widthSpec 
			                                 || minHeightSpec != state.heightSpec)
			        {
			            state.sized = true;
			            state.drawn = false;
				        state.widthSpec  = minWidthSpec;
				        state.heightSpec = minHeightSpec;
			            container.measure(minWidthSpec, minHeightSpec);
			        }
		
			        final View     viewToDraw  = container;
			        final int      minWidthP   = container.getMeasuredWidth();
			        final int      minHeightP  = container.getMeasuredHeight();
			        // Available space is the smaller of each dimension's min and max, converted to
			        // pixels. If dpToPx scales by 2, a 110 dp by 40 dp widget gives 220 by 80 px.
			        final int      maxWidthP   = Math.round(MiscUtils.dpToPx(
			                Math.min(settings.getMaxWidth(), settings.getMinWidth())));
			        final int      maxHeightP  = Math.round(MiscUtils.dpToPx(
			                Math.min(settings.getMinHeight(), settings.getMaxHeight())));
			        final Bitmap   bitmap;
			        final RemoteViews bitmapViews;
			        // True when the natural size exceeds the space in either direction; a 240 by
			        // 70 layout in 220 by 80 gives true because 220 < 240.
			        final boolean larger  = maxWidthP < minWidthP || maxHeightP < minHeightP;
			
			        // Oversized content, or a style with flag 2097152, is drawn into a bitmap and
			        // shown through the asImage view of the clock_widget layout.
			        if (larger || settings.hasFlag(params, 2097152, explicitStyle))
			        {
			            // The container is laid out once per measurement, since a new measurement
			            // clears drawn.
			            if (! state.drawn)
			            {
			                state.drawn = true;
			                container.layout(0, 0,
			                        container.getMeasuredWidth(), container.getMeasuredHeight());
				        }
				        
				        viewToDraw.setDrawingCacheEnabled(true);
				        viewToDraw.buildDrawingCache(true);
				        Bitmap draw = viewToDraw.getDrawingCache(true);
				        
				        if (draw == null)
				        {
				            // With no drawing cache, the view is drawn into a new ARGB_8888 bitmap
				            // of its laid-out size. A zero width or height makes createBitmap
				            // throw, and the catch then returns null because ret is still unset.
				            draw = Bitmap.createBitmap(viewToDraw.getWidth(),
				                    viewToDraw.getHeight(),
					                Bitmap.Config.ARGB_8888);
					            
					            final Canvas canvas = new Canvas(draw);
					            viewToDraw.draw(canvas);
					        }
					        else
					        {
				                // The cache bitmap belongs to the view and is discarded when the
				                // cache is disabled below, so a copy is kept.
				                draw = Bitmap.createBitmap(draw);
				        }
				        
				        bitmap = draw;
				        
				        viewToDraw.setDrawingCacheEnabled(false);
				
				        bitmapViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
				        
				        ret = bitmapViews;
				        
				        if (bitmap != null)
				        bitmapViews.setImageViewBitmap(R.id.asImage, bitmap);
				        
				        StringBuilder message = new StringBuilder();
		
				        message.append("getRemoteViews(): Rendering to bitmap - ").append(larger)
				        .append(" -> available: ")
				        .append(maxWidthP).append(", ").append(maxHeightP)
				        .append(", current: ").append(minWidthP)
				        .append(", ").append(minHeightP);
		            }
		            else
		            {
		                ret = state.remoteViews;
		            }
		        }
	        
				// Styles with flag 1048576 keep whatever background their layout sets. Others get
				// the resolved colour when feature 4 is set, or transparent.
				if (! settings.hasFlag(params, 1048576, explicitStyle))
	        {
		        if (settings.hasFeature(params, 4, explicitStyle))
	            {
	                final int bgColor = settings.getResolvedColor(context, 0, params, false);
	                // Opacity is scaled to 0 to 255 and replaces the colour's own alpha; an
	                // opacity of 0.5 gives round(127.5) = 128.
	                final int bgAlpha = Math.round(settings.getBackgroundOpacity() * 255);
	                
	                ret.setInt(R.id.frame, "setBackgroundColor",
	                        Color.argb(bgAlpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
	            }
	            else
	            {
	                ret.setInt(R.id.frame, "setBackgroundColor", Color.TRANSPARENT);
			}
		}
        }
        }
        catch (Throwable exc) {
            // A failure keeps whatever views were already built
            Log.w("ClockWidget", "Building the widget views failed", exc);
        }
        
        return ret;
    }
    
    /**
     * Redraws one widget id at the current time through the full, non-preview path of
     * updateWidget.
     */
    public static void
    updateWidgetById(final Context context, final int appWidgetId)
    {
		final AppWidgetManager   appWidgetManager = AppWidgetManager.getInstance(context);
        
		updateWidget(context, appWidgetManager, appWidgetId, new Date());
    }
    
 // ================================================================================================
    
    private static void
    updateAllWidgets(final Context context, final AppWidgetManager appWidgetManager)
    {
    	// Each host component is queried separately, and components with no placed widgets are
    	// skipped.
    	final ComponentName[] components = host.getComponentNames();
    
    	for (final ComponentName component : components)
    {
	    final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
    
    	    if (appWidgetIds.length > 0)
    	    {
    		    updateWidgets(context, appWidgetManager, appWidgetIds);
    	    }
    	}
    }
    
    private static void
    updateWidget(final Context context, final AppWidgetManager appWidgetManager,
    			  final int appWidgetId, final Date date)
    {
        new StringBuilder("updateWidget(").append(appWidgetId).append("): ").append(date.toString());
		
		// Settings load with an empty name. Style -1 with forPreview false selects the saved style
		// and allows bitmap rendering.
		final ClockWidget    settings  = new ClockWidget(context, appWidgetId, "");
		final RemoteViews widgetView   = buildRemoteViews(context, settings, date, false, -1);
		
        if (widgetView != null)
        {
            final Intent clickIntent;
            
            if (settings.isOnClick())
            {
                // ACTION_SHOW_ALARMS exists from API 19, so older releases fall back to
                // ACTION_SET_ALARM.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                clickIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                else
                clickIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
                
                // NEW_TASK is required because the activity is launched from outside an activity
                // context.
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Using the widget id as the request code gives each widget its own PendingIntent.
                // FLAG_CANCEL_CURRENT replaces any earlier one for that id.
                widgetView.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, appWidgetId, clickIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
            }
            else
            {
                clickIntent = new Intent("MiWidgets.Null");
                // Widgets with clicks off all share one broadcast PendingIntent under the fixed
                // request code 1218.
                widgetView.setOnClickPendingIntent(R.id.root, PendingIntent.getBroadcast(context, 1218, clickIntent,
                                                           PendingIntent.FLAG_CANCEL_CURRENT));
            }
         
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
		else
		{
	        // When no views were built, nothing is pushed and the widget keeps what it last
	        // showed.
	        new StringBuilder("updateWidget(").append(appWidgetId).append("): ").append(date.toString())
	                .append(" - no RemoteViews");
		}
	}
    
    private static void
    updateWidgets(final Context context, final AppWidgetManager appWidgetManager,
    			  final int[] appWidgetIds)
	{
	    // One Date is shared so that every widget in the batch renders the same moment.
	    final Date date = new Date();
	    
		for (final int appWidgetId : appWidgetIds)
	    {
			updateWidget(context, appWidgetManager, appWidgetId, date);
	    }
	}
	
	/**
	 * true starts ClockService; false stops it and also cancels the per-minute timer alarm.
	 */
	private static void
    updateService(final Context context, final boolean enabled)
    {
        if (enabled)
        {
            startClockService(context);
        }
        else
        {
            stopClockService(context);
            
            cancelAlarm(context);
        }
    }
	
	public static int[]
	getWidgetIds(final Context context)
	{
		// Concatenates the ids of every host component in two passes, first fetching and counting,
		// then copying. For example, components holding [3, 7] and [12] give count 3 and the
		// result [3, 7, 12].
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		final ComponentName[] components = host.getComponentNames();
		final int[][]         componentIds = new int[components.length][];
		int                   count   = 0;
		int                   k       = 0;
		
		for (final ComponentName component : components)
		{
			componentIds[k] = appWidgetManager.getAppWidgetIds(component);
			count  += componentIds[k].length;
			
			++ k;
		}
		
		final int[] allIds    = new int[count];
		int         offset    = 0;
		
		for (k = 0; k < componentIds.length; ++ k)
		{
			System.arraycopy(componentIds[k], 0, allIds, offset, componentIds[k].length);
			offset += componentIds[k].length;
		}
		
		return allIds;
	}
	
    // ================================================================================================
	
	public static void
	refreshAllWidgets(final Context context)
	{
		final AppWidgetManager appWidgetManager  = AppWidgetManager.getInstance(context);
	    
		updateAllWidgets(context, appWidgetManager);
	}
	
    public static void
    rescheduleAlarm(final Context context)
    {
		final Calendar alarmTime = Calendar.getInstance();
		
		// Adding a minute and then zeroing seconds and milliseconds gives the start of the next
		// minute. 10:15:42.300 becomes 10:16:00.000, and exactly 10:15:00.000 also becomes
		// 10:16:00.000.
		alarmTime.setTimeInMillis(System.currentTimeMillis()
		        + TimeUnit.MINUTES.toMillis(1));
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
		
		final PendingIntent pendingIntent = createTimerIntent(context);
		
		new StringBuilder("Rescheduling ").append(FormatUtils.toStringOrNull(pendingIntent))
		        .append(" at ").append(FormatUtils.toStringOrNull(alarmTime));
	    
		scheduleAlarm(context, pendingIntent, alarmTime);
    }
    
    public static void
    scheduleRepeatingAlarm(final Context context)
	{
		// Only whether any component has a widget matters, so the first non-empty component ends
		// the search.
		boolean haveWidgets = false;
		
    	{
    		final AppWidgetManager   appWidgetManager = AppWidgetManager.getInstance(context);
    		final ComponentName[]    components       = host.getComponentNames();
    	    
    		for (final ComponentName component : components)
    		{
    		    if (appWidgetManager.getAppWidgetIds(component).length > 0)
    		    {
    		        haveWidgets = true;
    		        break;
    		    }
    		}
    	}
    	
		if (haveWidgets)
		{
			final Calendar alarmTime = Calendar.getInstance();
			
			alarmTime.setTimeInMillis(System.currentTimeMillis()
					+ TimeUnit.MINUTES.toMillis(1));
			alarmTime.set(Calendar.SECOND, 0);
			alarmTime.set(Calendar.MILLISECOND, 0);
			
			final PendingIntent pendingIntent = createTimerIntent(context);
			
			new StringBuilder("Scheduling ").append(FormatUtils.toStringOrNull(pendingIntent))
			        .append(" at ").append(FormatUtils.toStringOrNull(alarmTime));
		    
		    scheduleAlarm(context, pendingIntent, alarmTime);
		    
		    // The same PendingIntent then repeats every minute from the next whole minute. RTC
		    // alarms do not wake a sleeping device, so a tick due during sleep is delivered at the
		    // next wake-up.
		    final long interval = TimeUnit.MINUTES.toMillis(1);
		    
		    new StringBuilder("scheduleRepeatingTimer(").append(FormatUtils.toStringOrNull(pendingIntent))
		            .append("): ").append(FormatUtils.toStringOrNull(alarmTime.getTime()));
		    
		    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
		            .setRepeating(AlarmManager.RTC, alarmTime.getTimeInMillis(), interval, pendingIntent);
		}
		else
		{
			// With no widgets, the timer is cancelled instead of scheduled.
			cancelAlarm(context);
			
		}
	}
	    
	private static PendingIntent
    createTimerIntent(final Context context)
    {
        // Every call builds an equal intent with request code 1218, so scheduling and cancelAlarm
        // address the same PendingIntent; PendingIntent matching ignores extras and flags.
        final Intent intent = new Intent(context, ClockService.class);
        intent.setAction("com.nordafen.com.nordafen.miwidgets.clock.ACTION_TIMER");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
		return PendingIntent.getService(context,
				1218, intent, 0);
	}
	
	private static void
	cancelAlarm(final Context context)
	{
		// Cancels any alarm set with the timer PendingIntent, whether one-shot or repeating.
		final PendingIntent pendingIntent = createTimerIntent(context);
		
		new StringBuilder("Canceling ").append(FormatUtils.toStringOrNull(pendingIntent));
		
		new StringBuilder("cancelRepeatingTimer(").append(FormatUtils.toStringOrNull(pendingIntent)).append(")");
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
		
		new StringBuilder("cancelTimer(").append(FormatUtils.toStringOrNull(pendingIntent)).append(")");
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
	}
	
    // ================================================================================================

	private static void
    startClockService(final Context context)
    {
        final Intent intent = new Intent(context, ClockService.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.nordafen.com.nordafen.miwidgets.clock.ACTION_START");
        context.startService(intent);
    }
    
    
    private static void
    stopClockService(final Context context)
    {
        // stopService identifies the service by its component, so the action set here does not
        // select what is stopped.
        final Intent intent = new Intent(context, ClockService.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.nordafen.com.nordafen.miwidgets.clock.ACTION_START");
        context.stopService(intent);
    }
    
    private static void
    updateServiceState(final Context context)
	{
		// Starts the service as soon as one component has a widget and stops it only when none has
		// any. Unlike updateService, it leaves the timer alarm alone.
		final AppWidgetManager   appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName[]    components       = host.getComponentNames();
	    
		for (final ComponentName component : components)
		{
		    if (appWidgetManager.getAppWidgetIds(component).length > 0)
		    {
		        startClockService(context);
		        
		        return;
		    }
		}
		
		stopClockService(context);
	}
    
    // ================================================================================================
    
    @Override
    final public WidgetConfig
    getController(final Context context, final int widgetId)
    {
        // Each call loads the settings for that id afresh, with an empty name.
        return new ClockWidget(context, widgetId, "");
    }
    
    @Override
    public void
    onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager,
            final int appWidgetId, final Bundle newOptions)
    {
        new StringBuilder("onUpdate(").append(appWidgetId).append(")");
        
        // Super handles the new options first, then the widget is redrawn at once without waiting
        // for the next tick.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        updateWidget(context, appWidgetManager, appWidgetId, new Date());
    }

    @Override
	public void onDeleted(final Context context, final int[] appWidgetIds)
	{
	    super.onDeleted(context, appWidgetIds);
	}

    /**
     * getWidgetIds covers every host component, so if another component still has widgets, the
     * service is started instead of stopped.
     */
    @Override
	public void
	onDisabled(final Context context)
	{
	    super.onDisabled(context);
	    
	    // When the last widget is removed, stop the service and the timer
	    
	    updateService(context, getWidgetIds(context).length > 0);
	}
	
    @Override
    public void
	onEnabled(final Context context)
	{
	    super.onEnabled(context);
	    
	    // When the first widget is created, start the service.
	    
	    updateService(context, true);
	}

    @Override
	public void
	onReceive(final Context context, final Intent intent)
	{
		new StringBuilder("onReceive(").append(FormatUtils.toStringOrNull(intent)).append(")");
        
		// Super runs first for every intent, including the actions handled below.
		super.onReceive(context, intent);
		
		// A null intent reaches super only.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// EXTRA_APPWIDGET_IDS limits the redraw to the given ids; without it, every widget is
			// redrawn.
			if ("com.nordafen.miwidgets.ACTION_UPDATE".equals(action))
			{
                final int[] appWidgetIds = intent.getIntArrayExtra(
				        AppWidgetManager.EXTRA_APPWIDGET_IDS);
				
				if (appWidgetIds != null)
				{
					// Refresh only the given widgets
					
                    final AppWidgetManager   appWidgetManager = AppWidgetManager.getInstance(context);
					
					updateWidgets(context, appWidgetManager, appWidgetIds);
				}
				else
				{
					// Refresh all widgets
					
					refreshAllWidgets(context);
				}
			}
			else if (Intent.ACTION_DATE_CHANGED.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action))
			{
                // Date, time and time-zone changes redraw every widget at once instead of waiting
                // for the next timer tick.
                final AppWidgetManager   appWidgetManager = AppWidgetManager.getInstance(context);
				
				updateAllWidgets(context, appWidgetManager);
			}
			else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
					|| Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
			{
				// When the phone boots or the package gets replaced, start or stop the service as needed.
				
				updateServiceState(context);
			}
		}
	}
	
    @Override
	public void
	onUpdate(final Context context, final AppWidgetManager appWidgetManager,
	         final int[] appWidgetIds)
	{
        new StringBuilder("onUpdate(").append(Arrays.toString(appWidgetIds)).append(")");
        
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        
		// Every id in the request is redrawn with one shared time, after super has handled the
		// update.
		updateWidgets(context, appWidgetManager, appWidgetIds);
    }
    
}
