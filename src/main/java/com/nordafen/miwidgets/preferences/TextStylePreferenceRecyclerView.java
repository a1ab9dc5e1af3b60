/*
 * Shows text style choices as a sectioned list, where each section is a header row followed by one
 * row per style. setStyleSections builds a TextStyleAdapter from parallel arrays of section names
 * and style arrays. The adapter records each section under the flat position of its header row.
 * Its holders render either a header title or a preview of a style, with a checkbox that marks the
 * selected position. Tapping a style row passes the choice on through selectItem.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordafen.miwidgets.R;
import com.nordafen.miwidgets.widgets.PreviewWidget;
import com.nordafen.util.log.Logger;
import com.nordafen.view.SectionedRecyclerView;

import java.util.Date;

public class TextStylePreferenceRecyclerView extends SectionedRecyclerView<TextStylePreference.TextStyle> {
    private static final Logger log = new Logger("TextStyleRecyclerView");

    public TextStylePreferenceRecyclerView(Context context) {
        super(context);
    }

    public TextStylePreferenceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextStylePreferenceRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the adapter with a new one built from the arrays, where sectionNames[i] names
     * sections[i]. The loop runs over sectionNames, so sections needs at least as many entries as
     * sectionNames.
     */
    public void setStyleSections(
            PreviewWidget widget,
            TextStylePreference.TextStyleFormatter formatter,
            String[] sectionNames,
            TextStylePreference.TextStyle[][] sections) {

        setAdapter(new TextStyleAdapter(widget, formatter, sectionNames, sections));
    }

    public static class TextStyleAdapter extends SectionedAdapter {
        public TextStyleAdapter(
                PreviewWidget widget,
                TextStylePreference.TextStyleFormatter formatter,
                String[] sectionNames,
                TextStylePreference.TextStyle[][] sections) {

            this.widget = widget;
            this.formatter = formatter;

            // idx is the flat adapter position of each section's header, because every section
            // takes one header row plus its styles. With sections of 3 and 2 styles, the headers
            // land at positions 0 and 4, and the first section's styles fill positions 1 to 3.
            int idx = 0, isect = 0;
            for (int i = 0; i < sectionNames.length; ++i) {
                this.sections.put(idx, new SectionItem(isect++, sectionNames[i], sections[i]));
                idx += sections[i].length + 1; // 1 for header
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createHolder(parent, type);
        }

        // type 0 is a style item, type 1 a section header
        public Holder createHolder(ViewGroup parent, int type) {
            switch (type) {
                case 0:
                    return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_text_style_item, parent, false));
                case 1:
                    return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_text_style_section, parent, false));
            }

            // A view type other than 0 or 1 gives null rather than a holder.
            return null;
        }

        public final PreviewWidget widget;
        public final TextStylePreference.TextStyleFormatter formatter;

        private class SectionItem extends Section {
            public SectionItem(int sect, String name, TextStylePreference.TextStyle[] styles) {
                super(sect);
                this.name = name;
                this.styles = styles;
            }

            @Override
            public int getCount() {
                return styles.length;
            }

            @Override
            public Object getItem(int index) {
                return getStyle(index);
            }

            public TextStylePreference.TextStyle getStyle(int index) {
                return styles[index];
            }

            public final String name;
            public final TextStylePreference.TextStyle[] styles;
        }

        private class ItemHolder extends Holder<TextStylePreference.TextStyle, SectionItem> {
            public ItemHolder(View view) {
                super(view, 0);

                this.preview = (TextView) view.findViewById(R.id.preview);
                this.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            }

            @Override
            public void bind(int pos, SectionItem item, int idx) {
                // The sample is formatted with the preview widget's current settings and the
                // current time, so it is rebuilt on every bind.
                preview.setText(formatter.buildSampleText(widget, widget.getSettings(), item.styles[idx], new Date()));
                // pos is the row's flat position, compared with the adapter's selectedPosition.
                // Rebinding a recycled holder therefore sets the checkbox state for its new row.
                checkbox.setChecked(pos == selectedPosition);
                // Each bind installs a fresh listener, which replaces the one left by an earlier
                // bind of this recycled holder.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(g(), true);
                    }
                });
            }

            /**
             * Item rows keep no state that bind does not overwrite, so nothing is cleared here.
             */
            @Override
            public void reset() {
            }

            public final CheckBox checkbox;
            public final TextView preview;
        }

        private class SectionHolder extends Holder<TextStylePreference.TextStyle, SectionItem> {
            public SectionHolder(View view) {
                super(view, 1);

                this.title = (TextView) view.findViewById(R.id.name);
            }

            @Override
            public void reset() {
                super.reset();
            }

            @Override
            public void bind(int pos, SectionItem item, int idx) {
                title.setText(item.name);
                // The title is hidden when its name is empty or when there are fewer than two
                // sections, so a single section shows only its styles.
                boolean hide = item.name.isEmpty() || sections.size() < 2;
                title.setVisibility(hide ? View.GONE : View.VISIBLE);
            }

            public final TextView title;
        }
    }
}
