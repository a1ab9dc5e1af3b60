/*
 * Replays the vertical speed of a nested scroll into this behavior's own onNestedFling once that
 * scroll stops. One run is the span from the first pre-scroll for an app bar until the stop
 * callback. Each pre-scroll turns the running dy total into a synthetic motion event for a
 * VelocityTracker. On stop, the behavior adds an up event, flings with the computed speed, and
 * then clears the tracker, app bar reference and total before the superclass handles the stop.
 */
package com.nordafen.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.nordafen.util.Tags.Tag;

import java.lang.ref.WeakReference;

/**
 * Records nested pre-scroll deltas in a VelocityTracker and passes the resulting Y velocity to
 * onNestedFling(...) when the nested scroll stops.
 */
public class AppBarLayoutBehaviorFix extends AppBarLayout.Behavior {

	private static final Tag logger = new Tag("AppBarLayoutBehaviorFix");

	/**
	 * Marks which app bar the current run belongs to, and is null between runs; a non-null value
	 * also means the tracker is open.
	 */
	private WeakReference<AppBarLayout> appBarRef;
	private VelocityTracker velocityTracker;
	/**
	 * Running sum of dy, used as the synthetic pointer Y, so the tracker sees a path of positions
	 * rather than separate deltas.
	 */
	private int totalDy;

	public AppBarLayoutBehaviorFix() {
	}

	public AppBarLayoutBehaviorFix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private AppBarLayout getAppBarLayout() {
		return appBarRef != null ? appBarRef.get() : null;
	}

	@Override
	public final void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target) {
		AppBarLayout appBar = getAppBarLayout();
		if (appBar != null) {
			VelocityTracker vt = velocityTracker;
			// The up event reuses the last total, which adds a final sample at the last position
			// with the current time.
			MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent
					.ACTION_UP, 0, totalDy, 0);
			vt.addMovement(up);
			up.recycle();
			// Units of 1000 give the velocity in pixels per second.
			vt.computeCurrentVelocity(1000);
			// X velocity is fixed at 0 because only vertical movement is tracked.
			onNestedFling(coordinatorLayout, appBar, target, 0f, vt.getYVelocity(), false);
			appBarRef = null;
			totalDy = 0;
			vt.recycle();
			velocityTracker = null;
		}
		super.onStopNestedScroll(coordinatorLayout, abl, target);
	}

	@Override
	public final void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBar, View target, int dx,
										int dy, int[] consumed) {
		super.onNestedPreScroll(coordinatorLayout, appBar, target, dx, dy, consumed);
		// A different app bar, or no run yet, opens a new run. That first delta only places a down
		// event at Y 0 and is not added to the total, so a run with deltas 5, 8, 3 tracks the
		// positions 0, 8, 11.
		if (appBar != getAppBarLayout()) {
			velocityTracker = VelocityTracker.obtain();
			totalDy = 0;
			MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent
					.ACTION_DOWN, 0, totalDy, 0);
			velocityTracker.addMovement(down);
			down.recycle();
			appBarRef = new WeakReference<AppBarLayout>(appBar);
		} else {
			totalDy += dy;
			MotionEvent move = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_MOVE, 0, totalDy, 0);
			velocityTracker.addMovement(move);
			move.recycle();
		}
	}

	@Override
	public final boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild,
											 View target, int nestedScrollAxes) {
		return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
	}
}
