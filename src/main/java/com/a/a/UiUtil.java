/*
 * Small helpers: dp to pixel conversion, and a theme attribute lookup by attribute name.
 */
package com.a.a;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class UiUtil {

  /**
   * The cast truncates toward zero: 3 dp at density 1.5 gives 4.5 and returns 4.
   */
  static int dp(Context context, int dp) {
    return (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Returns -1 when there is no theme or the app package has no attribute of that name.
   */
  static int themeIntAttr(Context context, String attr) {
    int attribute = -1;
    final Resources.Theme theme = context.getTheme();
    if (theme != null) {
      TypedValue outValue = new TypedValue();
      // The name is looked up only among attributes of the app's own package.
      int resourceId =
          context.getResources().getIdentifier(attr, "attr", context.getPackageName());
      if (resourceId != 0) {
        theme.resolveAttribute(resourceId, outValue, true);
        // Because resolveRefs is true, an attribute that points at another resource yields that
        // resource's value rather than the reference.
        attribute = outValue.data;
      }
    }
    return attribute;
  }
}
