/*
 * Reads the isPro flag once, at construction, from a preference's XML attributes and style. When
 * the flag is set, each bind of the preference's row draws the pro_badge vector in the row's
 * top-right corner.
 */
package com.nordafen.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.nordafen.miwidgets.R;

public class ProBadgeHelper {

	protected boolean proEnabled;

	public ProBadgeHelper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.Preference, defStyleAttr, defStyleRes);
		try {
			proEnabled = sa.getBoolean(R.styleable.Preference_isPro, false);
		} finally {
			// Recycling in finally returns the TypedArray even when reading the flag throws.
			sa.recycle();
		}
	}

	@SuppressLint("NewApi")
	public final void applyProBadge(PreferenceViewHolder holder) {
		if (proEnabled) {
			Context context = holder.itemView.getContext();
			// The row's root view must be a FrameLayout, or this cast throws ClassCastException.
			final FrameLayout itemView = ((FrameLayout) holder.itemView);
			itemView.setForeground(VectorDrawableCompat.create(context.getResources(), R.drawable.pro_badge, null));
			itemView.setForegroundGravity(Gravity.TOP | Gravity.RIGHT);
		}
	}
}
