/*
 * Main screen that starts a bound camera service and follows the activity lifecycle to decide
 * whether recording keeps running when the app leaves the foreground. onCreate checks for a
 * camera, may ask the user to pick one when more than four exist, and requires the overlay
 * permission (request code 2000) before startCameraService starts and binds PreviewService. Once
 * the service connects, previewService is set and initBilling runs, so billing and every service
 * call depend on that connection. onPause and onResume branch on recording state and API level,
 * using shared flags in CarCameraApplication for billing and camera choice.
 */
package com.mivonex.carcamerapro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.analytics.Analytics;
import com.mivonex.carcamerapro.billing.BillingManager;
import com.mivonex.carcamerapro.billing.PurchasesUpdatedListener;
import com.mivonex.carcamerapro.billing.SetupFinishedListener;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryActivity;
import com.mivonex.carcamerapro.settings.SettingsActivity;
import com.mivonex.carcamerapro.settings2.CameraSettings;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.CameraHelper;
import com.mivonex.carcamerapro.util.DialogFactory;
import com.mivonex.carcamerapro.util.ErrorLogger;
import com.mivonex.carcamerapro.util.OverlayPermission;
import com.mivonex.carcamerapro.util.PreferenceStore;

public class CarCameraActivity extends AppCompatActivity {
    static {
        // Runs once when the class loads, before any layout of this activity is inflated, so
        // vector drawables can be used from resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Null until onServiceConnected, and reset to null on disconnect and in stopCameraService,
     * which is why callers check it first.
     */
    PreviewService previewService;
    /**
     * Created by initBilling only while CarCameraApplication.isBillingReady is false; otherwise it
     * stays null and queryPurchases does nothing.
     */
    BillingManager billingManager;
    private ServiceConnection serviceConnection;
    /**
     * Positive button of the camera selection dialog; the item click handler enables it once a
     * camera is chosen.
     */
    private Button cameraSelectButton;
    private boolean hasOverlayPermission;
    private boolean serviceBound = false;
    /**
     * True between onPause and onResume; onBackPressed ignores the back key while it is set.
     */
    private boolean activityPaused = false;
    /**
     * Limits the recording notification to one per background stay on API levels outside 26–27;
     * detachPreview clears it.
     */
    private boolean backgroundHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorLogger.log("Main activity onCreate()");
        Analytics.initialize(this);

        // Below API 23 there is no runtime overlay permission, so it counts as granted.
        hasOverlayPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasOverlayPermission = OverlayPermission.isOverlayPermissionGranted(this);
        }
        AppUtils.cancelNotifications(this);
        AppUtils.keepScreenOn(this);

        setContentView(R.layout.activity_car_camera);
        // Set a reference to the main layout to be used by CarCameraApplication.
        CarCameraApplication.mainLayout = findViewById(R.id.mainNormaLayout);
        CarCameraApplication.mainActivity = this;

        // Proceed further only if camera feature is presented!
        if (CameraHelper.hasCameraFeature(this)) {

            int numberOfCameras = Camera.getNumberOfCameras();

            // If there are more than four cameras connected,
            // launch dialog to choose one of them.
            if (numberOfCameras > 4) {
                // Example: with 5 cameras the dialog lists IDs 0 to 4 and the service starts only
                // from its confirm callback; with 1 to 4 cameras selectedCameraId stays -1, the
                // default camera.
                showCameraSelectionDialog(numberOfCameras);
            }
            else {
                if (hasOverlayPermission) {
                    startCameraService();
                } else {
                    requestOverlayPermission();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        ErrorLogger.log("Main activity onActivityResult() request code: " + requestCode + " | result code: " + resultCode);

        // Request code 1000 is handled only while the service is bound; result codes other than OK
        // and CANCELED change nothing.
        if(requestCode == 1000) {
            if(previewService!=null) {
                // User agreed to activate GPS
                if (resultCode == Activity.RESULT_OK) {
                    if (previewService.locationTracker != null) {
                        previewService.locationTracker.startLocationUpdates();
                    }
                    previewService.setUseGps(true);
                }

                // User declined to activate GPS
                if (resultCode == Activity.RESULT_CANCELED) {
                    previewService.setUseGps(false);
                }
            }
        }

        // Code 2000 comes from requestOverlayPermission; the prompt is shown again until the
        // permission is granted or the user closes the app from the dialog.
        if (requestCode == 2000) {
            if (OverlayPermission.isOverlayPermissionGranted(this)) {
                startCameraService();
            }
            else {
                requestOverlayPermission();
            }
        }

    }

    @Override
    protected void onPause() {
        ErrorLogger.log("Main activity onPause()");
        activityPaused = true;

        if (previewService != null) {
            if (previewService.isRecording) {
                // On API 26 and 27 the notification is shown on every pause; on other levels
                // backgroundHandled allows it once until detachPreview resets it. Example: on API
                // 29, two pauses during one recording show it once.
                if (PreviewService.sdkVersion >= 26
                        && PreviewService.sdkVersion < 28) {

                    AppUtils.showRecordingNotification(this);
                }
                else if (!backgroundHandled) {
                    AppUtils.showRecordingNotification(this);
                    backgroundHandled = true;
                }

                // API 16 to 18 leave recording as it is, 19 and 20 stop it, and every other level
                // shrinks the overlay so recording goes on in a tiny window.
                switch (PreviewService.sdkVersion) {
                    case 16:
                    case 17:
                    case 18:
                        break;

                    case 19:
                    case 20:

                        // On these versions recording is stopped when the activity goes to the background.
                        previewService.stopRecordingAndWait();
                        previewService.userInterface.showToast(R.string.toast_stopped_recording);
                        break;

                    default:
                        previewService.makeOverlayTiny();
                        break;

                }

                Analytics.logEvent("backgrounded_while_recording", null, null);

                // From API 28 on, recording is stopped here while a display is on.
                if (PreviewService.sdkVersion >= 28 && AppUtils.isAnyDisplayOn(this)) {
                    detachPreview();
                    previewService.showInfoDialog();
                    ErrorLogger.log("BACKGROUND REC | STOPPED RECORDING BECAUSE OF ANDROID API: " + PreviewService.sdkVersion);
                }
                // Without billing ready and without a purchase, recording does not go on in the background.
                else if(!CarCameraApplication.isBillingReady && !CarCameraApplication.isPurchased) {
                    detachPreview();
                    previewService.showBillingDialog();
                }


            } else {
                // Not recording: camera, battery monitor and location updates are released, and
                // default-camera settings may be saved.
                releaseCameraResources();
            }

            // Runs for both branches while the service is bound.
            previewService.updateDialogStates();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        ErrorLogger.log("Main activity onResume()");
        activityPaused = false;

        System.currentTimeMillis();

        // previewService can be already set by onServiceConnected() listener
        if (previewService != null) {
            // While recording, the notification shown in onPause is cancelled and the overlay
            // returns to full screen, except on API 16 to 20.
            if (previewService.isRecording) {
                ErrorLogger.log("Main activity onResume() while recording");

                AppUtils.cancelNotifications(this);
                switch (PreviewService.sdkVersion) {
                    case 16:
                    case 17:
                    case 18:

                        break;

                    case 19:
                    case 20:
                        previewService.userInterface.showToast(R.string.toast_resumed_recording);
                        break;

                    default:
                        resumeFullScreen();

                    break;
                }

                if (previewService.previewNeedsRestart) {
                    previewService.userInterface.showToast(R.string.toast_recording_preview_will_be_restarted_soon);
                }
            } else {

                // The camera is reassigned when onPause released it.
                if (previewService.camera == null) {
                    previewService.reassignCamera();
                }

                // Location settings are requested again only when GPS use is on and a tracker
                // exists.
                if (previewService.useGps && previewService.locationTracker != null) {
                    previewService.locationTracker.requestLocationSettings();
                }

                if (previewService.recordHistoryChecked) {
                    previewService.refreshUiDelayed();
                    previewService.checkRecordHistory();
                }

                // Show tutorial of use
                if (!PreferenceStore.isUserTutorialCompleted(this)) {
                    // The rotary recording tutorial below waits until this one is completed and
                    // rotary recording is enabled.
                    previewService.userInterface.startTutorial();
                }

                // If basic tutorial was completed, show rotary recording tutorial
                if (PreferenceStore.isUserTutorialCompleted(this) &&
                        !PreferenceStore.isRotaryRecordingTutorialCompleted(this) &&
                        PreferenceStore.isRotaryRecordingEnabled(this)) {
                    previewService.userInterface.startRotaryRecordingTutorial();
                }

                // Speed units are stored as a numeric string; a missing value gives 0.
                previewService.speedUnit = PreferenceStore.getSpeedUnits(this) != null
                    ? Integer.parseInt(PreferenceStore.getSpeedUnits(this))
                    : 0;

                // These values are read from PreferenceStore again on each resume that is not
                // recording.
                previewService.setMaxDuration(PreferenceStore.getVideoFileDuration(this));
                previewService.rotaryRecording = PreferenceStore.isRotaryRecordingEnabled(this);
                previewService.showHud = PreferenceStore.isAdditionalGpsDataUsed(this);
                // Clearing settingsOpened lets releaseCameraResources save settings again on the
                // next pause.
                previewService.userInterface.settingsOpened = false;
                // false: a purchase result here never schedules the subscription dialog.
                queryPurchases(false);

            }
        }

        // Resume sensors
        if (previewService != null && previewService.batteryMonitor != null) {
            // Restarts the monitor stopped by releaseCameraResources; this runs whether or not
            // recording.
            previewService.batteryMonitor.start();
        }

        super.onResume();

        if (previewService != null) {
            // Show popup windows.
            previewService.restoreDialogs();
        }

    }

    @Override
    protected void onDestroy() {
        ErrorLogger.log("Main activity onDestroy()");

        // Teardown happens only when not recording; while recording, the service keeps running and
        // only its preview view and loading dialog are removed.
        if (previewService != null && !previewService.isRecording) {

            if (CarCameraApplication.isCameraIdDefault()) {
                saveCameraSettings(previewService);
            }

            if (billingManager != null) {
                billingManager.destroy();
            }

            stopCameraService();
        }

        if (previewService != null && previewService.isRecording && previewService.userInterface.overlayView != null) {
            previewService.removePreviewView();
            previewService.dismissLoadingDialog();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ErrorLogger.log("Main activity onBackPressed()");
        // While recording, back opens the exit dialog instead of leaving; while paused, back is
        // ignored.
        if (previewService != null && previewService.isRecording) {
            previewService.showExitDialog();
        } else if (!activityPaused) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View decorView = getWindow().getDecorView();
        if (hasFocus) {

            // IMMERSIVE_STICKY exists from API 19; older levels get the same fullscreen flags
            // without it.
            if (PreviewService.sdkVersion >= 19) {
                decorView.setSystemUiVisibility(
                          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            else {
                decorView.setSystemUiVisibility(
                          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            }
        }
    }

    public PreviewService getPreviewService() {
        return previewService;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Needs a non-null previewService; onPause and detachPreview call it only with the service
     * bound.
     */
    private void releaseCameraResources() {
        if (previewService.batteryMonitor != null) {
            previewService.batteryMonitor.stop();
        }

        previewService.releaseCamera();

        // Stop recording even not started - for sure!
        if (previewService.locationTracker != null) {
            previewService.locationTracker.stopRecording();
            previewService.locationTracker.stopLocationUpdates();
        }

        // Settings are stored only for the default camera, and only when settingsOpened is
        // false. onResume() resets that flag.
        if (CarCameraApplication.isCameraIdDefault() && !previewService.userInterface.settingsOpened) {
            saveCameraSettings(previewService);
        }
    }

    public void refreshPurchases() {
        queryPurchases(false);
    }

    /**
     * showResume travels through BillingStateListener to ProStateListener; only the
     * purchases-updated callback passes true, which can lead to the subscription dialog.
     */
    private void queryPurchases(boolean showResume) {
        if (billingManager != null) {
            billingManager.checkPremium(new BillingStateListener(this, showResume));
        }
    }

    private void saveCameraSettings(PreviewService previewService) {
        // Nothing is stored unless all four of these values are set.
        if (previewService.camcorderProfile != null
                && previewService.fpsRange != null
                && previewService.focusMode != null
                && previewService.whiteBalance != null) {

            CameraSettings cameraSettings = new CameraSettings();
            cameraSettings.setResolutionWidth(previewService.previewWidth);
            cameraSettings.setResolutionHeight(previewService.previewHeight);
            cameraSettings.setCamcorderProfile(previewService.camcorderProfile);
            cameraSettings.setFocus(previewService.focusMode);
            cameraSettings.setWhiteBalance(previewService.whiteBalance);
            cameraSettings.setTimelapseModeOn(previewService.timelapseEnabled);
            cameraSettings.setTimelapseMode(previewService.timelapseMode);
            cameraSettings.setTimelapseFpsValue(previewService.timelapseInterval);
            cameraSettings.setFpsRange(previewService.fpsRange);
            cameraSettings.setUseGps(previewService.useGps);
            cameraSettings.setMapMode(previewService.mapMode);
            cameraSettings.setUseMicrophone(previewService.useMicrophone);

            ErrorLogger.log("saveCurrentCameraSettings() SAVING: " + cameraSettings);
            ErrorLogger.log("saveCurrentCameraSettings() SAVING CamcorderProfile: "
                    + "quality " + cameraSettings.getCamcorderProfile().quality
                    + ", videoFrameWidth " + cameraSettings.getCamcorderProfile().videoFrameWidth
                    + ", videoFrameHeight " + cameraSettings.getCamcorderProfile().videoFrameHeight
                    + ", videoFrameRate " + cameraSettings.getCamcorderProfile().videoFrameRate);

            PreferenceStore.setCameraSettings(this, cameraSettings);
        }
    }

    /* Lets the user pick one of the reported cameras before the camera service starts. */
    private void showCameraSelectionDialog(final int numberOfCameras) {
        // Labels run from Camera ID 0 to numberOfCameras - 1, so the clicked index equals the
        // camera ID.
        String[] cameras = new String[numberOfCameras];
        for (int i = 0; i < cameras.length; ++i){
            cameras[i] = "Camera ID " + i;
        }


        // The returned positive button is kept so the item click listener can enable it;
        // confirming continues the startup path from onCreate and cancelling calls finishAffinity.
        cameraSelectButton = DialogFactory.showCameraIndexDialog(this, cameras,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CarCameraApplication.selectedCameraId = i;
                    cameraSelectButton.setEnabled(true);
                }
            },
            new DialogFactory.Callback() {
                @Override
                public void invoke() {
                if (hasOverlayPermission) {
                    startCameraService();
                } else {
                    requestOverlayPermission();
                }
            }
        }, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                finishAffinity();
            }
        }).getButton(DialogInterface.BUTTON_POSITIVE);

    }

    private void startCameraService() {
        ErrorLogger.log("Start camera service");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ErrorLogger.log("On service connected");
                PreviewService.LocalBinder binder = (PreviewService.LocalBinder) service;
                previewService = binder.getService();

                initBilling();

            }

            // The service reference is dropped; later lifecycle calls then skip all service work.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                ErrorLogger.log("On service disconnected");
                previewService = null;
            }
        };

        Intent intent = new Intent(this, PreviewService.class );
        // Started as well as bound, so recording goes on after the activity leaves.
        startService(intent);
        // BIND_AUTO_CREATE creates the service if needed; serviceBound lets stopCameraService
        // unbind only a connection that was bound.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE );
        serviceBound = true;

    }

    /**
     * When billing is not ready, builds a BillingManager whose setup and purchase-update listeners
     * both query purchases; otherwise it only refreshes premium features, which needs
     * previewService already set.
     */
    private void initBilling() {
        if(!CarCameraApplication.isBillingReady) {
            billingManager = new BillingManager(CarCameraActivity.this);
            billingManager.setSetupListener(new SetupFinishedListener() {

                @Override
                public void onSetupFinished() {
                    queryPurchases(false);
                }
            });
            billingManager.setPurchasesUpdatedListener(new PurchasesUpdatedListener() {
                @Override
                public void onUpdate() {
                    queryPurchases(true);
                }
            });
        } else {
            previewService.userInterface.updatePremiumFeatures();
        }
    }

    private void requestOverlayPermission() {
        ErrorLogger.log("Main activity show permission Dialog");

        // Confirming opens the system overlay settings with request code 2000, answered in
        // onActivityResult. If no activity handles that request, a manual-enable dialog follows
        // whose two buttons both finish. Declining finishes the activity.
        DialogFactory.showOverlayPermissionDialog(this, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                try {
                    OverlayPermission.requestOverlayPermission(CarCameraActivity.this, 2000);
                }
                catch (ActivityNotFoundException exception) {
                    ErrorLogger.logError("Error requesting overlay permission. Showing" +
                        " enable manually permission.", exception);
                    DialogFactory.showManualOverlayPermissionDialog(CarCameraActivity.this,
                        R.string.dialog_message_overlay_permission_manual_enable,
                        R.string.dialog_button_close_the_app,
                            new DialogFactory.Callback() {
                                @Override
                                public void invoke() {
                                    finish();
                                }
                            }, new DialogFactory.Callback() {
                                @Override
                                public void invoke() {
                                    finish();
                                }
                            });
                }
            }
        }, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                finish();
            }
        });
    }

    /**
     * Clearing backgroundHandled here means the next background stay shows the recording
     * notification again; the camera is released last, after the recording has stopped.
     */
    private void detachPreview() {
        previewService.stopRecording(true);
        previewService.userInterface.showRecordButton();

        AppUtils.cancelNotifications(this);
        backgroundHandled = false;
        releaseCameraResources();
    }

    private void resumeFullScreen() {
        ErrorLogger.log("BACKGROUND REC | RESUMING APP NORMALLY ON FULL SCREEN");
        // If the overlay cannot be made fullscreen, the activity is recreated instead.
        try {
            previewService.makeOverlayFullscreen();
        }
        catch (IllegalStateException | IllegalArgumentException exception) {
            ErrorLogger.logError("Error when trying to resume activity and show back full screen. " +
                "Trying to recreate activity.", exception);
            recreate();
        }
    }

    public void stopCameraService() {
        ErrorLogger.log("Stop camera service");

        // unbindService throws for a connection that was never bound, hence the flag; stopService
        // then ends the started service and both references are cleared.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        stopService(new Intent(this, PreviewService.class));
        previewService = null;
        serviceConnection = null;
    }

    public void openRecordHistory() {
        ErrorLogger.log("Main activity start Record History");
        Intent recordHistoryIntent = new Intent(this, RecordHistoryActivity.class);
        startActivity(recordHistoryIntent);
    }

    public void openSettings() {
        ErrorLogger.log("Main activity start Settings");
        Intent recordHistoryIntent = new Intent(this, SettingsActivity.class);
        startActivity(recordHistoryIntent);
    }
}
