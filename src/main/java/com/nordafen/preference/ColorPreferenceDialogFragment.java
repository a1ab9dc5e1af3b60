/*
 * Shows a preference's colors as a grid in a dialog with no buttons, highlights the stored color,
 * and writes a tapped color straight to the preference before dismissing. onCreate restores the
 * selected adapter position or marks it unknown with -1. onBindDialogView lays out the grid, finds
 * an unknown position by searching the adapter's color sections for the stored color resource,
 * scrolls to it, and installs the selection listener. Because each tap saves the value, closing
 * the dialog does nothing further.
 */
package com.nordafen.preference;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.nordafen.miwidgets.R;
import com.nordafen.util.Tags.Tag;
import com.nordafen.view.MaterialColorsRecyclerView;

import java.util.Map;

public final class ColorPreferenceDialogFragment extends PreferenceDialogFragmentCompat {


	private static Tag LOG = new Tag("ColorPreferenceDialogFragment");
	private int selectedIndex;
	private MaterialColorsRecyclerView colorsView;

	/**
	 * getPreference() later finds the preference through this "key" argument, so the preference
	 * needs a key.
	 */
	public static PreferenceDialogFragmentCompat newInstance(ColorPreference preference) {
		PreferenceDialogFragmentCompat f = new ColorPreferenceDialogFragment();
		Bundle args = new Bundle(1);
		args.putString("key", preference.getKey());
		f.setArguments(args);
		return (f);
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		if (state != null) {
			selectedIndex = state.getInt("selected");
		} else {
			// -1 means the position is not yet known, so onBindDialogView looks it up from the
			// stored color. On recreation the saved position is reused instead of searching again.
			selectedIndex = -1;
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("selected", selectedIndex);
	}

	@Override
	protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Null text removes the confirm and cancel buttons, so a tap on a color commits instead.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
	}

	@Override
	protected final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		colorsView = (MaterialColorsRecyclerView) view.findViewById(R.id.colors);
		final GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), 7);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The grid has seven columns: any item whose view type is 1 fills a whole row, and
				// every other item takes one cell.
				return colorsView.getAdapter().getItemViewType(position) == 1 ? 7 : 1;
			}
		});
		colorsView.setLayoutManager(layoutManager);
		MaterialColorsRecyclerView.ColorAdapter adapter = (MaterialColorsRecyclerView.ColorAdapter) colorsView.getAdapter();
		// If no section holds the color, the position stays -1, nothing is preselected, and the
		// search runs again on the next bind.
		if (selectedIndex < 0) {
			int selectedColor = ((ColorPreference) getPreference()).getColorValue();
			int pos = -1;
			search:
			for (Map.Entry<Integer, MaterialColorsRecyclerView.ColorAdapter.SectionInfo> sectionEntry :
					adapter.sections
					.entrySet()) {
				MaterialColorsRecyclerView.ColorAdapter.SectionInfo section = sectionEntry.getValue();
				TypedArray colors = section.colorArray;
				for (int i = 0; i < colors.length(); i++) {
					int colorRes = colors.getResourceId(i, 0);
					if (selectedColor == colorRes) {
						pos = sectionEntry.getKey();
						// The section's map key plus i + 1 gives the adapter position, leaving one
						// slot before the section's first color. For example, a match at i = 2 in
						// the section keyed 8 gives position 11.
						pos += i + 1;
						break search;
					}
				}
			}
			selectedIndex = pos;
		}
		if (selectedIndex >= 0) {
			MaterialColorsRecyclerView colorsView = this.colorsView;
			MaterialColorsRecyclerView.ColorAdapter adapter1 =
					(MaterialColorsRecyclerView.ColorAdapter) colorsView.getAdapter();
			adapter1.selectPosition(selectedIndex, false);
			int position = adapter1.selectedPosition;
			// Scrolling uses the position read back from the adapter and is skipped when that
			// position is negative.
			if (position >= 0) {
				colorsView.getLayoutManager().scrollToPosition(position);
			}
		}
		adapter.listener = new MaterialColorsRecyclerView.ColorSelectionListener() {
			@Override
			public void onColorSelected(int colorRes, boolean userSelected) {
				// Only user taps change the value and close the dialog; callbacks with
				// userSelected false are ignored.
				if (userSelected) {
					((ColorPreference) getPreference()).setColorValue(colorRes);
					getDialog().dismiss();
				}
			}
		};
	}

	/**
	 * Nothing to save here, since each tap already wrote the color.
	 */
	@Override
	public final void onDialogClosed(boolean positiveResult) {
		//NO-OP
	}
}
