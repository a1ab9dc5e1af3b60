/*
 * Describes one highlight of a tour: a title, an optional description, bounds in screen
 * coordinates and drawing options that TapTargetSequence reads on every draw. Targets made with
 * the public constructor have fixed bounds and are ready at once. The toolbar factories build
 * ViewTarget instances instead, whose bounds and icon arrive only after layout. Callers therefore
 * wait for onReady before reading bounds or icon.
 */
package com.a.a;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

/**
 * A tap target: bounds on the screen with a title and a description, shown by
 * {@link TapTargetSequence}.
 */
public class TapTarget {
  /**
   * The sequence lays out the title as given and draws a null description as empty text.
   */
  final CharSequence title;
  final CharSequence description;

  /**
   * Bounds of the target in screen coordinates; set by the constructor or, for {@link ViewTarget},
   * once its view is laid out.
   */
  Rect bounds;

  /**
   * The image drawn inside the target circle; only {@link ViewTarget} makes one, from its view.
   */
  Drawable icon;

  /**
   * Colour resources of the outer circle and of the target circle.
   */
  public int outerCircleColor = android.R.color.black;
  public int targetCircleColor = android.R.color.white;

  /**
   * Draws a shadow under the outer circle.
   */
  public boolean drawShadow;

  /**
   * Tints the image {@link #icon} in the outer circle's colour, so a white icon shows on the white
   * target circle.
   */
  public boolean tintTarget;

  /**
   * Dims the screen behind the outer circle.
   */
  public boolean dimScreen;

  public TapTarget(Rect bounds, CharSequence title, CharSequence description) {
    this(title, description);
    this.bounds = bounds;
  }

  protected TapTarget(CharSequence title, CharSequence description) {
    this.title = title;
    this.description = description;
  }

  /**
   * Runs the runnable once {@link #bounds} is known; here it is known from the start.
   */
  public void onReady(Runnable runnable) {
    // Runs synchronously on the caller's thread, so the sequence sees this target ready before
    // onReady returns.
    runnable.run();
  }

  /**
   * A target on the toolbar's view of that menu item.
   */
  public static TapTarget forToolbarMenuItem(Toolbar toolbar, int menuItemId, CharSequence title,
      CharSequence description) {
    // If the toolbar has no view with that id, findViewById returns null and the ViewTarget
    // constructor throws IllegalArgumentException.
    return new ViewTarget(toolbar.findViewById(menuItemId), title, description);
  }

  /**
   * A target on the toolbar's navigation button: the child ImageButton that shows its
   * navigation icon.
   */
  public static TapTarget forToolbarNavigationIcon(Toolbar toolbar, CharSequence title,
      CharSequence description) {
    View button = null;
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      // Matches by drawable identity against the navigation icon. When several children match, the
      // last one wins; when none does, button stays null and ViewTarget throws.
      if (child instanceof ImageButton && toolbar.getNavigationIcon() != null
          && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
        button = child;
      }
    }
    return new ViewTarget(button, title, description);
  }
}
