package com.nordafen.miwidgets.clock;

import android.support.v4.app.FragmentManager;

import com.nordafen.miwidgets.MainActivity;
import com.nordafen.miwidgets.clock.simple.R;

/**
 * The main activity of the clock widget application.
 */
public class ClockMainActivity extends MainActivity {

	@Override
	protected void onResume() {
		super.onResume();
		FragmentManager fragmentManager = c();
		
		// Only add the fragment when the content container is empty, so repeated resumes do not
		// stack clock fragments.
		if (fragmentManager.a(R.id.content) == null) {
			ClockFragment fragment = new ClockFragment();
			fragmentManager.a().a(R.id.content, fragment).a();
		}
	}

}
