/*
 * Shows another view's rendering inside an ImageView through a drawable that draws that view
 * straight onto the canvas. setSnapshot stores the view and resets the cached measure specs. The
 * next measure pass with new specs measures that view, lays it out at the origin and installs a
 * fresh drawable whose intrinsic size is the view's laid-out size. Alpha set on the drawable is
 * passed on to the snapshot view.
 */
package com.nordafen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.nordafen.util.Tags.Tag;

public final class ViewSnapshotView extends AppCompatImageView {

	private static final Tag logger = new Tag("ViewSnapshotView");
	private View snapshotView;

	public ViewSnapshotView(Context context) {
		super(context);
	}

	/**
	 * The last pair of measure specs used to size the snapshot; -1 forces a re-measure.
	 */
	private boolean wrapContent;
	private int lastWidthSpec = -1;
	private int lastHeightSpec = -1;

	public final void setSnapshot(View view, boolean wrapContent) {
		snapshotView = view;
		this.wrapContent = wrapContent;

		if (view != null) {
			// propagate the image alpha setting right away to the snapshot view
			view.setAlpha((float)getImageAlpha() / 255);
		}

		// make all measurements new:
		lastWidthSpec = -1;
		lastHeightSpec = -1;
		requestLayout();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (snapshotView != null) {
			// Re-measures only when the incoming specs differ from the last pair, so repeated
			// passes with the same specs keep the current drawable.
			if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
				lastWidthSpec = widthMeasureSpec;
				lastHeightSpec = heightMeasureSpec;

				SnapshotDrawable snapshotDrawable = new SnapshotDrawable(wrapContent);

				int snapshotWidthSpec;
				int snapshotHeightSpec;
				if (snapshotDrawable.wrapContent) {
					// Wrap mode first measures the view with no limit, then gives each side the
					// larger of that natural size and the parent's size, under the parent's mode.
					// A natural width of 300 with an exact width of 200 becomes an exact width of
					// 300.
					snapshotView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View
							.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					int measuredWidth = snapshotView.getMeasuredWidth();
					int measuredHeight = snapshotView.getMeasuredHeight();
					snapshotWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(measuredWidth, View.MeasureSpec
							.getSize(widthMeasureSpec)), View.MeasureSpec.getMode(widthMeasureSpec));
					snapshotHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(measuredHeight, View.MeasureSpec
							.getSize(heightMeasureSpec)), View.MeasureSpec.getMode(heightMeasureSpec));
				} else {
					snapshotHeightSpec = heightMeasureSpec;
					snapshotWidthSpec = widthMeasureSpec;
				}
				snapshotView.measure(snapshotWidthSpec, snapshotHeightSpec);
				// Layout gives the view the width and height that the drawable reports as its
				// intrinsic size, so it must come before setImageDrawable.
				snapshotView.layout(0, 0, snapshotView.getMeasuredWidth(), snapshotView.getMeasuredHeight());

				setImageDrawable(snapshotDrawable);
			}
		}
		// The ImageView then sizes itself from the newly installed drawable.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private final class SnapshotDrawable extends Drawable {

		private final boolean wrapContent;

		public SnapshotDrawable(boolean wrapContent) {
			this.wrapContent = wrapContent;
		}

		@Override
		public final void draw(Canvas canvas) {
			if (snapshotView != null) {
				snapshotView.draw(canvas);
			}
		}

		@Override
		public final void setAlpha(int alpha) {
			if (snapshotView != null) {
				// Drawable alpha from 0 to 255 maps to view alpha from 0 to 1, so 255 gives 1.0.
				snapshotView.setAlpha((float)alpha / 255);
			}
		}

		@Override
		public final void setColorFilter(ColorFilter cf) {
		}

		@Override
		public final int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		@Override
		public final int getIntrinsicWidth() {
			if (snapshotView != null) {
				return snapshotView.getWidth();
			}
			return super.getIntrinsicWidth();
		}

		@Override
		public final int getIntrinsicHeight() {
			if (snapshotView != null) {
				return snapshotView.getHeight();
			}
			return super.getIntrinsicHeight();
		}
	}

}
