/*
 * Alert dialog built from arguments set by MessageDialogBuilder. onAttach finds the hosting
 * activity as a DialogHost, onCreate reads the message, button labels and tag, and onCreateDialog
 * turns them into an AlertDialog. Each button click asks the host for this tag's callback at click
 * time and passes the fragment itself.
 */
package com.mivonex.carcamerapro.base.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.mivonex.carcamerafree.R;

public class MessageDialogFragment extends DialogFragment {

	private String message;
	private int positiveButtonRes;
	private int negativeButtonRes;

	/**
	 * Tag read from the arguments and used for callback lookup; separate from the tag the
	 * FragmentManager assigns.
	 */
	private String tag;
	private DialogHost host;

	private AlertDialog.Builder createBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.MyAlertDialogStyle);
		builder.setMessage(message);
		addNegativeButton(builder);
		addPositiveButton(builder);
		return builder;
	}

	private void readArguments(Bundle bundle) {
		positiveButtonRes = bundle.getInt("positive_button");
		negativeButtonRes = bundle.getInt("negative_button");
		message = bundle.getString("dialog_message");
		tag = bundle.getString("dialog_tag");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults: a null message and resource 0 for both
		// buttons.
		if (getArguments() != null)
			readArguments(getArguments());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = createBuilder();
		return builder.create();
	}

	private void addPositiveButton(AlertDialog.Builder builder) {
		if (positiveButtonRes != -1)
			builder.setPositiveButton(positiveButtonRes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With no host or no callback for the tag, the click does nothing
							// beyond the dialog's own dismissal.
							if (host != null) {
								DialogCallback callback =
										host.findCallback(tag);
								if(callback != null)
									callback.onPositiveClick
											(MessageDialogFragment.this);
							}
						}
					});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach runs before onCreate, so the host is known before any dialog is built; an
		// activity that is not a DialogHost gives null.
		host = findHost(getActivity());
	}

	private void addNegativeButton(AlertDialog.Builder builder) {
		if (negativeButtonRes != -1)
			builder.setNegativeButton(negativeButtonRes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (host != null) {
								DialogCallback callback =
										host.findCallback(tag);
								if(callback != null)
									callback.onNegativeClick
											(MessageDialogFragment.this);
							}
						}
					});
	}

	private DialogHost findHost(Activity activity) {
		return activity instanceof DialogHost ? (DialogHost) activity : null;
	}
}
