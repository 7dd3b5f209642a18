/*
 * Button handlers that MessageDialogFragment finds through its DialogHost by tag.
 */
package com.mivonex.carcamerapro.base.dialog;

public interface DialogCallback {
	void onPositiveClick(MessageDialogFragment dialog);

	void onNegativeClick(MessageDialogFragment dialog);
}
