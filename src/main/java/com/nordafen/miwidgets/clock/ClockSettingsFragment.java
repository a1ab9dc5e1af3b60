/*
 * Hosts the clock widget's settings screen. It creates the ClockWidget config for the edited
 * widget id, places six preference pages in a tabbed pager, and builds the preview and its
 * lifecycle object. isSupportedWidget accepts an id only if the clock provider reports it.
 * persistSettings asks the provider to redraw that one widget. The inner adapter maps each tab
 * position to a page fragment and a title.
 */
package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.PreviewLifecycle;
import com.nordafen.miwidgets.widgets.WidgetConfig;
import com.nordafen.miwidgets.widgets.WidgetPreview;
import com.nordafen.miwidgets.widgets.WidgetSettingsFragment;

public class ClockSettingsFragment extends WidgetSettingsFragment {

    @Override
    protected WidgetConfig createSettings(Context context, int widgetId, String callerName) {
        return new ClockWidget(context, widgetId, callerName);
    }

    @Override
    protected void setupViews() {
        // Adapter positions 0..5 define the tab order, and getItem() and getPageTitle() must list the pages in that
        // same order. The offscreen limit of 6 covers every other page; raise it if pages are
        // added.
        pager.setAdapter(new SettingsPagerAdapter(getChildFragmentManager()));
        tabs.setupWithViewPager(pager);

        // keep every settings page alive while switching tabs
        pager.setOffscreenPageLimit(6);
    }

    @Override
    protected boolean isSupportedWidget(int appWidgetId) {
        // Linear scan over the ids the provider returns. An id missing from that list yields
        // false, and so does any id when the list is empty.
        boolean supported = false;
        for (int widgetId: ClockWidgetProvider.getWidgetIds(getActivity())) {
            if (widgetId == appWidgetId) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    @Override
    protected void persistSettings() {
        // Redraws only the widget being edited, identified by the inherited widgetId.
        ClockWidgetProvider.updateWidgetById(getActivity(), widgetId);
    }

    @Override
    public PreviewLifecycle getPreviewLifecycle() {
        // Returns the inherited lifecycle field as it stands; it does not build a new one.
        return lifecycle;
    }

    @Override
    public PreviewLifecycle createLifecycle() {
        // Each call builds a new ClockPreviewManager with the "edit" argument.
        return new ClockPreviewManager("edit");
    }

    @Override
    public WidgetPreview createPreview(ViewGroup parent) {
        // The cast requires settings to be a ClockWidget, as createSettings above produces; -1 and
        // 4 are passed to ClockWidgetPreview unchanged.
        return new ClockWidgetPreview((ClockWidget)settings, parent, -1, 4);
    }


    /**
     * Kept as an inner class so getPageTitle can read string resources through the enclosing
     * fragment.
     */
    private final class SettingsPagerAdapter extends FragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment on each call. Positions outside 0..5 give null, and getCount
            // keeps the pager from asking for them.
            Fragment result;
            switch (position) {
                case 0:
                    result = new MainPrefsFragment();
                    break;
                case 1:
                    result = new ClockStyleFragment();
                    break;
                case 2:
                    result = new AppearancePrefsFragment();
                    break;
                case 3:
                    result = new ColorsPrefsFragment();
                    break;
                case 4:
                    result = new TextStylesPrefsFragment();
                    break;
                case 5:
                    result = new AdvancedPrefsFragment();
                    break;

                default:
                    result = null;
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the enclosing fragment's string resources; an unknown position
            // gives null.
            CharSequence result;
            switch (position) {
                case 0:
                    result = ClockSettingsFragment.this.getString(R.string.settingsFragmentLabelSettings);
                    break;
                case 1:
                    result = ClockSettingsFragment.this.getString(R.string.settingsFragmentLabelStyle);
                    break;
                case 2:
                    result = ClockSettingsFragment.this.getString(R.string.settingsFragmentLabelAppearance);
                    break;
                case 3:
                    result = ClockSettingsFragment.this.getString(R.string.settingsFragmentLabelColors);
                    break;
                case 4:
                    result = ClockSettingsFragment.this.getString(R.string.settingsFragmentLabelTextStyles);
                    break;
                case 5:
                    result = ClockSettingsFragment.this.getString(R.string.settingsFragmentLabelAdvanced);
                    break;

                default:
                    result = null;
            }
            return result;
        }

        @Override
        public int getCount() {
            // Must match the six cases in getItem and getPageTitle and the offscreen limit of 6
            // set in setupViews.
            return 6;
        }
    }
}
