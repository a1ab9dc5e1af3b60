/*
 * Target that follows a live view. When the view is laid out, its screen bounds and a bitmap
 * snapshot of it are captured, and then the caller's runnable is handed control.
 */
package com.a.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * {@link TapTarget} implementation for {@link View}s
 * <p>
 * The view is also drawn into a bitmap drawable once it has been laid out
 */
public class ViewTarget extends TapTarget {
  /**
   * The view passed to the constructor, never null.
   */
  final View view;

  protected ViewTarget(View view, CharSequence title, CharSequence description) {
    super(title, description);

    // A toolbar factory that finds no view reaches this and throws.
    if (view == null) {
      throw new IllegalArgumentException("Given null view to target");
    }

    this.view = view;
  }

  @Override
  public final void onReady(final Runnable runnable) {
    // Deferred until layout, because before it the width and height are zero and a zero-sized
    // bitmap cannot be created.
    ViewUtil.onLaidOut(view, new Runnable() {
      @Override
      public void run() {
        int[] location = new int[2];
        // Read at callback time, so the bounds reflect the view's position after that layout.
        view.getLocationOnScreen(location);
        // Screen coordinates, not relative to the parent.
        bounds = new Rect(location[0], location[1], location[0] + view.getWidth(),
            location[1] + view.getHeight());

        // The bitmap matches the view's current size. view.draw paints at the canvas origin, so
        // the snapshot holds just the view's own pixels.
        Bitmap bitmap =
            Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        icon = new BitmapDrawable(view.getContext().getResources(), bitmap);
        // Bounds start at the origin; a drawable without bounds draws nothing.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        // Runs only after both bounds and icon are assigned.
        runnable.run();
      }
    });
  }
}
