package com.mivonex.carcamerapro.base.dialog;

/**
 * Implemented by activities that provide callbacks for message dialogs
 */
public interface DialogHost {
	/**
	 * May return null, in which case the dialog ignores the click.
	 */
	DialogCallback findCallback(String tag);
}
