/*
 * PreferenceGroup with no behavior of its own. The two-argument constructor takes its default
 * style from the theme.
 */
package com.nordafen.miwidgets.preferences;

import android.content.Context;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.R;
import android.util.AttributeSet;

import com.nordafen.util.AppContext;

public class ExpandablePreferenceGroup extends PreferenceGroup {
  public ExpandablePreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ExpandablePreferenceGroup(Context context, AttributeSet attrs) {
    // Resolves the style through AppContext.getThemeAttr, given both the support-library and
    // platform preferenceStyle attributes.
    this(context, attrs, AppContext.getThemeAttr(context,  R.attr.preferenceStyle,  android.R.attr.preferenceStyle));
  }
}
