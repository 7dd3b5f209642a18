/*
 * Builds, once per screen, a private event bus with two listeners; the activity posts lifecycle
 * events into it and reaches the action queue through the getters.
 */
package com.mivonex.carcamerapro.base;

import android.content.Context;

import com.mivonex.carcamerapro.base.dialog.WaitDialog;
import com.mivonex.carcamerapro.base.lifecycle.EventBusWrapper;
import com.mivonex.carcamerapro.base.lifecycle.LifecycleListener;
import com.mivonex.carcamerapro.base.lifecycle.LoggingLifecycleListener;
import com.mivonex.carcamerapro.base.lifecycle.PendingAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each screen its own EventBusWrapper, with a LoggingLifecycleListener registered under the
 * screen tag, and the screen's action queue, run on every resume.
 */
public class LifecycleHelper {
	private EventBusWrapper dispatcher;
	private final List<PendingAction> actionQueue = new ArrayList<>();

	public LifecycleHelper(Context context, String screenTag) {
		dispatcher = createDispatcher(screenTag);
		new WaitDialog(context);
	}

	private EventBusWrapper createDispatcher(String tag) {
		EventBusWrapper eventBusWrapper = new EventBusWrapper();
		LifecycleListener lifecycleListener = new LoggingLifecycleListener(tag);
		eventBusWrapper.register(lifecycleListener);
		eventBusWrapper.register(new LifecycleListener() {
			@Override
			protected void onStart() {}

			@Override
			protected void onResume() {
				// Actions stay in the list after running, so each runs again on later resumes
				// until removed; adding to the list during this loop would throw
				// ConcurrentModificationException.
				for (PendingAction action : actionQueue)
					action.run();
			}

			@Override
			protected void onPause() {}

			@Override
			protected void onStop() {}
		});
		return eventBusWrapper;
	}

	public EventBusWrapper getDispatcher() {
		return dispatcher;
	}

	/**
	 * Returns the live list, not a copy, so callers add and remove actions directly.
	 */
	public List<PendingAction> getActionQueue() {
		return actionQueue;
	}
}
