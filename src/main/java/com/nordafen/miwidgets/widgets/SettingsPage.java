package com.nordafen.miwidgets.widgets;

import android.view.ViewGroup;

/**
 * One settings screen: its edit config, its preview and the preview's lifecycle.
 */
public interface SettingsPage {
  WidgetConfig getSettings();

  WidgetPreview createPreview(ViewGroup container);

  void styleActionBar(android.support.v7.app.ActionBar actionBar);

  PreviewLifecycle getPreviewLifecycle();

  PreviewLifecycle createLifecycle();
}
