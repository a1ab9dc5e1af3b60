/*
 * Plays the home screen and the system in Robolectric tests. place and remove bind and unbind
 * widget ids on the shadow AppWidgetManager and send the provider the broadcasts a launcher would.
 * widgetView, texts and snapshot read back what a user sees. Broadcasts and posted work run only
 * when idle drains the main looper, so place and remove end with it, and tests call it after
 * anything that posts. targetSdk28Prefs is a JUnit rule that sets a compatibility override for
 * each test and clears it afterwards.
 */
package com.nordafen.miwidgets.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: does the home screen's part (placing widgets) and reads what a user sees. */
final class Home {
    private Home() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(context());
    }

    /** Binds a widget of the given provider class with the sizes (dp) a home screen reports, then sends APPWIDGET_UPDATE. */
    static int place(Class<?> provider, int id, int widthDp, int heightDp) {
        // The shadow refuses binds unless allowed; setting this on every call lets place be the
        // first call in any test.
        shadowOf(manager()).setAllowedToBindAppWidgets(true);
        ComponentName component = new ComponentName(context(), provider);
        Bundle options = new Bundle();
        // A width of 0 or less leaves the options empty, which gives a widget with no reported
        // size; otherwise each dimension is used as both minimum and maximum.
        if (widthDp > 0) {
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        }
        manager().bindAppWidgetIdIfAllowed(id, component, options);
        // ENABLED goes out only when this id is the component's first bound one, as the system
        // sends it for the first instance.
        if (manager().getAppWidgetIds(component).length == 1) {
            context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        }
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        idle();
        return id;
    }

    /**
     * Deletes a placed widget as the home screen and the system do: the id loses its binding (the shadow has no
     * unbind call), the provider gets APPWIDGET_DELETED for it, and APPWIDGET_DISABLED when it was its last.
     */
    static void remove(Class<?> provider, int id) {
        ComponentName component = new ComponentName(context(), provider);
        // The id is removed from the shadow's bound map first, so the count below leaves it out
        // and DISABLED is sent exactly when no ids are left.
        Map<Integer, ?> bound = ReflectionHelpers.getField(shadowOf(manager()), "widgetInfos");
        bound.remove(id);
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (manager().getAppWidgetIds(component).length == 0) {
            context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(component));
        }
        idle();
    }

    /**
     * A rule giving SharedPreferences the manifest's targetSdkVersion 28 behaviour: Editor.clear() calls no listener
     * with a null key (change 119147584 starts at target 30; Robolectric turns it on whatever the target).
     */
    static TestRule targetSdk28Prefs() {
        return new ExternalResource() {
            @Override
            protected void before() {
                // No changes are enabled and the one change is disabled.
                Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(119147584L)));
            }

            @Override
            protected void after() {
                // Runs after each test so the override never carries into the next one.
                Compatibility.clearOverrides();
            }
        };
    }

    static void idle() {
        // Runs the main looper's tasks that are due now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget's view as the home screen shows it (the last RemoteViews applied). */
    static View widgetView(int id) {
        return shadowOf(manager()).getViewFor(id);
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to, up to resumed. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The texts of the shown TextViews below a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing; texts come in depth-first child order, so the lists follow
        // the view tree's order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Lays a view out at the given size (px) if it has none, draws it and writes it as a PNG. */
    static File snapshot(View view, int width, int height, String name) throws IOException {
        // A width of 0 means the view was never laid out, as with a widget view, and the given
        // size is then forced exactly; a view already laid out keeps its size and the arguments
        // are ignored.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file of that name is
        // overwritten.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
