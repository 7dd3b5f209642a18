package com.mivonex.carcamerapro.base.lifecycle;

import org.greenrobot.eventbus.EventBus;

/**
 * Created per wrapper instance. register and post always use this instance's bus.
 */
public class EventBusWrapper {
	private final EventBus eventBus = EventBus.b().a();

	public void register(Object listener) {
		eventBus.b(listener);
	}

	public void post(Object event) {
		eventBus.a(event);
	}
}
