/*
 * Robolectric tests of the main screen of a returning free user. They check the overlay labels and
 * readouts the service derives from the camera, the camera-choice dialog shown when there are more
 * cameras, a client rebinding to the service early, and the premium-only toasts. Most tests start
 * through MainScreenSupport.startApp and read the overlay through its helpers. The @After method
 * closes the app, so the static controller and the test purchase do not carry over into the next
 * test.
 */
package com.mivonex.carcamerapro;

import static com.mivonex.carcamerapro.MainScreenSupport.bigText;
import static com.mivonex.carcamerapro.MainScreenSupport.caption;
import static com.mivonex.carcamerapro.MainScreenSupport.click;
import static com.mivonex.carcamerapro.MainScreenSupport.lines;
import static com.mivonex.carcamerapro.MainScreenSupport.remainingTime;
import static com.mivonex.carcamerapro.MainScreenSupport.toast;
import static com.mivonex.carcamerapro.MainScreenSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.splash.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the main screen as the app opens it, its camera-choice dialog, and the premium buttons of a free user. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void closeApp() {
        // Runs after every test, including failed ones, so the next test starts with no running
        // app and no purchase.
        MainScreenSupport.closeApp();
    }

    @Test
    public void overlayShowsThePreviewAndButtonsLabelledFromTheCamera() {
        PreviewService service = MainScreenSupport.startApp().get().previewService;

        FrameLayout previewFrame = view(service, R.id.camera_preview_floating);
        // The preview texture must be the frame's first child, which shows the overlay hosts the
        // camera preview.
        assertSame(service.userInterface.previewTexture, previewFrame.getChildAt(0));
        assertTrue(shadowOf(service.camera).isPreviewing());

        // Labels from the camera: best profile 1920x1080, infinity focus (supported), auto white balance, its
        // widest fps range 10-30.
        assertEquals("1920 x 1080", lines(view(service, R.id.buttonChangeResolution)));
        assertEquals("Resolution", caption(view(service, R.id.buttonChangeResolution)));
        assertEquals("Infinity", caption(view(service, R.id.buttonChangeFocusMode)));
        assertEquals("Auto", caption(view(service, R.id.buttonChangeWhitebalance)));
        assertEquals("10-30", bigText(view(service, R.id.buttonChangeFps)));
        assertEquals("Variable", caption(view(service, R.id.buttonChangeFps)));
        assertEquals("Off", bigText(view(service, R.id.buttonChangeTimeLapse)));
        assertEquals("No GPS", caption(view(service, R.id.buttonEnableGps)));
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, service.camera.getParameters().getFocusMode());

        // 1 GB of fixed space at 17 Mbit/s video + 128 kbit/s audio: 1073741824 * 8 / 17128000 = 501 s.
        assertEquals("00:08:21", remainingTime(service));
        // 501 s is 8 min 21 s, which the readout shows as 00:08:21 with no hours.
        assertTrue(view(service, R.id.shutter_button).isShown());
    }

    @Test
    public void moreThanFourCamerasAskWhichCameraBeforeTheServiceStarts() {
        MainScreenSupport.setUpUser();
        AppRunner.setUpDevice();
        // Cameras 1 to 4 are added after the device setup. The list below has five entries, so one
        // camera comes from that setup.
        for (int id = 1; id <= 4; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        ActivityController<SplashActivity> splash = AppRunner.launchSplash();
        AppRunner.answerPermissions(splash, true, false);
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        // The main screen is built from the very intent the splash started, so it gets whatever
        // the splash put into it.
        CarCameraActivity activity = Robolectric.buildActivity(CarCameraActivity.class, main).setup().get();
        AppRunner.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.previewService);
        // The positive button stays disabled until a camera is picked, and the service is not
        // bound while the dialog shows.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ListView cameras = dialog.getListView();
        assertEquals(5, cameras.getAdapter().getCount());
        // The item at position 2 is picked, and the camera later opened has id 2.
        cameras.performItemClick(cameras.getAdapter().getView(2, null, cameras), 2, 2);
        AppRunner.idle();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        AppRunner.waitUntil(() -> activity.previewService != null && activity.previewService.camera != null
                && activity.previewService.userInterface != null);
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.previewService.userInterface.overlayView.isAttachedToWindow());
    }

    @Test
    public void aClientBindingAgainBeforeThePreviewSetupHasRunIsServed() {
        MainScreenSupport.setUpUser();
        // Returns once the service is bound, before the preview surface exists, so unbinding and
        // rebinding here happen before the preview setup has run.
        CarCameraActivity activity = AppRunner.startUntilBound().get();
        PreviewService service = activity.previewService;
        // Unbound and bound again before any preview surface, so before the setup that makes the monitor.
        Intent binding = new Intent(activity, PreviewService.class);
        service.onUnbind(binding);
        service.onRebind(binding);
        // After the rebind the service must still report the same activity as its client.
        assertSame(activity, service.getActivity());
    }

    @Test
    public void freeUserTapsOnTimelapseGpsAndMapGetThePremiumOnlyToast() {
        PreviewService service = MainScreenSupport.startApp().get().previewService;

        // A free user's taps show the toast and open nothing. Timelapse options stay hidden, GPS
        // stays off with its "No GPS" label, and the map panel stays GONE.
        click(view(service, R.id.buttonChangeTimeLapse));
        assertEquals("Timelapse is available with premium only.", toast(service));
        assertFalse(view(service, R.id.timelapseOptionsBottomLayout).isShown());

        click(view(service, R.id.buttonEnableGps));
        assertEquals("GPS tracking is available with premium only.", toast(service));
        assertFalse(service.useGps);
        assertEquals("No GPS", caption(view(service, R.id.buttonEnableGps)));

        click(view(service, R.id.buttonEnableMap));
        assertEquals("The map is available with premium only.", toast(service));
        assertFalse(view(service, R.id.mapOptionsBottomLayout).isShown());
        assertEquals(View.GONE, view(service, R.id.mapFragmentLayout).getVisibility());
    }
}
