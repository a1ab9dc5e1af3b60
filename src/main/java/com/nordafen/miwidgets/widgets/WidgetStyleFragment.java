/*
 * Shows the available widget styles as a two-column grid of previews and keeps the highlight on
 * the style whose id is saved in the widget's settings. onResume takes the settings and preview
 * lifecycle from the parent SettingsPage, fills the recycler's adapter through the subclass's
 * style provider, highlights the current style and starts listening for preference changes.
 * onPause undoes that work in reverse: it stops listening, empties the adapter and drops both
 * references. Tapping another style asks for confirmation, then resets the flags, saves the new
 * styleId and expands the app bar. The resulting styleId change reaches updateSelection through
 * onSharedPreferenceChanged.
 */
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

import com.nordafen.miwidgets.R;
import com.nordafen.util.Tags.Tag;

import java.util.ArrayList;
import java.util.List;

public abstract class WidgetStyleFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Tag LOG = new Tag("WidgetSettingsFragmentPrefs");

    /**
     * This field and previewLifecycle are set in onResume and nulled in onPause, so they are
     * usable only while the fragment is resumed.
     */
    protected WidgetConfig settings;
    protected PreviewLifecycle previewLifecycle;
    /**
     * Found again on every resume; unlike settings, it is not cleared on pause.
     */
    private WidgetRecyclerView recycler;

    /**
     * Called once per onResume, and only when settings exist. The returned listener's onLoaded
     * gets an empty list to fill, and those previews become the adapter's items.
     */
    protected abstract WidgetPreviewFactory.WidgetsLoadedListener createStyleProvider();

    /**
     * Moves the highlight to the style whose style id equals the settings' styleId. Returns true
     * only when the selected position changed. If no style id matches, the position becomes -1 and nothing is
     * highlighted.
     */
    private boolean updateSelection() {
        boolean changed = false;
        if (settings != null) {
            int styleId = settings.getStyleId();
            int position = -1;
            // The first matching style id wins, so duplicate style ids always select the earliest
            // item.
            List<WidgetPreviewFactory> styles = ((WidgetRecyclerView.Adapter) recycler.getAdapter()).items;
            for (int i = 0; i < styles.size(); ++i) {
                if (styles.get(i).styleId == styleId) {
                    position = i;
                    break;
                }
            }
            // Example: with the highlight on 1 and the match at 3, the holder at 1 is deselected,
            // 3 is stored, its holder is selected, the list scrolls there, and the method returns
            // true. A match at 1 changes nothing.
            if (position != recycler.selectedPosition) {
                // Move the selection mark from the old item to the new one
                if (recycler.selectedPosition >= 0) {
                    // A null holder means the item has no view at the moment; only the stored
                    // position changes then.
                    WidgetRecyclerView.ViewHolder item = (WidgetRecyclerView.ViewHolder) recycler.findViewHolderForAdapterPosition(recycler.selectedPosition);
                    if (item != null) {
                        item.itemView.setSelected(false);
                    }
                }
                recycler.selectedPosition = position;
                if (recycler.selectedPosition >= 0) {
                    WidgetRecyclerView.ViewHolder item = (WidgetRecyclerView.ViewHolder) recycler.findViewHolderForAdapterPosition(recycler.selectedPosition);
                    if (item != null) {
                        item.itemView.setSelected(true);
                    }
                    // Scroll smoothly to the newly selected item
                    // Follows the RecyclerView smooth-scroll guard: without a layout manager the
                    // error is logged rather than thrown.
                    recycler.smoothScrollToPosition(recycler.selectedPosition);
                }
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_settings_fragment_style, container, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The styleId saved by the confirm dialog moves the highlight only through this callback.
        // Other keys are ignored.
        if ("styleId".equals(key))
            updateSelection();
    }

    @Override
    public final void onResume() {
        super.onResume();
        View view = getView();
        // The parent must be a SettingsPage.
        SettingsPage parent = (SettingsPage) getParentFragment();
        settings = parent.getSettings();
        previewLifecycle = parent.getPreviewLifecycle();

        recycler = (WidgetRecyclerView) view.findViewById(R.id.widgets);
        // The layout manager and click listener are replaced on every resume.
        recycler.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        recycler.setOnItemClickListener(new WidgetRecyclerView.OnItemClickListener() {
            @Override
            public final void onItemClick(final WidgetPreviewFactory style) {
                // Tapping the style already in use does nothing. Any other style needs
                // confirmation, because proceeding resets the flags.
                if (settings.getStyleId() != style.styleId) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setMessage(R.string.selectStyle)
                            .setPositiveButton(R.string.labelProceed, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int btn) {
                                    // onPause may have cleared settings while the dialog was open.
                                    // In that case nothing is saved, but the app bar still expands
                                    // and the dialog closes.
                                    if (settings != null) {
                                        // The flag reset is committed on its own, before the new
                                        // styleId is written and committed.
                                        settings.resetFlags().commitEdits();
                                        settings.getEditor().putInt("styleId", style.styleId);
                                        settings.commitEdits();
                                    }
                                    // If the parent has no view any more, the app bar step is
                                    // skipped.
                                    View view = getParentFragment().getView();
                                    if (view != null) {
                                        AppBarLayout barLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);
                                        barLayout.setExpanded(true, true);
                                    }
                                    dlg.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.labelCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int btn) {
                                    dlg.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        });
        // Without settings the adapter stays empty.
        if (settings != null) {
            WidgetPreviewFactory.WidgetsLoadedListener provider = createStyleProvider();
            ArrayList<WidgetPreviewFactory> styles = new ArrayList<>();
            provider.onLoaded(recycler.getContext(), styles);
            WidgetRecyclerView.Adapter adapter = (WidgetRecyclerView.Adapter) recycler.getAdapter();
            // The adapter's list is empty here, because onPause clears it; otherwise each resume
            // would append the styles again.
            adapter.items.addAll(styles);
            adapter.notifyDataSetChanged();
            // Caching as many views as there are items keeps every preview's view once created,
            // instead of rebinding it on scroll.
            recycler.setItemViewCacheSize(recycler.getAdapter().getItemCount());
        }
        // Runs even without settings; updateSelection then returns false.
        updateSelection();
        // Registered on the same prefs object that onPause unregisters from, behind the same null
        // check.
        if (settings != null) settings.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onPause() {
        // This must run before settings is nulled below, or the listener would stay registered.
        if (settings != null) settings.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        if (recycler != null) {
            WidgetRecyclerView.Adapter adapter = (WidgetRecyclerView.Adapter) recycler.getAdapter();
            // Emptied so the next onResume refills the adapter from scratch.
            adapter.items.clear();
            adapter.notifyDataSetChanged();
        }
        previewLifecycle = null;
        settings = null;

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
