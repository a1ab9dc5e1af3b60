package com.a.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * {@link b} implementation for {@link View}s
 * <p>
 * The view is also drawn into a bitmap drawable once it has been laid out
 */
public class g extends b {
  /**
   * The view passed to the constructor, never null.
   */
  final View z;

  protected g(View view, CharSequence title, CharSequence description) {
    super(title, description);

    if (view == null) {
      throw new IllegalArgumentException("Given null view to target");
    }

    this.z = view;
  }

  @Override
  public final void a(final Runnable runnable) {
    // Deferred until layout, because before it the width and height are zero and a zero-sized
    // bitmap cannot be created.
    h.a(z, new Runnable() {
      @Override
      public void run() {
        int[] location = new int[2];
        z.getLocationOnScreen(location);
        // Screen coordinates, not relative to the parent.
        d = new Rect(location[0], location[1], location[0] + z.getWidth(),
            location[1] + z.getHeight());

        Bitmap bitmap =
            Bitmap.createBitmap(z.getWidth(), z.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        z.draw(canvas);
        e = new BitmapDrawable(z.getContext().getResources(), bitmap);
        // Bounds start at the origin; a drawable without bounds draws nothing.
        e.setBounds(0, 0, e.getIntrinsicWidth(), e.getIntrinsicHeight());

        // Runs only after both d and e are assigned.
        runnable.run();
      }
    });
  }
}
