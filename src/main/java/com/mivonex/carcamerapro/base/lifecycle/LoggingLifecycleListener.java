package com.mivonex.carcamerapro.base.lifecycle;

import android.util.Log;

/**
 * Writes one debug log call per lifecycle callback, including the screen tag.
 */
public class LoggingLifecycleListener extends LifecycleListener {

	private final String tag;

	public LoggingLifecycleListener(String tag) {
		this.tag = tag;
	}

	@Override
	protected void onPause() {
		Log.d("Pause %s", tag);
	}

	@Override
	protected void onResume() {
		Log.d("Resume %s", tag);
	}

	@Override
	public void onStart() {
		Log.d("Start %s", tag);
	}

	@Override
	protected void onStop() {
		Log.d("Stop %s", tag);
	}
}
