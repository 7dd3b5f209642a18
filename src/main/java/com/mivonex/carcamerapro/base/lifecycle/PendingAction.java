/*
 * Callers always go through the final run; subclasses supply only dispatchPendingDialog.
 */
package com.mivonex.carcamerapro.base.lifecycle;

/**
 * An action queued on a screen's LifecycleHelper; it runs on every resume of that screen.
 */
public abstract class PendingAction {

	protected abstract void dispatchPendingDialog();

	public final void run() {
		dispatchPendingDialog();
	}
}
