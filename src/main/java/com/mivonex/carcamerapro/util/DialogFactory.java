/*
 * Builds and shows the app's modal dialogs through static one-call helpers. Each returns the
 * dialog already on screen so the caller can keep it and dismiss it later. Every method follows
 * the same path: configure an AlertDialog.Builder (or a ProgressDialog) with the shared dialog
 * style, create it, give its window the overlay attributes from AppUtils when a WindowManager is
 * passed, make it non-cancelable, show it, and then adjust views that exist only after showing,
 * mostly by centering the buttons. Button taps run Callback actions supplied by the caller, and
 * the class keeps no state of its own; because show() is called inside, each method must run on
 * the main thread.
 */
package com.mivonex.carcamerapro.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.timelapse.TimelapseManager;
import com.mivonex.carcamerapro.timelapse.TimelapseTask;

/**
 * Holds only static methods and one nested interface, so callers never need an instance.
 */
public class DialogFactory {

	/**
	 * Asks whether to detect timelapse multipliers: OK runs onConfirm and No only dismisses.
	 * windowManager is only checked for null here and is never used to add the window.
	 */
	public static AlertDialog showDetectMultipliersDialog(Context context, WindowManager windowManager, final Callback onConfirm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_detect_timelapse_multipliers));
		builder.setMessage(R.string.dialog_message_detect_timelapse_multipliers);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onConfirm runs without an explicit dismiss, and the dialog still closes, because
				// an AlertDialog dismisses itself after any of its button listeners returns.
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The builder only creates the dialog here instead of showing it, so the window can be
		// adjusted before it is added to the screen.
		final AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				// Applying the attributes before show() means the window is first added with the
				// overlay settings, rather than being changed after it is already displayed.
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		// With cancel disabled, the back key and taps outside do nothing, so the buttons are the
		// only way out of the dialog.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}


	/*-----------------------------*/
	/*	SYSTEM
	/*-----------------------------*/

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showCameraErrorDialog(Context context, WindowManager windowManager, final Callback onConfirm, final Callback onSendReport) {
		// Reports a camera failure. The close button always runs onConfirm; a send-report button
		// is added only when onSendReport is non-null, so passing null leaves close as the single
		// action.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_camera_error));
		builder.setMessage(context.getString(R.string.dialog_message_camera_error));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_close_the_app), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm.invoke();
			}
		});
		if (onSendReport != null) {
			builder.setNegativeButton(context.getString(R.string.dialog_button_send_report), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onSendReport.invoke();
				}
			});
		}
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		// getButton returns real button views only after show() has built the dialog's content, so
		// all button tweaks below must come after this call.
		dialog.show();

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// The casts rely on the buttons sitting in the dialog layout's LinearLayout button bar;
		// after gravity CENTER is set, the params are assigned back so the bar lays the buttons
		// out again.
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);
		return dialog;
	}

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showExitRecordingDialog(Context context, WindowManager windowManager, final Callback onConfirm, final Callback onContinue) {
		// Warns that recording is still running. Stop-and-close runs onConfirm and
		// continue-in-background runs onContinue; neither listener dismisses, since the dialog
		// closes itself after either tap.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_exit_still_recording));
		builder.setMessage(context.getString(R.string.dialog_message_exit_still_recording));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_exit_stop_and_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(context.getString(R.string.dialog_button_exit_continue_in_background), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onContinue.invoke();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);
		return dialog;
	}

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showCameraBackgroundErrorDialog(Context context, WindowManager windowManager, final Callback onConfirm) {
		// Single-button error variant: with cancel disabled on both the builder and the dialog,
		// the close button that runs onConfirm is the only way to leave it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_camera_background_error));
		builder.setMessage(context.getString(R.string.dialog_message_camera_other_app_error));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_close_the_app), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm.invoke();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();

		// Center button
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Only the positive button is adjusted because it is the only button this dialog sets.
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		return dialog;
	}


	/*-----------------------------*/
	/*	PREMIUM
	/*-----------------------------*/

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showFreeTrialCongratsDialog(Context context, WindowManager windowManager, final Callback onConfirm) {
		// The manual-cancel button dismisses first and then runs onConfirm, so anything onConfirm
		// opens appears after this dialog has started closing; the keep-subscription button only
		// dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_congratulations_free_trial));
		builder.setMessage(context.getString(R.string.dialog_message_congratulations_free_trial_message));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.button_cancel_subscription_manually), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(context.getString(R.string.button_keep_subscription), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		// The width change that follows is made after show(), once the window is on screen, so it
		// applies to the dialog as displayed; it becomes full width while its height stays
		// wrap-content.
		dialog.show();

		// Stretch the dialog to full width
		if (dialog.getWindow() != null)
			dialog.getWindow().setLayout(ListPopupWindow.MATCH_PARENT, ListPopupWindow.WRAP_CONTENT);

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);

		return dialog;
	}


	/*-----------------------------*/
	/*	TIME SCREEN
	/*-----------------------------*/

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showTimelapseModesDialog(Activity context, WindowManager windowManager, boolean[] modesChecked, TimelapseManager timelapseManager,
			DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener, final Callback onConfirm) {
		// Lets the user tick which timelapse modes to detect. Labels come from timelapseManager
		// and modesChecked supplies the starting ticks; the multi-choice list writes each toggle
		// back into that same array and also reports it to onMultiChoiceClickListener, so after OK
		// the caller can read modesChecked directly.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		// The title's format argument is whatever AppUtils.formatDuration returns for zero,
		// converted to a string before it is inserted.
		builder.setTitle(context.getString(R.string.dialog_title_select_timelapse_modes_to_detect, AppUtils.formatDuration(0L).toString()));
		// modesChecked is read by list position, so it needs one entry for each label that
		// getLabels returns, in the same order.
		builder.setMultiChoiceItems(timelapseManager.getLabels(context), modesChecked, onMultiChoiceClickListener);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}


	/*-----------------------------*/
	/*	FOREGROUND SERVICE
	/*-----------------------------*/

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showRecordingStoppedDialog(Context context, WindowManager windowManager) {
		// Informational only: its single OK button dismisses, so the method takes no callback and
		// the caller is not told about the tap.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_recording_stopped));
		builder.setMessage(context.getString(R.string.dialog_message_android_p_or_higher_background_stopped));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showMissingPremiumDialog(Context context, WindowManager windowManager, final Callback onConfirm) {
		// Reuses the recording-stopped title with a premium message. The subscriptions button
		// dismisses and then runs onConfirm; close only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_recording_stopped));
		builder.setMessage(context.getString(R.string.dialog_message_missing_premium_background_rec_stopped));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_subscriptions), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(context.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);

		return dialog;
	}


	/*-----------------------------*/
	/*	DETECT CAMERA INDEX
	/*-----------------------------*/

	public static AlertDialog showCameraIndexDialog(Activity context, String[] cameraIndexNames, DialogInterface.OnClickListener onSelect, final Callback onConfirm, final Callback onCancel) {
		// Shows one radio row per entry in cameraIndexNames, and each tap goes to onSelect with
		// the dialog and the tapped position. OK runs onConfirm and No runs onCancel, each after
		// dismissing. It takes an Activity and no WindowManager, so this dialog never gets overlay
		// attributes.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_select_camera_index));
		// checkedItem -1 starts with no row selected, so at first there is nothing to confirm.
		builder.setSingleChoiceItems(cameraIndexNames, -1, onSelect);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onCancel.invoke();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK starts disabled and nothing in this method enables it again. The caller must enable
		// getButton(BUTTON_POSITIVE) on the returned dialog, for example from onSelect, or
		// confirmation stays impossible. Disabling must follow show(), because the button does not
		// exist before it.
		button.setEnabled(false);
		return dialog;
	}


	/*-----------------------------*/
	/*	SUBSCRIPTIONS
	/*-----------------------------*/

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static AlertDialog showAlreadySubscribedDialog(Context context, WindowManager windowManager, final Callback onConfirm) {
		// The manage-subscriptions button dismisses and then runs onConfirm; close only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_already_subscribed));
		builder.setMessage(context.getString(R.string.dialog_message_already_subscribed));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_manage_subscriptions), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(context.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);
		return dialog;
	}


	/*-----------------------------*/
	/*	COMMON
	/*-----------------------------*/

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	@SuppressWarnings("unused")
	public static ProgressDialog showLoadingDialog(Context context, WindowManager windowManager) {
		// A spinner-only progress dialog in the theme that shows just the progress bar. It has no
		// buttons and cannot be cancelled, so the dialog stays up until the caller dismisses the
		// returned reference.
		final ProgressDialog dialog = new ProgressDialog(context, R.style.OnlyProgressBarTheme);
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner is tinted in onShow because the ProgressDialog builds its progress view
		// while it is being shown; looking it up earlier would find nothing.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				ProgressBar progressBar = dialog.findViewById(android.R.id.progress);
				// SRC_ATOP paints the resource color only over the drawable's visible pixels, so
				// the spinner keeps its shape and takes the new color.
				progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.function_button_text_color), PorterDuff.Mode.SRC_ATOP);
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * @param windowManager can be null if systemAlertWindow permission is not needed
	 */
	public static ProgressDialog showDetectingProgressDialog(Context context, WindowManager windowManager, final TimelapseTask task) {
		// Indeterminate progress dialog for a running timelapse task. Its only button is Cancel,
		// which calls task.stop(), and the dialog then closes through its own button handling. On
		// normal completion the caller must dismiss the returned dialog itself.
		final ProgressDialog dialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setTitle(context.getString(R.string.timelapse_dialog_title_detecting));
		dialog.setMessage(context.getString(R.string.timelapse_calculating_dialog_message));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// stop() runs on the main thread, inside the click handler, before the dialog
				// closes.
				task.stop();
			}
		});
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}

		dialog.show();
		return dialog;
	}


	/*-----------------------------*/
	/*	WINDOW MANAGER
	/*-----------------------------*/

	@SuppressWarnings("unused")
	public static AlertDialog showOverlayPermissionDialog(Context context, final Callback onConfirm, final Callback onClose) {
		// Asks for the overlay permission: grant runs onConfirm and close runs onClose. The dialog
		// itself never requests the permission, so doing that is up to onConfirm.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_overlay_permission));
		builder.setMessage(context.getString(R.string.dialog_message_overlay_permission));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_grant_permission), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(context.getString(R.string.dialog_button_close_the_app), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClose.invoke();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);
		return dialog;
	}

	/**
	 * body and close are string resource ids, for the message and for the negative button's label.
	 * The positive button first runs onConfirm and then opens this app's system details screen.
	 */
	public static AlertDialog showManualOverlayPermissionDialog(Context context, int body, int close, final Callback onConfirm, final Callback onClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_overlay_permission_manual_enable));
		// body is resolved with getString, which returns plain text, so any styling or links in
		// that resource are dropped here.
		builder.setMessage(context.getString(body));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_enable_permission_manually), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onConfirm runs before the settings screen starts; if it throws, the settings
				// screen is never opened.
				onConfirm.invoke();

				// Open App Settings
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// A "package" scheme URI carrying this app's package name makes
				// ACTION_APPLICATION_DETAILS_SETTINGS open the details page for this one app.
				Uri uri = Uri.fromParts("package", context.getPackageName(), null);
				intent.setData(uri);
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton(context.getString(close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClose.invoke();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);
		return dialog;
	}


	/*-----------------------------*/
	/*	MAIN
	/*-----------------------------*/

	public static AlertDialog showWhatsNewDialog(Context context, WindowManager windowManager, int body) {
		// body is a string resource id passed straight to setMessage, which looks it up as styled
		// text, so links in it keep their spans. There are three buttons: rate, email and a
		// neutral OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_whats_new));
		builder.setMessage(body);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_rate_us), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
				try {
					// Tries the store app through its market scheme first. If no app handles that
					// scheme, startActivity throws ActivityNotFoundException and the catch opens
					// the same store page as a web address instead.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		builder.setNegativeButton(context.getString(R.string.dialog_button_send_email), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_SENDTO with a mailto URI limits the choice to email apps, whereas
				// ACTION_SEND would also offer general sharing apps.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
				emailIntent.setData(Uri.fromParts("mailto", "support@dashcam.example", null));

				// The body is prefilled with app and device details, followed by blank lines for
				// the user's own text, for example "<app version label> <version>\n<device label>
				// <manufacturer>, <model>, Android <release>\n\n\n".
				StringBuilder mail = new StringBuilder();
				mail.append(context.getString(R.string.settings_contact_us_email_app_ver)).append(" ");
				mail.append("1.4.5").append("\n");
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				String version = Build.VERSION.RELEASE;
				mail.append(context.getString(R.string.settings_contact_us_email_device)).append(" ").append(manufacturer).append(", ").append(model).append(", Android ").append(version);
				mail.append("\n\n\n");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_contact_us_email_title));
				emailIntent.putExtra(Intent.EXTRA_TEXT, mail.toString());

				// createChooser makes the system ask which email app to use each time, instead of
				// silently using a remembered default.
				context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.settings_contact_us_chooser_dialog)));
			}
		});
		// Every button closes the dialog after its tap; this neutral one is the only one that
		// starts nothing.
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();

		// Make links in the message clickable
		TextView textMessage = dialog.findViewById(android.R.id.message);
		if (textMessage != null) {
			// LinkMovementMethod makes the link spans in the message react to taps. It is set
			// after show() because the message view exists only then, and the lookup can still
			// return null, which is why it is checked.
			textMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);
		return dialog;
	}


	/*-----------------------------*/
	/*	AUTHOR TITLES
	/*-----------------------------*/

	public static AlertDialog showContributorsDialog(Context context) {
		// Shows a single OK button that dismisses. There is no WindowManager parameter, so this
		// dialog is never shown as an overlay.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_contributors));
		builder.setMessage(R.string.dialog_message_contributors);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

		// Center button
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		LinearLayout.LayoutParams buttonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		buttonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(buttonLL);
		return dialog;
	}


	/*-----------------------------*/
	/*	FREE TRIAL
	/*-----------------------------*/

	public static AlertDialog showFreeTrialDialog(Context context, WindowManager windowManager, final Callback onConfirm, final Callback onCancel) {
		// The trial button runs onConfirm and cancel runs onCancel. After showing, the window is
		// set to match its parent in both directions, so the dialog fills the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.dialog_title_free_trial));
		builder.setMessage(context.getString(R.string.dialog_message_free_trial));
		builder.setCancelable(false);
		builder.setPositiveButton(context.getString(R.string.dialog_button_free_trial), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm.invoke();
			}
		});
		builder.setNegativeButton(context.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancel.invoke();
			}
		});
		AlertDialog dialog = builder.create();
		if (windowManager != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setAttributes(AppUtils.createOverlayLayoutParams());
			}
		}
		dialog.setCancelable(false);
		dialog.show();

		// Stretch the dialog over the whole screen
		if (dialog.getWindow() != null)
			dialog.getWindow().setLayout(ListPopupWindow.MATCH_PARENT, ListPopupWindow.MATCH_PARENT);

		// Center buttons
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		positiveButtonLL.gravity = Gravity.CENTER;
		negativeButtonLL.gravity = Gravity.CENTER;
		positiveButton.setLayoutParams(positiveButtonLL);
		negativeButton.setLayoutParams(negativeButtonLL);

		return dialog;
	}


	/*-----------------------------*/

	public interface Callback {
		/**
		 * invoke takes no arguments and returns nothing, so any data an action needs must be
		 * captured by the implementing object. The dialogs here call it from button clicks on the
		 * main thread.
		 */
		void invoke();
	}
}
