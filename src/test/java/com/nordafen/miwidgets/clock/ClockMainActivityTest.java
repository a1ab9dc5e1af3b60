/*
 * Checks that the launcher entry opens ClockMainActivity in the resumed state. It also checks that
 * the toolbar is present, the main title is set and ClockFragment sits in the content container.
 */
package com.nordafen.miwidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.nordafen.miwidgets.clock.simple.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClockMainActivityTest {
    @Test
    public void launcherStartsResumedWithClockFragmentUnderToolbar() throws Exception {
        ActivityController<?> controller = Home.launch();
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        assertTrue(activity instanceof ClockMainActivity);
        // isAtLeast(RESUMED) holds only once onResume has run, so Home.launch must drive the
        // controller through resume.
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(activity.getString(R.string.actionBarTitleMain), activity.getSupportActionBar().getTitle());
        // The fragment is looked up by its container id, so it must have been added to
        // R.id.content.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ClockFragment);
    }
}
