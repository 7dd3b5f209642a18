/*
 * Splash screen that waits for a short presenter timer, then makes sure the runtime permissions
 * reported by PermissionUtils are granted before opening CarCameraActivity and finishing itself.
 * Control runs from onFirstLaunch to presenter.startDelay, then to onDelayFinished and
 * requestPermissionsIfNeeded, and the system's answer comes back in onRequestPermissionsResult. A
 * denial is not shown at once: the result handler records a flag and a dialog tag in the
 * presenter. PendingDialogAction, queued in initState, later reads and clears them and shows the
 * matching dialog. The dialog buttons, wired through createCallback and DialogListener, either ask
 * again or close the app.
 */
package com.mivonex.carcamerapro.splash;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.CarCameraActivity;
import com.mivonex.carcamerapro.base.BaseMvpActivity;
import com.mivonex.carcamerapro.base.dialog.DialogCallback;
import com.mivonex.carcamerapro.base.dialog.MessageDialogBuilder;
import com.mivonex.carcamerapro.base.dialog.MessageDialogFragment;
import com.mivonex.carcamerapro.base.lifecycle.PendingAction;
import com.mivonex.carcamerapro.permissions.PermissionUtils;

public class SplashActivity extends BaseMvpActivity<SplashView, SplashPresenter> implements SplashView {

    /**
     * Each tag is used three ways: as the pending-dialog value stored in the presenter, as the
     * fragment tag passed to create and show, and as the key createCallback switches on.
     */
    private static final String DIALOG_PERMISSIONS_DENIED = "permission_denied_normal";
    private static final String DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN = "permission_denied_never_ask_again";

    @Override
    protected void initState(Bundle savedInstanceState) {
        // Registers the dispatcher that turns a stored pending dialog into a visible one; without
        // it a denial would only set presenter state that nothing shows.
        lifecycleHelper.getActionQueue().add(new PendingDialogAction());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.splash_fragment;
    }

    @Override
    protected SplashPresenter createPresenter() {
        return new SplashPresenter();
    }

    @Override
    protected DialogCallback createCallback(String dialogTag) {
        // Only the two dialog tags above are expected here; any other tag throws
        // IllegalArgumentException instead of returning a callback.
        if (dialogTag.equals(DIALOG_PERMISSIONS_DENIED)) {
            return new DialogListener(DIALOG_PERMISSIONS_DENIED);
        } else if (dialogTag.equals(DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN)) {
            return new DialogListener(DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Called from the presenter's timer when its 200 ms run ends.
     */
    @Override
    public void onDelayFinished() {
        requestPermissionsIfNeeded();
    }

    @Override
    public void onFirstLaunch() {
        // Starts the splash delay; the permission check happens only after that timer finishes,
        // not here.
        presenter.startDelay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only request code 1, the code requestRuntimePermissions uses, is handled; any other code
        // does nothing and leaves the splash open.
        switch (requestCode) {
            case 1: {
                // Need to perform additional check for overlay permission
                // "Draw over other apps" permission can be granted from Settings only
                // There is no way to request this permission in runtime
                boolean shouldLaunch = true;
                // Stops at the first denied permission in array order, so at most one dialog is
                // queued even if several are denied; an empty result array leaves shouldLaunch
                // true and opens the main screen.
                for (int i = 0; i < permissions.length; i++) {
                    // A denial for which PermissionUtils reports that no rationale should be shown
                    // is treated as never-ask-again; it is tested first because the plain-denial
                    // branch below would also match it.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED
                            && PermissionUtils.shouldNotShowRationale(permissions[i], this)) {
                        presenter.setActionPending(true);
                        presenter.setPendingDialog(DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN);
                        // The main screen still launches when the denied permission is
                        // SYSTEM_ALERT_WINDOW; for any other permission the splash stays open.
                        shouldLaunch = permissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW);
                        break;
                    } else  if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        presenter.setActionPending(true);
                        presenter.setPendingDialog(DIALOG_PERMISSIONS_DENIED);
                        shouldLaunch = false;
                        break;
                    }
                }
                if (shouldLaunch) {
                    launchMainActivity();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestRuntimePermissions(String[] requiredPermissions) {
        // Request code 1 must match the case handled in onRequestPermissionsResult; reached only
        // after PermissionUtils.isRuntimePermissionsRequired() returned true, the guard that pairs
        // with the API-level annotation.
        requestPermissions(requiredPermissions, 1);
    }

    private void requestPermissionsIfNeeded() {
        // When PermissionUtils says no runtime request is needed, the main screen opens without
        // asking anything.
        if (!PermissionUtils.isRuntimePermissionsRequired()) {
            launchMainActivity();
            return;
        }

        String[] ungrantedPermissions = PermissionUtils.getUngrantedPermissions(this);
        // Asks only for permissions still missing, so a retry from the denied dialog requests just
        // the remaining ones; if none are missing it launches directly.
        if (ungrantedPermissions.length == 0) {
            launchMainActivity();
        } else {
            requestRuntimePermissions(ungrantedPermissions);
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, CarCameraActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the camera screen does
        // not return here.
        finish();
    }

    /*
        Showing dialogs
     */
    private class PendingDialogAction extends PendingAction {

        @Override
        protected void dispatchPendingDialog() {
            // Clears the flag before showing, so each stored request shows at most one dialog; the
            // tag is also reset to null in every branch, and an unknown or null tag is dropped
            // without a dialog.
            if (presenter.isActionPending()) {
                presenter.setActionPending(false);

                if (DIALOG_PERMISSIONS_DENIED.equals(presenter.getPendingDialog())) {
                    presenter.setPendingDialog(null);
                    showPermissionDeniedDialog();

                } else if (DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN.equals(presenter.getPendingDialog())) {
                    presenter.setPendingDialog(null);
                    showNeverAskAgainDialog();

                } else {
                    presenter.setPendingDialog(null);
                }
            }
        }
    }

    /**
     * Callback built by createCallback for one of the two dialogs; its tag decides what the
     * positive button does.
     */
    private class DialogListener implements DialogCallback {
        private String dialogTag;

        DialogListener(String dialogTag) {
            this.dialogTag = dialogTag;
        }

        @Override
        public void onPositiveClick(MessageDialogFragment dialog) {
            // Continue on the ordinary denial re-runs the permission check, while OK on the
            // never-ask-again dialog closes the activity; the dialog is dismissed in both cases.
            if (dialogTag.equals(DIALOG_PERMISSIONS_DENIED)) {
                requestPermissionsIfNeeded();

            } else if (dialogTag.equals(DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN)) {
                finish();
            }
            dialog.dismiss();
        }

        @Override
        public void onNegativeClick(MessageDialogFragment dialog) {
            // Only the ordinary denial dialog has a negative button, and it ends the activity.
            finish();
        }
    }

    private void showNeverAskAgainDialog() {
        MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(getString(R.string.permission_request_denied_never_ask_again));
        dialogBuilder.setPositiveButton(android.R.string.ok);
        DialogFragment dialog = dialogBuilder.create(DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN);
        // Not cancelable, so Back or an outside tap cannot dismiss it without a button choice,
        // which would leave the splash with nothing further scheduled.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), DIALOG_PERMISSIONS_DENIED_NEVER_ASK_AGAIN);
    }

    private void showPermissionDeniedDialog() {
        MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(getString(R.string.permission_request_denied));
        // Positive re-requests the missing permissions and negative finishes the activity, as
        // handled in DialogListener.
        dialogBuilder.setPositiveButton(R.string.app_continue);
        dialogBuilder.setNegativeButton(R.string.dialog_button_close_the_app);
        DialogFragment dialog = dialogBuilder.create(DIALOG_PERMISSIONS_DENIED);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), DIALOG_PERMISSIONS_DENIED);
    }

}
