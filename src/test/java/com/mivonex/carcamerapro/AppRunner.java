package com.mivonex.carcamerapro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;


import com.mivonex.carcamerapro.splash.SplashActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app in Robolectric as a phone would: a back camera with its camcorder profiles, the launcher
 * activity, the permission and overlay prompts answered as a user granting them, and the camera service
 * that CarCameraActivity starts and binds (Robolectric creates the real service and calls its onBind).
 */
public final class AppRunner {
    public static final int BIT_RATE_720P = 12_000_000;

    private AppRunner() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device: one back camera, 480p/720p/1080p profiles (HIGH = 1080p), camera feature, overlays allowed. */
    public static void setUpDevice() {
        System.setProperty("robolectric.bindRealServices", "true");
        // A new process: the app's static state as it is before its first start.
        CarCameraApplication.selectedCameraId = -1;
        CarCameraApplication.mainActivity = null;
        CarCameraApplication.isPurchased = false;
        CarCameraApplication.isSubscribed = false;
        CarCameraApplication.isBillingReady = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        addProfile(CamcorderProfile.QUALITY_480P, 720, 480, 6_000_000);
        addProfile(CamcorderProfile.QUALITY_720P, 1280, 720, BIT_RATE_720P);
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 17_000_000);
        addProfile(CamcorderProfile.QUALITY_HIGH, 1920, 1080, 17_000_000);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void addProfile(int quality, int width, int height, int bitRate) {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 2,
                bitRate, 30, width, height, 3, 128_000, 48_000, 2));
    }

    /** Launches SplashActivity and waits out its 200 ms delay: it then asks for the permissions. */
    public static ActivityController<SplashActivity> launchSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        return splash;
    }

    /** Answers the last permission request: granted, or denied (with "never ask again" when neverAsk). */
    public static void answerPermissions(Activity activity, boolean grant, boolean neverAsk) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                    request.requestedPermissions[0], !neverAsk);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The whole start: launcher, permissions granted, main activity, bound service with its overlay ready. */
    public static ActivityController<CarCameraActivity> start() {
        setUpDevice();
        ActivityController<SplashActivity> splash = launchSplash();
        answerPermissions(splash.get(), true, false);
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<CarCameraActivity> controller =
                Robolectric.buildActivity(CarCameraActivity.class, main).setup();
        waitUntil(() -> controller.get().previewService != null
                && controller.get().previewService.userInterface != null
                && controller.get().previewService.camcorderProfile != null
                && controller.get().previewService.fpsRange != null);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the camera and its parameters arrive on other threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
