/*
 * Bridges view layout to callers that need real sizes and positions. The action runs at most once:
 * either immediately, or from a one-shot global layout listener that removes itself first.
 */
package com.a.a;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

final class ViewUtil {

  /**
   * Runs the action now if the view is laid out, otherwise once after the next global layout.
   */
  static void onLaidOut(final View view, final Runnable action) {
    boolean laidOut;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      laidOut = view.isLaidOut();
    } else {
      // Before KitKat a non-zero size stands in for being laid out, so a view laid out at zero
      // size keeps waiting.
      laidOut = view.getWidth() > 0 && view.getHeight() > 0;
    }

    if (laidOut) {
      // Runs synchronously, before onLaidOut returns.
      action.run();
    } else {
      final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
      viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // A local copy lets the dead-observer case swap in the view's current observer.
          ViewTreeObserver observer = viewTreeObserver;
          // The captured observer may have died; removing a listener from a dead observer throws
          // IllegalStateException.
          if (!observer.isAlive()) {
            observer = view.getViewTreeObserver();
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(this);
          } else {
            // The older method name, needed below Jelly Bean.
            observer.removeGlobalOnLayoutListener(this);
          }
          // The listener is removed before the action runs, so an action that triggers another
          // layout is not called again.
          action.run();
        }
      });
    }
  }
}
