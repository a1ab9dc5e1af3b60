/*
 * Callbacks a settings page uses to register with, leave, or finish its host.
 */
package com.nordafen.miwidgets.widgets;

public interface SettingsHost {
  void setSettingsPage(SettingsPage settings);

  void finishWithResult(int result);

  void clearSettingsPage();
}
