/*
 * Moves the main activity through its lifecycle while a recording runs and checks what the
 * PreviewService does. A plain pause and stop ends the recording and releases the camera. A screen
 * turned off keeps the recording going only for a premium user, and Back asks whether to keep
 * recording. Each test starts recording through startRecording, then drives pause/stop and
 * restart/resume on the controller, and reads the dialogs, notifications and window parameters the
 * app leaves behind. closeApp runs after every test so the next one starts from a closed app.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivonex.carcamerafree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

/** Job 11: Home (or the screen going off) while recording, coming back, and Back while recording. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAndExitTest {

    private ActivityController<CarCameraActivity> controller;
    private PreviewService service;

    @After
    public void closeApp() {
        MainScreenSupport.closeApp();
    }

    /** The app started by a returning user, recording from the shutter. */
    private void startRecording() {
        controller = MainScreenSupport.startApp();
        service = controller.get().previewService;
        click(view(service, R.id.shutter_button));
        assertTrue(service.isRecording);
    }

    /**
     * The message TextView is looked up by the framework id android.R.id.message, so this works
     * for any AlertDialog; it throws if the dialog has no such view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits (the app re-shows dialogs from a thread after 500 ms) for a shown dialog with this message. */
    private static AlertDialog waitForDialog(int messageId) {
        String expected = AppRunner.app().getString(messageId);
        // The latest dialog is read again on every poll because it may be replaced. Passing only
        // when it both shows and carries the expected text keeps a stale earlier dialog from being
        // returned.
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && expected.equals(message(ShadowDialog.getLatestDialog())), 30);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void screenOff() {
        // Marks the default display off before the lifecycle calls, which is what separates the
        // screen-off tests from the Home test.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
    }

    /** Android 9+ with the screen on: Home stops the recording; back in the app the recording-stopped dialog shows. */
    @Test
    public void homeWhileRecordingStopsItAndTellsWhyOnReturn() {
        startRecording();
        controller.pause().stop();

        assertFalse(service.isRecording);
        assertNull(service.camera);
        // No notification is posted on this path, unlike the premium screen-off case.
        assertEquals(0, shadowOf(notifications()).size());

        controller.restart().resume();
        AlertDialog dialog = waitForDialog(R.string.dialog_message_android_p_or_higher_background_stopped);
        assertEquals(AppRunner.app().getString(R.string.dialog_title_recording_stopped),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The camera is reopened some time after resume, so the test waits for it before checking
        // that the shutter is back in state 0.
        AppRunner.waitUntil(() -> service.camera != null);
        assertEquals(0, ((ShutterButton) view(service, R.id.shutter_button)).getCurrentState());
    }

    /** A premium user's screen goes off: recording goes on under the notification with a 1-pixel overlay. */
    @Test
    public void screenOffKeepsAPremiumRecordingUnderTheNotificationUntilResumed() {
        MainScreenSupport.purchasePremium();
        startRecording();
        assertTrue(CarCameraApplication.isPurchased);
        // The display goes off before pause and stop, so the activity already sees the screen off
        // when it goes to the background.
        screenOff();
        controller.pause().stop();

        assertTrue(service.isRecording);
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AppRunner.app().getString(R.string.notification_text),
                shadowOf(notification).getContentText().toString());
        // params is read once. The checks after resume see MATCH_PARENT only because the same
        // LayoutParams object is changed in place rather than replaced.
        WindowManager.LayoutParams params = service.userInterface.windowLayoutParams;
        assertEquals(1, params.width);
        assertEquals(1, params.height);

        controller.restart().resume();
        assertTrue(service.isRecording);
        // Resume removes the ongoing notification while the recording carries on.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
    }

    /** A free user's screen goes off: the recording stops and the missing-premium dialog explains it. */
    @Test
    public void screenOffStopsAFreeRecordingWithTheMissingPremiumDialog() {
        startRecording();
        screenOff();
        controller.pause().stop();

        assertFalse(service.isRecording);
        assertEquals(0, shadowOf(notifications()).size());
        controller.restart().resume();
        waitForDialog(R.string.dialog_message_missing_premium_background_rec_stopped);
    }

    @Test
    public void backWhileRecordingOffersContinueInBackgroundOrStopAndClose() {
        startRecording();

        controller.get().onBackPressed();
        // idle lets the main looper run the posted work before the dialog is polled for.
        AppRunner.idle();
        AlertDialog exit = waitForDialog(R.string.dialog_message_exit_still_recording);
        // Negative button: the activity starts the home intent and stays alive, leaving the
        // recording running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        Intent home = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(service.isRecording);
        assertFalse(controller.get().isFinishing());

        controller.get().onBackPressed();
        AppRunner.idle();
        AlertDialog again = waitForDialog(R.string.dialog_message_exit_still_recording);
        // Positive button: the recording stops and the activity finishes.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertFalse(service.isRecording);
        assertTrue(controller.get().isFinishing());
    }
}
