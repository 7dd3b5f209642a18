/*
 * Logs each of the four lifecycle callbacks at debug level, using the given tag both as the log
 * tag and inside the message, such as "Pause " followed by the tag.
 */
package com.mivonex.carcamerapro.base.lifecycle;

import android.util.Log;

public class LoggingLifecycleListener extends LifecycleListener {

	private final String tag;

	public LoggingLifecycleListener(String tag) {
		this.tag = tag;
	}

	@Override
	protected void onPause() {
		Log.d(tag, "Pause " + tag);
	}

	@Override
	protected void onResume() {
		Log.d(tag, "Resume " + tag);
	}

	@Override
	public void onStart() {
		Log.d(tag, "Start " + tag);
	}

	@Override
	protected void onStop() {
		Log.d(tag, "Stop " + tag);
	}
}
