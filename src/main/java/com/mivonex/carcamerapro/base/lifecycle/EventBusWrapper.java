/*
 * Wraps a newly built EventBus, so each wrapper delivers only to listeners registered on it.
 */
package com.mivonex.carcamerapro.base.lifecycle;

import org.greenrobot.eventbus.EventBus;

public class EventBusWrapper {
	private final EventBus eventBus = EventBus.builder().build();

	public void register(Object listener) {
		eventBus.register(listener);
	}

	public void post(Object event) {
		eventBus.post(event);
	}
}
