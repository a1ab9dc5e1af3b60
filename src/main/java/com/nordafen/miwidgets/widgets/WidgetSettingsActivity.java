/*
 * Base activity that hosts one widget's settings page and hands the widget id back to its caller
 * as the activity result. onCreate reads the id from the launching intent and sets RESULT_CANCELED
 * at once, so any early exit reports a cancel. It finishes straight away when the id is invalid;
 * otherwise subclasses build their UI in initSettings. A settings page registers and clears itself
 * through the SettingsHost methods, which restyle the home icon, and finishWithResult replaces the
 * cancel result.
 */
package com.nordafen.miwidgets.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.R;
import com.nordafen.util.Tags.Tag;

public abstract class WidgetSettingsActivity extends BaseActivity implements SettingsHost {
  @SuppressWarnings("unused")
  private static final Tag log = new Tag("WidgetSettingsActivity");
  protected int widgetId = 0;
  protected SettingsPage settingsPage;

  @Override
  public final void updateHomeIcon(ActionBar actionBar) {
    if (settingsPage != null) {
      settingsPage.styleActionBar(actionBar);
    } else {
      if (atRoot) {
        actionBar.setHomeAsUpIndicator(R.drawable.ic_proceed);
      } else {
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
      }
    }
  }

  @Override
  public final void setSettingsPage(final SettingsPage page) {
    settingsPage = page;
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      updateHomeIcon(actionBar);
    }
  }

  @Override
  public final void finishWithResult(final int result) {
    // The widget id extra lets the launcher match the result to its widget.
    setResult(result, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    finish();
  }

  @Override
  public final void clearSettingsPage() {
    settingsPage = null;
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      updateHomeIcon(actionBar);
    }
  }

  protected abstract void initSettings();

  @Override
  public void onBackPressed() {
    // While a page holds settings, a back press first asks showSnackBar and is consumed when it
    // returns true; otherwise back proceeds.
    if (settingsPage != null && settingsPage.getSettings() != null) {
      if (showSnackBar(R.string.snackBarPressBackToCancelAdd))
        return;
    }
    super.onBackPressed();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.widget_settings_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setIcon(R.drawable.ic_launcher);
    }
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      new StringBuilder("Returning RESULT_CANCELED for: ").append(widgetId);
      finish();
      return;
    }
    initSettings();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
