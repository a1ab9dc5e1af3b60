/*
 * Keeps clock widget previews current while they are on screen. create builds a filter for time,
 * time-zone and once-a-minute tick broadcasts, plus a receiver that calls dispatchCreateView for
 * each one. resume registers that pair on the inherited context and pause unregisters it, so
 * previews redraw only between those two calls. create must run before resume.
 */
package com.nordafen.miwidgets.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordafen.miwidgets.widgets.PreviewLifecycle;
import com.nordafen.util.FormatUtils;
import com.nordafen.util.Tags.Tag;

final public class ClockPreviewManager extends PreviewLifecycle
{
    private static final Tag    logger          = new Tag("ClockWidgetPreviewManager");
    
    private BroadcastReceiver   timeReceiver    = null;
    private IntentFilter        timeFilter      = null;
    
    public ClockPreviewManager(String tag)
    {
        super(tag);
    }
    
    @Override
    final public void
    destroy()
    {
        super.destroy();
        
        timeReceiver    = null;
        timeFilter      = null;
    }
    
    @Override
    final public void
    create(final Context context)
    {
        super.create(context);
        
        timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // ACTION_TIME_TICK is delivered only to receivers registered in code, never through the
        // manifest, which is why it is registered here.
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        
        timeReceiver = new BroadcastReceiver()
        {
            @Override
            final public void
            onReceive(final Context context, final Intent intent)
            {
                new StringBuilder("ClockWidgetPreviewManager updating previews for ")
                        .append(FormatUtils.toStringOrNull(intent));
                
                // The intent is not inspected, so each of the three actions triggers the same full
                // redraw.
                dispatchCreateView();
            }
        };
    }
    
    @Override
    final public void
    resume()
    {
        super.resume();
        
        context.registerReceiver(timeReceiver, timeFilter);
    }
    
    @Override
    final public void
    pause()
    {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so each
        // pause must follow a resume.
        context.unregisterReceiver(timeReceiver);
        
        super.pause();
    }
}
