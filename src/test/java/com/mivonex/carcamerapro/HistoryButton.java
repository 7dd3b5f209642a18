package com.mivonex.carcamerapro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;

import com.mivonex.carcamerafree.R;

/** The app's start as AppRunner makes it, then a press on the overlay's history button (T2's helper). */
public final class HistoryButton {

    private HistoryButton() {
    }

    /** Returns the intent the button started, once the history has loaded and its thumbnail loader is set up. */
    public static Intent press() {
        CarCameraApplication.recordHistoryManager = null;
        PreviewService service = AppRunner.start().get().previewService;
        // The window draws the preview: its TextureView gets a surface and tells its listener, the service,
        // which then finishes its setup (history load, thumbnail loader).
        SurfaceTexture surface = new SurfaceTexture(0);
        service.userInterface.previewTexture.setSurfaceTexture(surface);
        service.userInterface.previewTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1920, 1080);
        AppRunner.waitUntil(() -> service.recordHistoryLoaded && CarCameraApplication.recordHistoryManager != null);
        service.userInterface.overlayView.findViewById(R.id.buttonRecordHistory).performClick();
        AppRunner.idle();
        return shadowOf(AppRunner.app()).getNextStartedActivity();
    }
}
