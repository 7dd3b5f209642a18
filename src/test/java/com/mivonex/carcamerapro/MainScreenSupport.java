package com.mivonex.carcamerapro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.AppUtils;
import com.mivonex.carcamerapro.util.PreferenceStore;

import java.util.Collections;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared setup of the main-screen tests (MainScreenTest, RecordingTest, CameraOptionsTest, StatusTest), on top of
 * AppRunner: a phone camera with the usual capabilities, an accelerometer, the preview surface the window's
 * renderer would hand to the TextureView (Robolectric draws no hardware layer), and a fixed space of 1 GB so the
 * remaining-time readout does not depend on the host's disk.
 */
final class MainScreenSupport {

    /** The "fixed space" setting's index for 1024 MB. */
    static final String FIXED_SPACE_1_GB = "1";

    private static ActivityController<CarCameraActivity> running;

    private MainScreenSupport() {
    }

    /** The app's statics outlive a test in Robolectric's sandbox: start each test as a fresh install. */
    static void resetAppState() {
        CarCameraApplication.isPurchased = false;
        CarCameraApplication.isSubscribed = false;
        CarCameraApplication.isBillingReady = false;
        CarCameraApplication.selectedCameraId = -1;
        CarCameraApplication.mainActivity = null;
        BillingClient.setTestPurchases(null);
        ReflectionHelpers.setStaticField(ShutterButton.class, "state", 0);
    }

    /** A returning user: tutorial done, 1 GB fixed space. */
    static void setUpUser() {
        Context app = AppRunner.app();
        PreferenceStore.setUserTutorialCompleted(app, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_settings_fixed_space), FIXED_SPACE_1_GB).commit();
    }

    /** A premium subscriber, as the billing stand-in reports it. */
    static void purchasePremium() {
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("sub_per_1_month_1", System.currentTimeMillis(), true)));
    }

    /** AppRunner's device plus the camera's capabilities and an accelerometer. */
    static void setUpPhone() {
        AppRunner.setUpDevice();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "1920x1080,1280x720,720x480,640x480,320x240");
        parameters.set("focus-mode-values", "auto,infinity,continuous-video");
        parameters.set("focus-mode", "auto");
        parameters.set("whitebalance-values", "auto,incandescent,daylight,cloudy-daylight");
        parameters.set("whitebalance", "auto");
        camera.setParameters(parameters);
        camera.release();
        SensorManager sensors = (SensorManager) AppRunner.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The app from its launcher up to the running preview with its option rows built. */
    static ActivityController<CarCameraActivity> startApp() {
        setUpUser();
        setUpPhone();
        ActivityController<CarCameraActivity> controller = AppRunner.start();
        running = controller;
        PreviewService service = controller.get().previewService;
        deliverPreviewSurface(service);
        AppRunner.waitUntil(() -> service.isPreviewStarted()
                && ((ViewGroup) view(service, R.id.resolutionOptionsLayout)).getChildCount() > 0
                && ((ViewGroup) view(service, R.id.fpsOptionsLayout)).getChildCount() > 0);
        return controller;
    }

    /**
     * Closes the app a test started (a recording stopped first), so its service's timers and monitors do not run on
     * into the next test.
     */
    static void closeApp() {
        if (running == null) return;
        PreviewService service = running.get().previewService;
        if (service != null && service.isRecording) {
            service.stopRecording(true);
        }
        running.pause().stop().destroy();
        AppRunner.idle();
        running = null;
    }

    /** What the window's renderer does once the TextureView is drawn: a surface, then the listener's call. */
    static void deliverPreviewSurface(PreviewService service) {
        SurfaceTexture surface = new SurfaceTexture(0);
        service.userInterface.previewTexture.setSurfaceTexture(surface);
        service.userInterface.previewTexture.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(surface, 1920, 1080);
        AppRunner.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(PreviewService service, int id) {
        return (T) service.userInterface.overlayView.findViewById(id);
    }

    static String text(PreviewService service, int id) {
        return ((TextView) view(service, id)).getText().toString();
    }

    static void click(View view) {
        view.performClick();
        AppRunner.idle();
    }

    /** The overlay's own toast (a TextView in the overlay, as the service has no activity window for Toasts). */
    static String toast(PreviewService service) {
        TextView toast = view(service, R.id.toast_text_view);
        return toast.getVisibility() == View.VISIBLE ? toast.getText().toString() : null;
    }

    /** hh:mm:ss of the remaining-time readout. */
    static String remainingTime(PreviewService service) {
        return text(service, R.id.remainingHrsTextView) + ":" + text(service, R.id.remainingMinTextView) + ":"
                + text(service, R.id.remainingSecTextView);
    }

    /** ImageTextView draws its labels; these are the strings it draws (caption, big text, first line). */
    static String caption(View imageTextView) {
        return ReflectionHelpers.getField(imageTextView, "text");
    }

    static String bigText(View imageTextView) {
        return ReflectionHelpers.getField(imageTextView, "bigText");
    }

    static String lines(View imageTextView) {
        return ReflectionHelpers.getField(imageTextView, "line1") + " "
                + ReflectionHelpers.getField(imageTextView, "line2") + " "
                + ReflectionHelpers.getField(imageTextView, "line3");
    }

    /** The option button of a row whose caption or big text is the given label. */
    static View option(PreviewService service, int rowId, String label) {
        ViewGroup row = view(service, rowId);
        for (int i = 0; i < row.getChildCount(); i++) {
            View option = row.getChildAt(i);
            if (label.equals(caption(option)) || label.equals(bigText(option))) return option;
        }
        throw new AssertionError("no option " + label + " in its row");
    }

    /** True when the CustomImageView shows the given drawable. */
    static boolean shows(View customImageView, int drawableId) {
        Bitmap shown = ReflectionHelpers.getField(customImageView, "image");
        return shown.sameAs(AppUtils.drawableToBitmap(customImageView.getContext(), drawableId));
    }

    static MediaRecorder recorder(PreviewService service) {
        return ReflectionHelpers.getField(service, "mediaRecorder");
    }
}
