/*
 * Lets the user pick the preview background from a popup menu and stores it in the "main"
 * preferences under previewBackgroundType: 0 wallpaper, 1 auto, 2 dark or 3 light. showMenu marks
 * the stored choice with a check icon, and handleMenuItem saves a picked item. updateMenuTitle
 * shows the stored choice's label on a menu item.
 */
package com.nordafen.miwidgets.widgets;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.nordafen.miwidgets.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class WidgetBackgroundMenu {
    /**
     * Maps each stored value to its label string; its keys are also the set of accepted values.
     */
    private static final Map<Integer, Integer> LABELS =
            Collections.unmodifiableMap(new HashMap<Integer, Integer>() {{
                put(0, R.string.labelBackgroundWallpaper);
                put(1, R.string.labelBackgroundAuto);
                put(2, R.string.labelBackgroundDark);
                put(3, R.string.labelBackgroundLight);
            }});

    // Unknown stored values fall back to the wallpaper background.
    private static int sanitizeType(int type) {
        // For example, a stored 7 has no label and is read as 0.
        if (LABELS.get(type) != null) {
            return type;
        } else {
            return 0;
        }
    }

    /**
     * Returns the stored value for a background item, or -1 for any other item, in which case
     * nothing is written. apply() saves asynchronously.
     */
    public static int handleMenuItem(Context context, MenuItem item) {
        int value = -1;
        switch (item.getItemId()) {
            case R.id.backgroundWallpaper:
                value = 0;
                break;
            case R.id.backgroundLight:
                value = 3;
                break;
            case R.id.backgroundDark:
                value = 2;
                break;
            case R.id.backgroundAuto:
                value = 1;
                break;
        }
        if (value >= 0) {
            context.getSharedPreferences("main", Context.MODE_PRIVATE)
                    .edit().putInt("previewBackgroundType", value).apply();
        }

        return value;
    }

    public static void showMenu(final Context context, View anchor,
                                final OnBackgroundSelectedListener listener) {

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click counts as handled only when it picked a background and a listener
                // exists; otherwise returning false leaves it unhandled.
                if (handleMenuItem(context, item) >= 0 && listener != null) {
                    listener.onSelected();
                    return true;
                }
                return false;
            }
        });
        popupMenu.inflate(R.menu.widget_background_type);
        Menu menu = popupMenu.getMenu();

        MenuItem current = null;

        // Preferences are read again on each show, so a choice saved by an earlier click is the
        // one checked.
        switch (sanitizeType(context.getSharedPreferences("main", Context.MODE_PRIVATE)
                .getInt("previewBackgroundType", 0))) {
            case 0:
                current = menu.findItem(R.id.backgroundWallpaper);
                break;
            case 1:
                current = menu.findItem(R.id.backgroundAuto);
                break;
            case 2:
                current = menu.findItem(R.id.backgroundDark);
                break;
            case 3:
                current = menu.findItem(R.id.backgroundLight);
        }

        if (current != null) {
            current.setIcon(R.drawable.ic_menu_check);
        }

        // A separate MenuPopupHelper with setForceShowIcon is used because PopupMenu's own show
        // hides item icons, which would drop the check mark.
        MenuPopupHelper helper = new MenuPopupHelper(context,
                (MenuBuilder) popupMenu.getMenu(), anchor);
        helper.setForceShowIcon(true);
        helper.show();
    }

    /**
     * Returns false when menu has no background item; otherwise sets that item's title to the
     * stored type's label.
     */
    public static boolean updateMenuTitle(final Context context, Menu menu) {
        MenuItem backgroundMenuItem = menu.findItem(R.id.background);
        if (backgroundMenuItem != null) {

            int type = sanitizeType(
                    context.getSharedPreferences("main", Context.MODE_PRIVATE)
                            .getInt("previewBackgroundType", 0));

            Integer bgTypeNameRes = LABELS.get(type);
            backgroundMenuItem.setTitle(bgTypeNameRes != null ? bgTypeNameRes :
                    R.string.labelUnknown);
            return true;
        } else {return false;}
    }

    public interface OnBackgroundSelectedListener {
        void onSelected();
    }
}
