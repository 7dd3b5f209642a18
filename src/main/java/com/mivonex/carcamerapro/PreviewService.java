/*
 * Runs the camera, its preview surface and a MediaRecorder inside a bound Service, so recording
 * can go on while the activity's overlay is shrunk or rebuilt. onCreate opens the camera
 * asynchronously; its callback reads the parameters, a worker thread reads the supported modes,
 * and the main thread then restarts the preview through refreshPreviewSize and
 * onSurfaceTextureSizeChanged. onBind builds the OverlayController, and the TextureView callbacks
 * start the preview and run the one-time setup in onPreviewReady. A recording needs
 * prepareMediaRecorder before startRecording, and it ends in stopRecording, which also exports the
 * GPS track and renames and scans the files. Timers check free space and GPS status while it runs,
 * and open dialogs are saved and reopened across unbinds.
 */
package com.mivonex.carcamerapro;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.analytics.Analytics;
import com.mivonex.carcamerapro.billing.BillingActivity;
import com.mivonex.carcamerapro.gps.BatteryMonitor;
import com.mivonex.carcamerapro.gps.OrientationMonitor;
import com.mivonex.carcamerapro.gps.RouteTracker;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryActivity;
import com.mivonex.carcamerapro.recordHistory.RecordHistoryAdapter;
import com.mivonex.carcamerapro.settings2.CameraSettings;
import com.mivonex.carcamerapro.timelapse.TimelapseManager;
import com.mivonex.carcamerapro.timelapse.TimelapseMode;
import com.mivonex.carcamerapro.timelapse.TimelapseTask;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.CameraHelper;
import com.mivonex.carcamerapro.util.DialogFactory;
import com.mivonex.carcamerapro.util.ErrorLogger;
import com.mivonex.carcamerapro.util.PreferenceStore;
import com.mivonex.carcamerapro.util.RecordingFiles;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The TextureView listener methods below drive the preview: availability starts it, a size change
 * or refreshPreviewSize restarts it, and destruction while recording marks it for a restart.
 * LocalBinder gives the binding side this same instance, so the many public fields are read and
 * written directly from outside.
 */
public class PreviewService extends Service implements TextureView.SurfaceTextureListener {

    private static final String TAG = PreviewService.class.getSimpleName();
    /**
     * Read once when the class loads; onSurfaceTextureDestroyed switches on it to decide whether
     * the TextureView releases the surface.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Camera variables
     */
    public boolean isRecording = false;

    public boolean isSavingVideo;

    /**
     * Camera parameters & variables
     */
    public volatile CamcorderProfile camcorderProfile;

    /**
     * The camera's supported preview sizes; on first launch findBestPreviewSize picks from this
     * list the size that best matches the camcorder profile's frame size.
     */
    public List<Camera.Size> previewSizes;

    public List<String> focusModes;
    public List<String> whiteBalanceModes;
    /**
     * Filled by gatherSupportedParameters from CameraHelper; configureFocusAndFps takes the last
     * entry, and TimelapseManager is built from the whole list.
     */
    public List<int[]> fpsRanges;

    public BatteryMonitor batteryMonitor;
    /**
     * Created in onBind and set to null in onDestroy; most callbacks that can fire after
     * destruction check it for null before use.
     */
    public OverlayController userInterface;

    // Stores recording start time in milliseconds after recording has started.
    public long recordStartTime;
    /**
     * Each show method stores its dialog here, so updateDialogStates can test isShowing, cancel it
     * and later have restoreDialogs reopen it.
     */
    private androidx.appcompat.app.AlertDialog timelapseSetupDialog;
    private androidx.appcompat.app.AlertDialog timelapseModeDialog;
    private androidx.appcompat.app.AlertDialog exitDialog;
    private androidx.appcompat.app.AlertDialog whatsNewDialog;
    private ProgressDialog loadingDialog;
    private ProgressDialog progressDialog;
    private androidx.appcompat.app.AlertDialog infoDialog;
    private androidx.appcompat.app.AlertDialog recordingDialog;
    private androidx.appcompat.app.AlertDialog billingDialog;
    private androidx.appcompat.app.AlertDialog subscriptionDialog;
    /**
     * Set by updateDialogStates from whether the matching dialog was showing, then read and reset
     * to false by restoreDialogs.
     */
    private boolean restoreTimelapseSetupDialog;
    private boolean restoreTimelapseModeDialog;
    private boolean restoreExitDialog;
    private boolean restoreWhatsNewDialog;
    private boolean restoreLoadingDialog;
    private boolean restoreProgressDialog;
    private boolean restoreInfoDialog;
    private boolean restoreRecordingDialog;
    private boolean restoreBillingDialog;
    private boolean restoreSubscriptionDialog;
    /**
     * Set to true when the status timer starts and to false on the first location with an accuracy
     * under 100 m; the status timer shows the searching state while it stays true.
     */
    public boolean locationUnavailable;
    public boolean useMicrophone = true;
    /**
     * Read by the status timer: when no fix is known yet, a value of 1 passes status 2 to
     * setGpsStatus instead of 1.
     */
    public int deviceOrientation;
    public String focusMode;
    public String whiteBalance;
    public TimelapseMode timelapseMode;

    /**
     * Pair of minimum and maximum preview FPS in the camera API's scale of frames per second times
     * 1000, so prepareMediaRecorder divides the maximum by 1000. Volatile because onBind's waiting
     * thread polls it.
     */
    public volatile int[] fpsRange;
    /**
     * Passed to MediaRecorder.setOrientationHint, so it only affects recordings prepared after it
     * changes.
     */
    public int videoRotation = 0;
    public int previewWidth;
    public int previewHeight;
    public RouteTracker locationTracker;
    public Camera camera;
    private Camera.Parameters cameraParameters;
    public boolean recordHistoryLoaded = false;
    /**
     * When true at the moment the record history finishes loading, checkRecordHistory opens the
     * history screen and clears the flag.
     */
    public boolean pendingStart = false;
    public int mapMode = 10;
    private TimelapseManager timelapseModes;
    private OrientationMonitor orientationMonitor;
    private CarCameraActivity activity;
    /**
     * Set by refreshPreviewSize and consumed by onSurfaceTextureSizeChanged, which then restarts
     * the preview with current parameters instead of running onPreviewReady.
     */
    private boolean needsPreviewResize = false;
    /**
     * Keeps onPreviewReady's setup to a single run per service; onDestroy sets it back to false.
     */
    private boolean previewStarted = false;
    private MediaRecorder mediaRecorder;
    private File videoFile;
    private String videoPath;
    private TimelapseTask timelapseTask;
    private CountDownTimer elapsedTimer;
    private Timer statusTimer;
    private Timer freeSpaceTimer;
    /**
     * Number of recording minutes the free-space timer assumes have passed; it starts at 0.5 and
     * grows by 0.5 on each 30-second tick.
     */
    private float freeSpaceStep;
    /**
     * Seconds elapsed in the current recording, advanced by the elapsed timer; it starts at -1 so
     * the first tick shows 0.
     */
    private int timerCounter = 0;
    private IBinder binder = new LocalBinder();
    /**
     * Copy of timerCounter taken when a recording stops or fails to start; prepareMediaRecorder
     * resets it to 0.
     */
    private int lastDurationSeconds;
    public boolean recordHistoryChecked = false;
    /**
     * When set and billing is ready or purchased, running out of space deletes old recordings
     * instead of only stopping; startRecording forces it off when neither holds.
     */
    public boolean rotaryRecording = false;
    public int speedUnit;
    /**
     * Maximum length of one file in seconds; prepareMediaRecorder passes it in milliseconds to
     * setMaxDuration, where 0 leaves the length unlimited.
     */
    private int maxDurationSeconds = 0;
    /**
     * Loaded from PreferenceStore only while still null; a non-null value also stops
     * gatherSupportedParameters from choosing focus and FPS itself.
     */
    private CameraSettings savedState;
    /**
     * Starts at -1 so the first location during a recording always refreshes the speed, since
     * Location.getSpeed is never negative; startRecording resets it.
     */
    private float lastSpeed = -1;
    /**
     * The saved state is restored only while this is true, and the restore sets it to false, so
     * each service instance restores once.
     */
    private boolean restoreStatePending = true;
    private int overheatCounter = 5;
    /**
     * Reset to true by startRecording and passed to the rename step in stopRecording for both the
     * video and the GPX file.
     */
    public boolean saveToGallery = true;
    /**
     * Set when the preview surface is destroyed during a recording; onRebind then restarts the
     * recording silently, and stopRecording restarts the preview.
     */
    boolean previewNeedsRestart = false;
    /**
     * Set before a recording is stopped for a restart; onSurfaceTextureAvailable prepares and
     * starts a new recording, and it lets onSurfaceTextureSizeChanged restart the preview during a
     * recording.
     */
    private boolean forceRestart = false;
    public ArrayList<CamcorderProfile> camcorderProfiles;

    /**
     * Capture rate in frames per second given to MediaRecorder.setCaptureRate; setTimelapse turns
     * time-lapse on for any non-zero value.
     */
    public float timelapseInterval = 0;
    public boolean timelapseEnabled = false;

    public boolean showHud = false;
    public boolean useGps = false;

    /**
     * Runs the one-time setup after the preview has started.
     */
    private void onPreviewReady() {
        // The flag is set before the thread starts, so repeated size-change and availability
        // callbacks cannot start the setup twice.
        if (!previewStarted) {
            previewStarted = true;

            new Thread() {
                public void run() {
                    try {
                        // Setup runs on a new thread after a 500 ms pause, so the texture callback
                        // that called this returns at once; an interrupt only logs, and setup goes
                        // on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        ErrorLogger.log("onPreviewReady() Interrupted exception: " + e);
                    }

                    if (timelapseModes != null) {
                        timelapseModes.loadModes(activity);
                    }

                    // Loads the preferences that later recordings use (rotary mode, extra GPS
                    // data, file length) and starts history loading and the orientation monitor
                    // before the timers start.
                    initServices();

                    startStatusTimer();
                    startBatteryMonitor();
                    if (userInterface != null) {
                        userInterface.buildOptionViews();
                    } else {
                        ErrorLogger.log("Trying to prepare secondary buttons in onPreviewReady() but UserInterface is null !");
                    }

                    // Run on the main UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            startLocationTracking();
                            if (userInterface != null) {
                                userInterface.refreshRemainingTime();
                            }
                        }
                    });

                }
            }.start();
        }
    }

    /**
     * Loads recording preferences and record history and starts the monitor.
     */
    private void initServices() {
        // Reads the recording preferences; the maximum file length only takes effect at the next
        // prepareMediaRecorder.
        rotaryRecording = PreferenceStore.isRotaryRecordingEnabled(this);
        showHud = PreferenceStore.isAdditionalGpsDataUsed(this);
        setMaxDuration(PreferenceStore.getVideoFileDuration(this));

        // Clears the history flags and loads the history asynchronously; if a request is pending
        // by then, the history screen opens.
        checkRecordHistory();

        CarCameraApplication.initRecordHistory(activity);

        // Until this runs, orientationMonitor is null, which onRebind and onUnbind check for; it
        // is started here, stopped in onUnbind and started again in onRebind.
        orientationMonitor = new OrientationMonitor(this);
        orientationMonitor.start();
    }

    private void startLocationTracking() {
        // Create location tracker
        if (activity != null && userInterface != null && userInterface.mapFragment != null) {
            // Runs only when the overlay has a map fragment; otherwise locationTracker stays null
            // and startRecording hides speed and GPS data.
            String speedUnits = PreferenceStore.getSpeedUnits(this);
            // The speed unit is stored as a numeric string; null means unit 0, while a non-numeric
            // value would make parseInt throw.
            if (speedUnits != null) {
                speedUnit = Integer.parseInt(speedUnits);
            } else {
                speedUnit = 0;
            }

            // The tracker is created and its client built each time this runs, but it connects
            // only at the end when GPS is used and enabled.
            locationTracker = new RouteTracker(activity, userInterface.mapFragment, null);
            locationTracker.buildClient();

            locationTracker.setListener(new com.google.android.gms.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Any location with an accuracy under 100 m counts as a fix for the status
                    // indicator.
                    if (location.hasAccuracy() && location.getAccuracy() < 100) {
                        locationUnavailable = false;
                    }

                    // The on-screen values change only while recording with GPS on and when the
                    // speed differs from the last one shown; for example, two readings of 13.9 m/s
                    // in a row update the screen only once.
                    if (useGps && isRecording && lastSpeed != location.getSpeed()) {
                        lastSpeed = location.getSpeed();
                        userInterface.setSpeed(AppUtils.formatSpeed(location.getSpeed(), speedUnit));
                        userInterface.setGpsData(
                                String.format(Locale.getDefault(), "%f", location.getLatitude()),
                                String.format(Locale.getDefault(), "%f", location.getLongitude()),
                                String.format(Locale.getDefault(), "%.2f", location.getAltitude()),
                                String.format(Locale.getDefault(), "%.2f", location.getBearing())
                        );
                    }

                    // While idle, a fix better than 50 m ends tracking entirely; startRecording
                    // connects the client and requests updates again when the next recording
                    // begins.
                    if (location.hasAccuracy() && location.getAccuracy() < 50 && !isRecording) {
                        // Stop updates once an accurate fix is received while not recording
                        locationTracker.stopRecording();
                        locationTracker.stopLocationUpdates();
                        locationTracker.disconnectClient();
                    }
                }
            });

            // Without GPS in use or with location turned off, the client is built but not
            // connected.
            if (useGps && AppUtils.isGpsEnabled(activity)) {
                locationTracker.connectClient();
            }
        }
    }

    /**
     * Starts the battery and temperature monitor. Its listeners are attached first, since its first
     * reading is taken at once on its own thread.
     */
    private void startBatteryMonitor() {
        batteryMonitor = new BatteryMonitor(activity);
        attachBatteryListeners(batteryMonitor);
        batteryMonitor.start();
    }

    /**
     * Picks infinity or continuous video focus and the last supported FPS range for preview.
     */
    private void configureFocusAndFps() {
        // First try to set infinity
        for (String s : focusModes) {
            // Needs focusMode to be set already, which gatherCameraParameters does from the
            // camera's current mode on first launch. Infinity wins when supported; otherwise
            // continuous video is tried next.
            if (s.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                break;
            }
        }

        // If infinity not set try video continuous
        if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            // If neither mode is supported, focusMode keeps the camera's own mode and the
            // parameters are left unchanged.
            for (String s : focusModes) {
                if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    break;
                }
            }
        }

        // Takes whatever range CameraHelper listed last; for example, with ranges [15000, 15000],
        // [15000, 30000] and [30000, 30000], the preview gets 30000 to 30000. An empty or null
        // list leaves fpsRange null.
        if (fpsRanges != null && fpsRanges.size() >= 1) {
            int fpsIndex = fpsRanges.size() - 1;
            cameraParameters.setPreviewFpsRange(fpsRanges.get(fpsIndex)[0], fpsRanges.get(fpsIndex)[1]);
            fpsRange = fpsRanges.get(fpsIndex);
        }
    }

    /**
     * Cancels free space timer, which keeps tracks of free megabytes and handles what to do if full.
     */
    private void cancelFreeSpaceTimer() {
        // Cancelling prevents further runs, but a task already in progress finishes its run; purge
        // drops cancelled tasks from the queue.
        if (freeSpaceTimer != null) {
            freeSpaceTimer.cancel();
            freeSpaceTimer.purge();
        }
    }

    /**
     * Cancels the status timer which updates the GPS status.
     */
    private void cancelStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer.purge();
        }
    }

    /**
     * Enables the recording hint and video stabilization when supported.
     */
    public void applyDefaultParameters() {
        // Changes only the cached cameraParameters object; the camera sees them when
        // applyCameraParameters calls setParameters.
        ErrorLogger.log("Service set default parameters");
        cameraParameters.setRecordingHint(true);

        if (cameraParameters.isVideoStabilizationSupported()) {
            cameraParameters.setVideoStabilization(true);
        }
    }

    /**
     * Shows the free trial dialog.
     */
    public void showRecordingDialog() {
        // Requires userInterface for its window manager. The first callback starts the trial
        // through the activity's billing manager when both exist; the second does nothing.
        recordingDialog = DialogFactory.showFreeTrialDialog(activity, userInterface.windowManager, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                if (activity != null && activity.getBillingManager() != null) {
                    activity.getBillingManager().launchTrial();
                }
            }
        }, new DialogFactory.Callback() {
            @Override
            public void invoke() {}
        });
    }

    /**
     * Shows the recording stopped dialog.
     */
    public void showInfoDialog() {
        // Stored so updateDialogStates can cancel it and restoreDialogs can reopen it after a
        // rebind.
        infoDialog = DialogFactory.showRecordingStoppedDialog(activity, userInterface.windowManager);
    }

    /**
     * Shows billing dialog, with link to billing screen.
     */
    public void showBillingDialog() {
        // The billing screen is started from the service's context, which needs
        // FLAG_ACTIVITY_NEW_TASK because there is no activity task to join.
        billingDialog = DialogFactory.showMissingPremiumDialog(activity, userInterface.windowManager, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                Intent intent = new Intent(PreviewService.this, BillingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * The dialog shows progress for the current timelapseTask, which may be null if no detection
     * has started.
     */
    public void showProgressDialog() {
        progressDialog = DialogFactory.showDetectingProgressDialog(getActivity(), userInterface.windowManager, timelapseTask);
    }

    /**
     * Shows the free trial congratulations dialog, with link to the subscriptions screen.
     */
    public void showSubscriptionDialog() {
        // Opens the store's subscription page, falling back in order from the app link with a
        // product to the web link with a product, then the app link and finally the web link
        // without one. The last attempt is not caught, so its ActivityNotFoundException reaches
        // the caller.
        subscriptionDialog = DialogFactory.showFreeTrialCongratsDialog(activity, userInterface.windowManager, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://subscriptions?sku=sub_per_1_month_trial_1&package=com.mivonex.carcamerafree")));
                } catch (ActivityNotFoundException ignored) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=sub_per_1_month_trial_1&package=com.mivonex.carcamerafree")));
                    } catch (ActivityNotFoundException ignored2) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://subscriptions?package=com.mivonex.carcamerafree")));
                        } catch (ActivityNotFoundException ignored3) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions?package=com.mivonex.carcamerafree")));
                        }
                    }
                }
            }
        });
    }

    public void showTimelapseModeDialog() {
        // A one-element array lets the anonymous listener change the running total, since captured
        // locals must be effectively final.
        int[] totalSeconds = new int[1];
        // One flag per label; the listener indexes getAvailableModes with the same position, so
        // labels and modes must come in the same order and number.
        boolean[] selected = new boolean[timelapseModes.getLabels(activity).length];

        timelapseModeDialog = DialogFactory.showTimelapseModesDialog(activity, userInterface.windowManager, selected, timelapseModes, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Keeps the total length of all checked modes; for example, checking modes
                        // of 60 s and 120 s gives 180, and unchecking the first then gives 120.
                        if (isChecked) {
                            totalSeconds[0] += timelapseModes.getAvailableModes(activity).get(which).getRecordDuration();
                        } else {
                            totalSeconds[0] -= timelapseModes.getAvailableModes(activity).get(which).getRecordDuration();
                        }

                        selected[which] = isChecked;

                        // The title shows the new total, converted from seconds to milliseconds
                        // for formatDuration; 180 s is passed as 180000.
                        timelapseModeDialog.setTitle(getString(R.string.dialog_title_select_timelapse_modes_to_detect, AppUtils.formatDuration(totalSeconds[0] * 1000).toString()));
                    }
                }, new DialogFactory.Callback() {
                    @Override
                    public void invoke() {
                        // On confirmation, the full mode list and the selection flags go to a new
                        // TimelapseTask, which runs at once.
                        startTimelapseTask(timelapseModes.getAvailableModes(activity), selected);
                    }
                });
    }

    public void showTimelapseSetupDialog() {
        // Confirming the setup dialog leads straight to the mode selection dialog.
        timelapseSetupDialog = DialogFactory.showDetectMultipliersDialog(activity, userInterface.windowManager, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                showTimelapseModeDialog();
            }
        });
    }

    /**
     * Shows exit dialog.
     */
    public void showExitDialog() {
        // The first callback stops and finalises the recording before finishing the activity; the
        // second only sends a home-screen intent and leaves recording and the service as they are.
        exitDialog = DialogFactory.showExitRecordingDialog(activity, userInterface.windowManager, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                stopRecording(true);
                if (userInterface != null) {
                    userInterface.showRecordButton();
                }

                if (activity != null) {
                    activity.finish();
                }
            }
        }, new DialogFactory.Callback() {
            @Override
            public void invoke() {
                // Launching the home category brings the launcher to the front, so the activity
                // goes to the background without being finished.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (activity != null) {
                    activity.startActivity(startMain);
                }
            }
        });
    }

    public void showLoadingDialog() {
        // Skipped while the activity or overlay is missing, so loadingDialog can keep an older
        // dialog or null.
        if (activity != null && userInterface != null) {
            loadingDialog = DialogFactory.showLoadingDialog(activity, userInterface.windowManager);
        }
    }

    public void showWhatsNewDialog() {
        // Shown by onBind when the stored application version changes.
        whatsNewDialog = DialogFactory.showWhatsNewDialog(activity, userInterface.windowManager, R.string.whats_new_95);
    }

    /**
     * Starts recording by initiating location tracking for speed, as well as starting media recorder.
     */
    public void startRecording() {
        ErrorLogger.log("Start recording");
        // Rotary recording is disabled for this recording unless billing is ready or the app is
        // purchased, which is the same check used when space runs out.
        if (!CarCameraApplication.isBillingReady && !CarCameraApplication.isPurchased) {
            rotaryRecording = false;
        }
        // A new recording starts with a live surface, so no preview restart is pending.
        previewNeedsRestart = false;
        saveToGallery = true;
        if (rotaryRecording && userInterface != null) {
            userInterface.showMaintainOrDeleteIcon(true);
        }

        // Taken before start; the free-space and info listeners work out video length from it for
        // analytics.
        recordStartTime = System.currentTimeMillis();
        // prepareMediaRecorder must have run first; with no recorder the call does nothing and the
        // interface is left unchanged.
        if (mediaRecorder != null) {
            try {
                // isRecording becomes true only after start returns, so a failed start leaves it
                // false for the cleanup below.
                mediaRecorder.start();
                isRecording = true;
                if (userInterface != null) {
                    userInterface.setRecordingTimeVisible(true);

                    // The elapsed and free-space timers start only when an interface exists;
                    // without one, the recording runs with neither.
                    startElapsedTimer(userInterface.statusTimeRecordedTextView);
                    startFreeSpaceTimer();

                    userInterface.hideButtons();

                    userInterface.showRecordingDetails();

                    // The tracker is connected again because an earlier accurate fix while idle
                    // may have disconnected it; lastSpeed is reset so the first reading refreshes
                    // the display.
                    if (useGps && locationTracker != null) {
                        lastSpeed = -1;
                        locationTracker.connectClient();
                        locationTracker.requestLocationSettings();
                        locationTracker.startRecording();
                        userInterface.setSpeed(AppUtils.formatSpeed(0, speedUnit));
                        userInterface.showSpeed();
                        if (showHud) userInterface.showGpsData();
                    } else {
                        userInterface.hideSpeed();
                        userInterface.hideGpsData();
                    }
                }
            } catch(Exception e) {
                // Recovery path: logs both the camera's and the pending parameter strings, undoes
                // the partial start, releases and reopens the camera, and brings back the record
                // button.
                ErrorLogger.log("Exception when trying to start recording." + e);
                ErrorLogger.log("Use Gps: " + useGps);
                ErrorLogger.log("Location manger not null: " + (locationTracker != null));

                // Each step of the diagnostic text guards its own failure, so a missing camera or
                // a throwing getParameters still leaves a line to log.
                String currCameraParams = "Camera object is null !";
                if (camera != null) {
                    try {
                        if (camera.getParameters() != null) {
                            currCameraParams = cameraParameters.flatten();
                        } else {
                            currCameraParams = "Camera parameters are null!";
                        }
                    } catch (Exception e1) {
                        currCameraParams = "Exception thrown when trying to get camera parameters: " + e1;
                    }
                }
                ErrorLogger.log("Default camera params: " + currCameraParams);

                String parametersToSet = null;
                if (cameraParameters != null) {
                    parametersToSet = cameraParameters.flatten();
                }
                ErrorLogger.log("To set camera params: " + parametersToSet);

                // Releases the recorder and stops the timers and location tracking started above,
                // then rescans the output path and reloads the history.
                cleanUpFailedStart();

                ErrorLogger.log("Stop preview and free camera");
                // The camera must be released before reassignCamera can open it again; since
                // isRecording is false here, releaseCamera also removes the overlay view.
                releaseCamera();

                // Try to reassign camera object
                ErrorLogger.log("Reassigning camera object again");
                // Reopens asynchronously; the overlay is added back and the preview restarted on
                // the main thread once parameters are gathered again.
                reassignCamera();

                ErrorLogger.log("Transition to record button");
                if ((userInterface != null)) {
                    userInterface.showRecordButton();
                }

                ErrorLogger.logException(e);
                if (activity != null) {
                    userInterface.showToast(R.string.toast_something_went_wrong_try_again);
                }
            }
        }
    }

    /**
     * Requires a camera; unlike releaseCamera it does not check for null and keeps the camera
     * open.
     */
    public void stopPreview() {
        camera.stopPreview();
    }

    /**
     * Sets camera to null after release, so later calls see no camera until reassignCamera or
     * onCreate assigns one.
     */
    public void releaseCamera() {
        // Stop the preview
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // While a recording runs, the overlay stays attached even though the camera is gone.
        if (!isRecording) {
            removePreviewView();
        }
    }

    /**
     * Ends the current file but keeps isRecording true and sets forceRestart, so the next
     * onSurfaceTextureAvailable prepares and starts a new file. Failures in stop are logged and
     * the rest still runs.
     */
    public void stopRecordingAndWait() {
        forceRestart = true;
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            ErrorLogger.log("Exception when trying to do a MediaRecorder.stop() stop recording on Kitkat and wait for resume");
            ErrorLogger.logException(e);
        }
        // The recorder is released whether or not stop succeeded; the field keeps the released
        // instance until prepareMediaRecorder replaces it.
        mediaRecorder.release();
        stopElapsedTimer(userInterface.statusTimeRecordedTextView);

        if (activity != null && videoPath != null) {
            RecordingFiles.scanMediaFile(activity, videoPath);
        }

        // Only the preview stops; the camera stays open for the restart when the surface returns.
        camera.stopPreview();
    }

    /**
     * Called from onRebind when the surface was destroyed during a recording. The file is finished
     * and scanned, the camera reopened and the layout rebuilt; forceRestart makes the next
     * available surface start a new recording.
     */
    public void restartRecordingSilently() {
        ErrorLogger.log("Stopping recording silently and restarting");

        // Setting forced restart flag
        forceRestart = true;

        // Stop recording without animation
        mediaRecorder.stop();
        // The stop above is not wrapped in try, so a failing stop leaves this method before the
        // release and camera reopen.
        mediaRecorder.release();
        stopElapsedTimer(userInterface.statusTimeRecordedTextView);

        // Scan media file for indexing
        if (activity != null && videoPath != null) {
            RecordingFiles.scanMediaFile(activity, videoPath);
        }

        // Reopens the camera with a fresh parameter read; the saved state is not restored again
        // because restoreStatePending is already false.
        releaseCamera();
        reassignCamera();

        userInterface.prepareLayout(true);
    }

    /**
     * Takes the activity and layout from CarCameraApplication's static fields, so they must be set
     * before binding; with no activity, no interface is built and the binder is still returned.
     */
    public IBinder onBind(Intent intent) {
        ErrorLogger.log("Service on Bind");
        activity = CarCameraApplication.mainActivity;

        if (activity != null) {
            // The previous version is read before the current one is written, so the check below
            // compares with the value from the last launch.
            int lastApplicationVersion = PreferenceStore.getApplicationVersion(activity);
            PreferenceStore.setApplicationVersion(activity, 95);

            userInterface = new OverlayController(activity, this);
            userInterface.previewContainer = CarCameraApplication.mainLayout;
            userInterface.prepareLayout(true);

            // A stored value of 0 skips the dialog, as does a value equal to the current one; any
            // other stored value shows it once, because the new version is already saved.
            if (lastApplicationVersion != 0 && lastApplicationVersion != 95) {
                showWhatsNewDialog();
            }

            // Both values are set while camera parameters are gathered, which may still be running
            // on its own thread when the bind arrives.
            if (fpsRange == null || camcorderProfile == null) {
                // If app is still loading wait for it to load
                ErrorLogger.log("Service preparing UI with waiting");
                final Thread waitForPreviewThread = new Thread() {
                    public void run() {
                        // Polls every 50 ms with no time limit until both values are non-null.
                        while (fpsRange == null || camcorderProfile == null) {
                            sleepQuietly(50);
                        }

                        // onDestroy sets activity to null, so the buttons are not refreshed after
                        // the service has gone.
                        if (activity == null) return;

                        // Prepare the UI on the main UI thread
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                if (userInterface != null) {
                                    userInterface.refreshButtons();
                                }
                            }
                        });
                    }
                };
                waitForPreviewThread.start();

            } else {
                ErrorLogger.log("Service preparing UI without waiting");
                userInterface.refreshButtons();
            }
        }

        // LocalBinder.getService returns this instance to the bound client.
        return binder;
    }

    /**
     * Opens the camera through CameraHelper's callback rather than directly; all camera state is
     * filled in from onCameraOpened.
     */
    public void onCreate() {
        // Get the camera object asynchronously
        ErrorLogger.log("Service on Create");

        // On an open error, the listener shows the error dialog and no camera fields are set.
        CameraHelper.openCamera(new CameraStateListener() {
            @Override
            public void onCameraOpenError(Camera cameraObject) {
                ErrorLogger.log("Received onCameraOpenError() when getting Camera instance for the first time.");
                showCameraOpenError(cameraObject);
            }

            @Override
            public void onCameraOpened(Camera cameraObject) {
                // CAMERA ASSIGNED SUCCESSFULLY
                camera = cameraObject;
                // Must run before the thread below, because gatherSupportedParameters reads the
                // cameraParameters that this call fills.
                gatherCameraParameters();

                // Reading supported modes runs on a worker thread; only the preview restart is
                // posted back to the main looper.
                final Thread gatherParametersThread = new Thread() {
                    public void run() {
                        gatherSupportedParameters();

                        // Refresh the preview on the main UI thread
                        if (activity != null) {
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    refreshPreviewSize();
                                }
                            });
                        }
                    }
                };
                gatherParametersThread.start();
            }
        });
    }

    public int getLastDurationSeconds() {
        return lastDurationSeconds;
    }

    public TimelapseManager getTimelapseModes() {
        return timelapseModes;
    }

    /**
     * Starts a new recording when enough space is left, otherwise handles rotary recording or notifies the user.
     */
    public void handleMaxFileSizeOrDurationReached() {
        ErrorLogger.log("handleMaxFileSizeOrDurationReached()");
        // Rechecks space after a file ended on size or length, using live values from
        // RecordingFiles rather than the free-space timer's estimates.
        final int freeSpace = RecordingFiles.getFreeMegabytes(getActivity());
        int maxAllotedSpace = PreferenceStore.getFixedSpaceSize(getActivity());
        int occupiedSpace = RecordingFiles.getOccupiedMegabytes(getActivity());
        int megabytesPerMinute = RecordingFiles.getMegabytesPerMinute(getCamcorderProfile());

        ErrorLogger.log("Handle Max File Size or Duration Reached. Free space: " + freeSpace + " MB. Max occupied space: " + maxAllotedSpace +
                " MB. Current occupied space: " + occupiedSpace + "MB. Megabytes per minute: " + megabytesPerMinute);

        // A new file starts only with more than three minutes of space at the current bitrate and
        // while under any fixed quota; for example, at 40 MB per minute, 121 MB free is enough and
        // 120 MB is not, and with a quota of 2000 MB, 1999 MB used passes while 2000 MB does not.
        if (freeSpace > megabytesPerMinute * 3 &&
                (maxAllotedSpace == 0 || occupiedSpace < maxAllotedSpace)) {
            ErrorLogger.log("handleMaxFileSizeOrDurationReached() | Start recording because enough space left.");

            userInterface.showToast(R.string.toast_starting_new_file);

            // ===== START NEW RECORDING AFTER 2500 MILLISECONDS
            AppUtils.runDelayedOnUiThread(getActivity(), 2500, new AppUtils.DelayedCallback() {
                @Override
                public void run() {
                    // Runs 2500 ms after the toast; prepareMediaRecorder creates a new output file
                    // from the current profile before startRecording.
                    if (userInterface != null) {
                        userInterface.showStopButton();
                    }

                    // Prepare and start recording
                    prepareMediaRecorder(getCamcorderProfile());
                    Analytics.logEvent("start_rec_on_max_file_size_or_duration", null, null);
                    startRecording();
                }
            });

        } else {
            // Without enough space, old files are deleted only when rotary mode is on and billing
            // is ready or purchased; otherwise the user just gets a toast.
            if (rotaryRecording && (CarCameraApplication.isBillingReady || CarCameraApplication.isPurchased)) {
                ErrorLogger.log("handleMaxFileSizeOrDurationReached() | Not enough space and handle rotary recording.");
                handleRotaryRecording();
            } else {
                // Notify user that there is not enough space
                ErrorLogger.log("handleMaxFileSizeOrDurationReached() | Not enough space and with rotary recording turned off.");
                Analytics.logEvent("not_enough_space_on_max_size_or_duration", null, null);
                userInterface.showToast(R.string.toast_not_enought_space_left);
            }
        }
    }

    public void handleRotaryRecording() {
        // Delete the oldest recordings and check the space again
        ErrorLogger.log("handleRotaryRecording() | Use rotary recording. Trying to delete oldest file.");

        // The loading dialog stays up until the deletion result is handled or loading fails.
        showLoadingDialog();
        // The history must be loaded first, since deletion works on RecordHistoryActivity's static
        // row list and sort order.
        RecordHistoryAdapter.loadHistory(activity, new ResultCallback() {
            public void onSuccess() {
                // Deletion runs in the load callback, outside the main looper; only the interface
                // work is posted to it.
                final boolean deletedAll = RecordingFiles.deleteRecordings(getActivity(), RecordHistoryActivity.historyRows, RecordHistoryActivity.sortDescending);
                Analytics.logEvent("rotary_rec_delete_old_files", "deleted_all_files", String.valueOf(deletedAll));

                // Run on Main UI thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // When deleteRecordings reports true, the history is reloaded and the
                        // space check runs again, which may start a new file or come back here;
                        // false ends the loop with a toast.
                        if (deletedAll) {
                            ErrorLogger.log("handleRotaryRecording() onActionFinished() | Deleted all old files: " + deletedAll);
                            if (userInterface != null) {
                                userInterface.refreshRemainingTime();
                            }

                            // Reloading refreshes the static rows, so the next check and any
                            // further deletion see the files that remain.
                            RecordHistoryAdapter.loadHistory(activity, new ResultCallback() {
                                public void onSuccess() {
                                    // Run on Main UI thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            ErrorLogger.log("handleRotaryRecording() onActionFinished() 2 | Handling amx file size or duration.");
                                            handleMaxFileSizeOrDurationReached();
                                        }
                                    });
                                }

                                public void onError(Exception e) {
                                    ErrorLogger.log("handleRotaryRecording() onActionFailed()");
                                }
                            });
                        } else {
                            ErrorLogger.log("handleRotaryRecording() onActionFinished() | Use rotary recording. Couldn't delete file !!! Deleted: " + deletedAll);
                            if (getActivity() != null) {
                                userInterface.showToast(R.string.toast_not_enought_space_left);
                            }
                        }

                        // Runs on the main looper after either branch, while the reload started
                        // above is still running.
                        dismissLoadingDialog();
                    }
                });
            }

            // A failed history load only hides the dialog; recording is not restarted and no toast
            // is shown.
            public void onError(Exception exception) {
                if (getActivity() != null) {
                    Handler handler2 = new Handler(Looper.getMainLooper());
                    handler2.post(new Runnable() {
                        public void run() {
                            ErrorLogger.log("handleRotaryRecording() onActionFailed()");
                            dismissLoadingDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves state of shown dialogs.
     */
    public void updateDialogStates() {
        // Each flag is set from the dialog state before any dialog is closed, so the flags
        // describe what was on screen.
        restoreTimelapseSetupDialog = (timelapseSetupDialog != null && timelapseSetupDialog.isShowing());
        restoreTimelapseModeDialog = (timelapseModeDialog != null && timelapseModeDialog.isShowing());
        restoreExitDialog = (exitDialog != null && exitDialog.isShowing());
        restoreWhatsNewDialog = (whatsNewDialog != null && whatsNewDialog.isShowing());
        restoreLoadingDialog = (loadingDialog != null && loadingDialog.isShowing());
        restoreProgressDialog = (progressDialog != null && progressDialog.isShowing());
        restoreInfoDialog = (infoDialog != null && infoDialog.isShowing());
        restoreRecordingDialog = (recordingDialog != null && recordingDialog.isShowing());
        restoreBillingDialog = (billingDialog != null && billingDialog.isShowing());
        restoreSubscriptionDialog = (subscriptionDialog != null && subscriptionDialog.isShowing());

        // Closed dialogs are cancelled and their fields set to null, so a later show creates a
        // fresh dialog in the current window.
        if (restoreTimelapseSetupDialog) {
            timelapseSetupDialog.cancel();
            timelapseSetupDialog = null;
        }
        if (restoreTimelapseModeDialog) {
            timelapseModeDialog.cancel();
            timelapseModeDialog = null;
        }
        if (restoreExitDialog) {
            exitDialog.cancel();
            exitDialog = null;
        }
        if (restoreWhatsNewDialog) {
            whatsNewDialog.cancel();
            whatsNewDialog = null;
        }
        if (restoreLoadingDialog) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        if (restoreProgressDialog) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (restoreInfoDialog) {
            infoDialog.cancel();
            infoDialog = null;
        }
        if (restoreRecordingDialog) {
            recordingDialog.cancel();
            recordingDialog = null;
        }
        if (restoreBillingDialog) {
            billingDialog.cancel();
            billingDialog = null;
        }
        if (restoreSubscriptionDialog) {
            subscriptionDialog.cancel();
            subscriptionDialog = null;
        }
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    /**
     * releaseCamera must run while userInterface still exists, because the overlay removal inside
     * it reads the interface's window manager.
     */
    public void onDestroy() {
        ErrorLogger.log("PreviewService onDestroy()");

        // Release camera by stopping the preview
        releaseCamera();

        // Reset variables
        previewStarted = false;

        // Tracking is stopped and disconnected before the reference is dropped, so no updates
        // reach a service that is gone.
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
            locationTracker.disconnectClient();
            locationTracker = null;
        }

        // Listeners are cleared before stopping, so a reading that arrives late cannot touch the
        // interface.
        if (batteryMonitor != null) {
            batteryMonitor.setTemperatureListener(null);
            batteryMonitor.setBatteryListener(null);
            batteryMonitor.stop();
            batteryMonitor = null;
        }

        // Stops the GPS status timer; a free-space timer cancels itself on its next tick once
        // isRecording is false.
        cancelStatusTimer();

        // Posted runnables and listeners test activity and userInterface for null, so clearing
        // them here turns those late callbacks into no-ops.
        activity = null;

        userInterface = null;
        orientationMonitor = null;

        camera = null;
        cameraParameters = null;

        timelapseModes = null;
        timelapseTask = null;

        // A recording still running ends with the service.
        if (mediaRecorder != null) {
            // The recorder is released without stop, so a recording still running is not finalised
            // by this path.
            mediaRecorder.release();
        }
        mediaRecorder = null;
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
            elapsedTimer = null;
        }

        timelapseSetupDialog = null;
        timelapseModeDialog = null;
        exitDialog = null;
        whatsNewDialog = null;
        loadingDialog  = null;
        progressDialog = null;

        super.onDestroy();
    }

    /**
     * Runs because onUnbind returns true. Restarts orientationMonitor, which onUnbind stopped, and
     * continues a recording whose preview surface was destroyed while unbound.
     */
    public void onRebind(Intent intent) {
        // The activity may have been recreated, so the reference is taken again from the
        // application; userInterface must already exist from onBind.
        activity = CarCameraApplication.mainActivity;
        // Points the existing interface at the current main layout instead of building a new
        // OverlayController.
        userInterface.previewContainer = CarCameraApplication.mainLayout;
        // Null while the delayed setup has not created it yet; it starts itself then.
        if (orientationMonitor != null) {
            orientationMonitor.start();
        }

        // Restarts only when a recording is running and its surface was destroyed while unbound;
        // otherwise recording goes on untouched.
        if (activity != null && isRecording && previewNeedsRestart) {
            restartRecordingSilently();
        }
        super.onRebind(intent);
    }

    /**
     * Returns the base Service result, so the start mode is whatever Service's default gives.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method applies Camera parameters on the camera and starts preview.
     * Restarts recording when a forced restart is pending.
     * @param surfaceTexture Preview surface texture
     * @param width Texture width
     * @param height Texture height
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Called when the TextureView first has a surface and again after it was recreated; the
        // preview starts only with an open camera.
        ErrorLogger.log("On surface texture available");
        if (camera != null) {
            try {
                // The texture must be set before startPreview, and parameters are applied between
                // the two so the preview begins with them.
                camera.setPreviewTexture(surfaceTexture);
                applyCameraParameters(camera);
                camera.startPreview();

                onPreviewReady();
            } catch (Exception e) {
                ErrorLogger.log("Error when trying to set Preview Texture at on Surface Texture available");
                ErrorLogger.log("SurfaceTexture is null: " + (surfaceTexture == null));
                ErrorLogger.logException(e);
            }
        } else {
            ErrorLogger.log("On surface texture available: cameraObject == null");
        }

        // Checked even when the camera is null or preview failed, so a pending restart always
        // tries to prepare and start recording.
        if (forceRestart) {
            ErrorLogger.log("Force restarting recording at on Surface Texture Available");
            forceRestart = false;
            // Uses the current profile when there is one, otherwise the best one from the saved
            // list.
            if (camcorderProfile != null) {
                prepareMediaRecorder(camcorderProfile);
            } else {
                prepareMediaRecorder(CameraHelper.getBestCamcorderProfile(camcorderProfiles));
            }
            startRecording();
        }
    }

    /**
     * Marking the restart lets onRebind start a new file once the surface is back, since the old
     * one lost its preview target.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (isRecording) {
            previewNeedsRestart = true;
        }

        boolean releaseSurface;
        // Returning true lets the TextureView release the SurfaceTexture; returning false keeps it
        // alive after the view is destroyed. Version checks pick which of the two happens.
        switch(sdkVersion) {
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
            case Build.VERSION_CODES.KITKAT:
            case Build.VERSION_CODES.KITKAT_WATCH:
                releaseSurface = true;
                break;
            default:
                releaseSurface = false;
                break;
        }

        return releaseSurface;
    }

    /**
     * Restarts the preview with the current parameters when a resize was requested,
     * otherwise runs the preview-ready setup.
     * @param surfaceTexture Preview surface texture
     * @param width Texture width
     * @param height Texture height
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Called by the TextureView and directly by refreshPreviewSize, which passes 0 for width
        // and height; the sizes are ignored in both cases.
        ErrorLogger.log("On surface texture size changed");
        // During a recording, the preview is restarted only when a forced restart is pending;
        // otherwise the running recording is left untouched.
        if (needsPreviewResize && camera != null && (!isRecording || forceRestart)) {
            needsPreviewResize = false;

            // The flag is cleared before this check, so if the texture has no surface yet, a later
            // refreshPreviewSize is needed to retry.
            if (userInterface.previewTexture.getSurfaceTexture() == null) {
                return;
            }

            // The camera API expects the preview to be stopped before its size changes; a failure
            // to stop is ignored.
            try {
                camera.stopPreview();
            } catch (Exception ignored) {}

            // Pushes the current focus, white balance, FPS range and preview size; failures are
            // logged inside and the preview restart below still runs.
            applyCameraParameters(camera);

            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();

                // Refreshes the activity's purchases after each preview restart; any exception
                // from this block is logged.
                activity.refreshPurchases();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else {
            // onPreviewReady does its setup only once, so later size changes add nothing.
            onPreviewReady();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Releases the interface but keeps the camera, recorder and timers, so a recording can
     * continue while unbound.
     */
    public boolean onUnbind(Intent intent) {
        userInterface.release();

        if (orientationMonitor != null) {
            orientationMonitor.stop();
        }

        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    public void makeOverlayTiny() {
        if (userInterface != null) {
            WindowManager.LayoutParams params = userInterface.windowLayoutParams;
            if (params != null) {
                // Overlay invisible for user
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // A 1 by 1 transparent window that cannot take focus keeps the overlay and its
                // preview surface attached while hiding them.
                params.width = 1;
                params.height = 1;
                params.format = PixelFormat.TRANSPARENT;

                // From KitKat on, the update is skipped if the view is not attached, since
                // updateViewLayout throws for a view the window manager does not hold.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (userInterface.overlayView.isAttachedToWindow()) {
                        userInterface.windowManager.updateViewLayout(userInterface.overlayView, userInterface.windowLayoutParams);
                    }
                } else {
                    userInterface.windowManager.updateViewLayout(userInterface.overlayView, params);
                }
            }
        }
    }

    /**
     * Undoes makeOverlayTiny by restoring fullscreen size and a translucent format on the same
     * layout params.
     */
    public void makeOverlayFullscreen() {
        if (userInterface != null) {
            WindowManager.LayoutParams params = userInterface.windowLayoutParams;
            if (params != null) {
                // Not touch-modal and not focusable, so touches outside the window and key events
                // go to the windows behind it.
                params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.format = PixelFormat.TRANSLUCENT;

                userInterface.windowManager.updateViewLayout(userInterface.overlayView, params);
            }
        }
    }

    /**
     * Reopens, after 500 ms on the UI thread, the dialogs that updateDialogStates recorded, then
     * clears every flag so each reopens only once.
     */
    public void restoreDialogs() {
        AppUtils.runDelayedOnUiThread(activity, 500, new AppUtils.DelayedCallback() {
            @Override
            public void run() {
                if (restoreTimelapseSetupDialog) {
                    showTimelapseSetupDialog();
                }
                if (restoreTimelapseModeDialog) {
                    showTimelapseModeDialog();
                }
                if (restoreWhatsNewDialog) {
                    showWhatsNewDialog();
                }
                // The progress dialog returns only while a detection task exists, and the task
                // then repeats its current message into the new dialog.
                if (restoreProgressDialog && timelapseTask != null) {
                    progressDialog = DialogFactory.showDetectingProgressDialog(getActivity(), userInterface.windowManager, timelapseTask);
                    timelapseTask.showProgressMessage();
                }
                if (restoreInfoDialog) {
                    showInfoDialog();
                }
                if (restoreRecordingDialog) {
                    showRecordingDialog();
                }
                if (restoreBillingDialog) {
                    showBillingDialog();
                }
                if (restoreSubscriptionDialog) {
                    showSubscriptionDialog();
                }

                // Flags are cleared even for dialogs that were not reopened, so an older state
                // cannot reopen them later.
                restoreTimelapseSetupDialog = false;
                restoreTimelapseModeDialog = false;
                restoreExitDialog = false;
                restoreWhatsNewDialog = false;
                restoreLoadingDialog = false;
                restoreProgressDialog = false;
                restoreInfoDialog = false;
                restoreRecordingDialog = false;
                restoreBillingDialog = false;
                restoreSubscriptionDialog = false;
            }
        });
    }

    /**
     * Starts a timer that periodically estimates free and occupied space and stops recording when space runs out.
     */
    public void startFreeSpaceTimer() {
        // Free space, occupied space and bitrate are read once here, and each tick adds an
        // estimate to these start values instead of measuring again.
        final int fixedSize = PreferenceStore.getFixedSpaceSize(getActivity());
        final int megabytesPerMinute = RecordingFiles.getMegabytesPerMinute(getCamcorderProfile());
        final int freeMegabytes = RecordingFiles.getFreeMegabytes(getActivity());
        final int occupiedSpace = RecordingFiles.getOccupiedMegabytes(getActivity());

        // The step starts at half a minute because the first tick runs 30 s after recording
        // starts.
        freeSpaceStep = 0.5f;
        freeSpaceTimer = new Timer();
        // First run after 30 s, then every 30 s at a fixed rate, on the Timer's own thread;
        // interface work is posted to the main looper.
        freeSpaceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isRecording) {
                    // Assume that our video size increased resulting in free space decrease while occupied space increase
                    int estimatedFree = (int)(freeMegabytes - (freeSpaceStep * megabytesPerMinute));
                    // For example, with 1000 MB free at 50 MB per minute, the tick at step 17
                    // estimates 150 MB free, which still meets the three-minute floor of 150; at
                    // step 17.5 it estimates 125 and recording stops, about 17.5 minutes in. A
                    // fixed size of 0 or less means no quota.
                    int estimatedOccupied = (int)(occupiedSpace + (freeSpaceStep * megabytesPerMinute));

                    // Increase step
                    freeSpaceStep = freeSpaceStep + 0.5f;

                    // If there is more free space than the default minimum space for new recordings, keep this timer active
                    if (estimatedFree >= megabytesPerMinute * 3 && (fixedSize <= 0 || estimatedOccupied <= fixedSize)) {
                        // While space suffices, each tick only refreshes the remaining-time
                        // display and returns.
                        if (getActivity() != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    userInterface.refreshRemainingTime();
                                }
                            });
                        }

                        // If there's enough space
                        return;
                    }

                    // Not enough space left, stop recording
                    if (getActivity() != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                long videoSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;
                                Analytics.logEvent("stop_recording_free_space_timer", "video_duration_in_seconds", String.valueOf(videoSeconds));

                                // Stops and finalises the file first; then a detection task is
                                // told its session ended, rotary mode frees space, or the user is
                                // told space ran out.
                                stopRecording(true);
                                userInterface.showRecordButton();

                                // A running detection task takes precedence, so rotary deletion
                                // does not run while modes are being detected.
                                if (timelapseTask != null) {
                                    timelapseTask.setSessionDone(true, true);
                                } else if (rotaryRecording && (CarCameraApplication.isBillingReady || CarCameraApplication.isPurchased)) {
                                    handleRotaryRecording();
                                } else {
                                    userInterface.showToast(R.string.toast_not_enought_space_left);
                                }
                            }
                        });
                    }
                } else {
                    // The timer cancels itself on the first tick after the recording ends.
                    cancelFreeSpaceTimer();
                }
            }
        }, 30 * 1000, 30 * 1000);
    }

    /**
     * Starts a timer that updates the GPS status indicator every two seconds.
     */
    public void startStatusTimer() {
        // Monitor GPS status
        locationUnavailable = true;

        // Cancels any earlier timer, so repeated calls leave only one status timer running.
        cancelStatusTimer();

        // A new Timer is needed each time, because a cancelled Timer cannot schedule tasks again.
        statusTimer = new Timer();
        // Runs every 2 s after a 2 s delay on the Timer's thread; the state is posted to the main
        // looper when it changes the interface.
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity != null && userInterface != null) {
                    // With location on and GPS in use, the status reflects whether a fix has
                    // arrived; the codes 0, 1 and 2 are passed to setGpsStatus as they are.
                    if (AppUtils.isGpsEnabled(activity) && useGps) {
                        if (activity != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if (userInterface != null) {
                                        // If still no fix, show searching state
                                        if (locationUnavailable) {
                                            if (deviceOrientation == 1) {
                                                userInterface.setGpsStatus(2);
                                            } else {
                                                userInterface.setGpsStatus(1);
                                            }
                                        } else {
                                            userInterface.setGpsStatus(2);
                                        }
                                    }
                                }
                            });
                        }
                        return;
                    }

                    // If location settings are not enabled or GPS is not used
                    if (activity != null) {
                        // In every other case, the GPS button shows off and status 0 is set, on
                        // each tick.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (userInterface != null) {
                                    userInterface.setGpsButtonText(false);
                                    userInterface.setGpsStatus(0);
                                }
                            }
                        });
                    }
                }
            }
        }, 2 * 1000, 2 * 1000);
    }

    public CarCameraActivity getActivity() {
        return activity;
    }

    public Camera.Parameters getCameraParameters() {
        return cameraParameters;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public CamcorderProfile getCamcorderProfile() {
        return camcorderProfile;
    }

    public File getVideoFile() {
        return videoFile;
    }

    /**
     * Loads the record history and opens it if it was requested meanwhile.
     */
    public void checkRecordHistory() {
        // Both flags are reset at once, so readers see the history as not loaded until the
        // asynchronous load reports back.
        recordHistoryLoaded = false;
        recordHistoryChecked = false;

        // Success and failure both hide the loading dialog and open the history screen if it was
        // requested while loading.
        RecordHistoryAdapter.loadHistory(activity, new ResultCallback() {
            public void onSuccess() {
                recordHistoryLoaded = true;
                dismissLoadingDialog();

                // On success, userInterface and activity are used without null checks, while the
                // error path checks both.
                if (pendingStart) {
                    userInterface.settingsOpened = true;
                    activity.openRecordHistory();

                    pendingStart = false;
                }
            }

            public void onError(Exception exception) {
                recordHistoryLoaded = false;
                dismissLoadingDialog();

                if (pendingStart) {
                    if (userInterface != null) {
                        userInterface.settingsOpened = true;
                    }
                    if (activity != null) {
                        activity.openRecordHistory();
                    }

                    pendingStart = false;
                }
            }
        });
    }

    /**
     * Refreshes the remaining-time display 500 ms later from a new thread, posting the refresh to
     * the main looper.
     */
    public void refreshUiDelayed() {
        new Thread() {
            public void run() {
                sleepQuietly(500);

                if (activity != null) {
                    // Run on Main UI thread
                    Handler h10 = new Handler(Looper.getMainLooper());
                    h10.post(new Runnable() {
                        public void run() {
                            if (userInterface != null) {
                                userInterface.refreshRemainingTime();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The field keeps the dismissed dialog, so updateDialogStates later sees it as not showing.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Opens the camera again after a release, rereads parameters and restarts the preview; it also
     * removes and re-adds the overlay, so the window picks up the fullscreen parameters set here.
     */
    public void reassignCamera() {
        ErrorLogger.log("Trying to reassign Camera and restart Preview");

        CameraHelper.openCamera(new CameraStateListener() {
            @Override
            public void onCameraOpenError(Camera cameraObject) {
                ErrorLogger.log("Received onCameraOpenError() when reassigning Camera again.");
                showCameraOpenError(cameraObject);
            }

            @Override
            public void onCameraOpened(Camera cameraObject) {
                // CAMERA ASSIGNED SUCCESSFULLY
                camera = cameraObject;
                // Called on the listener's callback as in onCreate; the saved state is not
                // restored again because restoreStatePending is false after the first restore.
                gatherCameraParameters();

                final Thread gatherParametersThread = new Thread() {
                    public void run() {
                        gatherSupportedParameters();

                        // Refresh the preview on the main UI thread
                        if (activity != null) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    // Restarts the preview before the overlay is re-added; if the
                                    // texture has no surface yet, the size-change path returns
                                    // early.
                                    refreshPreviewSize();

                                    // Add preview view again to the interface if it was removed
                                    if (userInterface != null && userInterface.windowManager != null && userInterface.overlayView != null) {
                                        // The view is removed first, when it is attached, so the
                                        // add below attaches it with the new layout parameters.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && userInterface.overlayView.isAttachedToWindow()) {
                                            userInterface.windowManager.removeView(userInterface.overlayView);
                                        }

                                        // The same fullscreen, not touch-modal and not focusable
                                        // flags as makeOverlayFullscreen.
                                        userInterface.windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                                        userInterface.windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                        userInterface.windowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                                        // Adding is skipped while the activity is destroyed or
                                        // finishing, so the overlay does not come back for an
                                        // activity that is ending.
                                        if (!userInterface.overlayView.isAttachedToWindow() &&
                                                activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                                            userInterface.windowManager.addView(userInterface.overlayView, userInterface.windowLayoutParams);
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                gatherParametersThread.start();
            }
        });
    }

    /**
     * Without an interface or preview texture, nothing happens and no resize stays pending.
     */
    public void refreshPreviewSize() {
        if (userInterface == null || userInterface.previewTexture == null) return;
        // The flag makes the size-change handler restart the preview instead of running
        // onPreviewReady; the zero sizes are not used.
        needsPreviewResize = true;
        onSurfaceTextureSizeChanged(
                userInterface.previewTexture.getSurfaceTexture(),
                0,
                0
        );
    }

    /**
     * The view is removed only while attached from KitKat on; before KitKat, removal is attempted
     * without that check.
     */
    public void removePreviewView() {
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            if (userInterface != null && userInterface.windowManager != null && userInterface.overlayView != null && userInterface.overlayView.isAttachedToWindow()) {
                userInterface.windowManager.removeView(userInterface.overlayView);
            }
        } else {
            if (userInterface != null && userInterface.windowManager != null && userInterface.overlayView != null) {
                userInterface.windowManager.removeView(userInterface.overlayView);
            }
        }
    }

    /**
     * Gets camera parameters.
     */
    public void gatherCameraParameters() {
        // Fills cameraParameters, the preview sizes and the camcorder profiles, then either
        // restores the saved settings once or, on first launch, picks starting values.
        ErrorLogger.log("Service try to gather parameters");
        if (camera != null) {
            // The returned Parameters object is kept and edited; changes reach the camera only
            // through applyCameraParameters.
            cameraParameters = camera.getParameters();
            if (cameraParameters != null) {
                ErrorLogger.log("Service try to gather parameters and cameraParameters != null");
            } else {
                ErrorLogger.log("Service try to gather parameters and cameraParameters == null");
            }
            previewSizes = camera.getParameters().getSupportedPreviewSizes();
            camcorderProfiles = CameraHelper.getCamcorderProfiles();

            // Preferences are read once per service instance, and the loaded state is kept for
            // later camera reopens.
            if (savedState == null) {
                savedState = PreferenceStore.getCameraSettings(this);
            }

            // Recording hint and stabilization are set on every fresh parameter read, before any
            // restored values.
            applyDefaultParameters();

            // Restore last saved state
            if (savedState != null && savedState.getFpsRange() != null && savedState.getFocus() != null && savedState.getWhiteBalance() != null && restoreStatePending &&
                    CarCameraApplication.isCameraIdDefault()) {
                // Restore recording parameters
                ErrorLogger.log("Restoring previous app state: " + savedState);

                // A restore needs a saved FPS range, focus and white balance, a pending restore
                // and the default camera id; otherwise the first-launch branch may run.
                camcorderProfile = savedState.getCamcorderProfile();
                timelapseEnabled = savedState.isTimelapseModeOn();
                timelapseMode = savedState.getTimelapseMode();
                timelapseInterval = savedState.getTimelapseFpsValue();

                if (restoreStatePending) {
                    useGps = savedState.isUseGps();
                    restoreStatePending = false;
                }
                // Map mode and microphone use are restored together with the recording parameters.
                mapMode = savedState.getMapMode();
                useMicrophone = savedState.isUseMicrophone();

                fpsRange = savedState.getFpsRange();
                previewWidth = savedState.getResolutionWidth();
                previewHeight = savedState.getResolutionHeight();
                focusMode = savedState.getFocus();
                whiteBalance = savedState.getWhiteBalance();

                if (camcorderProfile != null) {
                    ErrorLogger.log("RESTORING PREVIOUS APP STATE: CamcorderProfile: quality " + camcorderProfile.quality
                            + ", videoFrameWidth " + camcorderProfile.videoFrameWidth
                            + ", videoFrameHeight " + camcorderProfile.videoFrameHeight
                            + ", videoFrameRate " + camcorderProfile.videoFrameRate);
                } else {
                    // If the saved profile is missing, the best available profile is used instead
                    // and the fallback is logged.
                    camcorderProfile = CameraHelper.getBestCamcorderProfile(camcorderProfiles);
                    String profile = null;
                    if (camcorderProfile != null) {
                        profile = String.valueOf(camcorderProfile.videoFrameWidth) + "x" + String.valueOf(camcorderProfile.videoFrameHeight);
                    }

                    Log.e(TAG, "ERROR RESTORING PREVIOUS APP STATE: Using CamcorderProfile " + profile);
                    ErrorLogger.log("ERROR RESTORING PREVIOUS APP STATE: Using CamcorderProfile " + profile);
                }
                if (fpsRange != null) {
                    ErrorLogger.log("RESTORING PREVIOUS APP STATE: FPS range " + fpsRange[0] + " - " + fpsRange[1]);
                }
                // Saved sizes of 0 or less mean no valid size was stored, so the camera's
                // preferred video preview size is used.
                if (previewWidth > 0 && previewHeight > 0) {
                    ErrorLogger.log("RESTORING PREVIOUS APP STATE: Resolution " + previewWidth + "x" + previewHeight);
                } else {
                    // Set preferred preview size
                    previewWidth = cameraParameters.getPreferredPreviewSizeForVideo().width;
                    previewHeight = cameraParameters.getPreferredPreviewSizeForVideo().height;
                    ErrorLogger.log("ERROR RESTORING PREVIOUS APP STATE: Using Resolution " + previewWidth + "x" + previewHeight);
                }
                if (!TextUtils.isEmpty(focusMode)) {
                    ErrorLogger.log("RESTORING PREVIOUS APP STATE: Focus " + focusMode);
                }
                if (!TextUtils.isEmpty(whiteBalance)) {
                    ErrorLogger.log("RESTORING PREVIOUS APP STATE: Whitebalance " + whiteBalance);
                }
            }
            // === IF APP IS STARTING FOR THE FIRST TIME - INITIATE STARTING PARAMETERS
            else if (camcorderProfile == null) {
                // Runs only when no saved state was restored and no profile is set yet, which is
                // true on first launch or when the saved state lacks a field.
                ErrorLogger.log("INITIATING FIRST APP STATE");
                camcorderProfile = CameraHelper.getBestCamcorderProfile(camcorderProfiles);

                Camera.Size bestSize = null;
                if (camcorderProfile != null) {
                    // Camera.Size is an inner class, so a Camera instance is needed to create the
                    // target size from the profile's frame size.
                    bestSize = CameraHelper.findBestPreviewSize(camera.new Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight), previewSizes);
                    previewWidth = bestSize.width;
                    previewHeight = bestSize.height;
                } else {
                    // Set preferred preview size
                    previewWidth = cameraParameters.getPreferredPreviewSizeForVideo().width;
                    previewHeight = cameraParameters.getPreferredPreviewSizeForVideo().height;
                }

                if (camcorderProfile != null) {
                    ErrorLogger.log("SETTING FIRST APP STATE: currentCamcorderProfile != null");
                } else {
                    ErrorLogger.log("SETTING FIRST APP STATE: currentCamcorderProfile == null");
                }

                // White balance and focus start as the camera's current values;
                // configureFocusAndFps may replace the focus later on first launch.
                whiteBalance = cameraParameters.getWhiteBalance();
                focusMode = cameraParameters.getFocusMode();
                ErrorLogger.log("SETTING FIRST APP STATE: Whitebalance " + whiteBalance);
                ErrorLogger.log("SETTING FIRST APP STATE: Focus " + focusMode);
                ErrorLogger.log("SETTING FIRST APP STATE: Preview Resolution " + previewWidth + "x" + previewHeight);
            }
        } else {
            ErrorLogger.log("Service try to gather parameters and cameraObject == null");
        }
    }

    /**
     * Gets supported focus modes, white balance modes and FPS ranges.
     */
    public void gatherSupportedParameters() {
        // Runs on a worker thread after gatherCameraParameters; with null parameters it only logs,
        // leaving the mode lists and TimelapseManager unset.
        ErrorLogger.log("Service gather parameters2");
        if (cameraParameters != null) {
            focusModes = cameraParameters.getSupportedFocusModes();
            whiteBalanceModes = cameraParameters.getSupportedWhiteBalance();
            fpsRanges = CameraHelper.getSupportedFpsRanges(cameraParameters);
            // The time-lapse modes are built from the FPS ranges just read, so they match the
            // current camera.
            timelapseModes = new TimelapseManager(fpsRanges);

            // Focus and FPS are chosen automatically only when no saved state exists; with a saved
            // state, the restored values stay.
            if (savedState == null) {
                configureFocusAndFps();
            }
        } else {
            ErrorLogger.log(this, "Camera parameters are null when trying to do gather parameters2");
        }
    }

    /**
     * An interrupt ends the sleep early without rethrowing or restoring the interrupt flag.
     */
    public void sleepQuietly(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Stops recording, releases the media recorder, exports the GPS track and scans the recorded files.
     */
    public void stopRecording(final boolean showRecordButton) {
        ErrorLogger.log("Stop recording");
        // Cleared first, so the free-space timer and the location listener stop acting on this
        // recording while it is being finalised.
        isRecording = false;

        if (mediaRecorder != null) {
            // MediaRecorder.stop throws when no valid data was recorded; the failure is logged and
            // finalising goes on.
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                ErrorLogger.log("Exception when trying to do a MediaRecorder.stop()");
                ErrorLogger.logException(e);
            }
        }

        if (rotaryRecording && userInterface != null) {
            userInterface.hideMaintainOrDeleteIcon();
        }

        // Length in seconds from the elapsed timer, kept for getLastDurationSeconds until the next
        // prepareMediaRecorder resets it.
        lastDurationSeconds = timerCounter;

        // Release media recorder
        if (mediaRecorder != null) {
            // The field keeps the released recorder; prepareMediaRecorder replaces it before the
            // next recording.
            mediaRecorder.release();
        }

        if (userInterface != null) {
            userInterface.setRecordingTimeVisible(false);

            userInterface.showButtons();
            userInterface.hideRecordingDetails();

            stopElapsedTimer(userInterface.statusTimeRecordedTextView);
        }

        isSavingVideo = false;

        // Cancel free space timer
        cancelFreeSpaceTimer();

        String durationText = null;
        String videoPathGpx = null;

        // Stop recording location
        if (locationTracker != null) {
            locationTracker.stopRecording();
            locationTracker.stopLocationUpdates();
            locationTracker.disconnectClient();
        }

        // For time-lapse files, the speed text from the FPS range and interval is passed into the
        // GPX export.
        if (timelapseEnabled) {
            durationText = AppUtils.formatSpeedDigits(fpsRange, timelapseInterval);
        }

        // Export the GPS track
        boolean creatingAlongsideOtherFile = (timelapseEnabled && timelapseMode != null && !timelapseMode.tested);
        // The GPX name uses TimestampMode.LAST, while prepareMediaRecorder named the video with
        // TimestampMode.NEW; the last flag marks a track made during mode detection.
        if (locationTracker != null && useGps) {
            videoPathGpx = locationTracker.exportTrack(RecordingFiles.getTimestamp(RecordingFiles.TimestampMode.LAST), durationText, creatingAlongsideOtherFile);
        }

        if (userInterface != null) {
            userInterface.showButtons();
            userInterface.hideRecordingDetails();
        }

        // Display stop state for record button
        AppUtils.runDelayedOnUiThread(getActivity(), 300, new AppUtils.DelayedCallback() {
            @Override
            public void run() {
                // Shown after 300 ms on the UI thread, after the immediate button update above.
                if (userInterface != null) {
                    userInterface.showRecordButton();
                }
            }
        });

        // The video file is renamed through document storage or through the duplicate flag,
        // depending on the storage mode, and both take saveToGallery; a null result keeps the old
        // path.
        if (videoPath != null && getActivity() != null) {
            File videoF = new File(videoPath);
            if (RecordingFiles.isUsingUriStorage(getActivity())) {
                videoF = RecordingFiles.renameDocumentFile(getActivity(), videoF, saveToGallery);
            } else {
                videoF = RecordingFiles.setDuplicateFlag(getActivity(), videoF, saveToGallery);
            }
            if (videoF != null) {
                videoFile = videoF;
                videoPath = videoF.toString();
            }
        }
        // The GPX file gets the same rename step as the video, so both follow the same storage and
        // gallery rule.
        if (videoPathGpx != null && getActivity() != null) {
            File gpxFile = new File(videoPathGpx);
            if (RecordingFiles.isUsingUriStorage(getActivity())) {
                gpxFile = RecordingFiles.renameDocumentFile(getActivity(), gpxFile, saveToGallery);
            } else {
                gpxFile = RecordingFiles.setDuplicateFlag(getActivity(), gpxFile, saveToGallery);
            }
            if (gpxFile != null) {
                videoPathGpx = gpxFile.toString();
            }
        }

        // The renamed paths are scanned, so the media index sees the final names.
        if (activity != null) {
            // Scan recorded video file
            RecordingFiles.scanMediaFile(activity, videoPath);
            if (videoPathGpx != null) {
                RecordingFiles.scanMediaFile(activity, videoPathGpx);
            }
        }

        if (userInterface != null) {
            userInterface.refreshRemainingTime();
        }

        if (userInterface != null) {
            userInterface.previewTexture.isAvailable();
        }

        // Callers finishing a detection session pass false and skip the history reload; other
        // stops reload it.
        if (showRecordButton) {
            checkRecordHistory();
        }

        // If the surface was lost during the recording, the preview is stopped and restarted once
        // with the current parameters.
        if (previewNeedsRestart) {
            stopPreview();
            refreshPreviewSize();
            previewNeedsRestart = false;
        }
    }

    /**
     * Requires userInterface; the button text follows the new value at once, and recording picks
     * it up at the next startRecording.
     */
    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
        userInterface.setGpsButtonText(useGps);
    }

    public void prepareMediaRecorder(CamcorderProfile currentCamcorderProfile) {
        // Builds a new MediaRecorder for the current settings and leaves it prepared for
        // startRecording. Each run logs the settings, unlocks the camera, replaces any older
        // recorder, creates the output file and sets the limits and listeners.
        ErrorLogger.log("Preparing Media Recorder | CamcorderProfile videoFrameWidth: " +
                ((currentCamcorderProfile != null) ? currentCamcorderProfile.videoFrameWidth : "null"));
        ErrorLogger.log("Preparing Media Recorder | CamcorderProfile videoFrameHeight: " +
                ((currentCamcorderProfile != null) ? currentCamcorderProfile.videoFrameHeight : "null"));
        ErrorLogger.log("Preparing Media Recorder | CamcorderProfile videoFrameRate: " +
                ((currentCamcorderProfile != null) ? currentCamcorderProfile.videoFrameRate : "null"));
        ErrorLogger.log("Preparing Media Recorder | CamcorderProfile quality: " +
                ((currentCamcorderProfile != null) ? currentCamcorderProfile.quality : "null"));
        ErrorLogger.log("Preparing Media Recorder | CamcorderProfile videoBitRate: " +
                ((currentCamcorderProfile != null) ? currentCamcorderProfile.videoBitRate : "null"));
        ErrorLogger.log("Preparing Media Recorder | CamcorderProfile fileFormat: " +
                ((currentCamcorderProfile != null) ? currentCamcorderProfile.fileFormat : "null"));

        ErrorLogger.log("Preparing Media Recorder | currentMapMode: " + mapMode);
        ErrorLogger.log("Preparing Media Recorder | currentFpsRange: " + Arrays.toString(fpsRange));
        ErrorLogger.log("Preparing Media Recorder | currentTimelapseMode: " + timelapseMode);
        ErrorLogger.log("Preparing Media Recorder | currentTimelapseValue: " + timelapseInterval);
        ErrorLogger.log("Preparing Media Recorder | currentBestPreviewWidth: " + previewWidth);
        ErrorLogger.log("Preparing Media Recorder | currentBestPreviewHeight: " + previewHeight);
        ErrorLogger.log("Preparing Media Recorder | currentFocusMode: " + focusMode);
        ErrorLogger.log("Preparing Media Recorder | currentWhitebalance: " + whiteBalance);

        ErrorLogger.log("Preparing Media Recorder | useMicrophone: " + useMicrophone);
        ErrorLogger.log("Preparing Media Recorder | useRotaryRecording: " + rotaryRecording);

        if (camera != null) {
            try {
                // The camera must be unlocked before MediaRecorder.setCamera can use it; a failure
                // is logged and preparation goes on.
                camera.unlock();

                // On a camera error, the handling runs one second later on the main looper. It
                // makes the overlay fullscreen, removes it, cancels notifications, stops the
                // camera service and shows a dialog whose button finishes the activity and its
                // task.
                camera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        ErrorLogger.log("Camera error: " + error + " while isRecording: " + isRecording);

                        Bundle params = new Bundle();
                        params.putInt("error_id", error);
                        params.putBoolean("is_recording", isRecording);
                        Analytics.logEventWithBundle("camera_error", params);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                makeOverlayFullscreen();
                                removePreviewView();

                                AppUtils.cancelNotifications(activity);
                                activity.stopCameraService();

                                DialogFactory.showCameraBackgroundErrorDialog(activity, userInterface.windowManager, new DialogFactory.Callback() {
                                    @Override
                                    public void invoke() {
                                        if (activity != null) {
                                            activity.finish();
                                            activity.finishAffinity();
                                            activity.finishAndRemoveTask();
                                        }
                                    }
                                });
                            }
                        }, 1000);
                    }
                });

            } catch (Exception e) {
                ErrorLogger.log("Prepare MediaRecorder cameraObject.unlock failed");
                ErrorLogger.logException(e);
            }
        }

        // Cleanup last media recorder and video file
        videoFile = null;
        // Clears the last file and length first. If a recording is still running, stopRecording
        // finalises it before a new recorder replaces it.
        lastDurationSeconds = 0;
        if (mediaRecorder != null && isRecording) {
            ErrorLogger.log("Trying to prepare media recorder but still recording !");
            stopRecording(true);
            mediaRecorder = null;
        } else if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        try {
            // If creation fails, the field stays null and the camera-null branch below reports the
            // failure.
            mediaRecorder = new MediaRecorder();
        } catch (Exception e) {
            ErrorLogger.log("Assigning a new MediaRecorder failed !");
            ErrorLogger.logException(e);
        }

        // The calls below follow MediaRecorder's required order: camera and sources first, then
        // format or profile, frame rate and output, then limits and prepare.
        if (mediaRecorder != null && camera != null) {

            mediaRecorder.setCamera(camera);

            // Do not record audio for timelapse mode or when the microphone is off
            if (!timelapseEnabled && useMicrophone) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }

            // The video source is set after the optional audio source and before any format or
            // profile, as the recorder's state order requires.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            mediaRecorder.setOrientationHint(videoRotation);

            // Starts from the profile's rate and is capped at the FPS range maximum. For example,
            // a 30 fps profile with a maximum of 24000 records at 24, while a maximum of 60000
            // leaves 30.
            int bestVideoFrameRate = currentCamcorderProfile.videoFrameRate;

            // Cap the frame rate at the maximum of the selected FPS range
            if (fpsRange != null && fpsRange[1] / 1000 <= bestVideoFrameRate) {
                // Integer division turns the range value into whole frames per second, so 29970
                // gives 29.
                bestVideoFrameRate = fpsRange[1] / 1000;
            }

            // Timestamp for the output file name
            String timestamp = RecordingFiles.getTimestamp(RecordingFiles.TimestampMode.NEW);

            // Set output file
            String speedDigits = null;
            // Marks a file recorded for a mode that is not yet tested; the same flag goes into the
            // file name and the file descriptor.
            boolean notComputed = false;
            File videoFile = null;
            if (timelapseEnabled) {
                CamcorderProfile timelapseProfile;
                // Adding QUALITY_TIME_LAPSE_LOW turns the stored profile's quality into its
                // time-lapse counterpart; if the device lacks it, the high time-lapse profile is
                // used.
                if (CamcorderProfile.hasProfile(camcorderProfile.quality + CamcorderProfile.QUALITY_TIME_LAPSE_LOW)) {
                    timelapseProfile = CamcorderProfile.get(camcorderProfile.quality + CamcorderProfile.QUALITY_TIME_LAPSE_LOW);
                } else {
                    timelapseProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                }
                // CamcorderProfile.get can return null, so the high time-lapse profile is used
                // again as the last fallback.
                if (timelapseProfile == null) {
                    timelapseProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                }

                ErrorLogger.log("Preparing Media recorder with Timelapse mode: " + timelapseProfile.quality);
                try {
                    mediaRecorder.setProfile(timelapseProfile);
                    // Frames are captured at timelapseInterval per second and played back at the
                    // profile's rate, which speeds up the video.
                    mediaRecorder.setCaptureRate(timelapseInterval);
                } catch (Exception e) {
                    ErrorLogger.log(this, "Error while setting Timelapse at MediaRecorder.setCamcorderProfile()");
                    userInterface.showToast(R.string.toast_something_went_wrong_try_again);
                }

                // Set output file for timelapse
                notComputed = (timelapseMode != null && !timelapseMode.tested);
                // The speed text from the FPS range and interval becomes part of the time-lapse
                // file name.
                speedDigits = AppUtils.formatSpeedDigits(fpsRange, timelapseInterval);
                videoFile = RecordingFiles.createRecordingFile(activity, RecordingFiles.FileType.VIDEO, timestamp, speedDigits, notComputed);
            }
            // ==== RECORDING NORMALLY WITHOUT TIME LAPSE ====
            else {
                // Use the full profile with audio, or set the video settings only
                if (useMicrophone) {
                    // setProfile also sets audio encoding, which needs the audio source set above;
                    // it is used only when the microphone is on.
                    try {
                        mediaRecorder.setProfile(currentCamcorderProfile);
                    } catch (Exception e) {
                        ErrorLogger.log(this, "Error while setting Profile at MediaRecorder.setCamcorderProfile()");
                        userInterface.showToast(R.string.toast_something_went_wrong_try_again);
                    }
                } else {
                    // Without a microphone, only the profile's video fields are copied, so no
                    // audio settings are needed.
                    mediaRecorder.setOutputFormat(currentCamcorderProfile.fileFormat);
                    mediaRecorder.setVideoFrameRate(currentCamcorderProfile.videoFrameRate);
                    mediaRecorder.setVideoSize(currentCamcorderProfile.videoFrameWidth, currentCamcorderProfile.videoFrameHeight);
                    mediaRecorder.setVideoEncodingBitRate(currentCamcorderProfile.videoBitRate);
                    mediaRecorder.setVideoEncoder(currentCamcorderProfile.videoCodec);
                }

                // Normal recordings get a file named only by the timestamp, with no speed text or
                // untested flag.
                videoFile = RecordingFiles.createRecordingFile(activity, RecordingFiles.FileType.VIDEO, timestamp, null, false);
            }

            // Without a file, the method returns before the output, limits and prepare are set.
            if (videoFile == null) {
                return;
            }

            // The local shadows the field, so the new file is copied to the field and its path
            // here.
            this.videoFile = videoFile;
            videoPath = videoFile.toString();

            // Set the video fps
            try {
                // Set after the profile, so this rate replaces the profile's own; a failure shows
                // the record button again, stops any detection task and returns without preparing.
                mediaRecorder.setVideoFrameRate(bestVideoFrameRate);
            } catch (RuntimeException e) {
                userInterface.showToast(R.string.toast_something_went_wrong_try_again);
                userInterface.showRecordButton();

                if (timelapseTask != null) {
                    timelapseTask.stop();
                }
                ErrorLogger.logError("Exception while trying to set MediaRecorder.setVideoFrameRate() !", e);
                return;
            }

            // A custom location writes through a descriptor from RecordingFiles and falls back to
            // the plain path when none is returned.
            if (!RecordingFiles.usingDefaultLocation) {
                FileDescriptor fd = RecordingFiles.createRecordingDescriptor(this, RecordingFiles.FileType.VIDEO, timestamp, speedDigits, notComputed);
                // Assign the FileDescriptor for recording
                if (fd != null) {
                    mediaRecorder.setOutputFile(fd);
                } else {
                    ErrorLogger.log("Get File Descriptor for prepare Media Recorder failed. Using normal String path.");
                    mediaRecorder.setOutputFile(videoPath);
                }
            } else {
                mediaRecorder.setOutputFile(videoPath);
            }

            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Unknown errors and a dead media server are handled alike: stop, reopen the
                    // camera, show the record button and a toast; other codes are ignored.
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                            ErrorLogger.log("MEDIA RECORDER onError() | MEDIA_RECORDER_ERROR_UNKNOWN");
                            stopRecording(true);
                            releaseCamera();
                            reassignCamera();

                            userInterface.showRecordButton();
                            userInterface.showToast(R.string.toast_something_went_wrong_try_again);
                            break;
                        case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                            ErrorLogger.log("MEDIA RECORDER onError() | MEDIA_ERROR_SERVER_DIED");
                            stopRecording(true);
                            releaseCamera();
                            reassignCamera();

                            userInterface.showRecordButton();
                            userInterface.showToast(R.string.toast_something_went_wrong_try_again);
                            break;
                        default:
                            break;
                    }
                }
            });

            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Length in seconds since startRecording, sent with the analytics events
                    // below.
                    long videoSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;
                    switch (what) {
                        // During detection, each case ends the session through the task and skips
                        // the history reload; outside detection, the recording stops with a
                        // reload.
                        case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                            ErrorLogger.log("MEDIA RECORDER onInfo() | MEDIA_RECORDER_INFO_UNKNOWN");
                            if (timelapseTask != null) {
                                stopRecording(false);
                                timelapseTask.setSessionDone(true, true);
                                ErrorLogger.log("MEDIA RECORDER onInfo() | MEDIA_RECORDER_INFO_UNKNOWN | Compute timelapse modes task");
                            } else {
                                Analytics.logEvent("stop_rec_unknown_media_recorder_error", "video_duration_in_seconds", String.valueOf(videoSeconds));
                                stopRecording(true);
                                userInterface.showRecordButton();
                            }

                            userInterface.showToast(R.string.toast_unknown_error_occurred);
                            break;
                        // The second argument to setSessionDone is true for size and unknown stops
                        // and false for duration stops.
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                            ErrorLogger.log("MEDIA RECORDER onInfo() | MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                            if (timelapseTask != null) {
                                stopRecording(false);
                                timelapseTask.setSessionDone(true, true);
                                ErrorLogger.log("MEDIA RECORDER onInfo() | MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED | Compute timelapse modes task");
                            } else {
                                // Outside detection, a full file rolls over to a new one when
                                // space allows; see handleMaxFileSizeOrDurationReached.
                                Analytics.logEvent("stop_recording_max_file_size_reached", "video_duration_in_seconds", String.valueOf(videoSeconds));
                                stopRecording(true);
                                userInterface.showRecordButton();

                                // Calculate how much space left, either start new recording or stop
                                handleMaxFileSizeOrDurationReached();
                            }
                            break;
                        // A duration stop comes from the limit set below; outside detection, it
                        // rolls over to a new file in the same way as the size limit.
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            ErrorLogger.log("MEDIA RECORDER onInfo() | MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                            if (timelapseTask != null) {
                                stopRecording(false);
                                timelapseTask.setSessionDone(true, false);
                                ErrorLogger.log("MEDIA RECORDER onInfo() | MEDIA_RECORDER_INFO_MAX_DURATION_REACHED | Compute timelapse modes task");
                            } else {
                                Analytics.logEvent("stop_recording_max_duration_reached", "video_duration_in_seconds", String.valueOf(videoSeconds));
                                stopRecording(true);
                                userInterface.showRecordButton();

                                handleMaxFileSizeOrDurationReached();
                            }

                            break;
                    }
                }
            });

            // Seconds become milliseconds; for example, 300 gives 300000, and 0 leaves the length
            // unlimited.
            int maxDuration = maxDurationSeconds * 1000;

            mediaRecorder.setMaxDuration(maxDuration);
            try {
                // A failed prepare is only logged, leaving an unprepared recorder whose start
                // fails inside startRecording's recovery path.
                mediaRecorder.prepare();
            } catch (IOException e) {
                ErrorLogger.logException(e);
            } catch (IllegalStateException e) {
                ErrorLogger.logException(e);
            }
        } else {
            // With no camera or recorder, the user sees a toast when an activity exists and gets
            // the record button back.
            ErrorLogger.log(this, "Trying to prepare media recorder but camera is null!");
            if (getActivity() != null) {
                userInterface.showToast(R.string.toast_something_went_wrong_try_again);
            }
            if (userInterface != null) {
                userInterface.showRecordButton();
            }
        }
    }

    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    /**
     * Does nothing when no timer runs; otherwise it restores the white text colour and clears the
     * field, so startElapsedTimer can start anew.
     */
    private void stopElapsedTimer(TextView txtElapsedTime) {
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
            txtElapsedTime.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            elapsedTimer = null;
        }
    }

    public void clearTimelapseTask() {
        timelapseTask = null;
    }

    /**
     * Builds a diagnostic message from device fields and any available camera parameters, logs it,
     * then shows a dialog on the main looper that either finishes the activity or opens a
     * prefilled support email.
     */
    private void showCameraOpenError(final Camera cameraObject) {
        ErrorLogger.log("Trying to show Camera open error Dialog");
        final String model = Build.MODEL;
        final String manufacturer = Build.MANUFACTURER;
        final String version = Build.VERSION.RELEASE;

        String errorMessage = "Camera open error. Device: " + model + " Manufacturer: " + manufacturer + " App Version: " + version;
        // Cached parameters are used first, then the given camera's; getParameters can throw a
        // RuntimeException, which is noted in the message instead.
        try {
            if (cameraParameters != null) {
                errorMessage = errorMessage + " Params: " + cameraParameters.flatten();
            } else if (cameraObject != null && cameraObject.getParameters() != null) {
                errorMessage = errorMessage + " Params: " + cameraObject.getParameters().flatten();
            }
        } catch (RuntimeException runtimeException) {
            errorMessage = errorMessage + " Params: Thrown RuntimeException when calling camera.getParameters()";
        }

        ErrorLogger.log(errorMessage);
        ErrorLogger.logException(new Throwable("Handling camera open error dialog with message: " + errorMessage));


        // With no activity, nothing can be shown and the error is only logged.
        if (activity != null) {
            Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.post(new Runnable() {
                public void run() {
                    WindowManager windowManager = null;
                    if (userInterface != null) {
                        windowManager = userInterface.windowManager;
                    }

                    // The window manager may be null when no interface exists; the dialog factory
                    // receives it as it is.
                    DialogFactory.showCameraErrorDialog(activity, windowManager, new DialogFactory.Callback() {
                        @Override
                        public void invoke() {
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }, new DialogFactory.Callback() {
                        @Override
                        public void invoke() {
                            if (activity != null) {
                                String camParams = null;
                                // ACTION_SENDTO with a mailto URI limits the chooser to apps that
                                // handle email.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app-contact.example", null));
                                if (cameraParameters != null) {
                                    camParams = cameraParameters.flatten();
                                }
                                try {
                                    if (camParams == null && cameraObject != null && cameraObject.getParameters() != null) {
                                        camParams = cameraObject.getParameters().flatten();
                                    }
                                } catch (RuntimeException runtimeException) {
                                    ErrorLogger.log("Can't get params when sending user error email.");
                                    camParams = "Error when getting parameters from camera";
                                }

                                // The body lists premium status, device model and camera
                                // parameters, so support can see them without asking.
                                String premium = CarCameraApplication.isPurchased ? "Premium" : "Free";
                                String appVersion = "1.4.5";

                                String mailBody = activity.getString(R.string.settings_contact_us_email_app_ver) + " " + appVersion + '\n' +
                                        activity.getString(R.string.settings_contact_us_premium_status) + " " + premium + '\n' +
                                        activity.getString(R.string.settings_contact_us_email_device) + " " + manufacturer + ", " + model + ", Android " + version + "\n\n\n" +
                                        activity.getString(R.string.camera_params) + " " + camParams + "\n\n\n" + activity.getString(R.string.your_comments);

                                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_contact_us_email_title));
                                intent.putExtra(Intent.EXTRA_TEXT, mailBody);
                                activity.startActivity(Intent.createChooser(intent, getString(R.string.settings_contact_us_chooser_dialog)));
                            }
                        }
                    });
                }
            });


        } else {
            ErrorLogger.log(this, "Couldn't show Camera open error Dialog. Activity is NULL");
        }
    }

    /**
     * Undoes a failed startRecording: same steps as stopRecording, but with no stop call, no GPX
     * export and no rename. It needs a non-null recorder, which startRecording ensures by calling
     * it only inside its recorder check.
     */
    public void cleanUpFailedStart() {
        // Cleanup in case of exceptions during startRecording()
        ErrorLogger.log("Cleaning after start recording crashed");

        lastDurationSeconds = timerCounter;
        // Released without stop, since start failed and there is no recording to finalise.
        mediaRecorder.release();
        isRecording = false;

        if (userInterface != null) {
            userInterface.setRecordingTimeVisible(false);
        }

        isSavingVideo = false;

        if (userInterface != null) {
            stopElapsedTimer(userInterface.statusTimeRecordedTextView);
        }

        // Cancel free space timer
        cancelFreeSpaceTimer();

        // Stop recording location
        if (locationTracker != null) {
            locationTracker.stopRecording();
            locationTracker.stopLocationUpdates();
            locationTracker.disconnectClient();
        }

        if (userInterface != null) {
            userInterface.showButtons();
            userInterface.hideRecordingDetails();

            // Display stop state for record button
            AppUtils.runDelayedOnUiThread(getActivity(), 300, new AppUtils.DelayedCallback() {
                @Override
                public void run() {
                    if (userInterface != null) {
                        userInterface.showRecordButton();
                    }
                }
            });
        }

        if (activity != null) {
            // Scan recorded video file
            RecordingFiles.scanMediaFile(activity, videoPath);
        }

        if (userInterface != null) {
            userInterface.refreshRemainingTime();
        }

        // Always reloads the history, unlike stopRecording, which reloads only when asked.
        checkRecordHistory();
    }

    /**
     * Stored only; the camera gets the new size at the next applyCameraParameters, for example
     * through refreshPreviewSize.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setFocusMode(String currentFocusMode) {
        this.focusMode = currentFocusMode;
    }

    public void setTimelapse(TimelapseMode timelapseMode, float timelapseValue) {
        // Any non-zero value turns time-lapse on; for example, 0.5 captures one frame every two
        // seconds, and 0 returns to normal recording.
        timelapseEnabled = timelapseValue != 0;
        this.timelapseInterval = timelapseValue;
        this.timelapseMode = timelapseMode;
    }

    public void setFpsRange(int[] currentFpsRange) {
        this.fpsRange = currentFpsRange;
    }

    /**
     * Starts tracking how many seconds elapsed since recording start.
     * @param txtElapsedTime view showing the elapsed time
     */
    private void startElapsedTimer(final TextView txtElapsedTime) {
        // A running timer is kept, so a second call does nothing; a new timer starts the count at
        // -1.
        if (elapsedTimer == null) {
            timerCounter = -1;
        } else {
            return;
        }

        // CountDownTimer ticks once right after start, so the display reads 0 at once and then
        // counts up each second; Long.MAX_VALUE means it never finishes on its own.
        elapsedTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long l) {
                timerCounter = timerCounter + 1;

                if (txtElapsedTime != null && getActivity() != null) {
                    txtElapsedTime.setText(AppUtils.formatDuration(timerCounter * 1000).toString());
                    txtElapsedTime.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
                }
            }

            @Override
            public void onFinish() {

            }
        };
        elapsedTimer.start();
    }

    /**
     * Attaches battery and temperature listeners to the monitor.
     * @param monitor battery monitor
     */
    public void attachBatteryListeners(BatteryMonitor monitor) {
        // The listeners check userInterface for null because readings can arrive after onDestroy
        // has cleared it.
        if (monitor != null) {
            monitor.setBatteryListener(new BatteryMonitor.BatteryListener() {
                @Override
                public void onBatteryChanged(int capacityPercentage, int chargingStatus) {
                    // Passes the monitor's percentage and charging status directly to the overlay.
                    if (userInterface == null) return;
                    userInterface.setBatteryStatus(capacityPercentage, chargingStatus);
                }
            });

            monitor.setTemperatureListener(new BatteryMonitor.TemperatureListener() {
                @Override
                public void onTemperatureChanged(float temperature) {
                    // Readings that arrive after the interface is gone are dropped, and the
                    // overheat count stays as it was.
                    if (userInterface == null) return;

                    userInterface.setBatteryTemperature(temperature);

                    // overheatCounter starts at 5, so the first reading of 45 °C or more during
                    // recording warns at once. The count then restarts at 0, and the warning
                    // repeats on every fifth consecutive hot reading. A cooler reading while
                    // recording resets the count. Readings while idle leave it unchanged.
                    if (isRecording && temperature >= 45.0F) {
                        PreviewService.this.overheatCounter++;
                        if (PreviewService.this.overheatCounter >= 5) {
                            PreviewService.this.overheatCounter = 0;
                            userInterface.showBatteryTemperatureWarning();
                        }
                    } else if (isRecording) {
                        PreviewService.this.overheatCounter = 0;
                    }
                }
            });
        }
    }

    /**
     * The task gets this service, the full mode list and the flags, and is kept in timelapseTask
     * so listeners and dialogs can reach it until clearTimelapseTask.
     */
    private void startTimelapseTask(ArrayList<TimelapseMode> timelapseInfos, boolean[] selected) {
        this.timelapseTask = new TimelapseTask(this, timelapseInfos, selected);
        this.timelapseTask.execute();
    }

    /**
     * Takes effect at the next prepareMediaRecorder, which passes it to setMaxDuration.
     */
    public void setMaxDuration(int seconds) {
        ErrorLogger.log("Current video duration in seconds: " + seconds);
        this.maxDurationSeconds = seconds;
    }

    /**
     * Applies focus, white balance, FPS range and preview size to the camera.
     */
    public void applyCameraParameters(Camera currentCamera) {
        // Copies the current settings into the cached parameters, then pushes them to the camera;
        // without cached parameters, nothing is applied.
        if (cameraParameters != null) {
            ErrorLogger.log("Setting camera parameters: camera parameters != null");
            // Empty values and the literal string "null" are skipped, so the camera keeps its
            // current mode.
            if (this.focusMode != null && !TextUtils.isEmpty(focusMode) && !focusMode.equals("null")) {
                cameraParameters.setFocusMode(focusMode);
                ErrorLogger.log("Setting camera parameters: Focus " + focusMode);
            }

            if (this.whiteBalance != null && !TextUtils.isEmpty(whiteBalance) && !whiteBalance.equals("null")) {
                cameraParameters.setWhiteBalance(whiteBalance);
                ErrorLogger.log("Setting camera parameters: Whitebalance " + whiteBalance);
            }

            // A null range keeps the camera's current FPS range.
            if (fpsRange != null) {
                cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                ErrorLogger.log("Setting camera parameters: FPS range " + fpsRange[0] + " - " + fpsRange[1]);
            }

            // Sizes of 0 or less keep the camera's current preview size.
            if (previewWidth > 0 && previewHeight > 0) {
                cameraParameters.setPreviewSize(previewWidth, previewHeight);
                ErrorLogger.log("Setting camera parameters: Resolution " + previewWidth + "x" + previewHeight);
            }
        } else {
            ErrorLogger.log("Setting camera parameters: camera parameters == null");
        }

        if (currentCamera != null && cameraParameters != null) {


            // setParameters throws a RuntimeException for values the camera rejects; the failure
            // is logged with the camera's current and the requested parameter strings.
            try {

                // ========== APPLY USER SPECIFIED PARAMETERS

                currentCamera.setParameters(cameraParameters);

            } catch (Exception cameraParametersException) {
                ErrorLogger.log("Error while setting camera parameters: " + cameraParametersException);
                // If unable to set parameters, log the current default ones
                String defaultCamParams;

                try {
                    if (currentCamera.getParameters() != null) {
                        defaultCamParams = currentCamera.getParameters().flatten();
                    } else {
                        defaultCamParams = "Camera parameters are null!";
                    }
                } catch (RuntimeException runtimeException) {
                    defaultCamParams = "Exception when trying camera.getParameters: " + runtimeException;
                }

                String changedCamParams;
                if (cameraParameters != null) {
                    changedCamParams = cameraParameters.flatten();
                } else {
                    changedCamParams = "Changed parameters are null!";
                }

                if (!TextUtils.isEmpty(defaultCamParams)) {
                    List<String> defaultParams = new ArrayList<>();
                    // Long strings are logged in 1000-character chunks. For example, 2500
                    // characters give chunks of 1000, 1000 and 500; exactly 2000 gives two full
                    // chunks and an empty third; exactly 1000 is logged whole.
                    if (defaultCamParams.length() > 1000) {

                        // The loop takes full chunks while at least 1000 characters remain, and
                        // the remainder is added after it.
                        while (defaultCamParams.length() >= 1000) {
                            defaultParams.add(defaultCamParams.substring(0, 1000));
                            defaultCamParams = defaultCamParams.substring(1000);
                        }
                        defaultParams.add(defaultCamParams);

                        for (int ii = 0; ii < defaultParams.size(); ii++) {
                            Log.e(TAG, "Error while setting camera parameters. Default params " + ii + ": " + defaultParams.get(ii));
                            ErrorLogger.log("Error while setting camera parameters. Default params " + ii + ": " + defaultParams.get(ii));
                        }
                    } else {
                        ErrorLogger.log("Error while setting camera parameters. Default params: " + defaultCamParams);
                    }
                } else {
                    ErrorLogger.log("Error while setting camera parameters. Default params: " + defaultCamParams);
                }


                // The requested parameters get the same chunking, but only to ErrorLogger, not to
                // Log.
                if (!TextUtils.isEmpty(changedCamParams)) {
                    List<String> changedParams = new ArrayList<>();
                    if (changedCamParams.length() > 1000) {

                        while (changedCamParams.length() >= 1000) {
                            changedParams.add(changedCamParams.substring(0, 1000));
                            changedCamParams = changedCamParams.substring(1000);
                        }
                        changedParams.add(changedCamParams);

                        for (int ii = 0; ii < changedParams.size(); ii++) {
                            ErrorLogger.log("Error while setting camera parameters. To set params " + ii + ": " + changedParams.get(ii));
                        }
                    } else {
                        ErrorLogger.log("Error while setting camera parameters. To set params: " + changedCamParams);
                    }
                } else {
                    ErrorLogger.log("Error while setting camera parameters. To set params: " + changedCamParams);
                }

                ErrorLogger.logException(cameraParametersException);
            }
        } else {
            ErrorLogger.log(this, "Camera null or parameters null when trying to do set camera parameters !");
        }
    }

    /**
     * The client receives this binder from onBind and calls getService to reach the service's
     * fields and methods directly.
     */
    class LocalBinder extends Binder {
        /**
         * Returns the outer instance, so client and service share one set of camera and recording
         * state.
         */
        PreviewService getService() {
            // Returns this service instance
            return PreviewService.this;
        }
    }
}
