package com.nordafen.miwidgets.widgets;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.Resources2;
import com.nordafen.util.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of style previews. A tap asks for confirmation, then resets the flags and stores the new
 * styleId. The highlight follows the "styleId" preference.
 */
public abstract class WidgetStyleFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Tag LOG = new Tag("WidgetSettingsFragmentPrefs");

    protected WidgetConfig host;
    protected PreviewLifecycle holder;
    private WidgetRecyclerView recycler;

    public abstract WidgetPreviewFactory.WidgetsLoadedListener createStyleProvider();

    /**
     * Moves the highlight to the style whose column equals host's styleId. Returns true only when
     * the selected position changed. If no column matches, the position becomes -1 and nothing is
     * highlighted.
     */
    private boolean updateSelection() {
        boolean changed = false;
        if (host != null) {
            int styleId = host.getStyleId();
            int position = -1;
            // The first matching column wins, so duplicate columns always select the earliest
            // item.
            List<WidgetPreviewFactory> styles = ((WidgetRecyclerView.Adapter) recycler.getAdapter()).items;
            for (int i = 0; i < styles.size(); ++i) {
                if (styles.get(i).column == styleId) {
                    position = i;
                    break;
                }
            }
            if (position != recycler.selectedPosition) {
                // Move the selection mark from the old item to the new one
                if (recycler.selectedPosition >= 0) {
                    // The item may be null. Then only selectedPosition moves, and no view is
                    // touched.
                    WidgetRecyclerView.WidgetHolder item = (WidgetRecyclerView.WidgetHolder) recycler.b(recycler.selectedPosition);
                    if (item != null) {
                        item.itemView.setSelected(false);
                    }
                }
                recycler.selectedPosition = position;
                if (recycler.selectedPosition >= 0) {
                    WidgetRecyclerView.WidgetHolder item = (WidgetRecyclerView.WidgetHolder) recycler.b(recycler.selectedPosition);
                    if (item != null) {
                        item.itemView.setSelected(true);
                    }
                    // Scroll smoothly to the newly selected item
                    int target = recycler.selectedPosition;
                    // Follows the RecyclerView smooth-scroll guard: without a layout manager the
                    // error is logged rather than thrown.
                    if (!recycler.s) {
                        if (recycler.l_2 == null) {
                            Log.e("RecyclerView",
                                    "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                        } else {
                            recycler.l_2.a(recycler, target);
                        }
                    }
                }
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Resources2.layout.widget_settings_fragment_style, container, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only a style change moves the selection. Other keys are ignored.
        if ("styleId".equals(key))
            updateSelection();
    }

    @Override
    public final void r() {
        super.r();
        View view = S;
        // The parent fragment must be a SettingsPage, or this cast throws.
        SettingsPage parent = (SettingsPage) F;
        host = parent.getSettings();
        holder = parent.getLifecycle();

        recycler = (WidgetRecyclerView) view.findViewById(Resources2.id.widgets);
        // Two-column grid.
        recycler.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        recycler.setOnItemClickListener(new WidgetRecyclerView.OnItemClickListener() {
            @Override
            public final void onItemClick(final WidgetPreviewFactory style) {
                // Tapping the style already in use does nothing and shows no dialog.
                if (host.getStyleId() != style.column) {
                    AlertDialog dialog = new AlertDialog.Builder(f())
                            .a(Resources2.string.selectStyle)
                            .a(Resources2.string.labelProceed, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int btn) {
                                    // Flags are reset and committed before the new styleId is
                                    // written in a second commit, so the style change lands after
                                    // the reset.
                                    host.resetFlags().commitEdits();
                                    if (host != null) {
                                        host.getEditor().putInt("styleId", style.column);
                                        host.commitEdits();
                                    }
                                    // The parent page's app bar is touched only while that page
                                    // still has a view.
                                    View view = F.S;
                                    if (view != null) {
                                        AppBarLayout barLayout = (AppBarLayout) view.findViewById(Resources2.id.appBarLayout);
                                        barLayout.a(true, true);
                                    }
                                    dlg.dismiss();
                                }
                            })
                            .b(Resources2.string.labelCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int btn) {
                                    dlg.dismiss();
                                }
                            })
                            .a();
                    dialog.show();
                }
            }
        });
        if (host != null) {
            // Styles are loaded only when a config exists. The view cache is sized to the item
            // count, so no preview is rebuilt when scrolled back into view.
            WidgetPreviewFactory.WidgetsLoadedListener provider = createStyleProvider();
            ArrayList<WidgetPreviewFactory> styles = new ArrayList<>();
            provider.loadStyles(recycler.getContext(), styles);
            WidgetRecyclerView.Adapter adapter = (WidgetRecyclerView.Adapter) recycler.getAdapter();
            adapter.items.addAll(styles);
            adapter.a_3.b();
            recycler.setItemViewCacheSize(recycler.getAdapter().c());
        }
        // Runs even without a host; updateSelection then returns false.
        updateSelection();
        // Registered last, so a styleId change cannot arrive before the adapter is filled.
        if (host != null) host.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void s() {
        if (host != null) host.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        if (recycler != null) {
            WidgetRecyclerView.Adapter adapter = (WidgetRecyclerView.Adapter) recycler.getAdapter();
            adapter.items.clear();
            adapter.a_3.b();
        }
        holder = null;
        host = null;

        super.s();
    }

    @Override
    public final void t() {
        super.t();
    }
}
