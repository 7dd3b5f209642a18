package com.mivonex.carcamerapro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mivonex.carcamerapro.util.PreferenceStore;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Shared setup of GpsTest, MapTest and TimelapseTest: the app started as AppRunner does for a user who
 * holds a running subscription (given to the billing stand-in by the test) and has done the tutorial,
 * with the preview window drawn, so the service finishes its setup (option rows, location tracker).
 */
final class PaidUser {
    private PaidUser() {
    }

    static ActivityController<CarCameraActivity> start() {
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("sub_per_1_month_1", System.currentTimeMillis(), true)));
        PreferenceStore.setUserTutorialCompleted(AppRunner.app(), true);
        ActivityController<CarCameraActivity> controller = AppRunner.start();
        PreviewService service = controller.get().previewService;
        AppRunner.waitUntil(() -> CarCameraApplication.isPurchased);
        // The window draws the preview: its TextureView gets a surface and tells its listener, the service.
        SurfaceTexture surface = new SurfaceTexture(0);
        service.userInterface.previewTexture.setSurfaceTexture(surface);
        service.userInterface.previewTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1920, 1080);
        AppRunner.waitUntil(() -> service.locationTracker != null);
        return controller;
    }

    /** The purchase and the premium flag are statics that outlive a test. */
    static void reset() {
        BillingClient.setTestPurchases(null);
        CarCameraApplication.isPurchased = false;
        CarCameraApplication.isSubscribed = false;
    }

    static void click(PreviewService service, int id) {
        service.userInterface.overlayView.findViewById(id).performClick();
        AppRunner.idle();
    }

    static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) AppRunner.app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix at a whole second (GPX keeps seconds); fixes given 5 s apart pass the app's 5 s update interval. */
    static Location fix(int second, double lat, double lon, float speed, float bearing, double altitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setTime(1_700_000_000_000L + second * 1000L);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + second * 1000L) * 1_000_000L);
        return location;
    }

    static void deliver(Location location) {
        locationManager().simulateLocation(location);
        AppRunner.idle();
    }

    /** Shutter again: the app stops at once, or defers the stop until 2.5 s of recording. */
    static void stopRecording(PreviewService service) {
        click(service, com.mivonex.carcamerafree.R.id.shutter_button);
        AppRunner.waitUntil(() -> !service.isRecording && !service.isSavingVideo);
    }

    static String text(View imageTextView, String field) {
        return org.robolectric.util.ReflectionHelpers.getField(imageTextView, field);
    }

    /** waitUntil for work that takes longer than AppRunner's 10 s. */
    static void waitLong(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            AppRunner.idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + seconds + " s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
