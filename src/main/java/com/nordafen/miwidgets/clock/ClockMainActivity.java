/*
 * On each resume, adds a ClockFragment to the content container only if it holds no fragment yet,
 * so resuming or recreating never stacks a second list.
 */
package com.nordafen.miwidgets.clock;

import android.support.v4.app.FragmentManager;

import com.nordafen.miwidgets.MainActivity;
import com.nordafen.miwidgets.clock.simple.R;

/**
 * The main activity of the clock widget application.
 */
public class ClockMainActivity extends MainActivity {

	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		if (fragmentManager.findFragmentById(R.id.content) == null) {
			ClockFragment fragment = new ClockFragment();
			fragmentManager.beginTransaction().add(R.id.content, fragment).commit();
		}
	}

}
