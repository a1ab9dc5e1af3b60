/*
 * Shows color swatches in sections, each made of a header row followed by one row per color
 * resource, all read from array resources when the view is built. The adapter keeps a TreeMap from
 * each header's adapter position to its section. Row types, header text and swatch resources are
 * all derived from that map. Selecting a swatch moves the highlight and reports the color resource
 * to an optional listener.
 */
package com.nordafen.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.miwidgets.R;

import java.util.Map;
import java.util.TreeMap;

public class MaterialColorsRecyclerView extends RecyclerView {

	public MaterialColorsRecyclerView(Context context) {
		super(context);
		initAdapter(context);
	}

	public MaterialColorsRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdapter(context);
	}

	public MaterialColorsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAdapter(context);
	}

	private void initAdapter(Context context) {
		setAdapter(new ColorAdapter(context));
	}

	public interface ColorSelectionListener {

		void onColorSelected(int colorRes, boolean fromUserAction);
	}

	public static final class ColorAdapter extends Adapter<ColorAdapter.BaseViewHolder> {

		private TypedArray sectionArrays;
		private String[] headers;

		/**
		 * Keys are header positions in ascending order; each section takes up its key plus one
		 * position per color.
		 */
		public TreeMap<Integer, SectionInfo> sections;
		private int itemCount;

		public ColorAdapter(Context context) {
			sections = new TreeMap<Integer, SectionInfo>();

			Resources res = context.getResources();
			sectionArrays = res.obtainTypedArray(R.array.colorSections);
			headers = res.getStringArray(R.array.colorSectionsHeaders);
			itemCount = 0;

			int index = 0;
			// index moves with i, skipped entries included, so headerIndex always equals the
			// entry's position in colorSections and stays matched with the headers array.
			for (int i = 0; i < sectionArrays.length(); i++, index++) {
				int id = sectionArrays.getResourceId(i, 0);
				// An entry that has no resource id adds no section and takes no rows.
				if (id == 0) {
					continue;
				}
				// Each section's TypedArray is kept in its SectionInfo and read at bind time.
				TypedArray colors = res.obtainTypedArray(id);
				SectionInfo section = new SectionInfo(index, colors);
				addSection(section);
			}
			sectionArrays.recycle();
		}

		private void addSection(SectionInfo section) {
			// Example: a first section with 5 colors goes in at key 0 and covers positions 0 to 5.
			// itemCount becomes 6, so the next header lands at 6.
			sections.put(itemCount, section);
			itemCount += (section.colorArray.length() + 1);
		}


		public static final int VIEWTYPE_COLOR = 0;
		public static final int VIEWTYPE_HEADER = 1;

		@Override
		public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder vh = null;
			switch (viewType) {
				case VIEWTYPE_HEADER:
					vh = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
							.widget_pref_color_header, parent, false));
					break;
				case VIEWTYPE_COLOR:
					vh = new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
							.widget_pref_color_item, parent, false));
					break;
			}
			return vh;
		}

		/**
		 * -1 means no swatch is selected.
		 */
		public int selectedPosition = -1;

		public ColorSelectionListener listener;

		/**
		 * The old position goes to notifyItemChanged before it is replaced, then the new one. A
		 * negative position clears the selection, and the listener then receives 0.
		 */
		public final void selectPosition(int position, boolean byUser) {
			if (selectedPosition >= 0) {
				notifyItemChanged(selectedPosition);
			}
			selectedPosition = position;
			if (selectedPosition >= 0) {
				notifyItemChanged(selectedPosition);
			}
			if (listener != null) {
				final int colorRes = getColorRes(selectedPosition);
				listener.onColorSelected(colorRes, byUser);
			}
		}

		@Override
		public final void onBindViewHolder(BaseViewHolder viewHolder, final int position) {
			if (viewHolder.viewType == VIEWTYPE_COLOR) {
				// lowerEntry returns the nearest header strictly before the position. With a
				// header at 0, position 3 gives the color index 3 - 0 - 1 = 2.
				Map.Entry<Integer, SectionInfo> lower = sections.lowerEntry(position);
				int index = position - lower.getKey() - 1;
				SectionInfo sectionInfo = lower.getValue();
				TypedArray array = sectionInfo.colorArray;
				ColorViewHolder vh = (ColorViewHolder)viewHolder;

				View v = vh.colorView;
				vh.itemView.setSelected(position == selectedPosition);
				// Falls back to transparent when the array entry holds no resource id.
				v.setBackgroundResource(array.getResourceId(index, R.color.transparent));
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View view) {
						// The position is read at click time, so a holder that was rebound or
						// moved reports where it is now.
						selectPosition(viewHolder.getAdapterPosition(), true);
					}
				});
			} else if (viewHolder.viewType == VIEWTYPE_HEADER) {
				// Header rows are exactly the map keys, so this lookup finds the section whose
				// header this is.
				SectionInfo sectionInfo = sections.get(Integer.valueOf(position));
				String headerString = headers[sectionInfo.headerIndex];
				((HeaderViewHolder)viewHolder).titleView.setText(headerString);
			}
		}

		@Override
		public final int getItemCount() {
			return itemCount;
		}

		@Override
		public final int getItemViewType(int position) {
			int viewType = VIEWTYPE_COLOR;
			// A position that is a section key is a header; every other position is a color row.
			if (sections.containsKey(Integer.valueOf(position))) {
				viewType = VIEWTYPE_HEADER;
			}
			return viewType;
		}

		public static final class SectionInfo {

			public final int headerIndex;
			public final TypedArray colorArray;

			public SectionInfo(int headerIndex, TypedArray colorArray) {
				this.headerIndex = headerIndex;
				this.colorArray = colorArray;
			}
		}

		public class BaseViewHolder extends ViewHolder {

			/**
			 * Set by each subclass constructor, so binding can branch on the holder itself.
			 */
			private final int viewType;

			public BaseViewHolder(View itemView, int viewType) {
				super(itemView);
				this.viewType = viewType;
			}

		}

		private final class HeaderViewHolder extends BaseViewHolder {

			public TextView titleView;

			public HeaderViewHolder(View itemView) {
				super(itemView, VIEWTYPE_HEADER);
				titleView = (TextView)itemView.findViewById(R.id.name);
			}
		}

		private final class ColorViewHolder extends BaseViewHolder {

			public View colorView;

			public ColorViewHolder(View itemView) {
				super(itemView, VIEWTYPE_COLOR);
				colorView = itemView.findViewById(R.id.color);
			}
		}

		public int getColorRes(int position) {
			int selectedColorId = 0;
			if (position >= 0) {
				// Walks the headers in ascending order and stops at the first section whose color
				// range holds the position. With headers at 0 and 6 and 5 colors in the first
				// section, position 8 gives index 7 in the first section, which is out of range,
				// then index 1 in the second. A header position matches no section and yields 0.
				for (Integer lowerPos : sections.navigableKeySet()) {
					int index = position - lowerPos - 1;
					if (index >= 0) {
						SectionInfo info = sections.get(lowerPos);
						TypedArray array = info.colorArray;
						if (index < array.length()) {
							selectedColorId = array.getResourceId(index, 0);
							break;
						}
					}
				}
			}
			return selectedColorId;
		}
	}
}
