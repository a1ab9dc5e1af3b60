package com.a.a;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

/**
 * A tap target: bounds on the screen with a title and a description, shown by {@link c}.
 */
public class b {
  final CharSequence m;
  final CharSequence n;

  /**
   * Bounds of the target in screen coordinates; set by the constructor or, for {@link g}, once
   * its view is laid out.
   */
  Rect d;

  /**
   * The image drawn inside the target circle; only {@link g} makes one, from its view.
   */
  Drawable e;

  /**
   * Colour resources of the outer circle and of the target circle.
   */
  public int g = android.R.color.black;
  public int h_2 = android.R.color.white;

  /**
   * Draws a shadow under the outer circle.
   */
  public boolean x;

  /**
   * Tints the image {@link #e} in the outer circle's colour, so a white icon shows on the white
   * target circle.
   */
  public boolean y;

  /**
   * Dims the screen behind the outer circle.
   */
  public boolean v;

  public b(Rect bounds, CharSequence title, CharSequence description) {
    this(title, description);
    this.d = bounds;
  }

  protected b(CharSequence title, CharSequence description) {
    this.m = title;
    this.n = description;
  }

  /**
   * Runs the runnable once {@link #d} is known; here it is known from the start.
   */
  public void a(Runnable runnable) {
    runnable.run();
  }

  /**
   * A target on the toolbar's view of that menu item.
   */
  public static b a(Toolbar toolbar, int menuItemId, CharSequence title,
      CharSequence description) {
    return new g(toolbar.findViewById(menuItemId), title, description);
  }

  /**
   * A target on the toolbar's navigation button: the child ImageButton that shows its
   * navigation icon.
   */
  public static b a(Toolbar toolbar, CharSequence title, CharSequence description) {
    View button = null;
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof ImageButton && toolbar.getNavigationIcon() != null
          && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
        button = child;
      }
    }
    return new g(button, title, description);
  }
}
