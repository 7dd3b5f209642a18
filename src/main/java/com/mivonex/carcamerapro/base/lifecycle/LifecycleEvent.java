package com.mivonex.carcamerapro.base.lifecycle;

/**
 * Emulation of activity/fragment events
 * Can be used with EventBus or other pub/sub library
 * These events shouldn't be used in business logic components
 */
public enum LifecycleEvent {
	START {
		@Override
		void dispatch(LifecycleListener listener) {
			listener.onStart();
		}
	},
	RESUME {
		@Override
		void dispatch(LifecycleListener listener) {
			listener.onResume();
		}
	},
	PAUSE {
		@Override
		void dispatch(LifecycleListener listener) {
			listener.onPause();
		}
	},
	STOP {
		@Override
		void dispatch(LifecycleListener listener) {
			listener.onStop();
		}
	};

	/**
	 * Each constant forwards to the matching listener method. A new constant must implement
	 * dispatch because it is abstract.
	 */
	abstract void dispatch(LifecycleListener listener);
}
