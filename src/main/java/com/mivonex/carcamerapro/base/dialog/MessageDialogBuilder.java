/*
 * Collects a message and optional button labels, then packs them with a tag into the arguments
 * Bundle of a new MessageDialogFragment, whose readArguments expects these exact keys.
 */
package com.mivonex.carcamerapro.base.dialog;

import android.os.Bundle;

public class MessageDialogBuilder {
	/**
	 * -1 means no button; the fragment skips adding a button whose resource is -1.
	 */
	private int positiveButtonRes = -1;
	private int negativeButtonRes = -1;
	private String message;

	public MessageDialogBuilder(String message) {
		this.message = message;
	}

	public void setNegativeButton(int negativeButtonRes) {
		this.negativeButtonRes = negativeButtonRes;
	}

	public void setPositiveButton(int positiveButtonRes) {
		this.positiveButtonRes = positiveButtonRes;
	}

	public MessageDialogFragment create(String tag) {
		Bundle bundle = new Bundle();
		bundle.putInt("positive_button", positiveButtonRes);
		bundle.putInt("negative_button", negativeButtonRes);
		bundle.putString("dialog_message", message);
		bundle.putString("dialog_tag", tag);
		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}
}
