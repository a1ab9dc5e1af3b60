/*
 * Configuration for one clock widget. It passes "CLOCK.1." and the CLOCK type to the base config
 * and looks styles up in the provider host. It decides whether a style differs from its defaults
 * and, if so, gates saving behind a pro purchase check. validate returns PENDING while that check
 * runs and later reports OK or FAILED through the callback. When the user has not purchased, a
 * dialog offers either to reset the changed settings or to buy. The reset methods also clear the
 * thirteen color keys and the barrel and overlap floats, and getDateFormat falls back from stored
 * patterns to locale-derived ones.
 */
package com.nordafen.miwidgets.clock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;

import com.nordafen.miwidgets.BaseActivity;
import com.nordafen.miwidgets.clock.simple.R;
import com.nordafen.miwidgets.widgets.Widget;
import com.nordafen.miwidgets.widgets.WidgetConfig;
import com.nordafen.util.Tags;

import java.util.Locale;

public final class ClockWidget extends WidgetConfig {

    private final static Tags.Tag LOG = new Tags.Tag("ClockWidgetSettings");

    /**
     * Holds the pro-needed dialog so that a later purchase result, or onInit, can dismiss it.
     */
    private Dialog dialog;

    public ClockWidget(Context context, int widgetId, String packageName) {
        super(context, "CLOCK.1.", Widget.WidgetType.CLOCK, widgetId, packageName);
    }

    @Override
    public Widget.WidgetParams getStyle(int styleId) {
        // Looks the style up by id in the provider host's style params.
        return ClockWidgetProvider.host.getStyleParams().get(styleId);
    }

    @Override
    public ValidationResult validate(final BaseActivity activity, final ValidationCallback callback) {
        ValidationResult result;
        // Only a style that differs from its defaults needs the purchase check; an unchanged style
        // validates at once as OK.
        if (hasChanges(getCurrentStyle())) {
            final ClockPurchaser purchaser = new ClockPurchaser(activity);
            final ClockPurchaser.PurchaseCallback purchaseCallback = new ClockPurchaser.PurchaseCallback() {
                @Override
                public void onResult(final ClockPurchaser clockPurchaser, Boolean result) {
                    // A null result is treated the same as not purchased.
                    if (result == null || !result) {

                        // Closes a dialog still showing from an earlier result before a new one is
                        // built.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity)
                                .setMessage(R.string.needsPro)
                                .setPositiveButton(R.string.labelProceed, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Proceed drops the text, color, barrel and overlap
                                        // overrides, commits those removals, then reports OK.
                                        resetTextSettings().commitEdits();
                                        callback.onValidated(ValidationResult.OK);
                                    }
                                })
                                .setNegativeButton(R.string.labelPurchasePro, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The purchase flow reports OK only on a true result;
                                        // false or null shows a snackbar and reports FAILED.
                                        clockPurchaser.purchase(new ClockPurchaser.PurchaseCallback() {
                                            @Override
                                            public void onResult(ClockPurchaser clockPurchaser, Boolean result) {
                                                if (result == null || !result) {
                                                    activity.showSnackBar(R.string.purchaseFailed);
                                                    callback.onValidated(ValidationResult.FAILED);
                                                } else {
                                                    callback.onValidated(ValidationResult.OK);
                                                }
                                            }
                                        });
                                    }
                                });
                        // Runs on every dismissal of the dialog, including one that follows a
                        // button click, and reports FAILED.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                callback.onValidated(ValidationResult.FAILED);
                            }
                        });

                        ClockWidget.this.dialog = builder.create();
                        ClockWidget.this.dialog.show();
                    } else {
                        callback.onValidated(ValidationResult.OK);
                    }
                }
            };
            purchaser.checkPurchased(purchaseCallback);
            // The outcome arrives only through callback; PENDING tells the caller to wait for it.
            result = ValidationResult.PENDING;
        } else {
            result = ValidationResult.OK;
        }
        return result;
    }

    @Override
    public boolean hasChanges(Widget.WidgetParams params) {
        // Besides the base checks, a style counts as changed when any color slot gets different
        // getColorResId values for true and false. It also counts as changed when barrelFactor or
        // either overlap differs from its default.
        boolean hasChanges = super.hasChanges(params);

        if (!hasChanges) {
            // Color slots 0..12 are the same thirteen keys that clearColorPrefs removes.
            for (int colorIdx = 0; colorIdx <= 12; colorIdx++) {
                if (getColorResId(colorIdx, params, true) != getColorResId(colorIdx, params, false)) {
                    hasChanges = true;
                    break;
                }
            }
        }

        if (!hasChanges) {
            // Exact float comparison against the same defaults used as getFloat fallbacks. A
            // missing key reads as its default and so is not a change, while horizontalOverlap
            // 0.3, for example, marks the style changed.
            hasChanges = this.prefs.getFloat("barrelFactor", 0.0f) != 0.0f ||
                    this.prefs.getFloat("horizontalOverlap", 0.25f) != 0.25f ||
                    this.prefs.getFloat("verticalOverlap", 0.25f) != 0.25f;
        }

        return hasChanges;
    }

    @Override
    public WidgetConfig resetTextSettings() {
        // The base reset runs first, then the clock-only keys are removed. The removals are queued
        // on the editor from getEditor and need a later commit, as the Proceed button does through
        // commitEdits.
        super.resetTextSettings();
        clearColorPrefs();
        getEditor()
                .remove("barrelFactor")
                .remove("horizontalOverlap")
                .remove("verticalOverlap");
        return this;
    }

    @Override
    public WidgetConfig resetAll() {
        // Same clock-specific clearing as resetTextSettings, applied after the base resetAll.
        super.resetAll();
        clearColorPrefs();
        getEditor()
                .remove("barrelFactor")
                .remove("horizontalOverlap")
                .remove("verticalOverlap");
        return this;
    }

    @Override
    public WidgetConfig resetFlags() {
        // Clears the color slots but keeps barrelFactor and both overlaps.
        super.resetFlags();
        clearColorPrefs();
        return this;
    }

    private WidgetConfig clearColorPrefs() {
        SharedPreferences.Editor editor = getEditor();
        // Removes the keys "color0" through "color12".
        for(int colorIdx = 0; colorIdx <= 12; colorIdx++) {
            editor.remove("color" + colorIdx);
        }
        return this;
    }

    @Override
    public int getDefaultStyleId() {
        // Takes the first id the host reports, so that array must not be empty.
        return ClockWidgetProvider.host.getAllStyleIds()[0];
    }

    /**
     * A pattern stored under one of four keys, chosen by shortDate and includeDay, wins. With none
     * stored, API 18 and later localize a skeleton through getBestDateTimePattern, and older
     * releases use fixed patterns. For example, shortDate=true and includeDay=false with nothing
     * stored gives the skeleton "MMMd", which becomes "MMM d" for Locale.US.
     */
    public String getDateFormat(Locale locale, boolean shortDate, boolean includeDay) {
        String format;
        if (shortDate) {
            if (includeDay) {
                format = this.prefs.getString("clockDateFormatShortFull", null);
            } else {
                format = this.prefs.getString("clockDateFormatShort", null);
            }
        } else {
            if (includeDay) {
                format = this.prefs.getString("clockDateFormatLongFull", null);
            } else {
                format = this.prefs.getString("clockDateFormatLong", null);
            }
        }

        if (format == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                String skeleton;
                if (shortDate) {
                    if (includeDay) {
                        skeleton = "EEEMMMd";
                    } else {
                        skeleton = "MMMd";
                    }
                } else {
                    if (includeDay) {
                        skeleton = "EEEEMMMMd";
                    } else {
                        skeleton = "MMMMd";
                    }
                }
                format = DateFormat.getBestDateTimePattern(locale, skeleton);
            } else {
                if (shortDate) {
                    if (includeDay) {
                        format = "EEE, MMM d";
                    } else {
                        format = "MMM d";
                    }
                } else {
                    if (includeDay) {
                        format = "EEEE, MMMM d";
                    } else {
                        format = "MMMM d";
                    }
                }
            }
        }

        return format;
    }

    @Override
    public void onInit() {
        // Drops any purchase dialog left over from an earlier validate when the config is
        // initialised.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void markConfigured(Context context) {
        // Redraws the widget once the base has marked it configured.
        super.markConfigured(context);
        ClockWidgetProvider.updateWidgetById(context, widgetId);
    }

    public boolean isAuto24H() {
        // This flag, clockUse24H and clockOnClick all read as true when their keys have never been
        // stored.
        return this.prefs.getBoolean("clockAuto24H", true);
    }

    public boolean isUse24H() {
        return this.prefs.getBoolean("clockUse24H", true);
    }

    public boolean isOnClick() {
        return this.prefs.getBoolean("clockOnClick", true);
    }
}
