/*
 * Shows a live preview of one widget. A subclass builds RemoteViews, which are applied into a
 * snapshot view inside the given container, while the container's background follows the
 * background type, style and flags. The host drives onCreate first, then the start, resume, pause,
 * stop and destroy calls. While the preview is resumed and attached, preference changes mark work
 * in dirtyFlags and post this Runnable. applyPendingUpdates redraws only once the preview has a
 * visible area, and otherwise retries before the next draw.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.R;
import com.nordafen.util.Tags.Tag;
import com.nordafen.view.ViewSnapshotView;

public abstract class WidgetPreview implements Runnable {
    private static final Tag LOG = new Tag("WidgetPreview");

    protected WidgetConfig controller;
    protected ViewGroup container;
    /**
     * -1 means no override: the controller's style picks the background, and -1 is what buildViews
     * receives.
     */
    protected int styleOverride = -1;
    protected int backgroundType = 0;
    /**
     * Bit 1 leaves the background untouched, and bit 2 sends the wallpaper type on to the style
     * colour. Bit 4 sets a transition name, and bit 8 marks snapshots cached and scales them with
     * CENTER_INSIDE.
     */
    protected int flags = 0;
    protected ViewSnapshotView preview;
    protected Context context;
    protected PreviewLifecycle host;
    protected WidgetPreview.LifecycleState state = WidgetPreview.LifecycleState.IDLE;
    protected boolean attached = false;
    // bit 1: background needs an update, bit 2: preview content needs an update
    protected int dirtyFlags = 0;
    /**
     * True while a run is posted, so repeated markDirty calls post only once.
     */
    protected boolean scheduled = false;
    protected ViewTreeObserver.OnPreDrawListener preDrawListener;
    protected ViewTreeObserver treeObserver;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public WidgetPreview(WidgetConfig controller, ViewGroup container, int styleOverride, int flags) {
        this.controller = controller;
        this.container = container;
        this.styleOverride = styleOverride;
        this.flags = flags;
    }

    private void notifyPreview(View view, boolean cached) {
        if (preview != null) {
            if (view != null) {
                preview.setSnapshot(view, cached);
            } else {
                preview.setSnapshot(null, false);
            }
        }
    }

    /**
     * Bits set while not resumed stay pending until syncListeners applies them on the next resume.
     */
    private void markDirty(int mask) {
        dirtyFlags |= mask;
        if (isResumed() && !scheduled) {
            scheduled = true;
            preview.post(this);
        }
    }

    /**
     * Clears bit 1 whenever context and container are set, even when flags bit 1 skips every
     * change. Types 2 and 3 set fixed colours, and type 0 is transparent unless flags bit 2 is
     * set. Type 1, unknown types and the bit-2 wallpaper case fall back to the style: Theme.FIRST
     * gives the dark colour, any other style the light one.
     */
    private void updateBackground() {
        if (context != null && container != null) {
            dirtyFlags &= ~1;
            if ((flags & 1) == 0) {
                switch (backgroundType) {
                    case 0:
                        if ((flags & 2) == 0) {
                            container.setBackground(null);
                            container.setBackgroundColor(Color.TRANSPARENT);
                            return;
                        }
                        break;
                    case 2:
                        container.setBackgroundColor(
                                context.getResources().getColor(R.color.lightBackgroundPreview));
                        return;
                    case 3:
                        container.setBackgroundColor(
                                context.getResources().getColor(R.color.darkBackgroundPreview));
                        return;
                    default:
                        break;
                }
                int styleId = styleOverride >= 0 ? styleOverride : controller.getStyleId();
                switch (styleId) {
                    case Widget.WidgetParams.Theme.FIRST:
                        container.setBackgroundColor(context.getResources().getColor(
                                R.color.darkBackgroundPreview));
                        break;
                    default:
                        container.setBackgroundColor(context.getResources().getColor(
                                R.color.lightBackgroundPreview));
                        break;
                }
            }
        }
    }

    public abstract RemoteViews buildViews(int styleId);

    /**
     * Needs attachment and a state of at least RESUMED. compareTo uses declaration order, so
     * LifecycleState must stay ordered from IDLE to RESUMED.
     */
    private boolean isResumed() {
        if (!attached) {
            return false;
        }
        return state.compareTo(LifecycleState.RESUMED) >= 0;
    }

    /**
     * Does nothing before onCreate or after onDestroy, when context, container or preview is null.
     * A null result from buildViews clears the snapshot instead.
     */
    protected final void refreshPreview() {
        if (context != null && container != null && preview != null) {
            dirtyFlags &= ~2;

            RemoteViews remoteViews = buildViews(styleOverride);

            if (remoteViews != null) {
                try {
                    int padding = context.getResources().
                            getDimensionPixelSize(R.dimen.widgetPreviewPadding);
                    remoteViews.setViewPadding(R.id.frame,
                            padding, padding, padding, padding);

                    View view = remoteViews.apply(context, container);
                    notifyPreview(view, (flags & 8) != 0);
                } catch (Throwable ignored) {
                    // a preview that fails to render is left as it is
                }
            } else {
                notifyPreview(null, false);
            }
        }
    }

    /**
     * State and fields are set before the preview view is built and added. The first refresh and
     * background are drawn at once, without waiting for resume. With flags bit 4 and widget id 42,
     * the container's transition name becomes "preview42".
     */
    public final void onCreate(Context context, PreviewLifecycle host, int backgroundType) {
        new StringBuilder("onCreate(").append(styleOverride).append(")");

        state = WidgetPreview.LifecycleState.CREATED;
        this.context = context;
        this.host = host;

        this.backgroundType = backgroundType;

        preview = new ViewSnapshotView(context);
        preview.setAdjustViewBounds(true);
        if ((flags & 8) != 0) {
            preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            preview.setScaleType(ImageView.ScaleType.CENTER);
        }

        // Attachment gates isResumed, so each change re-syncs the preference listener. On detach,
        // any pending pre-draw retry is removed first.
        preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                attached = true;
                syncListeners();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (preDrawListener != null) {
                    treeObserver.removeOnPreDrawListener(preDrawListener);
                    preDrawListener = null;
                    treeObserver = null;
                }
                attached = false;
                syncListeners();
            }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        container.addView(preview, lp);

        if ((flags & 4) != 0) {
            ViewCompat.setTransitionName(container, "preview" + controller.widgetId);
        } else {
            ViewCompat.setTransitionName(container, null);
        }

        refreshPreview();
        updateBackground();
    }

    protected final void onPrefChanged(String key) {
        // Any key marks the preview (mask 2); "styleId" also marks the background (mask 3), since
        // the style picks its colour.
        markDirty((0 | (("styleId".equals(key)) ? 1 : 0)) | 2);
    }

    public final void setBackgroundType(int backgroundType) {
        // Setting the same value does nothing; otherwise only the background is redrawn.
        if (backgroundType != this.backgroundType) {
            this.backgroundType = backgroundType;

            markDirty(1);
        }
    }

    /**
     * Returns false only when work is pending, the preview is resumed and it has no visible area
     * on screen. In that case it installs a single pre-draw listener that retries on each draw.
     * Once the updates apply, the listener returns false to cancel that frame and removes itself.
     */
    protected final boolean applyPendingUpdates() {
        if (dirtyFlags != 0 && isResumed()) {
            if (preview.getGlobalVisibleRect(new Rect())) {
                if ((dirtyFlags & 1) != 0) {
                    updateBackground();
                }
                if ((dirtyFlags & 2) != 0) {
                    refreshPreview();
                }
            } else {
                // not visible yet: retry before the next draw
                if (preDrawListener == null) {
                    treeObserver = preview.getViewTreeObserver();
                    preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (applyPendingUpdates()) {
                                treeObserver.removeOnPreDrawListener(preDrawListener);
                                preDrawListener = null;
                                treeObserver = null;
                                return false;
                            }
                            return true;
                        }
                    };
                    treeObserver.addOnPreDrawListener(preDrawListener);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Each resumed call registers a new listener and keeps it in a field, because
     * SharedPreferences holds change listeners only weakly. When not resumed, the listener is
     * unregistered and dropped.
     */
    protected final void syncListeners() {
        if (isResumed()) {
            if (controller != null) {
                prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        onPrefChanged(key);
                    }
                };

                controller.getPrefs()
                        .registerOnSharedPreferenceChangeListener(prefListener);
            }

            applyPendingUpdates();
        } else {
            if (controller != null) {
                controller.getPrefs()
                        .unregisterOnSharedPreferenceChangeListener(prefListener);
                prefListener = null;
            }
        }
    }

    public final void onDestroy() {
        new StringBuilder("onDestroy(").append(styleOverride).append(")");

        // State becomes IDLE before the preview is removed. A detach callback fired by removeView
        // then sees a non-resumed state and unregisters the preference listener.
        state = LifecycleState.IDLE;

        if (container != null) {
            if (preview != null) {
                container.removeView(preview);
                preview = null;
            }
            container = null;
        }

        host = null;
        context = null;
        state = LifecycleState.IDLE;
    }

    public final void onStart() {
        new StringBuilder("onStart(").append(styleOverride).append(")");

        state = LifecycleState.STARTED;
    }

    public final void onStop() {
        new StringBuilder("onStop(").append(styleOverride).append(")");

        state = LifecycleState.CREATED;
    }

    public final void onResume() {
        new StringBuilder("onResume(").append(styleOverride).append(")");

        state = LifecycleState.RESUMED;
        syncListeners();
    }

    public final void onPause() {
        new StringBuilder("onPause(").append(styleOverride).append(")");

        // Dropping to STARTED makes isResumed false, so syncListeners unregisters the listener,
        // and pending bits wait for the next resume.
        state = LifecycleState.STARTED;
        syncListeners();
    }

    @Override
    public void run() {
        // Clears scheduled first, so a markDirty during the update can post again.
        scheduled = false;
        applyPendingUpdates();
    }

    public enum LifecycleState {
        IDLE,
        CREATED,
        STARTED,
        RESUMED
    }
}
