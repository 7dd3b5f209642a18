/*
 * Robolectric tests that walk the splash screen through its delayed permission request, its two
 * denial dialogs and their buttons, and walk the main screen through its overlay-permission dialog
 * and the round trip to the system setting. Each test starts from the device state that
 * AppRunner.setUpDevice sets up. It builds the activity, then moves the main looper on by time or
 * by idling, and checks dialogs, permission requests and started intents through Robolectric
 * shadows. Three private helpers read the latest dialog, read its message, and drain the queue of
 * started activities.
 */
package com.mivonex.carcamerapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.splash.SplashActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Job 1 (launcher, permission prompt and its denial dialogs) and the overlay-permission path of job 2. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the same device setup and nothing left
        // over from an earlier test affects it.
        AppRunner.setUpDevice();
    }

    private static AlertDialog latestDialog() {
        // Only the most recently shown dialog is read. Tests that expect a fresh dialog compare it
        // with the earlier one by identity. The cast fails if the dialog is not an
        // android.app.AlertDialog, so the overlay tests below read the androidx dialog themselves.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Drains the started intents (the permission prompt is one) and tells whether the main screen was among them. */
    private static boolean mainScreenStarted(SplashActivity splash) {
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue and stops at the first null. A later call then sees only activities started after
        // this one.
        for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null; i = shadowOf(splash).getNextStartedActivity()) {
            // An intent without a component, such as the permission prompt, is skipped rather than
            // dereferenced.
            if (i.getComponent() != null && CarCameraActivity.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void waitsThenAsksForPermissionsAndOpensTheMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // After 150 ms there is no request yet, and after 250 ms in total there is one, so the
        // splash waits a time between these two bounds before asking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNull(shadowOf(splash.get()).getLastRequestedPermission());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        assertNotNull(request);
        // The request uses code 1, and the repeated request after Continue is checked for the same
        // code.
        assertEquals(1, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.CAMERA));

        // Granted and not never-ask-again: the splash starts the main screen at once and finishes
        // itself, with no dialog.
        AppRunner.answerPermissions(splash, true, false);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(CarCameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void plainDenialShowsDialogWhoseContinueAsksAgainAndCloseFinishes() {
        ActivityController<SplashActivity> splash = AppRunner.launchSplash();
        ShadowActivity.PermissionsRequest first = shadowOf(splash.get()).getLastRequestedPermission();
        // A plain denial, without never-ask-again, keeps the splash open behind the denied dialog.
        AppRunner.answerPermissions(splash, false, false);

        AlertDialog dialog = latestDialog();
        assertEquals(splash.get().getString(R.string.permission_request_denied), message(dialog));
        assertFalse(mainScreenStarted(splash.get()));
        assertFalse(splash.get().isFinishing());

        // Continue dismisses the dialog and sends a new permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        ShadowActivity.PermissionsRequest again = shadowOf(splash.get()).getLastRequestedPermission();
        // A different request object proves that a second request was made, not that the first one
        // was read again.
        assertNotSame(first, again);
        assertEquals(1, again.requestCode);
        assertFalse(dialog.isShowing());
        assertFalse(splash.get().isFinishing());

        // Denied once more: the same dialog, and this time Close ends the app.
        AppRunner.answerPermissions(splash, false, false);
        // Every denial shows a new dialog instance, so the identity check tells the second dialog
        // from the first.
        AlertDialog second = latestDialog();
        assertNotSame(dialog, second);
        // Close, the negative button, finishes the splash without starting the main screen.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        assertTrue(splash.get().isFinishing());
        assertFalse(mainScreenStarted(splash.get()));
    }

    @Test
    public void neverAskAgainShowsDialogWhoseOkFinishes() {
        ActivityController<SplashActivity> splash = AppRunner.launchSplash();
        AppRunner.answerPermissions(splash, false, true);

        AlertDialog dialog = latestDialog();
        assertEquals(splash.get().getString(R.string.permission_request_denied_never_ask_again), message(dialog));
        // The never-ask-again dialog hides its negative button, so OK is the only way out and it
        // finishes the splash.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(splash.get().isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertTrue(splash.get().isFinishing());
        assertFalse(mainScreenStarted(splash.get()));
    }

    /** Job 2: without the overlay permission the main screen asks for it before starting the service. */
    @Test
    public void overlayPermissionGrantedInSystemSettingStartsTheService() {
        // With overlays not allowed, the main screen shows its dialog before any service starts,
        // as the null started service below confirms.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<CarCameraActivity> main = Robolectric.buildActivity(CarCameraActivity.class).setup();
        AppRunner.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(AppRunner.app()).getNextStartedService());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // The setting is opened for a result with code 2000. Its data is "package:" plus the app's
        // own package name, so the system opens the setting for this app.
        assertEquals(2000, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + main.get().getPackageName(), request.intent.getDataString());

        // The permission is granted before the result arrives, as the user would do in the
        // setting. The test then polls until the service is bound and has built its overlay, and
        // checks that the overlay is attached.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main.get()).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        AppRunner.waitUntil(() -> main.get().getPreviewService() != null
                && main.get().getPreviewService().userInterface != null);
        assertTrue(main.get().getPreviewService().userInterface.overlayView.isAttachedToWindow());
    }

    /** Job 2: back from the setting without the permission asks again; closing the dialog ends the screen. */
    @Test
    public void overlayPermissionStillMissingAsksAgainAndCloseFinishes() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<CarCameraActivity> main = Robolectric.buildActivity(CarCameraActivity.class).setup();
        AppRunner.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();

        // A cancelled result while the permission is still off brings up a new dialog, and no
        // service is bound.
        shadowOf(main.get()).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
        AppRunner.idle();
        androidx.appcompat.app.AlertDialog again = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertNull(main.get().getPreviewService());

        // The negative button on the repeated dialog finishes the activity, and still no service
        // has been started.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        assertTrue(main.get().isFinishing());
        assertNull(shadowOf(AppRunner.app()).getNextStartedService());
    }
}
