/*
 * Runs as one Robolectric test with native graphics, so snapshot draws real pixels. Home does
 * every step: it places the widget before the launcher activity starts, then reads the activity's
 * decor and the widget's view with texts and draws both with snapshot.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.nordafen.miwidgets.clock.impl.ClockWidget4x2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): places one clock widget as a home screen would, starts the launcher activity,
 * writes what a user sees to target/*.png and prints the texts shown. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        int id = Home.place(ClockWidget4x2.class, 1, 250, 110);
        Activity activity = Home.launch().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("Main screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                + " " + Home.texts(window));
        // Sizes of 0 are passed because setup has already laid out the decor view, so snapshot
        // keeps that size.
        System.out.println("Wrote " + Home.snapshot(window, 0, 0, "launch-main.png"));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View widget = Home.widgetView(id);
        System.out.println("Widget " + id + ": " + Home.texts(widget));
        // The widget view was never laid out, so the 250 by 110 dp given to place are converted to
        // pixels with the screen density.
        System.out.println("Wrote " + Home.snapshot(widget, (int) (250 * metrics.density),
                (int) (110 * metrics.density), "launch-widget.png"));
    }
}
