/*
 * Spinner progress dialog with the app's please-wait text; setCancelable(false) keeps back presses
 * and outside touches from dismissing it.
 */
package com.mivonex.carcamerapro.base.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import com.mivonex.carcamerafree.R;

public class WaitDialog extends ProgressDialog {
	public WaitDialog(Context context) {
		super(context);
		configure();
	}

	private void configure() {
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage(getContext().getString(R.string.app_please_wait));
		setCancelable(false);
	}
}
