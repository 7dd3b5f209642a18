/*
 * Tests the dialogs that CarCameraActivity and its PreviewService show: the camera error dialog
 * when opening the camera fails, and the what's-new dialog after the stored version changes. The
 * camera tests install ShadowBusyCamera through @Config and share startWithBusyCamera, which goes
 * through the splash and permission steps to the main screen and returns the shown error dialog
 * along with its controller. The what's-new tests set the stored application version in
 * PreferenceStore before AppRunner.start, then check what the start shows and stores.
 */
package com.mivonex.carcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.splash.SplashActivity;
import com.mivonex.carcamerapro.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the service's camera error dialog and the what's-new dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDialogsTest {

    /**
     * A camera another app holds: opening it throws, as Camera.open does on a device. A device's camera service
     * answers only after a round trip, by which time the main thread has bound PreviewService; Robolectric's
     * answer would be instant, so this one waits (at most 5 s) for that binding first.
     */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Both overloads go through open(int), so either call fails the same way.
            return open(0);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            // The deadline is wall-clock time, since the binding happens on another thread while
            // this one sleeps.
            long end = System.currentTimeMillis() + 5_000;
            // Polls every 10 ms until both the main activity and its previewService are set, or
            // the 5 s run out.
            while ((CarCameraApplication.mainActivity == null || CarCameraApplication.mainActivity.previewService == null)
                    && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the open still throws below.
                    break;
                }
            }
            // Always throws, whether or not the binding appeared, so the camera never opens.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Reads the body text from the dialog's android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The start as AppRunner makes it, up to the main screen; the camera never opens, so only its error dialog comes. */
    private static AlertDialog startWithBusyCamera(ActivityController<CarCameraActivity>[] holder) {
        // The controller goes back through holder[0] because the method's return value is the
        // dialog.
        AppRunner.setUpDevice();
        ActivityController<SplashActivity> splash = AppRunner.launchSplash();
        AppRunner.answerPermissions(splash, true, false);
        // The intent the splash started is the one that launches the main screen.
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        holder[0] = Robolectric.buildActivity(CarCameraActivity.class, main).setup();
        // The expected text comes from resources, so the wait below matches only the camera error
        // dialog and not some other dialog.
        String expected = holder[0].get().getString(R.string.dialog_message_camera_error);
        // 30 s: the first idle of a fresh sandbox (service, overlay inflation) can itself take 10 s.
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && expected.equals(message((AlertDialog) ShadowDialog.getLatestDialog())), 30);
        // camera stays null because every open threw.
        assertEquals(null, holder[0].get().getPreviewService().camera);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraErrorDialogSendsReportByEmail() {
        // Java cannot create a generic array directly, so a raw array is created and the unchecked
        // warning is suppressed.
        @SuppressWarnings("unchecked")
        ActivityController<CarCameraActivity>[] holder = new ActivityController[1];
        AlertDialog dialog = startWithBusyCamera(holder);
        CarCameraActivity activity = holder[0].get();

        // The negative button sends the report.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        // The mail intent is wrapped in a chooser and comes back as the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@app-contact.example", mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.settings_contact_us_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // This start is not a paid one, so the status line in the body reads Free.
        assertTrue(body, body.contains(activity.getString(R.string.settings_contact_us_premium_status) + " Free"));
        // Sending the report leaves the activity open, unlike the positive button in the next
        // test.
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraErrorDialogClosesTheApp() {
        @SuppressWarnings("unchecked")
        ActivityController<CarCameraActivity>[] holder = new ActivityController[1];
        AlertDialog dialog = startWithBusyCamera(holder);

        // The positive button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(holder[0].get().isFinishing());
    }

    @Test
    public void firstStartShowsNoWhatsNewAndStoresTheVersion() {
        // No version is stored beforehand, so this counts as a first start.
        ActivityController<CarCameraActivity> controller = AppRunner.start();
        assertEquals(95, PreferenceStore.getApplicationVersion(controller.get()));
        String title = controller.get().getString(R.string.whats_new_95);
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when there is no dialog, a dialog of another type, a hidden one, or one with
        // another message; the only failure is a showing what's-new dialog.
        assertTrue(latest == null || !(latest instanceof AlertDialog) || !latest.isShowing()
                || !title.equals(message((AlertDialog) latest)));
    }

    @Test
    public void whatsNewAfterUpdateSurvivesHomeAndRatesTheApp() {
        // A lower stored version makes this start count as an update.
        PreferenceStore.setApplicationVersion(AppRunner.app(), 94);
        ActivityController<CarCameraActivity> controller = AppRunner.start();
        CarCameraActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.whats_new_95), message(dialog));
        // The version is stored as soon as the dialog is shown, so a later start does not show it
        // again.
        assertEquals(95, PreferenceStore.getApplicationVersion(activity));

        // Home hides it; back in the app it comes again after 500 ms.
        controller.pause().stop();
        assertFalse(dialog.isShowing());
        controller.restart().resume();
        // Waits for a new dialog instance, not the hidden one, allowing up to 30 s for the delayed
        // reshow.
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().isShowing(), 30);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.whats_new_95), message(again));

        // The positive button opens the store page for this package.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertNotNull(rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
    }
}
