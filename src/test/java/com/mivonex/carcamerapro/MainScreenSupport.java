/*
 * Helpers shared by the main-screen tests. They prepare preferences and a test purchase, start the
 * app through AppRunner, and keep its controller in a static field so closeApp can shut it down
 * after each test. Other helpers find overlay views by id in the service's overlay, read the
 * private label and image fields of custom views by reflection, and build and deliver GPS fixes
 * through the location manager's shadow. setUpUser and purchasePremium must run before the app
 * starts, and closeApp must run after every test that used startApp or startPaidApp.
 */
package com.mivonex.carcamerapro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared support of the main-screen tests, on top of AppRunner: a returning user (tutorial done, a fixed space of
 * 1 GB so the remaining-time readout does not depend on the host's disk), a premium purchase, the overlay's views
 * and clicks, GPS fixes, and closing the app between tests.
 */
public final class MainScreenSupport {

    /** The "fixed space" setting's index for 1024 MB. */
    private static final String FIXED_SPACE_1_GB = "1";

    /**
     * Controller of the app that startApp last started. closeApp uses it and then clears it, and
     * it is null when no app is running.
     */
    private static ActivityController<CarCameraActivity> running;

    private MainScreenSupport() {
    }

    /** A returning user: tutorial done, 1 GB fixed space. */
    static void setUpUser() {
        Context app = AppRunner.app();
        // commit writes the preferences synchronously, so the tutorial flag and the fixed-space
        // setting are stored before the app reads them at start.
        PreferenceStore.setUserTutorialCompleted(app, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_settings_fixed_space), FIXED_SPACE_1_GB).commit();
    }

    /** A premium subscriber, as the billing stand-in reports it. */
    static void purchasePremium() {
        // One purchase of the subscription id, stamped with the current time and a true flag, is
        // reported to the app as its purchases.
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("sub_per_1_month_1", System.currentTimeMillis(), true)));
    }

    /** The app of a returning user from its launcher up to the running preview. */
    static ActivityController<CarCameraActivity> startApp() {
        setUpUser();
        running = AppRunner.start();
        return running;
    }

    /** startApp for a premium subscriber, once the app has taken the purchase. */
    static ActivityController<CarCameraActivity> startPaidApp() {
        purchasePremium();
        startApp();
        // The purchase is taken up after start, so this polls until the application's static flag
        // is set, and only then hands back the controller.
        AppRunner.waitUntil(() -> CarCameraApplication.isPurchased);
        return running;
    }

    /** Closes the app a test started (a recording stopped first) and withdraws the test purchase. */
    static void closeApp() {
        // The test purchase is withdrawn even when no app was started, so a later test begins as a
        // free user.
        BillingClient.setTestPurchases(null);
        if (running == null) return;
        PreviewService service = running.get().previewService;
        // A recording still running is stopped before the activity is torn down.
        if (service != null && service.isRecording) {
            service.stopRecording(true);
        }
        // The lifecycle is run in order, pause then stop then destroy, and idling afterwards lets
        // posted work finish before the next test begins.
        running.pause().stop().destroy();
        AppRunner.idle();
        running = null;
    }

    /** The app's start, then its history button: the intent it started once the history had loaded. */
    public static Intent pressHistoryButton() {
        // This starts its own app and does not store it in running, so closeApp does not shut this
        // app down.
        PreviewService service = AppRunner.start().get().previewService;
        // Waits until the service reports that the history has loaded and the application has its
        // history manager, since the button needs both.
        AppRunner.waitUntil(() -> service.recordHistoryLoaded && CarCameraApplication.recordHistoryManager != null);
        click(view(service, R.id.buttonRecordHistory));
        // The started intent is read from the application's shadow because the click comes from
        // the service's overlay, not from an activity.
        return shadowOf(AppRunner.app()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(PreviewService service, int id) {
        // The cast is unchecked. A caller that asks for the wrong view type fails with a
        // ClassCastException at its assignment.
        return (T) service.userInterface.overlayView.findViewById(id);
    }

    static String text(PreviewService service, int id) {
        return ((TextView) view(service, id)).getText().toString();
    }

    public static void click(View view) {
        view.performClick();
        AppRunner.idle();
    }

    /** The overlay's own toast (a TextView in the overlay, as the service has no activity window for Toasts). */
    static String toast(PreviewService service) {
        TextView toast = view(service, R.id.toast_text_view);
        // Returns null while the toast view is hidden, so tests can tell that no toast is showing
        // from a toast with empty text.
        return toast.getVisibility() == View.VISIBLE ? toast.getText().toString() : null;
    }

    /** hh:mm:ss of the remaining-time readout. */
    static String remainingTime(PreviewService service) {
        // Joins the three readout views as they display their text. For example "00", "08" and
        // "21" give "00:08:21".
        return text(service, R.id.remainingHrsTextView) + ":" + text(service, R.id.remainingMinTextView) + ":"
                + text(service, R.id.remainingSecTextView);
    }

    /** ImageTextView draws its labels; these are the strings it draws (caption, big text, first line). */
    static String caption(View imageTextView) {
        // The custom views draw their text, so their private fields are read by name. Renaming one
        // of these fields breaks these helpers at run time, not at compile time.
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
            // Returns the first child whose caption or big text equals the label, and fails the
            // test when no child matches.
            if (label.equals(caption(option)) || label.equals(bigText(option))) return option;
        }
        throw new AssertionError("no option " + label + " in its row");
    }

    /** True when the CustomImageView shows the given drawable. */
    static boolean shows(View customImageView, int drawableId) {
        Bitmap shown = ReflectionHelpers.getField(customImageView, "image");
        // Compares pixels with Bitmap.sameAs against a bitmap freshly made from the drawable, so
        // it holds only when the size and every pixel match.
        return shown.sameAs(AppUtils.drawableToBitmap(customImageView.getContext(), drawableId));
    }

    static MediaRecorder recorder(PreviewService service) {
        return ReflectionHelpers.getField(service, "mediaRecorder");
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
        // Both clocks move by the same whole seconds from their base. For second 5, the wall time
        // is the fixed base plus 5000 ms, and the elapsed time is (now + 5000) ms times 1,000,000
        // in nanoseconds.
        location.setTime(1_700_000_000_000L + second * 1000L);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + second * 1000L) * 1_000_000L);
        return location;
    }

    static void deliver(Location location) {
        // The shadow hands the fix to the registered listeners, and idling runs the app's
        // callbacks before the caller checks anything.
        locationManager().simulateLocation(location);
        AppRunner.idle();
    }

    /** Shutter again: the app stops at once, or defers the stop until 2.5 s of recording. */
    static void stopRecording(PreviewService service) {
        click(view(service, R.id.shutter_button));
        // Polls until the service is neither recording nor saving, which covers both an immediate
        // stop and a stop put off until 2.5 s of recording.
        AppRunner.waitUntil(() -> !service.isRecording && !service.isSavingVideo);
    }
}
