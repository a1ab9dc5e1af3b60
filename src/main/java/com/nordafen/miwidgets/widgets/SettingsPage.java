/*
 * A widget settings screen: editable config, preview built into a container, action-bar styling
 * and preview lifecycle.
 */
package com.nordafen.miwidgets.widgets;

import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

public interface SettingsPage {
  WidgetConfig getSettings();

  WidgetPreview createPreview(ViewGroup container);

  void styleActionBar(ActionBar actionBar);

  PreviewLifecycle getPreviewLifecycle();

  PreviewLifecycle createLifecycle();
}
