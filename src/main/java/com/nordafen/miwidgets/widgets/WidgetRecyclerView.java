/*
 * Hosts a grid of widget previews. The view installs its own Adapter over WidgetPreviewFactory
 * items, and each ViewHolder creates one WidgetPreview through its factory. The preview stays
 * registered with the factory's lifecycle while bound and is unregistered on recycle or when the
 * holder gets another item. Clicks report the holder's current item, and selectedPosition decides
 * which child is drawn selected as it attaches.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordafen.miwidgets.R;
import com.nordafen.util.Tags.Tag;

import java.util.ArrayList;

public class WidgetRecyclerView extends RecyclerView {
    private static final Tag LOG = new Tag("WidgetRecyclerView");

    /**
     * -1 selects no child. The value is applied only when a child attaches, so children already
     * attached keep their state.
     */
    int selectedPosition = -1;

    public WidgetRecyclerView(Context context) {
        super(context);
        setupAdapter();
    }

    public WidgetRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    public WidgetRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAdapter();
    }

    private void setupAdapter() {
        setAdapter(new Adapter());
    }

    // Marks a newly attached child as selected when it sits at the selected position.
    @Override public final void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        final ViewHolder holder = (ViewHolder) getChildViewHolder(child);
        if (holder != null) {
            holder.itemView.setSelected(holder.getAdapterPosition() == selectedPosition);
        }
    }

    public int getSelectedPosition() {return selectedPosition;}

    /**
     * Stored on the adapter, so this relies on the adapter from setupAdapter still being
     * installed; a null listener turns clicks off.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        ((Adapter) getAdapter()).listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(WidgetPreviewFactory item);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        protected WidgetPreviewFactory item;
        protected WidgetPreview preview;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Creates the preview only when none exists, so calling it from both bind and attach is
         * harmless; item must be set first.
         */
        protected final void bindPreview() {
            if (preview == null) {
                new StringBuilder("createPreview(").append(item.widgetId).append(")");
                preview = item.createPreview(this.itemView.getContext(), (ViewGroup) this.itemView);
                item.lifecycle.addListener(preview);
            }
        }

        /**
         * Unregisters the preview from the lifecycle and forgets it, so the next bindPreview
         * creates a fresh one.
         */
        protected final void unbindPreview() {
            if (preview != null) {
                new StringBuilder("destroyPreview(").append(item.widgetId).append(")");
                item.lifecycle.removeListener(preview);
                preview = null;
            }
        }
    }

    public static final class Adapter extends RecyclerView.Adapter {
        OnItemClickListener listener;
        ArrayList<WidgetPreviewFactory> items = new ArrayList<>();

        public Adapter() {
            // Stable ids come from getItemId and let RecyclerView keep holders matched to items
            // across data changes.
            setHasStableIds(true);
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_preview_item, parent, false));
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            if (holder.item != null) {
                holder.unbindPreview();
                holder.item = null;
            }

            super.onViewRecycled(holder);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            new StringBuilder("onCreateViewHolder(").append(position).append(")");
            final WidgetPreviewFactory item = items.get(position);

            // A holder reused for a different item drops its old preview first; binding the same
            // item again keeps it.
            if (item != holder.item) {
                holder.unbindPreview();
            }

            holder.item = item;
            holder.bindPreview();
        }

        @Override
        public final long getItemId(int position) {
            WidgetPreviewFactory item = items.get(position);

            // For example, widget 7 with style 2 gives 7003, and widget 0 with style 0 gives 1.
            return item.widgetId * 1000 + item.styleId + 1;
        }

        @Override
        public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            super.onViewAttachedToWindow(holder);
            holder.bindPreview();

            // The listener reads holder.item at click time, not attach time, so it reports
            // whatever item is bound then. The listener is cleared on detach.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (listener != null) {
                        ViewGroup container = holder.preview.container;
                        holder.getAdapterPosition();
                        listener.onItemClick(holder.item);
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }
    }

}
