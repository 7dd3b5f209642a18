/*
 * EventBus calls onLifecycleEvent for each LifecycleEvent posted on a bus this listener is
 * registered with. The event's dispatch receives the listener, so the event decides which of the
 * four callbacks runs.
 */
package com.mivonex.carcamerapro.base.lifecycle;

import org.greenrobot.eventbus.Subscribe;

/**
 * Receives the LifecycleEvents posted on an EventBusWrapper it is registered with, each forwarded
 * to the matching method.
 */
public abstract class LifecycleListener {

	protected abstract void onStart();

	protected abstract void onResume();

	protected abstract void onPause();

	protected abstract void onStop();

	@Subscribe
	public void onLifecycleEvent(LifecycleEvent event) {
		event.dispatch(this);
	}
}
