/*
 * Starts the whole app through AppRunner and checks that the activity's PreviewService has opened
 * a camera, and that its OverlayController has inflated an overlay view, attached it to a window
 * and created a preview texture. The printed line reports the frame size of the camcorder profile
 * the service chose.
 */
package com.mivonex.carcamerapro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The README's start: the launcher, the permission prompt, the main screen and the overlay of the running service. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheLauncherToTheOverlay() {
        ActivityController<CarCameraActivity> controller = AppRunner.start();
        PreviewService service = controller.get().previewService;
        assertNotNull(service.camera);
        OverlayController overlay = service.userInterface;
        assertNotNull(overlay.overlayView);
        // Being attached to a window, not just inflated, shows the service actually added the
        // overlay.
        assertTrue(overlay.overlayView.isAttachedToWindow());
        assertNotNull(overlay.previewTexture);
        assertNotNull(overlay.overlayView.findViewById(com.mivonex.carcamerafree.R.id.shutter_button));
        System.out.println("App started: overlay shown by " + service.getClass().getSimpleName()
                + ", camera profile " + service.camcorderProfile.videoFrameWidth + "x"
                + service.camcorderProfile.videoFrameHeight);
    }
}
