package com.mivonex.carcamerapro.base;

import android.content.Context;

import com.mivonex.carcamerapro.base.dialog.WaitDialog;
import com.mivonex.carcamerapro.base.lifecycle.EventBusWrapper;
import com.mivonex.carcamerapro.base.lifecycle.LifecycleListener;
import com.mivonex.carcamerapro.base.lifecycle.LoggingLifecycleListener;

/**
 * Gives each screen its own EventBusWrapper, with a LoggingLifecycleListener registered under the
 * screen tag.
 */
public class LifecycleHelper {
	private EventBusWrapper dispatcher;

	public LifecycleHelper(Context context, String screenTag) {
		dispatcher = createDispatcher(screenTag);
		new WaitDialog(context);
	}

	private EventBusWrapper createDispatcher(String tag) {
		EventBusWrapper eventBusWrapper = new EventBusWrapper();
		LifecycleListener lifecycleListener = new LoggingLifecycleListener(tag);
		eventBusWrapper.register(lifecycleListener);
		return eventBusWrapper;
	}

	public EventBusWrapper getDispatcher() {
		return dispatcher;
	}
}
