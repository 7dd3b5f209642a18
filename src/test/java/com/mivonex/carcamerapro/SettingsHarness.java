package com.mivonex.carcamerapro;

import android.view.View;

/** For the settings and billing tests (other packages): the running app's overlay view, package-private there. */
public final class SettingsHarness {
    private SettingsHarness() {
    }

    public static View overlay(CarCameraActivity activity) {
        return activity.previewService.userInterface.overlayView;
    }
}
