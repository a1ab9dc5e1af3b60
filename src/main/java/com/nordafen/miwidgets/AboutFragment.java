/*
 * Builds the about screen: it inflates a layout holding a RecyclerView and fills it with one row
 * per entry in the library titles string array. Each row's body is the entry at the same index in
 * a parallel bodies array, set as linked HTML through LinkifyHelper. The constructor sets
 * titleResId, which BaseFragment.onResume later puts in the action bar.
 */
package com.nordafen.miwidgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.view.LinkifyHelper;

public final class AboutFragment extends BaseFragment
{
    private static final class LibraryViewHolder extends RecyclerView.ViewHolder
    {
        public LibraryViewHolder(View libraryView)
        {
            super(libraryView);
        }
    }

    
    private static final class LibrariesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Loaded once when the adapter is built; its length alone sets the row count.
         */
        private String[] titles;
        
        public LibrariesAdapter(Context context)
        {
            titles = context.getResources().getStringArray(R.array.aboutLibrariesTitles);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
        {
            // attachToRoot is false because the RecyclerView attaches each row itself.
            return new LibraryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_fragment_about_library_item, viewGroup, false));
        }

        @Override public int getItemCount()
        {
            // Only the titles array is counted, so the bodies array must have at least as many
            // entries, or binding a row throws ArrayIndexOutOfBoundsException.
            return titles.length;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
        {
            LibraryViewHolder holder = (LibraryViewHolder) viewHolder;
            final Context context = holder.itemView.getContext();
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(titles[i]);
            // The bodies array is read from resources again on every bind, and only element i is
            // used, matching titles[i].
            LinkifyHelper.setLinkedHtml(context, (TextView) holder.itemView.findViewById(R.id.body), context.getResources().getStringArray(R.array.aboutLibrariesBodies)[i]);
        }
    }
    

    /**
     * Fragments need a public no-argument constructor to be recreated after state restore. The
     * title is set here before onResume() reads it.
     */
    public AboutFragment()
    {
        titleResId = R.string.actionBarTitleAbout;
    }
    

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_fragment_about, container, false);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.libraries);
        rv.setAdapter(new LibrariesAdapter(view.getContext()));
        // Without a layout manager the RecyclerView lays out no rows, so this is needed for the
        // list to show.
        rv.setLayoutManager(new LinearLayoutManager(view.getContext()));

        return view;
    }
}
