/*
 * Shows fonts in a sectioned recycler list where the user picks one. loadFonts builds a
 * FontPreferenceAdapter from resource ids and installs it. The adapter constructor lays out
 * sections in a fixed order: clock fonts, then system fonts (each only when FontRegistry returns a
 * non-null map), then one section per paired font-array and preview-array resource. Each section
 * is keyed by the flat adapter position of its header row. getChildViewType picks a row type per
 * section and createViewHolder inflates the matching layout. The item holders compare their
 * position with the adapter's selectedPosition to set the checkbox, and call select when clicked.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordafen.fonts.FontRegistry;
import com.nordafen.miwidgets.R;
import com.nordafen.util.log.Logger;
import com.nordafen.view.SectionedRecyclerView;
import com.nordafen.view.SectionedRecyclerView.SectionedAdapter;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class FontPreferenceRecyclerView extends SectionedRecyclerView<FontRegistry.Font> {
    
    private static final Logger log = new Logger("TextStyleRecyclerView");
    
    public FontPreferenceRecyclerView(Context context) {
        super(context);
    }
    
    public FontPreferenceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FontPreferenceRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * The three ints are resource ids: an array of font-array references, a parallel array of
     * preview-array references, and a string array of section titles indexed like the first two.
     * Each call builds a whole new adapter and replaces the current one.
     */
    public void loadFonts(Context context, int fontArrays, int fontFiles, int sectionStrings) {
        FontPreferenceAdapter adapter = new FontPreferenceAdapter(context, fontArrays, fontFiles, sectionStrings);
        setAdapter(adapter);
    }
    
    public static class FontPreferenceAdapter extends SectionedAdapter {
        
        /**
         * Base for a section; title is the text SectionViewHolder shows in the header, and id is
         * the running section index the adapter constructor hands out.
         */
        private abstract static class FontListItem extends SectionedAdapter.Section<FontRegistry.Font> {
            
            public final String title;
            
            public FontListItem(int id, String title) {
                super(id);
                this.title = title;
            }
            
        }
        
        /**
         * Section backed by a snapshot of a name-to-Typeface map, copied into an array and sorted
         * once so that child positions stay stable while the list is shown.
         */
        private static class SystemFontListItem extends FontListItem {
            
            public final FontRegistry.Font[] fonts;
            
            @Override
            public Object getChild(int childPosition) {
                return getFont(childPosition);
            }
            
            /**
             * flags is stamped on every font in the section (the adapter passes 2 for clock fonts
             * and 1 for system fonts), and each Font also records its Typeface's style.
             */
            public SystemFontListItem(Context context, int id, int flags, String title, Map<String, Typeface> fonts) {
                super(id, title);
                
                // The array is sized to the map, so the loop fills each slot exactly once.
                this.fonts = new FontRegistry.Font[fonts.size()];
                int i = 0;
                Iterator<Map.Entry<String, Typeface>> iterator = fonts.entrySet().iterator();
                Map.Entry<String, Typeface> entry;
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    this.fonts[i++] = new FontRegistry.Font(entry.getKey(), flags, entry.getValue().getStyle());
                }
                
                // The collator follows the resource locale at PRIMARY strength, which ignores case
                // and accent differences, so names such as "serif" and "Serif" compare equal and
                // fall through to the flags and style tie-breakers.
                final Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
                collator.setStrength(Collator.PRIMARY);
                
                Arrays.sort(this.fonts, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFonts((FontRegistry.Font) o1, (FontRegistry.Font) o2);
                    }
                    
                    // Orders by collated name, then ascending flags, then ascending style;
                    // explicit comparisons instead of subtraction keep large int values from
                    // overflowing.
                    public int compareFonts(FontRegistry.Font d1, FontRegistry.Font d2) {
                        int result = collator.compare(d1.name, d2.name);
                        if (result == 0) {
                            result = (d1.flags < d2.flags ? -1 : (d1.flags > d2.flags ? 1 : 0));
                        }
                        if (result == 0) {
                            result = (d1.style < d2.style ? -1 : (d1.style > d2.style ? 1 : 0));
                        }
                        return result;
                    }
                });
            }
            
            @Override
            public int getChildCount() {
                return fonts.length;
            }
            
            public FontRegistry.Font getFont(int index) {
                return fonts[index];
            }
            
        }
        
        /**
         * Section whose fonts are read on demand from two parallel typed arrays: fileIds gives
         * each font's name and styleIds the image resource for its preview, both indexed by child
         * position.
         */
        private static class DownloadableFontListItem extends FontListItem {
            
            public final TypedArray fileIds;
            public final TypedArray styleIds;
            
            @Override
            public Object getChild(int index) {
                return getFont(index);
            }
            
            public DownloadableFontListItem(int id, String title, TypedArray fileIds, TypedArray styleIds) {
                super(id, title);
                this.fileIds = fileIds;
                this.styleIds = styleIds;
            }
            
            @Override
            public int getChildCount() {
                // Only fileIds sets the count, so styleIds needs an entry at every index below it,
                // because DownloadableFontViewHolder reads styleIds at the same child position.
                return fileIds.length();
            }
            
            public FontRegistry.Font getFont(int index) {
                // Builds a new Font on every call with flags and style both 0; only the name comes
                // from the array.
                return new FontRegistry.Font(fileIds.getString(index), 0, 0);
            }
        }
        
        private static class SectionViewHolder extends SectionedAdapter.ItemViewHolder<FontRegistry.Font, FontListItem> {
            
            public final TextView nameView;
            
            public SectionViewHolder(View itemView) {
                // View type 1 marks header rows; it must match the case 1 branch in
                // createViewHolder.
                super(itemView, 1);
                nameView = (TextView) itemView.findViewById(R.id.name);
            }
            
            @Override
            public void bind(int sectionPosition, FontListItem item, int childPosition) {
                nameView.setText(item.title);
            }
            
            @Override
            public void unbind() {
                super.unbind();
            }
            
        }
        
        /**
         * Item row types; they differ from the header type 1, so createViewHolder can tell all
         * three kinds of row apart.
         */
        private static final int TYPE_SYSTEM_FONT = 200;
        private static final int TYPE_DOWNLOADABLE_FONT = 201;
        
        /**
         * Both reference arrays are recycled at the end of the constructor, so they must not be
         * read after it returns.
         */
        public final TypedArray fontArrayRefs;
        public final TypedArray fontFileRefs;
        /**
         * One title per downloadable section, indexed like fontArrayRefs; an index skipped in the
         * constructor leaves its title unused.
         */
        public final String[] sectionNames;
        
        @Override
        public RecyclerView.w b(ViewGroup parent, int viewType) {
            return createViewHolder(parent, viewType);
        }
        
        /**
         * Inner (not static) so that it can read the adapter's selectedPosition and call select.
         */
        private class SystemFontViewHolder extends SectionedAdapter.ItemViewHolder<FontRegistry.Font, FontListItem> {
            
            public final TextView previewText;
            public final CheckBox checkBox;
            
            public SystemFontViewHolder(View itemView) {
                super(itemView, TYPE_SYSTEM_FONT);
                
                previewText = (TextView) itemView.findViewById(R.id.preview);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            }
            
            @Override
            public void bind(final int sectionPosition, FontListItem item, final int childPosition) {
                SystemFontListItem fontItem = (SystemFontListItem) item;
                // The display name is drawn in the font itself, created from its name with NORMAL
                // style, so the stored style does not change the preview.
                previewText.setText(fontItem.fonts[childPosition].displayName());
                previewText.setTypeface(Typeface.create(fontItem.fonts[childPosition].name, Typeface.NORMAL));
                
                // The checked state is recomputed on every bind, because holders are reused for
                // different rows.
                checkBox.setChecked(g() == FontPreferenceAdapter.this.selectedPosition);
                
                // Each bind installs a new listener that replaces the old one; it calls g() at
                // click time instead of using the bound positions.
                this.a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontPreferenceAdapter.this.select(SystemFontViewHolder.this.g(), true);
                    }
                });
            }
            
            @Override
            public void unbind() {}
            
        }
        
        private class DownloadableFontViewHolder extends SectionedAdapter.ItemViewHolder<FontRegistry.Font, FontListItem> {
            
            public final ImageView previewImage;
            public final CheckBox checkBox;
            
            public DownloadableFontViewHolder(View itemView) {
                super(itemView, TYPE_DOWNLOADABLE_FONT);
                
                previewImage = (ImageView) itemView.findViewById(R.id.preview);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            }
            
            @Override
            public void bind(final int sectionPosition, FontListItem item, final int childPosition) {
                // The preview image is the resource at this child position in styleIds, with 0 as
                // the fallback when the entry is not a resource.
                previewImage.setImageResource(((DownloadableFontListItem) item).styleIds.getResourceId(childPosition, 0));
                checkBox.setChecked(g() == FontPreferenceAdapter.this.selectedPosition);
                this.a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontPreferenceAdapter.this.select(DownloadableFontViewHolder.this.g(), true);
                    }
                });
            }
            
            @Override
            public void unbind() {}
            
        }
        
        public FontPreferenceAdapter(Context context, int fontArrays, int fontFiles, int sectionStrings) {
            super();
            final Resources res = context.getResources();
            
            fontArrayRefs = res.obtainTypedArray(fontArrays);
            fontFileRefs = res.obtainTypedArray(fontFiles);
            sectionNames = res.getStringArray(sectionStrings);
            
            // Each section takes one header row followed by one row per font.
            int sections = 0;
            // items is the flat position of the next header. Example: with 3 clock fonts and 5
            // system fonts, the clock header sits at 0 with its fonts at 1 to 3, the system header
            // at 4 with its fonts at 5 to 9, and the first downloadable header at 10.
            int items = 0;
            Map<String, Typeface> clockFonts = FontRegistry.getClockFonts();
            
            // A null map drops the whole section without using up a position or a section id.
            if (clockFonts != null) {
                this.sections.put(items++, new SystemFontListItem(context, sections++, 2,
                        context.getString(R.string.clockFonts), clockFonts));
                items += clockFonts.size();
            }
            
            Map<String, Typeface> systemFonts = FontRegistry.getSystemFonts();
            if (systemFonts != null) {
                this.sections.put(items++, new SystemFontListItem(context, sections++, 1,
                        context.getString(R.string.systemFonts), systemFonts));
                items += systemFonts.size();
            }
            
            int fontsId, stylesId;
            for (int i = 0; i < fontArrayRefs.length(); i++) {
                fontsId = fontArrayRefs.getResourceId(i, 0);
                stylesId = fontFileRefs.getResourceId(i, 0);
                // An index where either array has no resource is skipped: it uses no position or
                // section id, but sectionNames is still indexed by i.
                if (fontsId == 0 || stylesId == 0) {
                    continue;
                }
                
                // These nested arrays stay with the section for reads at bind time and are not
                // recycled here.
                TypedArray fonts = res.obtainTypedArray(fontsId);
                TypedArray styles = res.obtainTypedArray(stylesId);
                this.sections.put(items++, new DownloadableFontListItem(sections++, sectionNames[i], fonts, styles));
                items += fonts.length();
            }
            // Recycled only after every nested id has been read from them.
            fontArrayRefs.recycle();
            fontFileRefs.recycle();
        }
        
        @Override
        protected int getChildViewType(int childPosition, SectionedAdapter.Section item) {
            if (item instanceof FontPreferenceAdapter.DownloadableFontListItem) {
                return FontPreferenceAdapter.TYPE_DOWNLOADABLE_FONT;
            } else {
                return FontPreferenceAdapter.TYPE_SYSTEM_FONT;
            }
        }
        
        /**
         * Layouts are inflated with attachToRoot false so that the RecyclerView attaches each row
         * itself; an unknown type returns null.
         */
        public SectionedAdapter.ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_SYSTEM_FONT:
                    return new SystemFontViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.recycler_view_font_item_system, parent, false));
                
                case TYPE_DOWNLOADABLE_FONT:
                    return new DownloadableFontViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.recycler_view_font_item_downloadable, parent, false));
                
                case 1:
                    return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.recycler_view_font_section, parent, false));
                
                default:
                    return null;
            }
        }
        
    }
    
}
