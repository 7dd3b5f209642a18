/*
 * setUpDevice resets the app's static state and installs a back camera with its parameters and
 * camcorder profiles, plus an accelerometer and feature flags. launchSplash and answerPermissions
 * play out the splash screen and its permission prompt. startUntilBound chains these into
 * CarCameraActivity with its bound PreviewService, and start then hands over a preview surface.
 * waitUntil runs the main looper in rounds with real sleeps, because camera work finishes on other
 * threads. The shadow data has to be in place before any activity is built, which is why both
 * start paths begin with setUpDevice.
 */
package com.mivonex.carcamerapro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.splash.SplashActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric as a phone would: a back camera with its camcorder profiles, the launcher
 * activity, the permission and overlay prompts answered as a user granting them, the camera service
 * that CarCameraActivity starts and binds (Robolectric creates the real service and calls its onBind),
 * and the preview surface the window hands to the overlay's TextureView.
 */
public final class AppRunner {
    /**
     * The 720p profile's video bit rate, set in setUpDevice; tests can compare against it.
     */
    public static final int BIT_RATE_720P = 12_000_000;

    private AppRunner() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A phone as the app meets it, in a fresh process (the app's statics as before its first start): one back
     * camera with 480p/720p/1080p profiles (HIGH = 1080p), preview sizes, focus and white-balance modes, an
     * accelerometer, the camera feature, overlays allowed.
     */
    public static void setUpDevice() {
        // Set before any activity is built, since it governs how bindService behaves for the rest
        // of the run.
        System.setProperty("robolectric.bindRealServices", "true");
        // Statics outlive a test within the same JVM, so each one is put back to its value before
        // a first start.
        CarCameraApplication.selectedCameraId = -1;
        CarCameraApplication.mainActivity = null;
        CarCameraApplication.recordHistoryManager = null;
        CarCameraApplication.isPurchased = false;
        CarCameraApplication.isSubscribed = false;
        CarCameraApplication.isBillingReady = false;
        // ShutterButton's static state is reached by reflection and reset to 0.
        ReflectionHelpers.setStaticField(ShutterButton.class, "state", 0);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The parameters Camera.open(0) hands out, set without opening it (a test's camera may refuse to open).
        Camera.Parameters parameters = Shadow.newInstanceOf(Camera.class).getParameters();
        // The values use the android.hardware.Camera key names, which the getSupported* accessors
        // parse.
        parameters.set("preview-size-values", "1920x1080,1280x720,720x480,640x480,320x240");
        parameters.set("focus-mode-values", "auto,infinity,continuous-video");
        parameters.set("focus-mode", "auto");
        parameters.set("whitebalance-values", "auto,incandescent,daylight,cloudy-daylight");
        parameters.set("whitebalance", "auto");
        // The map is a static field of ShadowCamera, reached by reflection and keyed by camera id
        // 0.
        ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters")
                .put(0, parameters);
        addProfile(CamcorderProfile.QUALITY_480P, 720, 480, 6_000_000);
        addProfile(CamcorderProfile.QUALITY_720P, 1280, 720, BIT_RATE_720P);
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 17_000_000);
        // HIGH repeats the 1080p settings.
        addProfile(CamcorderProfile.QUALITY_HIGH, 1920, 1080, 17_000_000);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void addProfile(int quality, int width, int height, int bitRate) {
        // createProfile's arguments in order: duration 30, the quality, file format 2, video codec
        // 2, the bit rate, 30 fps, width, height, audio codec 3, 128,000 bit/s audio, 48,000 Hz, 2
        // channels.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 2,
                bitRate, 30, width, height, 3, 128_000, 48_000, 2));
    }

    /** Launches SplashActivity and waits out its 200 ms delay: it then asks for the permissions. */
    public static ActivityController<SplashActivity> launchSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 250 ms covers the 200 ms delay with some margin; idleFor moves the main looper's clock
        // forward and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return splash;
    }

    /**
     * Answers the last permission prompt as the system does: the prompt (an activity started for a result)
     * pauses the activity, its result (granted, or denied with "never ask again" when neverAsk) is dispatched,
     * which clears the pending request, then the activity resumes.
     */
    public static void answerPermissions(ActivityController<? extends Activity> controller, boolean grant,
            boolean neverAsk) {
        Activity activity = controller.get();
        // Precondition: the activity has requested permissions and started the prompt for a
        // result. Otherwise these lookups have nothing to return and the call fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent prompt = shadowOf(activity).peekNextStartedActivityForResult().intent;
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            // Only the first permission's rationale flag is set. It is true after a plain denial
            // and false when neverAsk is set.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                    request.requestedPermissions[0], !neverAsk);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        controller.pause();
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
        controller.resume();
        // Runs what the result and the resume posted to the main looper.
        idle();
    }

    /**
     * The whole start: launcher, permissions granted, main activity, bound service with its overlay, then the
     * preview surface as the window hands it over, until the preview's setup (option rows, location) is done.
     */
    public static ActivityController<CarCameraActivity> start() {
        ActivityController<CarCameraActivity> controller = startUntilBound();
        // startUntilBound waited for previewService, so it is not null here.
        PreviewService service = controller.get().previewService;
        // Robolectric draws no hardware layer: the surface and the listener's call come as the window's would.
        SurfaceTexture surface = new SurfaceTexture(0);
        service.userInterface.previewTexture.setSurfaceTexture(surface);
        // 1920x1080 is the largest preview size set in setUpDevice.
        service.userInterface.previewTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1920, 1080);
        View overlay = service.userInterface.overlayView;
        // The preview must be started, location tracking set up, and both option layouts filled
        // with at least one child.
        waitUntil(() -> service.isPreviewStarted() && service.locationTracker != null
                && ((ViewGroup) overlay.findViewById(R.id.resolutionOptionsLayout)).getChildCount() > 0
                && ((ViewGroup) overlay.findViewById(R.id.fpsOptionsLayout)).getChildCount() > 0);
        return controller;
    }

    /** The start up to the bound service with its overlay and camera parameters, before any preview surface. */
    public static ActivityController<CarCameraActivity> startUntilBound() {
        setUpDevice();
        ActivityController<SplashActivity> splash = launchSplash();
        answerPermissions(splash, true, false);
        // The intent SplashActivity started after the grant. Building the main activity from it
        // keeps its extras.
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<CarCameraActivity> controller =
                Robolectric.buildActivity(CarCameraActivity.class, main).setup();
        // The service binds and the camera parameters arrive asynchronously, so the activity's own
        // setup is not enough.
        waitUntil(() -> controller.get().previewService != null
                && controller.get().previewService.userInterface != null
                && controller.get().previewService.camcorderProfile != null
                && controller.get().previewService.fpsRange != null);
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waitUntil with 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 10);
    }

    /**
     * Runs the main looper until the condition holds; the camera and its parameters arrive on other threads.
     * With the Choreographer paused (TutorialTest), each round also lets a frame's time pass, so layout comes.
     */
    public static void waitUntil(BooleanSupplier condition, int seconds) {
        // A wall-clock deadline, so the looper's virtual time does not count toward it.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // While the Choreographer is paused, frames come only as the looper's clock moves, so
            // each round passes 16 ms, about one frame.
            if (ShadowChoreographer.isPaused()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            } else {
                idle();
            }
            // Checked after the looper runs, so work queued before the call is seen on the first
            // round.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + seconds + " s");
            }
            try {
                // A real sleep gives the camera's worker threads time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
