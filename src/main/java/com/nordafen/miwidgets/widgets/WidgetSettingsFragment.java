/*
 * Base settings screen for a single widget that edits a working copy of its config and commits it
 * only when the user confirms. onCreate builds an "edit"-prefixed WidgetConfig and copies the
 * persistent one (empty prefix) into it. The home button runs validate, possibly asynchronously
 * behind a pending dialog. On OK it moves the working copy back, marks the widget configured and
 * asks the SettingsHost to finish. Each onResume builds a fresh preview lifecycle and preview when
 * hasWidget() holds, and each onPause tears them down. When the fragment is being removed, onPause
 * snapshots the pager and tabs into bitmaps, and onDestroyView sets these as their backgrounds.
 */
package com.nordafen.miwidgets.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.a.a.TapTarget;
import com.a.a.TapTargetSequence;
import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.BaseFragment;
import com.nordafen.miwidgets.R;
import com.nordafen.util.MiscUtils;
import com.nordafen.util.Tags.Tag;
import com.nordafen.view.LinkifyHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class WidgetSettingsFragment extends BaseFragment implements SettingsPage {
  static final Tag log = new Tag("WidgetSettingsFragment");
  protected int widgetId;
  protected Widget.WidgetType widgetType;
  protected SettingsHost host;
  protected WidgetPreview preview;
  /**
   * Rebuilt on every onResume and released on every onPause, so it is non-null only while resumed
   * with a supported widget.
   */
  protected PreviewLifecycle lifecycle;
  /**
   * The working copy under the "edit" prefix. It becomes null after onDestroy or once hasWidget()
   * finds the widget unsupported.
   */
  protected WidgetConfig settings;
  protected TabLayout tabs;
  protected ViewPager pager;
  /**
   * At most one pending dialog exists at a time.
   */
  private Dialog pendingDialog;
  /**
   * Copies of the pager and tabs drawings taken in onPause during removal. onDestroyView consumes
   * them, or recycleBitmaps frees them.
   */
  private Bitmap tabsSnapshot, pagerSnapshot;
  /**
   * Set only in onCreate. With a retained instance, onCreate does not run again after a
   * configuration change, so the tour is posted on the first onStart only.
   */
  private boolean needsTapTargets;

  public WidgetSettingsFragment() {
    titleResId = R.string.actionBarTitleSettings;
  }

  private void recycleBitmaps() {
    // Each bitmap is recycled to free its pixel memory, and its field is nulled so no code draws a
    // recycled bitmap.
    if (tabsSnapshot != null) {
      tabsSnapshot.recycle();
      tabsSnapshot = null;
    }
    if (pagerSnapshot != null) {
      pagerSnapshot.recycle();
      pagerSnapshot = null;
    }
  }

  /**
   * destroy() already sends onDestroy and sets the state to IDLE. removeListener therefore only
   * drops the preview and repeats no callbacks.
   */
  private void releasePreview() {
    if (lifecycle != null) {
      // Pause, stop and destroy unwind the preview in the same order removeListener would.
      lifecycle.pause();
      lifecycle.stop();
      lifecycle.destroy();
      lifecycle.removeListener(preview);
      lifecycle = null;
    }
    preview = null;
  }

  public static WidgetSettingsFragment withArguments(final WidgetSettingsFragment fragment, final Widget.WidgetType widgetType, final int widgetId) {
    final Bundle args = new Bundle();
    // These keys must match those read in onCreate and written in onSaveInstanceState; the type
    // travels as its ordinal.
    args.putInt("miwidgets.WidgsetSettingsFragment.widgetId", widgetId);
    args.putInt("miwidgets.WidgsetSettingsFragment.widgetType", widgetType.ordinal());
    fragment.setArguments(args);
    return fragment;
  }

  protected abstract WidgetConfig createSettings(Context ctx, int widgetId, String prefix);

  @Override
  public final WidgetConfig getSettings() {
    return settings;
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.widget_settings_fragment, container, false);
    pager = (ViewPager) view.findViewById(R.id.preferences);
    tabs = (TabLayout) view.findViewById(R.id.preferencesTabs);
    setupViews();
    final Configuration configuration = getContext().getResources().getConfiguration();
    // The collapsing toolbar's minimum height is a quarter of the screen height: screenHeightDp is
    // converted by dpToPx, divided by 4 and rounded.
    view.findViewById(R.id.collapsingToolbarLayout).
            setMinimumHeight(Math.round(MiscUtils.dpToPx(configuration.screenHeightDp) / 4f));
    return view;
  }

  @Override
  public final void onDetach() {
    // host is null when the activity does not implement SettingsHost.
    if (host != null) {
      host.clearSettingsPage();
    }
    super.onDetach();
  }

  @Override
  public final void onAttach(final Context context) {
    super.onAttach(context);
    final FragmentActivity activity = getActivity();
    // Without a SettingsHost activity, finishWithResult still copies the settings but has no host
    // to finish.
    if (activity instanceof SettingsHost) {
      host = (SettingsHost) activity;
      host.setSettingsPage(this);
    }
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Because the instance is retained, the working copy and needsTapTargets survive rotation.
    setRetainInstance(true);
    // Saved state takes precedence over the arguments, and both use the same keys. A missing id
    // becomes INVALID_APPWIDGET_ID and a missing type becomes CLOCK.
    widgetId = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt("miwidgets.WidgsetSettingsFragment.widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
    widgetType = Widget.WidgetType.values()[(savedInstanceState != null ? savedInstanceState : getArguments()).getInt("miwidgets.WidgsetSettingsFragment.widgetType", Widget.WidgetType.CLOCK.ordinal())];
    settings = createSettings(getActivity(), widgetId, "edit");
    // Seeds the working copy from the persistent settings. Passing false leaves the persistent
    // store intact, so cancelling discards the edits.
    settings.copyFrom(createSettings(getActivity(), widgetId, ""), false);
    setHasOptionsMenu(true);
    needsTapTargets = true;
  }

  @Override
  public final void styleActionBar(final ActionBar actionBar) {
    actionBar.setHomeAsUpIndicator(R.drawable.ic_proceed);
  }

  @Override
  public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.widget_settings, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      // Home acts as proceed: it validates and commits, or cancels when there is no supported
      // widget.
      case android.R.id.home:
        if (hasWidget()) {
          // Shown before validate, so a PENDING result keeps it on screen until the callback hides
          // it.
          showPendingDialog(true);
          WidgetConfig.ValidationResult validationResult = settings.validate((BaseActivity) getActivity(), new WidgetConfig.ValidationCallback() {
            @Override
            public final void onValidated(WidgetConfig.ValidationResult result) {
              new StringBuilder("onValidationComplete(").append(result).append(")");
              showPendingDialog(false);
              // On the asynchronous path only OK finishes; FAILED leaves the page open.
              if (result == WidgetConfig.ValidationResult.OK) {
                WidgetSettingsFragment.this.finishWithResult(Activity.RESULT_OK);
              }
            }
          });
          if (validationResult == WidgetConfig.ValidationResult.PENDING) {
            // Completion is handled by the callback
          } else {
            // For a synchronous result, OK commits and finishes; any other result finishes with
            // RESULT_CANCELED.
            showPendingDialog(false);
            if (validationResult == WidgetConfig.ValidationResult.OK) {
              finishWithResult(Activity.RESULT_OK);
            } else {
              finishWithResult(Activity.RESULT_CANCELED);
            }
          }
        } else {
          finishWithResult(Activity.RESULT_CANCELED);
        }
        return true;
      default:
        // Reset asks for confirmation first. resetAll clears only the styling keys in the working
        // copy, and the persistent config changes only on proceed. The item is still passed on to
        // the superclass.
        if (item.getItemId() == R.id.reset && hasWidget() && getContext() != null) {
          new AlertDialog.Builder(getContext()).setMessage(R.string.removeCustomizations).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
              // Checked again because the widget may have become unsupported while the dialog was
              // open.
              if (hasWidget()) {
                settings.resetAll().commitEdits();
              }
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          }).create().show();
        }
        return super.onOptionsItemSelected(item);
    }
  }

  protected abstract void setupViews();

  protected abstract boolean isSupportedWidget(int widgetId);

  @Override
  public final void onStart() {
    super.onStart();
    // The posted run may execute after the activity is gone, so it returns early when the activity
    // or toolbar is missing.
    if (needsTapTargets) {
      needsTapTargets = false;
      getView().postDelayed(new Runnable() {
        public final void run() {
          BaseActivity activity = (BaseActivity) getActivity();
          if (activity == null) {
            return;
          }
          Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
          if (toolbar == null) {
            return;
          }
          List<TapTarget> list = new ArrayList<TapTarget>();
          TapTarget tapTarget;

          // A null from showTapTargetOnce leaves that target out of the sequence.
          tapTarget = activity.showTapTargetOnce(toolbar, R.id.background, 100, R.string.tapTargetBackgroundTitle, R.string.tapTargetBackgroundBody);
          if (tapTarget != null) {
            list.add(tapTarget);
          }

          tapTarget = activity.showTapTargetOnce(toolbar, R.id.reset, 101, R.string.tapTargetResetTitle, R.string.tapTargetResetBody);
          if (tapTarget != null) {
            list.add(tapTarget);
          }

          int titleId = R.string.tapTargetProceedTitle;
          int descriptionId = R.string.tapTargetProceedBody;
          SharedPreferences prefs = activity.getSharedPreferences("main", Context.MODE_PRIVATE);
          // The navigation-icon target has its own show-once flag, "tapTarget200". The flag is set
          // as soon as the target is built, before the sequence shows it.
          if (prefs.getBoolean("tapTarget200", false)) {
            tapTarget = null;
          } else {
            tapTarget = TapTarget.forToolbarNavigationIcon(toolbar, activity.getString(titleId), activity.getString(descriptionId));
            tapTarget.drawShadow = true;
            tapTarget.outerCircleColor = R.color.tapTargetOuter;
            tapTarget.targetCircleColor = android.R.color.white;
            tapTarget.tintTarget = true;
            tapTarget.dimScreen = true;
            prefs.edit().putBoolean("tapTarget200", true).apply();
          }
          if (tapTarget != null) {
            list.add(tapTarget);
          }

          // Nothing starts when every target was left out.
          if (!list.isEmpty()) {
            final TapTargetSequence sequence = new TapTargetSequence(activity).targets(list);
            sequence.continueOnCancel = true;
            sequence.start();
          }
        }
      }, 200);
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
  }

  /**
   * Finish with result. Edits will be committed if necessary. Host activity will be finished.
   */
  protected final void finishWithResult(final int resultCode) {
    // Only RESULT_OK writes back. copyFrom with clearOthers true moves the working copy into the
    // persistent store and empties the edit store; any other result leaves both stores as they
    // are.
    if (resultCode == Activity.RESULT_OK) {
      if (hasWidget()) {
        final WidgetConfig persistent = createSettings(getActivity(), widgetId, "");
        persistent.copyFrom(settings, true);
        // Marked after the copy, because copyFrom clears the target first and would remove an
        // earlier mark.
        persistent.markConfigured(getActivity());
      }
    }
    if (host != null) {
      host.finishWithResult(resultCode);
    }
  }

  protected final void showPendingDialog(final boolean show) {
    if (show) {
      // A second show call is ignored. With no context no dialog is created, and the matching hide
      // call then does nothing.
      if (pendingDialog == null) {
        final Context ctx = getContext();
        if (ctx != null) {
          pendingDialog = new Dialog(ctx);
          pendingDialog.setContentView(R.layout.pending_dialog);
          Window window = pendingDialog.getWindow();
          WindowManager.LayoutParams wlp = window.getAttributes();
          // A full-width, bottom-anchored window with a transparent background, so only the
          // layout's own content shows.
          wlp.gravity = Gravity.BOTTOM;
          wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
          wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          window.setAttributes(wlp);
          window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          // Not cancelable, so the user cannot dismiss it while validation is pending.
          pendingDialog.setCancelable(false);
          pendingDialog.show();
        }
      }
    } else {
      if (pendingDialog != null) {
        pendingDialog.dismiss();
        pendingDialog = null;
      }
    }
  }

  protected abstract void persistSettings();

  @Override
  public final void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("miwidgets.WidgsetSettingsFragment.widgetId", widgetId);
    outState.putInt("miwidgets.WidgsetSettingsFragment.widgetType", widgetType.ordinal());
  }

  @Override
  public final void onDestroyView() {
    // onInit runs on each view teardown; the base version does nothing.
    if (settings != null)
      settings.onInit();
    // Dismissed together with the view. A later hide call from the pending callback finds null and
    // does nothing.
    if (pendingDialog != null) {
      pendingDialog.dismiss();
      pendingDialog = null;
    }
    // Any failure while swapping backgrounds is swallowed, so teardown continues.
    try {
      // The tabs show their last drawing as a background after removeAllTabs empties them. A
      // previous bitmap background is recycled first.
      if (tabsSnapshot != null) {
        Drawable drawable = tabs.getBackground();
        if (drawable instanceof BitmapDrawable) {
          ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        tabs.removeAllTabs();
        // The drawable now owns the bitmap, so the field is cleared and recycleBitmaps will not
        // free it.
        drawable = new BitmapDrawable(getResources(), tabsSnapshot);
        tabsSnapshot = null;
        // Maps view alpha 0..1 to drawable alpha 0..255; for example, 0.5 gives Math.round(127.5)
        // = 128.
        drawable.setAlpha(Math.round(tabs.getAlpha() * 255f));
        tabs.setBackground(drawable);
      }
    } catch (Throwable e) {
    }

    try {
      if (pagerSnapshot != null) {
        Drawable drawable = pager.getBackground();
        if (drawable instanceof BitmapDrawable) {
          ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        // The pager jumps to its first page without animation, with its snapshot drawn behind.
        pager.setCurrentItem(0, false);
        drawable = new BitmapDrawable(getResources(), pagerSnapshot);
        pagerSnapshot = null;
        drawable.setAlpha(Math.round(pager.getAlpha() * 255f));
        pager.setBackground(drawable);
      }
    } catch (Throwable e) {
    }
    super.onDestroyView();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Snapshots left over from an interrupted removal are freed, since the view is live again.
    recycleBitmaps();
    final View fragmentView = getView();
    // hasWidget may drop settings as a side effect, after which it returns false on every later
    // call.
    if (hasWidget()) {
      fragmentView.findViewById(R.id.collapsingToolbarLayout).setVisibility(View.VISIBLE);
      fragmentView.findViewById(R.id.noWidgetContainer).setVisibility(View.GONE);
      fragmentView.findViewById(R.id.widgetContainer).setVisibility(View.VISIBLE);
      ((AppBarLayout.LayoutParams) fragmentView.findViewById(R.id.collapsingToolbarLayout).getLayoutParams())
              .setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
      final ViewGroup previewContainer = (ViewGroup) getView().findViewById(R.id.previewContainer);
      if (previewContainer != null) {
        // A fresh lifecycle on each resume balances releasePreview in onPause. The preview is
        // added after create(), so addListener replays onCreate, and start and resume then send
        // onStart and onResume.
        lifecycle = createLifecycle();
        if (lifecycle != null) {
          lifecycle.create(getActivity());
          preview = createPreview(previewContainer);
          if (preview != null) {
            lifecycle.addListener(preview);
            preview.refreshPreview();
          }
          lifecycle.start();
          lifecycle.resume();
        }
      }
    } else {
      LinkifyHelper.setLinkedHtml(getActivity(), (TextView) getView().findViewById(R.id.noWidget), getResources().getString(R.string.noWidget));
      fragmentView.findViewById(R.id.collapsingToolbarLayout).setVisibility(View.GONE);
      fragmentView.findViewById(R.id.noWidgetContainer).setVisibility(View.VISIBLE);
      fragmentView.findViewById(R.id.widgetContainer).setVisibility(View.GONE);
      ((AppBarLayout) fragmentView.findViewById(R.id.appBarLayout)).setExpanded(false, false);
      ((AppBarLayout.LayoutParams) fragmentView.findViewById(R.id.collapsingToolbarLayout).getLayoutParams())
              .setScrollFlags(0);
      // Frees any preview left over from before the widget became unsupported.
      releasePreview();
    }
  }

  @Override
  public final void onPause() {
    // The preview is torn down on every pause and rebuilt by onResume.
    releasePreview();
    // Snapshots are taken only when the fragment is being removed, for use as backgrounds in
    // onDestroyView.
    if (isRemoving()) {
      recycleBitmaps();
      try {
        pager.setDrawingCacheEnabled(true);
        pager.buildDrawingCache();
        Bitmap drawingCache = pager.getDrawingCache();
        // The drawing cache belongs to the view, so a mutable copy is kept instead.
        pagerSnapshot = drawingCache.copy(drawingCache.getConfig(), true);
      } catch (Throwable e) {
      }
      try {
        tabs.setDrawingCacheEnabled(true);
        tabs.buildDrawingCache();
        Bitmap drawingCache = tabs.getDrawingCache();
        tabsSnapshot = drawingCache.copy(drawingCache.getConfig(), true);
      } catch (Throwable e) {
      }
    }
    // Subclasses save their edits on every pause.
    persistSettings();
    super.onPause();
  }

  @Override
  public final void onDestroy() {
    if (settings != null) {
      // Clears the edit-prefixed working copy; the persistent store is a separate instance and is
      // not touched here.
      settings.clearAll();
      settings = null;
    }
    super.onDestroy();
    recycleBitmaps();
  }

  protected final boolean hasWidget() {
    if (settings != null) {
      // An unsupported id also discards the working copy, so later calls return false without
      // checking again.
      if (isSupportedWidget(widgetId)) {
        return true;
      } else {
        settings.clearAll();
        settings = null;
      }
    }
    return false;
  }
}
