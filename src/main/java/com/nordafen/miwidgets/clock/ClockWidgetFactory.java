/*
 * Supplies the clock widget list with a preview and a settings screen. createPreview wraps a
 * ClockWidget for the stored widget id, named after the lifecycle, in a ClockWidgetPreview with
 * the stored style and flags. createSettingsFragment hands back a ClockSettingsFragment.
 */
package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.view.ViewGroup;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetPreview;
import com.nordafen.miwidgets.widgets.WidgetPreviewFactory;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

final public class ClockWidgetFactory extends WidgetPreviewFactory
{
    public ClockWidgetFactory(final int widgetId, final int styleId,
            final int previewFlags, final ClockPreviewManager previewManager)
    {
        super(Widget.WidgetType.CLOCK, widgetId, styleId, previewFlags, previewManager);
    }
    
    @Override
    final public WidgetPreview
    createPreview(final Context context, final ViewGroup container)
    {
        return new ClockWidgetPreview(new ClockWidget(context, widgetId, lifecycle.name),
                container, styleId, previewFlags);
    }
    
    @Override
    final public WidgetSettingsFragment
    createSettingsFragment(final BaseActivity activity)
    {
        final ClockSettingsFragment fragment;
        
        // Looks for an existing fragment tagged with the class's canonical name so that a fragment
        // restored by the manager is reused, not duplicated. Any other fragment type under that
        // tag would fail this cast.
        if ((fragment = (ClockSettingsFragment)activity.getSupportFragmentManager()
                .findFragmentByTag(ClockSettingsFragment.class.getCanonicalName())) != null)
        {
            return fragment;
        }
        
        // Only reached when no tagged fragment exists; the new instance is not yet attached to the
        // activity.
        return new ClockSettingsFragment();
    }

}
